package com.quatator.worklist.view;

import com.quatator.api.pojo.DataType;
import com.quatator.api.worklist.pojo.Field;
import com.quatator.api.worklist.pojo.Filter;
import com.quatator.api.worklist.pojo.FilterOption;
import com.quatator.api.worklist.pojo.FilterType;
import com.quatator.api.worklist.pojo.ListType;
import com.quatator.api.worklist.pojo.SortOption;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.utils.AppProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * A compiled work list view definition:
 *
 * <pre>
 * &lt;workListView viewName="..." title="..."&gt;
 *   &lt;field id="..." name="column" title="..." type="STRING" indexFieldName="..." isDisplayed="true" .../&gt;
 *   &lt;filters&gt;&lt;filter name="..." title="..." type="LOB" fieldRefId="..."&gt;&lt;option value="..." title="..."/&gt;&lt;/filter&gt;&lt;/filters&gt;
 *   &lt;queryInfos&gt;&lt;queryInfo&gt;&lt;queryField fieldRefId="..."/&gt;&lt;/queryInfo&gt;&lt;/queryInfos&gt;
 *   &lt;views&gt;&lt;view&gt;&lt;listView type="TABULAR"&gt;&lt;fieldRef fieldRefId="..." isDisplayed="true"/&gt;&lt;/listView&gt;&lt;/view&gt;&lt;/views&gt;
 *   &lt;sortInfos&gt;&lt;sortInfo&gt;&lt;fieldRef fieldRefId="..." ascending="true" selected="true"/&gt;&lt;/sortInfo&gt;&lt;/sortInfos&gt;
 * &lt;/workListView&gt;
 * </pre>
 *
 * The getters return new objects, which callers may change.
 */
public class CompiledWorkListView extends XMLCompiledResourceEntity {

	private static final long serialVersionUID = -3330911425624232290L;

	private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

	/**
	 * @param resource the resource of the definition
	 * @param document the definition
	 * @throws ResourceException when a field or reference is invalid
	 */
	public CompiledWorkListView(Resource resource, Document document) throws ResourceException {
		super(resource, document);
		for (Element element : document.getRootElement().getChildren("field")) {
			Field field = createField(element, resource);
			field.setImmutable(true);
			this.fields.put(field.getId(), field);
		}
		for (Element fieldRef : fieldRefs()) {
			getField(fieldRef.getAttributeValue(IConstants.FIELD_REF_ID));
		}
	}

	/**
	 * @param element a <code>field</code> element
	 * @param resource the resource of the element, for messages
	 * @return the field it defines (its id defaults to its name)
	 * @throws ResourceException when its type is unknown
	 */
	public static Field createField(Element element, Resource resource) throws ResourceException {
		Field field = new Field(element.getAttributeValue(IConstants.NAME), element.getAttributeValue("title"));
		field.setId(element.getAttributeValue("id", field.getName()));
		try {
			field.setType(DataType.valueOf(element.getAttributeValue(IConstants.TYPE, DataType.STRING.name())));
		} catch (IllegalArgumentException e) {
			throw new ResourceException("Field " + field.getId() + " of " + resource + " has an unknown type.", e);
		}
		field.setIndexFieldName(element.getAttributeValue("indexFieldName", field.getName()));
		field.setIndexSearchFieldName(element.getAttributeValue("indexSearchFieldName", field.getIndexFieldName()));
		field.setStyleClass(element.getAttributeValue("styleClass"));
		field.setFormat(element.getAttributeValue("format"));
		field.setWorkItemPropertyName(element.getAttributeValue("workItemPropertyName"));
		field.setSearchable(AppProperties.determineTrueFalseValue(element.getAttributeValue("isSearchable"), false));
		field.setDisplayed(AppProperties.determineTrueFalseValue(element.getAttributeValue(IConstants.IS_DISPLAYED), true));
		return field;
	}

	private List<Element> fieldRefs() {
		List<Element> refs = new ArrayList<Element>();
		for (Element listView : listViews()) {
			refs.addAll(listView.getChildren("fieldRef"));
		}
		for (Element sortInfo : children(getDocument().getRootElement(), "sortInfos", "sortInfo")) {
			refs.addAll(sortInfo.getChildren("fieldRef"));
		}
		for (Element queryInfo : children(getDocument().getRootElement(), "queryInfos", "queryInfo")) {
			refs.addAll(queryInfo.getChildren("queryField"));
		}
		return refs;
	}

	private List<Element> listViews() {
		List<Element> listViews = new ArrayList<Element>();
		for (Element view : children(getDocument().getRootElement(), "views", "view")) {
			listViews.addAll(view.getChildren("listView"));
		}
		return listViews;
	}

