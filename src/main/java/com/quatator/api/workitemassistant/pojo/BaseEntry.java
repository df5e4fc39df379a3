package com.quatator.api.workitemassistant.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * <p>
 * 
 * Holds the Base Entry.<br/>
 * <i>Holds the details of BaseEntry section in Workitem Assistant.</i>
 * </p>
 * 
 * 
 */
public class BaseEntry implements Serializable {

	/** The serialversionuid. */
	private static final long serialVersionUID = -1491230290279749428L;

	/** The work item id. */
	private int workItemId;

	/** The page id. */
	private String pageId;

	/** The section id. */
	private String sectionId;

	/**
	 * Gets the work item id.
	 *
	 * @return the work item id
	 */
	@JsonIgnore
	public int getWorkItemId() {
		// Work item id is 0 until set. Like the page and section ids, it is @JsonIgnore, so
		// Jackson neither writes nor reads it.
		return workItemId;
	}

	/**
	 * Sets the work item id.
	 *
	 * @param workItemId
	 *            the new work item id
	 */
	public void setWorkItemId(int workItemId) {
		this.workItemId = workItemId;
	}

	/**
	 * Gets the page id.
	 *
	 * @return the page id
	 */
	@JsonIgnore
	public String getPageId() {
		// Null until set and, like the other ids here, left out of JSON.
		return pageId;
	}

	/**
	 * Sets the page id.
	 *
	 * @param pageId
	 *            the new page id
	 */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/**
	 * Gets the section id.
	 *
	 * @return the section id
	 */
	@JsonIgnore
	public String getSectionId() {
		return sectionId;
	}

	/**
	 * Sets the section id.
	 *
	 * @param sectionId
	 *            the new section id
	 */
	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}
}
