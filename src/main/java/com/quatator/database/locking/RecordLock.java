package com.quatator.database.locking;

import com.quatator.id.Id;

import java.sql.Timestamp;

/**
 * One lock record: an owner (a session) tracking a record, holding its lock or not.
 */
public class RecordLock {

	private final String lockKey;
	private final Id owner;
	private final Id userId;
	private final String userName;
	private final int locked;
	private final Timestamp lockTime;

	/**
	 * @param lockKey the key of the locked record
	 * @param owner the owner (session) of the lock record
	 * @param userId the user of the owner
	 * @param userName the full name of the user
	 * @param locked 1 when the owner holds the lock, 0 when it only tracks the record
	 * @param lockTime when the lock record was last taken or renewed
	 */
	public RecordLock(String lockKey, Id owner, Id userId, String userName, int locked, Timestamp lockTime) {
		this.lockKey = lockKey;
		this.owner = owner;
		this.userId = userId;
		this.userName = userName;
		this.locked = locked;
		this.lockTime = lockTime;
	}

	/** @return the key of the locked record */
	public String getLockKey() {
		return lockKey;
	}

	/** @return the owner (session) of the lock record */
	public Id getOwner() {
		return owner;
	}

	/** @return the user of the owner */
	public Id getUserId() {
		return userId;
	}

	/** @return the full name of the user */
	public String getUserName() {
		return userName;
	}

	/** @return 1 when the owner holds the lock, 0 when it only tracks the record */
	public int getLocked() {
		return locked;
	}

	/** @return when the lock record was last taken or renewed */
	public Timestamp getLockTime() {
		return lockTime;
	}
}
