package com.quatator.audit.core.events;

/**
 * The status of a work item changed.
 */
public class AuditStatusEvent extends BaseAuditEvent {

	private int oldStatus = -1;
	private int status = -1;
	private String lastPageId;

	/** @return the status code before the change, -1 when unknown */
	public int getOldStatus() {
		return oldStatus;
	}

	/** @param oldStatus the status code before the change */
	public void setOldStatus(int oldStatus) {
		this.oldStatus = oldStatus;
	}

	/** @return the status code after the change */
	public int getStatus() {
		return status;
	}

	/** @param status the status code after the change */
	public void setStatus(int status) {
		this.status = status;
	}

	/** @return the last page visited before the change, may be null */
	public String getLastPageId() {
		return lastPageId;
	}

	/** @param lastPageId the last page visited before the change */
	public void setLastPageId(String lastPageId) {
		this.lastPageId = lastPageId;
	}
}
