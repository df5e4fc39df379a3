package com.quatator.api.worklist.pojo;

import com.quatator.api.pojo.IKey;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One value a work list filter offers, such as one status; the user selects the options to filter
 * by.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterOption implements IKey {

	private String value;
	private String title;
	private boolean selected;

	/**
	 * Creates an empty option, for readers of XML and JSON.
	 */
	public FilterOption() {
	}

	/**
	 * @param value the value filtered by
	 * @param title the title shown for the value
	 */
	public FilterOption(String value, String title) {
		this.value = value;
		this.title = title;
	}

	/**
	 * @return the value filtered by
	 */
	@XmlAttribute(name = "value")
	@JsonProperty("value")
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value filtered by
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the title shown for the value
	 */
	@XmlAttribute(name = "title")
	@JsonProperty("title")
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title shown for the value
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return true when the list is filtered by this option
	 */
	@XmlAttribute(name = "selected")
	@JsonProperty("selected")
	public boolean isSelected() {
		return selected;
	}

	/**
	 * @param selected whether the list is filtered by this option
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String getKey() {
		return value;
	}
}
