package com.quatator.email.exception;

import com.quatator.shared.APException;

/**
 * Thrown when an e-mail cannot be built or its recipients cannot be found.
 */
public class EmailException extends APException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param cause the failure that caused this one
	 */
	public EmailException(Throwable cause) {
		super(cause);
	}
}
