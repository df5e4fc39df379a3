package com.quatator.api.worklist.pojo;

import com.quatator.api.pojo.IKey;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A filter of a work list view: the field it filters on and the options offered for it.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Filter implements IKey {

	private String name;
	private String title;
	private FilterType type = FilterType.CUSTOM;
	private String relatedFieldId;
	private List<FilterOption> options = new ArrayList<FilterOption>();

	/**
	 * Creates an empty filter, for readers of XML and JSON.
	 */
	public Filter() {
	}

	/**
	 * @param name the name of the filter
	 */
	public Filter(String name) {
		this.name = name;
	}

	/**
	 * @return the name of the filter
	 */
	@XmlAttribute(name = "name")
	@JsonProperty("name")
	public String getName() {
		return name;
	}

	/**
	 * @param name the name of the filter
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the title shown for the filter
	 */
	@XmlAttribute(name = "title")
	@JsonProperty("title")
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title shown for the filter
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the kind of data the filter offers
	 */
	@XmlAttribute(name = "type")
	@JsonProperty("type")
	public FilterType getType() {
		return type;
	}

	/**
	 * @param type the kind of data the filter offers
	 */
	public void setType(FilterType type) {
		this.type = type;
	}

	/**
	 * @return the id of the {@link Field} the filter applies to
	 */
	@XmlAttribute(name = "relatedFieldId")
	@JsonProperty("relatedFieldId")
	public String getRelatedFieldId() {
		return relatedFieldId;
	}

	/**
	 * @param relatedFieldId the id of the {@link Field} the filter applies to
	 */
	public void setRelatedFieldId(String relatedFieldId) {
		this.relatedFieldId = relatedFieldId;
	}

	/**
	 * @return the options of the filter
	 */
	@XmlElementWrapper(name = "options")
	@XmlElement(name = "filterOption")
	@JsonProperty("options")
	public List<FilterOption> getOptions() {
		return options;
	}

	/**
	 * @param options the options of the filter
	 */
	public void setOptions(List<FilterOption> options) {
		this.options = options;
	}

	@Override
	public String getKey() {
		return name;
	}
}
