package com.quatator.api.worklist.pojo;

import com.quatator.api.pojo.IKey;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A work list view a user saved under a name, to run its search again.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class SavedSearch implements IKey {

	private int id;
	private String name;

	/**
	 * Creates an empty saved search, for readers of XML and JSON.
	 */
	public SavedSearch() {
	}

	/**
	 * @param id the id of the saved view
	 * @param name the name the user gave it
	 */
	public SavedSearch(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * @return the id of the saved view
	 */
	@XmlAttribute(name = "id")
	@JsonProperty("id")
	public int getId() {
		return id;
	}

	/**
	 * @param id the id of the saved view
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the name the user gave it
	 */
	@XmlAttribute(name = "name")
	@JsonProperty("name")
	public String getName() {
		return name;
	}

	/**
	 * @param name the name the user gave it
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return String.valueOf(id);
	}
}
