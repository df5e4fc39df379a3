package com.quatator.shared;

/**
 * The application's general checked exception.
 */
public class APException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates an exception without message. */
	public APException() {
		super();
	}

	/** @param message the message */
	public APException(String message) {
		super(message);
	}

	/** @param cause the cause */
	public APException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public APException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Returns the given exception itself when it is an APException, otherwise one that wraps it.
	 * @param cause the exception
	 * @return an APException
	 */
	public static APException create(Throwable cause) {
		if (cause instanceof APException) {
			return (APException) cause;
		}
		return new APException(cause);
	}
}
