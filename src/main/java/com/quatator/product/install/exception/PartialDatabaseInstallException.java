package com.quatator.product.install.exception;

import com.quatator.shared.APException;

/**
 * A script of an SQL package failed after the package may have changed the database, so the
 * installed packages have to be dropped again.
 */
public class PartialDatabaseInstallException extends APException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public PartialDatabaseInstallException(String message, Throwable cause) {
		super(message, cause);
	}
}
