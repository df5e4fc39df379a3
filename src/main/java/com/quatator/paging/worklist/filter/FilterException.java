package com.quatator.paging.worklist.filter;

import com.quatator.shared.APException;

/**
 * Thrown when a work list filter cannot be turned into a condition.
 */
public class FilterException extends APException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure
	 */
	public FilterException(String message) {
		super(message);
	}
}
