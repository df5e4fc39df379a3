package com.quatator.security.exception;

/**
 * Raised when a request looks forged or tampered with (CSRF token, invalid input, locked item).
 */
public class SuspiciousRequestException extends SecurityException {

	private static final long serialVersionUID = 282450488L;

	/** @param message the message */
	public SuspiciousRequestException(String message) {
		super(message);
	}

	@Override
	public boolean isSecurityRisk() {
		return true;
	}
}
