package com.quatator.api.workitemassistant.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * 
 * Holds the details of FileAttachment Section.
 *         </p>
 * 
 * 
 */
@XmlRootElement
public class FileAttachmentSection implements Cloneable, Comparable<FileAttachmentSection> {

	/** The type */
	private String type = "fileAttachments";

	/** The label. */
	private String label;

	/** The id. */
	private String id;

	/** The file types.*/
	private List<FileType> fileTypes;

	/** The section entries */
	private List<FileAttachmentEntry> sectionEntries;

	/**
	 * Instantiates a new file attachment section.
	 */
	public FileAttachmentSection() {
	}

	/**
	 * Instantiates a new file attachment section.
	 *
	 * @param id
	 *            the id
	 * @param label
	 *            the label
	 */
	public FileAttachmentSection(String id, String label) {
		// Unlike the other section classes, this constructor takes no type, so the section always
		// keeps the "fileAttachments" type.
		this.id = id;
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
		return FileAttachmentSection.class.getSimpleName() + " [type=" + type + ", id=" + id + ", label=" + label + "]";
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
		if (other instanceof FileAttachmentSection) {
			FileAttachmentSection item = (FileAttachmentSection) other;
			// Two file attachment sections are equal when their ids match exactly; everything
			// else, both lists included, is ignored.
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
	 * Gets the list of file type.
	 *
	 * @return the list of file type
	 */
	@JsonProperty("fileTypes")
	@XmlElementWrapper(name = "fileTypes")
	@XmlElements(value = { @XmlElement(name = "FileType", type = FileType.class) })
	public List<FileType> getFileTypes() {
		// In XML each item is written as a FileType element inside a fileTypes wrapper; JSON uses
		// the "fileTypes" key. Null until set.
		return fileTypes;
	}

	/**
	 * Sets the file types.
	 *
	 * @param fileTypes
	 *            the new file types
	 */
	public void setFileTypes(List<FileType> fileTypes) {
		this.fileTypes = fileTypes;
	}

	/**
	 * Gets the section entries.
	 *
	 * @return the section entries
	 */
	@JsonProperty("entries")
	@XmlElementWrapper(name = "entries")
	@XmlElements(value = { @XmlElement(name = "FileAttachmentEntry", type = FileAttachmentEntry.class) })
	public List<FileAttachmentEntry> getSectionEntries() {
		// In XML each entry is written as a FileAttachmentEntry element inside an entries wrapper;
		// JSON uses the "entries" key.
		return sectionEntries;
	}

	/**
	 * Sets the section entries.
	 *
	 * @param sectionEntries
	 *            the new section entries
	 */
	public void setSectionEntries(List<FileAttachmentEntry> sectionEntries) {
		this.sectionEntries = sectionEntries;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(FileAttachmentSection section) {
		// Ids are compared ignoring case to order sections; a null id on either side cannot be
		// compared.
		return getId().compareToIgnoreCase(section.getId());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone() copies all fields; both the entries list and the file types list end up
		// shared between the copy and the original.
		FileAttachmentSection copy = (FileAttachmentSection) super.clone();
		copy.setId(id);
		copy.setLabel(label);
		copy.setSectionEntries(sectionEntries);
		copy.setFileTypes(fileTypes);
		return copy;
	}
}
