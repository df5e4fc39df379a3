package com.quatator.shared;

import com.quatator.logging.ExceptionLogger;

/**
 * What an error page shows of an exception: a high-level message for the user and a detailed
 * message (the exception's own).
 */
public class ExceptionReport {

	private final Throwable exception;
	private String highLevelMessage;
	private String detailedMessage;

	/**
	 * @param exception the exception
	 * @param highLevelMessage the message for the user
	 */
	public ExceptionReport(Throwable exception, String highLevelMessage) {
		this.exception = exception;
		this.highLevelMessage = highLevelMessage;
		String message = exception.getLocalizedMessage();
		if (message == null) {
			message = getRootCause().getLocalizedMessage();
		}
		this.detailedMessage = message != null ? message : exception.toString();
	}

	/** @return the innermost cause of the exception */
	public Throwable getRootCause() {
		return ExceptionLogger.getRootCause(exception);
	}


	/** @return the message for the user */
	public String getHighLevelMessage() {
		return highLevelMessage;
	}

	/** @param highLevelMessage the message for the user */
	public void setHighLevelMessage(String highLevelMessage) {
		this.highLevelMessage = highLevelMessage;
	}

	/** @return the detailed message */
	public String getDetailedMessage() {
		return detailedMessage;
	}

	/** @param detailedMessage the detailed message */
	public void setDetailedMessage(String detailedMessage) {
		this.detailedMessage = detailedMessage;
	}
}
