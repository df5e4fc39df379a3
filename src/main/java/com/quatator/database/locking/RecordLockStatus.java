package com.quatator.database.locking;

/**
 * The lock state of a record as seen by the current user.
 */
public enum RecordLockStatus {
	/** No lock has been asked for. */
	UNKNOWN,
	/** Record locking is switched off. */
	LOCKING_NOT_ACTIVE,
	/** The current user holds the lock. */
	LOCKED_BY_THIS_USER,
	/** Another user holds the lock, or the lock could not be taken. */
	LOCKED_BY_OTHER_USER
}
