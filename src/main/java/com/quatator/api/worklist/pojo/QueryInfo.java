package com.quatator.api.worklist.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The fields of a work list view that a user can search on.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryInfo {

	private List<Field> fields = new ArrayList<Field>();

	/**
	 * @return the searchable fields
	 */
	@XmlElementWrapper(name = "fields")
	@XmlElement(name = "field")
	@JsonProperty("fields")
	public List<Field> getFields() {
		return fields;
	}

	/**
	 * @param fields the searchable fields
	 */
	public void setFields(List<Field> fields) {
		this.fields = fields;
	}
}
