package com.quatator.dashboard.reporting.model;

import com.quatator.shared.APException;

/**
 * Thrown when a dashboard report cannot be read, built or run.
 */
public class ReportException extends APException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure
	 */
	public ReportException(String message) {
		super(message);
	}

	/**
	 * @param cause the failure that caused this one
	 */
	public ReportException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message the description of the failure
	 * @param cause the failure that caused this one
	 */
	public ReportException(String message, Throwable cause) {
		super(message, cause);
	}
}
