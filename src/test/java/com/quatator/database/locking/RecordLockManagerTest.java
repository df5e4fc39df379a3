/*
 * Takes, renews, refuses and releases a record lock with RecordLockManager against a fresh
 * core-schema database. getLocked is 1 when the lock is granted and 0 when it is refused. A lock
 * taken 1.1 seconds earlier is free to a manager built with 1. A manager built with -1 reports
 * locking as inactive.
 */
package com.quatator.database.locking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.database.DatabaseKey;
import com.quatator.database.TestDatabase;
import com.quatator.id.Id;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * A record lock is taken, refused to another user, and released.
 */
public class RecordLockManagerTest {

	@ClassRule
	public static final ExternalResource DATABASE = TestDatabase.withCoreSchema();

	@Test
	public void lockIsTakenRefusedAndReleased() throws Exception {
		RecordLockManager manager = new RecordLockManager(600, null);
		assertTrue(manager.lockingIsActive());
		DatabaseKey key = new DatabaseKey(4711);
		Id sessionA = new Id("session-a");
		Id sessionB = new Id("session-b");

		assertEquals(1, manager.acquireLock(key, sessionA, new Id(1), "Ann").getLocked());
		assertEquals("renewed by its holder", 1, manager.acquireLock(key, sessionA, new Id(1), "Ann").getLocked());
		assertEquals("refused to another user", 0, manager.acquireLock(key, sessionB, new Id(2), "Bob").getLocked());
		// Three attempts on key 4711 leave two tracker records, and releasing session A leaves
		// one; the lock session B holds on 4712 does not stop it from taking 4711 once that is
		// free.
		assertEquals(2, manager.getTrackerRecords(key).size());
		assertEquals(1, manager.acquireLock(new DatabaseKey(4712), sessionB, new Id(2), "Bob").getLocked());

		manager.releaseLocks(sessionA);
		assertEquals(1, manager.getTrackerRecords(key).size());
		assertEquals("free after release", 1, manager.acquireLock(key, sessionB, new Id(2), "Bob").getLocked());
	}

	@Test
	public void expiredLockIsFree() throws Exception {
		DatabaseKey key = new DatabaseKey(815);
		new RecordLockManager(600, null).acquireLock(key, new Id("session-c"), new Id(3), "Cy");
		Thread.sleep(1100);
		RecordLockManager shortLocks = new RecordLockManager(1, null);
		assertEquals(1, shortLocks.acquireLock(key, new Id("session-d"), new Id(4), "Di").getLocked());
		assertFalse(new RecordLockManager(-1, null).lockingIsActive());
	}
}
