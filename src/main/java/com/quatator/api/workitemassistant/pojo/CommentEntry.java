package com.quatator.api.workitemassistant.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A comment entered in a section of a work item assistant.
 */
@XmlRootElement
public class CommentEntry extends BaseEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String enteredBy;
	private String enteredByName;
	private String timestamp;
	private String comment;

	/**
	 * @return the id of the comment
	 */
	@JsonProperty("id")
	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	/**
	 * @param id the id of the comment
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the login id of the author
	 */
	@JsonProperty("enteredBy")
	@XmlAttribute(name = "enteredBy")
	public String getEnteredBy() {
		return enteredBy;
	}

	/**
	 * @param enteredBy the login id of the author
	 */
	public void setEnteredBy(String enteredBy) {
		this.enteredBy = enteredBy;
	}

	/**
	 * @return the full name of the author
	 */
	@JsonProperty("enteredByName")
	@XmlAttribute(name = "enteredByName")
	public String getEnteredByName() {
		return enteredByName;
	}

	/**
	 * @param enteredByName the full name of the author
	 */
	public void setEnteredByName(String enteredByName) {
		this.enteredByName = enteredByName;
	}

	/**
	 * @return the localized time the comment was entered
	 */
	@JsonProperty("timestamp")
	@XmlAttribute(name = "timestamp")
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the localized time the comment was entered
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the text of the comment
	 */
	@JsonProperty("comment")
	public String getComment() {
		return comment;
	}

	/**
	 * @param comment the text of the comment
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}
}
