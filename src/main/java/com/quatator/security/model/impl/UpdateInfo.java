package com.quatator.security.model.impl;

import com.quatator.security.model.IUpdateInfo;
import com.quatator.utils.APDate;

/**
 * When and by whom a record was last changed.
 */
public class UpdateInfo implements IUpdateInfo {

	private static final long serialVersionUID = 2962101848431749096L;

	/** Milliseconds, as APDate is not serializable; null when unknown. */
	private final Long updateTime;

	private final String updatedBy;

	/**
	 * @param updateTime the time of the change, or null
	 * @param updatedBy the login id of who changed it, or null
	 */
	public UpdateInfo(APDate updateTime, String updatedBy) {
		this.updateTime = updateTime != null ? Long.valueOf(updateTime.getTime()) : null;
		this.updatedBy = updatedBy;
	}

	/** {@inheritDoc} */
	public APDate getUpdateTime() {
		return updateTime != null ? new APDate(updateTime.longValue()) : null;
	}

	/** {@inheritDoc} */
	public String getUpdatedBy() {
		return updatedBy;
	}

	@Override
	public String toString() {
		return (updateTime != null ? new APDate(updateTime.longValue()).getStringDateTime() : "?") + " by " + updatedBy;
	}
}
