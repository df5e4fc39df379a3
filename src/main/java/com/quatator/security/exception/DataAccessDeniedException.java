package com.quatator.security.exception;

import com.quatator.id.Id;

/**
 * Raised when the subject may not access a data item (work item, attachment).
 */
public class DataAccessDeniedException extends SecurityException {

	private static final long serialVersionUID = -2718236001694870139L;

	/** The data item that was refused. */
	private final Id dataItemId;

	/**
	 * @param message the message
	 * @param dataItemId the refused data item
	 */
	public DataAccessDeniedException(String message, Id dataItemId) {
		super(message);
		this.dataItemId = dataItemId;
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 * @param dataItemId the refused data item
	 */
	public DataAccessDeniedException(String message, Throwable cause, Id dataItemId) {
		super(message, cause);
		this.dataItemId = dataItemId;
	}

	@Override
	public String getMessage() {
		return super.getMessage() + " (data item: " + dataItemId + ")";
	}

	@Override
	public String getSecureMessage() {
		return super.getMessage();
	}

	@Override
	public boolean isSecurityRisk() {
		return true;
	}
}
