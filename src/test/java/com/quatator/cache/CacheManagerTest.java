/*
 * Exercises CacheManager with a small MRU memory cache. Items are queued with a serializer made
 * for their key, looked up by a key built from id and version, committed and then released. The
 * test checks that an older version is still found after a newer one is queued and committed, and
 * that nothing is found after release.
 */
package com.quatator.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatator.key.MultiPartKey;
import com.quatator.utils.ObjectCache;
import com.quatator.version.VersionNumber;

import org.junit.Test;

/**
 * Cached items are found by id and version, survive being dropped from memory, and are gone after
 * a release.
 */
public class CacheManagerTest {

	/**
	 * A minimal cacheable item whose persisted flag is changed only through setIsPersisted, so the
	 * test can see whether commit marked it.
	 */
	private static final class Item implements ICacheableItem {
		private static final long serialVersionUID = 1L;
		private final String id;
		private final VersionNumber version;
		private boolean persisted;

		private Item(String id, String version) {
			this.id = id;
			this.version = new VersionNumber(version);
		}

		@Override
		public String getId() {
			return this.id;
		}

		@Override
		public VersionNumber getVersion() {
			return this.version;
		}

		@Override
		public boolean isPersisted() {
			return this.persisted;
		}

		@Override
		public void setIsPersisted(boolean isPersisted) {
			this.persisted = isPersisted;
		}
	}

	/**
	 * Queues an item with a serializer built for the item's own key, the same key that a later
	 * lookup by id and version must produce.
	 */
	private static void add(CacheManager<Item> manager, Item item) {
		manager.queueItem(item, manager.createSerializer(manager.createKey(item)));
	}

	@Test
	public void itemsAreFoundByIdAndVersionAndReadBackWhenDroppedFromMemory() throws Exception {
		ObjectCache<MultiPartKey, Item> memory = CacheManager.createMRUCache("test", 1, 30);
		CacheManager<Item> manager = new CacheManager<Item>("test", memory);
		add(manager, new Item("quote", "1.0"));
		assertEquals("quote", manager.getItem(manager.createKey("quote", new VersionNumber("1.0"))).getId());

		add(manager, new Item("quote", "2.0"));
		manager.commit();
		Item first = manager.getItem(manager.createKey("quote", new VersionNumber("1.0")));
		assertEquals("1.0", first.getVersion().toString());
		assertTrue(first.isPersisted());
		assertEquals(2, manager.getSerializers().size());

		manager.release();
		assertFalse(manager.contains(manager.createKey("quote", new VersionNumber("2.0"))));
		assertNull(manager.getItem(manager.createKey("quote", new VersionNumber("2.0"))));
	}
}
