package com.quatator.utils;

/**
 * Finds cache entries stale once they are older than a number of minutes. Subclasses may add
 * further reasons for staleness.
 * @param <V> the value type
 */
public class TimeBasedCacheRefresher<V> {

	private final long maxAgeMillis;

	/** @param ageInMinutes the age from which an entry is stale (0 or less: never) */
	public TimeBasedCacheRefresher(long ageInMinutes) {
		this.maxAgeMillis = ageInMinutes * 60000L;
	}

	/**
	 * @param entry a cache entry
	 * @return whether the entry is older than the age limit
	 */
	public boolean isStale(ObjectCache.Entry<V> entry) {
		return maxAgeMillis > 0 && System.currentTimeMillis() - entry.getCreationTime() > maxAgeMillis;
	}
}
