package com.quatator.searchindex;

import com.quatator.api.worklist.pojo.Field;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.worklist.view.CompiledWorkListView;
import com.quatator.worklist.view.LocalizedContent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * A compiled index mapping: how the columns of the database map to the fields of a search index.
 *
 * <pre>
 * &lt;indexMapping index="worklist"&gt;
 *   &lt;field id="..." name="column" type="DATE" indexFieldName="..." indexSearchFieldName="..."&gt;
 *     &lt;content locale="en"&gt;...&lt;/content&gt;
 *   &lt;/field&gt;
 * &lt;/indexMapping&gt;
 * </pre>
 */
public class CompiledIndexMapping extends XMLCompiledResourceEntity implements ISearchIndexMapping {

	private static final long serialVersionUID = -4218350151620402712L;

	private final Map<String, Field> fieldsByColumn = new LinkedHashMap<String, Field>();
	private final Map<String, LocalizedContent> contents = new HashMap<String, LocalizedContent>();

	/**
	 * @param resource the resource of the mapping
	 * @param document the mapping
	 * @throws ResourceException when a field is invalid
	 */
	public CompiledIndexMapping(Resource resource, Document document) throws ResourceException {
		super(resource, document);
		for (Element element : document.getRootElement().getChildren("field")) {
			Field field = CompiledWorkListView.createField(element, resource);
			field.setImmutable(true);
			this.fieldsByColumn.put(field.getName(), field);
			if (!element.getChildren("content").isEmpty()) {
				this.contents.put(field.getId(), new LocalizedContent(element));
			}
		}
	}

	/**
	 * @param index the name of an index
	 * @return the mapping of that index
	 * @throws ResourceException when no mapping of that index is loaded
	 */
	public static ISearchIndexMapping get(String index) throws ResourceException {
		return ((IndexMappingResourceProvider) ResourceProvider.getResourceProvider(ResourceType.INDEX_MAPPING_DEFINITION))
				.getIndexMappingResource(index);
	}

	@Override
	public Iterator<Field> iterator() {
		return Collections.unmodifiableCollection(this.fieldsByColumn.values()).iterator();
	}

	@Override
	public Field getField(String columnName) {
		return this.fieldsByColumn.get(columnName);
	}

	@Override
	public LocalizedContent getLocalizedContent(String id) {
		return this.contents.get(id);
	}
}
