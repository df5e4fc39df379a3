package com.quatator.database.locking;

import com.quatator.shared.APException;

/**
 * Thrown when a record lock cannot be read or written because another session changes the same
 * lock at the same time.
 */
public class RecordLockedException extends APException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public RecordLockedException(String message, Throwable cause) {
		super(message, cause);
	}
}
