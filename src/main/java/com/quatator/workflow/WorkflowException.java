package com.quatator.workflow;

import com.quatator.shared.APException;

/**
 * Thrown when a workflow instruction, status change, assignment or commit fails.
 */
public class WorkflowException extends APException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure
	 */
	public WorkflowException(String message) {
		super(message);
	}

	/**
	 * @param cause the failure that caused this one
	 */
	public WorkflowException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message the description of the failure
	 * @param cause the failure that caused this one
	 */
	public WorkflowException(String message, Throwable cause) {
		super(message, cause);
	}
}
