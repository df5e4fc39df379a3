package com.quatator.api.worklist.pojo;

/**
 * Indicates the type of data associated with a Filter.
 *
 */
public enum FilterType {
	/**
	 * Filter contains information related to an account type (options are typically: "Individual", "Agency",
	 * "Carrier").
	 */
	ACCOUNT_TYPE,
	/** Filter contains information related to related to an LOB. */
	LOB,
	/** Filter contains information related to status info. */
	STATUS,
	/**
	 * Filter contains information related to transaction type (generally account agnostic for sets of similar types:
	 * "Submission", "Policy Change", "Renewal").
	 */
	TRANSACTION_TYPE,
	/** For use if none of the other types are relevant, or when the type is ambiguous. */
	CUSTOM
}
