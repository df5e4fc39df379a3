package com.quatator.api.workitemassistant.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A kind of document a file attached to a work item assistant can be, offered in a list.
 */
@XmlRootElement
public class FileType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final String displayText;
	private final String value;
	private final boolean selected;

	/**
	 * @param title the title of the option
	 * @param displayText the text shown for the kind of document
	 * @param value the code of the kind of document
	 * @param selected whether the option is preselected
	 */
	public FileType(String title, String displayText, String value, boolean selected) {
		this.title = title;
		this.displayText = displayText;
		this.value = value;
		this.selected = selected;
	}

	/**
	 * @return the title of the option
	 */
	@JsonProperty("title")
	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	/**
	 * @return the text shown for the kind of document
	 */
	@JsonProperty("displayText")
	@XmlAttribute(name = "displayText")
	public String getDisplayText() {
		return displayText;
	}

	/**
	 * @return the code of the kind of document
	 */
	@JsonProperty("value")
	@XmlAttribute(name = "value")
	public String getValue() {
		return value;
	}

	/**
	 * @return true when the option is preselected
	 */
	@JsonProperty("selected")
	@XmlAttribute(name = "selected")
	public boolean isSelected() {
		return selected;
	}
}
