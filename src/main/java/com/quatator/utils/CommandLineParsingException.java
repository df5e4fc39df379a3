package com.quatator.utils;

import com.quatator.shared.APException;

/**
 * The command line does not fit the expected arguments.
 */
public class CommandLineParsingException extends APException {

	private static final long serialVersionUID = 1L;

	/** @param message what is wrong */
	public CommandLineParsingException(String message) {
		super(message);
	}
}
