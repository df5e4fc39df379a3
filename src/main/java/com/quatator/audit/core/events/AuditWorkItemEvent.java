package com.quatator.audit.core.events;

/**
 * The data of a work item changed on a page, or a service changed it.
 */
public class AuditWorkItemEvent extends BaseAuditEvent {

	private String pageId;
	private String description;

	/** @return the page the change was made on, may be null */
	public String getPageId() {
		return pageId;
	}

	/** @param pageId the page the change was made on */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/** @return the description, e.g. the page or instruction title */
	public String getDescription() {
		return description;
	}

	/** @param description the description */
	public void setDescription(String description) {
		this.description = description;
	}
}
