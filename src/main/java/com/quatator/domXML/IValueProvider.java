package com.quatator.domXML;

import com.quatator.shared.APException;

/**
 * Resolves the queries of an expression (e.g. a date expression) to values.
 *
 * @param <T> the type of the values
 */
public interface IValueProvider<T> {

	/**
	 * @param query the query, e.g. a field path
	 * @return the value of the query
	 * @throws APException if the value cannot be produced
	 */
	T getValue(String query) throws APException;
}
