package com.quatator.product.install.exception;

/**
 * The database could not be installed; the application must not go on starting.
 */
public class DatabaseInstallerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public DatabaseInstallerException(String message, Throwable cause) {
		super(message, cause);
	}
}
