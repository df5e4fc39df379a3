package com.quatator.security.exception;

/**
 * Raised when a subject cannot be signed in (unknown user, wrong password, invalid token).
 */
public class AuthenticationFailedException extends SecurityException {

	private static final long serialVersionUID = 700403874L;

	/** @param message the message */
	public AuthenticationFailedException(String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public AuthenticationFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
