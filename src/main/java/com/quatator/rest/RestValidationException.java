package com.quatator.rest;

import com.quatator.shared.APException;

/**
 * Thrown when the input of a REST request fails its validation.
 */
public class RestValidationException extends APException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure
	 */
	public RestValidationException(String message) {
		super(message);
	}
}
