package com.quatator.xarc.rule;

import com.quatator.shared.APException;

/**
 * Thrown when a rule definition is invalid or a rule cannot be evaluated.
 */
public class RuleException extends APException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure
	 */
	public RuleException(String message) {
		super(message);
	}

	/**
	 * @param cause the failure that caused this one
	 */
	public RuleException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message the description of the failure
	 * @param cause the failure that caused this one
	 */
	public RuleException(String message, Throwable cause) {
		super(message, cause);
	}
}
