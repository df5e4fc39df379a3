package com.quatator.api.workitemassistant.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * 
 * Holds the details of CommentSection.
 *         </p>
 * 
 * 
 */
@XmlRootElement
public class CommentSection implements Cloneable, Comparable<CommentSection> {
	/** The type */
	private String type = "comments";

	/** The label. */
	private String label;

	/** The id. */
	private String id;

	/** The section entries */
	private List<CommentEntry> sectionEntries;

	/**
	 * Instantiates a new comment section.
	 */
	public CommentSection() {
	}

	/**
	 * Instantiates a new comment section.
	 *
	 * @param id
	 *            the id
	 * @param type
	 *            the type
	 * @param label
	 *            the label
	 */
	public CommentSection(String id, String type, String label) {
		// The given type replaces the "comments" default, so callers using this constructor must
		// supply it themselves.
		this.id = id;
		this.type = type;
		this.label = label;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	@XmlAttribute(name = "type")
	@JsonProperty("type")
	public String getType() {
		return type;
	}

	/**
	 * Gets the label.
	 *
	 * @return the label
	 */
	@XmlAttribute(name = "label")
	@JsonProperty("label")
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the label.
	 *
	 * @param label
	 *            the new label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	@XmlAttribute(name = "id")
	@JsonProperty("id")
	public String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id
	 *            the new id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		return CommentSection.class.getSimpleName() + " [type=" + type + ", id=" + id + ", label=" + label + "]";
	}

	/**
	 * Equals.
	 *
	 * @param other
	 *            the other
	 * @return true, if successful
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof CommentSection) {
			CommentSection item = (CommentSection) other;
			// Equality rests on the id only, compared case-sensitively; label, type and entries
			// are not considered.
			return item.id.equals(getId());
		}

		return false;
	}

	/**
	 * Hash code.
	 *
	 * @return the int
	 */
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Gets the section entries.
	 *
	 * @return the section entries
	 */
	@JsonProperty("entries")
	@XmlElementWrapper(name = "entries")
	public List<CommentEntry> getSectionEntries() {
		// The live list is returned, not a copy, and is null until set; JSON writes it under
		// "entries".
		return sectionEntries;
	}

	/**
	 * Sets the section entries.
	 *
	 * @param sectionEntries
	 *            the new section entries
	 */
	public void setSectionEntries(List<CommentEntry> sectionEntries) {
		this.sectionEntries = sectionEntries;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(CommentSection section) {
		// Sorting is by id without regard to case; neither section may have a null id.
		return getId().compareToIgnoreCase(section.getId());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Field values, type among them, come from super.clone(); the copy and the original refer
		// to one shared entries list.
		CommentSection copy = (CommentSection) super.clone();
		copy.setId(id);
		copy.setLabel(label);
		copy.setSectionEntries(sectionEntries);
		return copy;
	}
}
