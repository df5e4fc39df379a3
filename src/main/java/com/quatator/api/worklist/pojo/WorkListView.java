package com.quatator.api.worklist.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A view of a work list as a user set it up: the fields shown, the filters, the search text, the
 * sort and the page to show. Views are saved per user and sent back to search with.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkListView {

	private String name;
	private String title;
	private ListType listType = ListType.TABULAR;
	private int savedSearchId;
	private String searchText;
	private List<Field> fields = new ArrayList<Field>();
	private List<Filter> filters = new ArrayList<Filter>();
	private SortOption sort;
	private int start;
	private int rows;

	/**
	 * @return the classes a view is read with: the view first, then the classes it holds
	 */
	public static Class<?>[] obtainClassInfo() {
		return new Class<?>[] { WorkListView.class, Field.class, Filter.class, FilterOption.class, SortOption.class };
	}

	/**
	 * @return the name of the view definition
	 */
	@XmlAttribute(name = "name")
	@JsonProperty("name")
	public String getName() {
		return name;
	}

	/**
	 * @param name the name of the view definition
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the title shown for the view
	 */
	@XmlAttribute(name = "title")
	@JsonProperty("title")
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title shown for the view
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return how the list is presented
	 */
	@XmlAttribute(name = "listType")
	@JsonProperty("listType")
	public ListType getListType() {
		return listType;
	}

	/**
	 * @param listType how the list is presented
	 */
	public void setListType(ListType listType) {
		this.listType = listType;
	}

	/**
	 * @return the id under which the view is saved, 0 for an unsaved view
	 */
	@XmlAttribute(name = "savedSearchId")
	@JsonProperty("savedSearchId")
	public int getSavedSearchId() {
		return savedSearchId;
	}

	/**
	 * @param savedSearchId the id under which the view is saved
	 */
	public void setSavedSearchId(int savedSearchId) {
		this.savedSearchId = savedSearchId;
	}

	/**
	 * @return the free text searched for, or null
	 */
	@XmlAttribute(name = "searchText")
	@JsonProperty("searchText")
	public String getSearchText() {
		return searchText;
	}

	/**
	 * @param searchText the free text searched for
	 */
	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	/**
	 * @return the position of the first row of the page, from 0
	 */
	@XmlAttribute(name = "start")
	@JsonProperty("start")
	public int getStart() {
		return start;
	}

	/**
	 * @param start the position of the first row of the page, from 0
	 */
	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * @return the most rows of a page
	 */
	@XmlAttribute(name = "rows")
	@JsonProperty("rows")
	public int getRows() {
		return rows;
	}

	/**
	 * @param rows the most rows of a page
	 */
	public void setRows(int rows) {
		this.rows = rows;
	}

	/**
	 * @return the fields of the view
	 */
	@XmlElementWrapper(name = "fields")
	@XmlElement(name = "field")
	@JsonProperty("fields")
	public List<Field> getFields() {
		return fields;
	}

	/**
	 * @param fields the fields of the view
	 */
	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	/**
	 * @return the filters of the view with their selected options
	 */
	@XmlElementWrapper(name = "filters")
	@XmlElement(name = "filter")
	@JsonProperty("filters")
	public List<Filter> getFilters() {
		return filters;
	}

	/**
	 * @param filters the filters of the view
	 */
	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}

	/**
	 * @return the sort applied, or null for the view's own order
	 */
	@XmlElement(name = "sort")
	@JsonProperty("sort")
	public SortOption getSort() {
		return sort;
	}

	/**
	 * @param sort the sort applied
	 */
	public void setSort(SortOption sort) {
		this.sort = sort;
	}
}
