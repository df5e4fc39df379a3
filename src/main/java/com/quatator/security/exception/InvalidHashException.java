package com.quatator.security.exception;

/**
 * Raised when a hash value sent back by the client has been tampered with.
 */
public class InvalidHashException extends SecurityException {

	private static final long serialVersionUID = 68892505L;

	/** @param message the message */
	public InvalidHashException(String message) {
		super(message);
	}

	@Override
	public boolean isSecurityRisk() {
		return true;
	}
}
