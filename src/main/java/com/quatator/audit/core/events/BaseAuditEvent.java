package com.quatator.audit.core.events;

import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.utils.APDate;

/**
 * An audit event of a work item: its type, when and by whom it happened and, for events that
 * record data, the work item data at that time. Subclasses add the data of their type.
 */
public class BaseAuditEvent {

	private Id coreEventId;
	private String auditType;
	private Id workItemId;
	private APDate creationTime = new APDate();
	private String createdBy = "system";
	private Id groupId;
	private String groupName;
	private APDataCollection apData;

	/** @return the id of the stored event, null before it is stored */
	public Id getCoreEventId() {
		return coreEventId;
	}

	/** @param coreEventId the id of the stored event */
	public void setCoreEventId(Id coreEventId) {
		this.coreEventId = coreEventId;
	}

	/** @return the audit type, e.g. "STATUS" */
	public String getAuditType() {
		return auditType;
	}

	/** @param auditType the audit type */
	public void setAuditType(String auditType) {
		this.auditType = auditType;
	}

	/** @return the work item the event belongs to, may be null */
	public Id getWorkItemId() {
		return workItemId;
	}

	/** @param workItemId the work item the event belongs to */
	public void setWorkItemId(Id workItemId) {
		this.workItemId = workItemId;
	}

	/** @return when the event happened */
	public APDate getCreationTime() {
		return creationTime;
	}

	/** @param creationTime when the event happened */
	public void setCreationTime(APDate creationTime) {
		this.creationTime = creationTime;
	}

	/** @return the id of the subject that caused the event, or "system" */
	public String getCreatedBy() {
		return createdBy;
	}

	/** @param createdBy the id of the subject that caused the event */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/** @return the primary user group of the creator, may be null */
	public Id getGroupId() {
		return groupId;
	}

	/** @param groupId the primary user group of the creator */
	public void setGroupId(Id groupId) {
		this.groupId = groupId;
	}

	/** @return the name of the creator's user group, may be null */
	public String getGroupName() {
		return groupName;
	}

	/** @param groupName the name of the creator's user group */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/** @return the work item data recorded with the event, may be null */
	public APDataCollection getApData() {
		return apData;
	}

	/** @param apData the work item data recorded with the event */
	public void setApData(APDataCollection apData) {
		this.apData = apData;
	}
}
