package com.quatator.security.exception;

import com.quatator.shared.APException;

import java.sql.SQLException;

/**
 * Base of the security failures: authentication, authorization and request checks.
 */
public class SecurityException extends APException {

	private static final long serialVersionUID = 3658404457139225946L;

	/** Shown to the user instead of the details of a failure that carries no message of its own. */
	private static final String GENERIC_SECURE_MESSAGE = "The request was refused for security reasons.";

	/** @param message the message */
	public SecurityException(String message) {
		super(message);
	}

	/** @param cause the cause */
	public SecurityException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public SecurityException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Wraps an application failure; a security exception is returned as it is.
	 * @param apException the failure
	 * @return the security exception
	 */
	public static SecurityException createSecurityException(APException apException) {
		if (apException instanceof SecurityException) {
			return (SecurityException) apException;
		}
		return new SecurityException(apException.getMessage(), apException);
	}

	/**
	 * Wraps a database failure.
	 * @param sqlException the failure
	 * @return the security exception
	 */
	public static SecurityException createSecurityException(SQLException sqlException) {
		return new SecurityException(sqlException.getMessage(), sqlException);
	}

	/**
	 * The message that may be shown to the user: the own message of this exception, never the
	 * text of a wrapped cause (which may hold internal details).
	 * @return the message to display
	 */
	public String getSecureMessage() {
		Throwable cause = getCause();
		String message = getMessage();
		if (message == null || (cause != null && message.equals(cause.getMessage())) || (cause != null && message.equals(cause.toString()))) {
			return GENERIC_SECURE_MESSAGE;
		}
		return message;
	}

	/**
	 * @return true when the failure points at a tampered or hostile request (worth logging as such)
	 */
	public boolean isSecurityRisk() {
		return false;
	}
}
