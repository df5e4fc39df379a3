package com.quatator.api.workitemassistant.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

/**
 * <p>
 * WorkitemAssistantData.<br/>
 * Holds the details of Comments and Fileattachments Section. POJO class for
 * comments and fileAttachments.
 * </p>
 * 
 * 
 */
public class WorkitemAssistantData {

	/**
	 * All three fields start null and the getters return them as stored, so callers must expect
	 * null for any section never filled in.
	 */
	private List<CommentSection> comments;
	private List<FileAttachmentSection> fileattachments;
	private ActiveUserSection activeusers;

	/**
	 * Gets the comment section list.
	 *
	 * @return the comment section list
	 */
	@JsonProperty("comments")
	@XmlElementWrapper(name = "comments")
	@XmlElements(value = { @XmlElement(name = "Section", type = CommentSection.class) })
	public List<CommentSection> getComments() {
		// Each comment section is written as a Section element inside a comments wrapper; the file
		// attachment list reuses the Section name inside its own wrapper.
		return this.comments;
	}

	/**
	 * Sets the comment section list.
	 *
	 * @param comments
	 *            the new comment section list
	 */
	public void setComments(List<CommentSection> comments) {
		this.comments = comments;
	}

	/**
	 * Gets the file attachment section list.
	 *
	 * @return the file attachment section list
	 */
	@JsonProperty("fileattachments")
	@XmlElementWrapper(name = "fileattachments")
	@XmlElements(value = { @XmlElement(name = "Section", type = FileAttachmentSection.class) })
	public List<FileAttachmentSection> getFileattachments() {
		return this.fileattachments;
	}

	/**
	 * Sets the file attachment section list.
	 *
	 * @param fileAttachments
	 *            the new file attachment section list
	 */
	public void setFileattachments(List<FileAttachmentSection> fileAttachments) {
		this.fileattachments = fileAttachments;
	}

	/**
	 * Gets the active user section.
	 *
	 * @return the active user section
	 */
	@JsonProperty("activeusers")
	@XmlElements(value = { @XmlElement(name = "ActiveUserSection", type = ActiveUserSection.class) })
	public ActiveUserSection getActiveusers() {
		// A single section rather than a list; in XML it appears as an ActiveUserSection element
		// with no wrapper.
		return activeusers;
	}

	/**
	 * Sets the active user section.
	 *
	 * @param activeusers
	 *            the new active user section
	 */
	public void setActiveusers(ActiveUserSection activeusers) {
		this.activeusers = activeusers;
	}
}
