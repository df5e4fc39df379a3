package com.quatator.workitem.impl;

import com.quatator.shared.APException;

/**
 * The top-level exception class for work item implementations. Real
 * implementations may choose to specialize this class.
 * 
 */
public class WorkItemException extends APException {

	/**
	 * Serialization version.
	 */
	private static final long serialVersionUID = 4484287651164422011L;

	/**
	 * Default Constructor
	 */
	public WorkItemException() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 */
	public WorkItemException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * 
	 * @param cause
	 */
	public WorkItemException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 * @param cause
	 */
	public WorkItemException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * WorkItemException Exception Instance Factory Method. If the passed in
	 * exception is already a WorkItemException then it will simply be returned.
	 * Otherwise a new WorkItemException will be returned wrapping the
	 * exception that was passed in.
	 * 
	 * @param e
	 *            the exception that triggered the construction of the
	 *            WorkItemException
	 * 
	 * @return a WorkItemException
	 */
	public static WorkItemException createWorkItemException(Exception e) {
		// Any WorkItemException, including a subclass, is returned as the same instance, so
		// repeated calls never nest wrappers.
		if (e instanceof WorkItemException) {
			return (WorkItemException) e;
		}
		// Every other exception becomes the cause of a new WorkItemException.
		return new WorkItemException(e);
	}
}
