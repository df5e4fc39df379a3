package com.quatator.utils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A set guarded by a read-write lock: many readers or one writer.
 * @param <E> the element type
 */
public class ReadWriteSet<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Set<E> set = new HashSet<E>();

	/**
	 * @param element an element
	 * @return whether the set holds it
	 */
	public boolean contains(E element) {
		lock.readLock().lock();
		try {
			return set.contains(element);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * @param element the element to add
	 * @return whether it was not there before
	 */
	public boolean add(E element) {
		lock.writeLock().lock();
		try {
			return set.add(element);
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	/** @return the number of elements */
	public int size() {
		lock.readLock().lock();
		try {
			return set.size();
		}
		finally {
			lock.readLock().unlock();
		}
	}
}
