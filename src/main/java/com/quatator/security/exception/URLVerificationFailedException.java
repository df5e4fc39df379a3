package com.quatator.security.exception;

/**
 * Raised when a forward or redirect target is not a safe resource of the application.
 */
public class URLVerificationFailedException extends SecurityException {

	private static final long serialVersionUID = 113826516L;

	/** @param message the message */
	public URLVerificationFailedException(String message) {
		super(message);
	}

	@Override
	public boolean isSecurityRisk() {
		return true;
	}
}
