package com.quatator.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe most-recently-used cache: when full, the entry used longest ago is dropped; an
 * entry its refresher finds stale is dropped when it is looked up.
 * @param <K> the key type
 * @param <V> the value type
 */
public class ObjectCache<K, V> {

	/**
	 * A cached value with the time it was stored.
	 * @param <V> the value type
	 */
	public static final class Entry<V> {
		private final V value;
		private final long creationTime = System.currentTimeMillis();

		Entry(V value) {
			this.value = value;
		}

		/** @return the cached value */
		public V getEntry() {
			return value;
		}

		/** @return when the value was stored, in milliseconds since the epoch */
		public long getCreationTime() {
			return creationTime;
		}
	}

	private final TimeBasedCacheRefresher<V> refresher;
	private final Map<K, Entry<V>> entries;

	/**
	 * @param refresher decides when an entry is stale
	 * @param maxSize the maximum number of entries (0 or less: unlimited)
	 */
	public ObjectCache(TimeBasedCacheRefresher<V> refresher, final int maxSize) {
		this.refresher = refresher;
		this.entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
				return maxSize > 0 && size() > maxSize;
			}
		};
	}

	/** @param refresher decides when an entry is stale; the size is unlimited */
	public ObjectCache(TimeBasedCacheRefresher<V> refresher) {
		this(refresher, 0);
	}

	/**
	 * A cache configured by application properties.
	 * @param ageProperty the property holding the entry age in minutes
	 * @param defaultAge the age when the property is not set
	 * @param sizeProperty the property holding the maximum number of entries
	 * @param defaultSize the size when the property is not set
	 */
	public ObjectCache(String ageProperty, int defaultAge, String sizeProperty, int defaultSize) {
		this(new TimeBasedCacheRefresher<V>(AppProperties.getAppProperties().getIntProperty(ageProperty, defaultAge)),
				AppProperties.getAppProperties().getIntProperty(sizeProperty, defaultSize));
	}

	/**
	 * @param key the key
	 * @return the cached value, or null when there is none or it was stale
	 */
	public synchronized V lookup(K key) {
		Entry<V> entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		if (refresher.isStale(entry)) {
			entries.remove(key);
			return null;
		}
		return entry.getEntry();
	}

	/** Removes all entries. */
	public synchronized void clear() {
		entries.clear();
	}

	/**
	 * Stores a value (anew).
	 * @param key the key
	 * @param value the value
	 */
	public synchronized void update(K key, V value) {
		entries.put(key, new Entry<V>(value));
	}
}
