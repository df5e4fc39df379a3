package com.quatator.resource;

import com.quatator.shared.APException;

/**
 * Reports a resource that cannot be found, read or compiled.
 */
public class ResourceException extends APException {

	private static final long serialVersionUID = -2287718309527416245L;

	/** @param message the message */
	public ResourceException(String message) {
		super(message);
	}

	/** @param cause the cause */
	public ResourceException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
