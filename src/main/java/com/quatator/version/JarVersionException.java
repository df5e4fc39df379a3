package com.quatator.version;

import com.quatator.shared.APException;

/**
 * A library on the class path does not meet a minimum version rule.
 */
public class JarVersionException extends APException {

	private static final long serialVersionUID = 1L;

	/** @param message what rule is violated */
	public JarVersionException(String message) {
		super(message);
	}
}
