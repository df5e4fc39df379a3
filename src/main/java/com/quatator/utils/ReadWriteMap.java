package com.quatator.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A map guarded by a read-write lock: many readers or one writer. Each operation takes the lock
 * itself; callers may hold {@link #getReadLock()} or {@link #getWriteLock()} around several
 * operations to make them one step (a writer may read and write while holding the write lock).
 * @param <K> the key type
 * @param <V> the value type
 */
public class ReadWriteMap<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Map<K, V> map = new HashMap<K, V>();

	/** @return the read lock */
	public Lock getReadLock() {
		return lock.readLock();
	}

	/** @return the write lock */
	public Lock getWriteLock() {
		return lock.writeLock();
	}

	/** @return the underlying map; use it only while holding one of the locks */
	public Map<K, V> get() {
		return map;
	}

	/**
	 * @param key a key
	 * @return the value for the key, or null
	 */
	public V get(K key) {
		lock.readLock().lock();
		try {
			return map.get(key);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * @param key a key
	 * @return whether the map holds the key
	 */
	public boolean containsKey(K key) {
		lock.readLock().lock();
		try {
			return map.containsKey(key);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * @param key a key
	 * @param value its value
	 * @return the previous value, or null
	 */
	public V put(K key, V value) {
		lock.writeLock().lock();
		try {
			return map.put(key, value);
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * @param key a key
	 * @return the removed value, or null
	 */
	public V remove(K key) {
		lock.writeLock().lock();
		try {
			return map.remove(key);
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	/** @return a snapshot of the entries, safe to iterate while the map changes */
	public Set<Map.Entry<K, V>> entrySet() {
		lock.readLock().lock();
		try {
			return new HashMap<K, V>(map).entrySet();
		}
		finally {
			lock.readLock().unlock();
		}
	}
}
