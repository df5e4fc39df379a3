package com.quatator.cache.serialization;

import com.quatator.key.MultiPartKey;
import com.quatator.shared.APException;

/**
 * Stores one cached item outside memory and reads it back.
 *
 * @param <T> the type of the item
 */
public interface ISerializer<T> {

	/**
	 * @return the key of the item in its cache
	 */
	MultiPartKey getKey();

	/**
	 * @param item the item to store
	 * @throws APException when it cannot be stored
	 */
	void write(T item) throws APException;

	/**
	 * @return the stored item
	 * @throws APException when it cannot be read
	 */
	T read() throws APException;

	/**
	 * Removes the stored item.
	 */
	void delete();
}
