package com.quatator.api.workitemassistant.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * 
 * Holds the details of Active User Section.
 *         </p>
 * 
 * 
 */
@XmlRootElement
public class ActiveUserSection implements Cloneable, Comparable<ActiveUserSection> {
	/** The type */
	private String type = "activeUsers";

	/** The label. */
	private String label;

	/** The id. */
	private String id;

	/** The section entries */
	private List<ActiveUserEntry> sectionEntries;

	/**
	 * Instantiates a new active user section.
	 */
	public ActiveUserSection() {
	}

	/**
	 * Instantiates a new active user section.
	 *
	 * @param id
	 *            the id
	 * @param type
	 *            the type
	 * @param label
	 *            the label
	 */
	public ActiveUserSection(String id, String type, String label) {
		// Only the no-argument constructor keeps the "activeUsers" default type; this one replaces
		// it with whatever is passed, null included.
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
		return ActiveUserSection.class.getSimpleName() + " [type=" + type + ", id=" + id + ", label=" + label + "]";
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
		if (other instanceof ActiveUserSection) {
			ActiveUserSection item = (ActiveUserSection) other;
			// Sections compare equal by id alone, case-sensitively; type, label and entries play
			// no part.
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
	public List<ActiveUserEntry> getSectionEntries() {
		// Returns the stored list itself, null until set; JSON names it "entries" and XML wraps
		// the items in an entries element.
		return sectionEntries;
	}

	/**
	 * Sets the section entries.
	 *
	 * @param sectionEntries
	 *            the new section entries
	 */
	public void setSectionEntries(List<ActiveUserEntry> sectionEntries) {
		this.sectionEntries = sectionEntries;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(ActiveUserSection section) {
		// Orders sections by id ignoring case, so "Notes" and "notes" sort as equal; both ids must
		// be non-null.
		return getId().compareToIgnoreCase(section.getId());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone() already copies every field, type included; the copy shares the same
		// entries list as the original, so changing that list shows in both.
		ActiveUserSection copy = (ActiveUserSection) super.clone();
		copy.setId(id);
		copy.setLabel(label);
		copy.setSectionEntries(sectionEntries);
		return copy;
	}
}
