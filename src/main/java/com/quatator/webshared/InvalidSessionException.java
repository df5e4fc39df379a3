package com.quatator.webshared;

import com.quatator.shared.APException;

/**
 * Raised when a request has no valid (logged in) session, e.g. after a time out.
 */
public class InvalidSessionException extends APException {

	private static final long serialVersionUID = -6406813622316366164L;

	/** @param message the message shown to the user */
	public InvalidSessionException(String message) {
		super(message);
	}
}
