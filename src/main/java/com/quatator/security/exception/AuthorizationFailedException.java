package com.quatator.security.exception;

/**
 * Raised when a request needs a permission or role that cannot be resolved or is not held.
 */
public class AuthorizationFailedException extends SecurityException {

	private static final long serialVersionUID = 603151296L;

	/** @param message the message */
	public AuthorizationFailedException(String message) {
		super(message);
	}

	@Override
	public boolean isSecurityRisk() {
		return true;
	}
}
