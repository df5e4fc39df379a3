package com.quatator.rest;

import com.quatator.type.ExtensibleEnum;

/**
 * The outcome reported in the status of a REST response. Applications may add their own statuses.
 */
public final class Status extends ExtensibleEnum<Status> {

	/** The request succeeded. */
	public static final Status SUCCESS = new Status("SUCCESS", 0, false);
	/** A product, transaction, page or option list definition could not be read. */
	public static final Status PRODUCT_DEFINITION_ISSUE = new Status("PRODUCT_DEFINITION_ISSUE", 1, false);
	/** The filters of a work list could not be read. */
	public static final Status FILTER_ACCESS_ISSUE = new Status("FILTER_ACCESS_ISSUE", 2, false);
	/** The sort options of a work list could not be read. */
	public static final Status SORT_INFO_ACCESS_ISSUE = new Status("SORT_INFO_ACCESS_ISSUE", 3, false);
	/** The query settings of a work list, or a work item assistant, could not be read or changed. */
	public static final Status QUERY_INFO_ACCESS_ISSUE = new Status("QUERY_INFO_ACCESS_ISSUE", 4, false);
	/** A work list view could not be read, saved or deleted. */
	public static final Status VIEW_ACCESS_ISSUE = new Status("VIEW_ACCESS_ISSUE", 5, false);
	/** A work list search failed. */
	public static final Status QUERY_ISSUE = new Status("QUERY_ISSUE", 6, false);
	/** The saved searches of a work list could not be read. */
	public static final Status SAVED_SEARCHES_ACCESS_ISSUE = new Status("SAVED_SEARCHES_ACCESS_ISSUE", 7, false);
	/** An uploaded file is larger than allowed. */
	public static final Status FILE_SIZE_ISSUE = new Status("FILE_SIZE_ISSUE", 8, false);
	/** An uploaded file is of a type that is not allowed. */
	public static final Status FILE_INVALID_ISSUE = new Status("FILE_INVALID_ISSUE", 9, false);
	/** Work items could not be moved to another account. */
	public static final Status MOVE_WORKITEM_ISSUE = new Status("MOVE_WORKITEM_ISSUE", 10, false);
	/** A dashboard report failed. */
	public static final Status DASHBOARD_ISSUE = new Status("DASHBOARD_ISSUE", 11, false);
	/** A dashboard report found no data. */
	public static final Status DASHBOARD_NO_DATA = new Status("DASHBOARD_NO_DATA", 12, false);
	/** The caller is not authenticated. */
	public static final Status AUTHENTICATION_ISSUE = new Status("AUTHENTICATION_ISSUE", 100, true);
	/** The caller may not do what the request asks. */
	public static final Status AUTHORIZATION_ISSUE = new Status("AUTHORIZATION_ISSUE", 101, true);

	private final int statusValue;
	private final boolean securityError;

	/**
	 * @param name the name of the status
	 * @param statusValue the number reported for the status
	 * @param securityError whether the status reports a security failure
	 */
	public Status(String name, int statusValue, boolean securityError) {
		super(name, Status.class);
		this.statusValue = statusValue;
		this.securityError = securityError;
	}

	/**
	 * @return the number reported for the status
	 */
	public int getStatusValue() {
		return statusValue;
	}

	/**
	 * @return true when the status reports a security failure
	 */
	public boolean isSecurityError() {
		return securityError;
	}
}