	private static List<Element> children(Element parent, String container, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Element element : parent.getChildren(container)) {
			children.addAll(element.getChildren(name));
		}
		return children;
	}

	/**
	 * @return the name of the view
	 */
	public String getViewName() {
		return getDocument().getRootElement().getAttributeValue("viewName");
	}

	/**
	 * @return the title of the view
	 */
	public String getTitle() {
		return getDocument().getRootElement().getAttributeValue("title", getViewName());
	}

	/**
	 * @return the type of the (first) list view; TABULAR when none is defined
	 */
	public ListType getListType() {
		List<Element> listViews = listViews();
		return listViews.isEmpty() ? ListType.TABULAR
				: ListType.valueOf(listViews.get(0).getAttributeValue(IConstants.TYPE, ListType.TABULAR.name()));
	}

	/**
	 * @param id the id of a field
	 * @return a copy of the field
	 * @throws ResourceException when the view defines no such field
	 */
	public Field getField(String id) throws ResourceException {
		Field field = this.fields.get(id);
		if (field == null) {
			throw new ResourceException("Work list view " + getViewName() + " has no field " + id + ".");
		}
		try {
			return (Field) field.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return copies of the fields of the (first) list view, in order, displayed as the view says
	 * @throws ResourceException when a reference is invalid
	 */
	public List<Field> getListViewFields() throws ResourceException {
		List<Field> result = new ArrayList<Field>();
		List<Element> listViews = listViews();
		if (!listViews.isEmpty()) {
			for (Element fieldRef : listViews.get(0).getChildren("fieldRef")) {
				Field field = getField(fieldRef.getAttributeValue(IConstants.FIELD_REF_ID));
				field.setDisplayed(AppProperties.determineTrueFalseValue(fieldRef.getAttributeValue(IConstants.IS_DISPLAYED), field.isDisplayed()));
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * @return copies of the fields the query searches
	 * @throws ResourceException when a reference is invalid
	 */
	public List<Field> getQueryFields() throws ResourceException {
		List<Field> result = new ArrayList<Field>();
		for (Element queryInfo : children(getDocument().getRootElement(), "queryInfos", "queryInfo")) {
			for (Element queryField : queryInfo.getChildren("queryField")) {
				result.add(getField(queryField.getAttributeValue(IConstants.FIELD_REF_ID)));
			}
		}
		return result;
	}

	/**
	 * @return the sort options, titled as their fields
	 * @throws ResourceException when a reference is invalid
	 */
	public List<SortOption> getSortOptions() throws ResourceException {
		List<SortOption> options = new ArrayList<SortOption>();
		for (Element sortInfo : children(getDocument().getRootElement(), "sortInfos", "sortInfo")) {
			for (Element fieldRef : sortInfo.getChildren("fieldRef")) {
				Field field = getField(fieldRef.getAttributeValue(IConstants.FIELD_REF_ID));
				SortOption option = new SortOption(field.getId(), field.getTitle());
				option.setAscending(AppProperties.determineTrueFalseValue(fieldRef.getAttributeValue("ascending"), true));
				option.setSelected(AppProperties.determineTrueFalseValue(fieldRef.getAttributeValue("selected"), false));
				option.setSaveable(AppProperties.determineTrueFalseValue(fieldRef.getAttributeValue("isSaveable"), true));
				options.add(option);
			}
		}
		return options;
	}

	/**
	 * @return the filters with their options
	 * @throws ResourceException when a filter type is unknown
	 */
	public List<Filter> getFilters() throws ResourceException {
		List<Filter> filters = new ArrayList<Filter>();
		for (Element element : children(getDocument().getRootElement(), "filters", "filter")) {
			Filter filter = new Filter(element.getAttributeValue(IConstants.NAME));
			filter.setTitle(element.getAttributeValue("title"));
			try {
				filter.setType(FilterType.valueOf(element.getAttributeValue(IConstants.TYPE, FilterType.CUSTOM.name())));
			} catch (IllegalArgumentException e) {
				throw new ResourceException("Filter " + filter.getName() + " of view " + getViewName() + " has an unknown type.", e);
			}
			filter.setRelatedFieldId(element.getAttributeValue(IConstants.FIELD_REF_ID));
			List<FilterOption> options = new ArrayList<FilterOption>();
			for (Element option : element.getChildren("option")) {
				options.add(new FilterOption(option.getAttributeValue("value"), option.getAttributeValue("title")));
			}
			filter.setOptions(options);
			filters.add(filter);
		}
		return filters;
	}
}
