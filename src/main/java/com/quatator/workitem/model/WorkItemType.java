/*
 * Type-safe enumeration of work item kinds, each backed by an int. The private constructor limits
 * the instances to two constants, and acquire maps a stored int back to one of them.
 */
package com.quatator.workitem.model;

import java.io.Serializable;

public final class WorkItemType implements Serializable {
	
	private static final long serialVersionUID = -4757508362368600481L;
	
	private static final int REGULAR_LOB_WORK_ITEM_TYPE_VALUE = 1;
	private static final int ACCOUNT_WORK_ITEM_TYPE_VALUE = 2;

	public static final WorkItemType REGULAR_LOB_WORK_ITEM_TYPE = new WorkItemType(
			REGULAR_LOB_WORK_ITEM_TYPE_VALUE);

	public static final WorkItemType ACCOUNT_WORK_ITEM_TYPE = new WorkItemType(
			ACCOUNT_WORK_ITEM_TYPE_VALUE);

	private final int workItemType;

	/**
	 * Only the constants above call this, so the int is always 1 or 2.
	 */
	private WorkItemType(int workItemType) {
		this.workItemType = workItemType;
	}

	@Override
	public boolean equals(Object another) {
		// Compares the stored int, so a deserialized copy, which is a separate object, still
		// equals its constant.
		if (another instanceof WorkItemType) {
			if (another == this) {
				return true;
			}

			WorkItemType other = (WorkItemType) another;
			return this.workItemType == other.workItemType;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Returning the int keeps hashCode consistent with equals.
		return this.intValue();
	}

	public int intValue() {
		return this.workItemType;
	}

	@Override
	public String toString() {
		StringBuilder stateAsString = new StringBuilder();

		// With only two instances, anything that is not the regular type is the account type.
		if (this.equals(REGULAR_LOB_WORK_ITEM_TYPE)) {
			stateAsString.append("REGULAR_LOB_WORK_ITEM_TYPE");
		} else {
			stateAsString.append("ACCOUNT_WORK_ITEM_TYPE");
		}

		stateAsString.append(", internal value of: ");
		stateAsString.append(this.intValue());

		return stateAsString.toString();
	}

	public static WorkItemType acquire(int typeValue) {
		if (typeValue == REGULAR_LOB_WORK_ITEM_TYPE_VALUE) {
			return REGULAR_LOB_WORK_ITEM_TYPE;
		} else if (typeValue == ACCOUNT_WORK_ITEM_TYPE_VALUE) {
			return ACCOUNT_WORK_ITEM_TYPE;
		} else {
			// Unknown values give null, for example acquire(3) or acquire(0), so callers must
			// check.
			return null;
		}
	}

}
