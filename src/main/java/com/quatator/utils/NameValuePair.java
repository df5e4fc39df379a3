package com.quatator.utils;

import java.io.Serializable;

/**
 * An immutable pair of a name and a value.
 * @param <N> the name type
 * @param <V> the value type
 */
public class NameValuePair<N, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final N name;
	private final V value;

	/**
	 * @param name the name
	 * @param value the value
	 */
	public NameValuePair(N name, V value) {
		this.name = name;
		this.value = value;
	}

	/** @return the name */
	public N getName() {
		return name;
	}

	/** @return the value */
	public V getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NameValuePair)) {
			return false;
		}
		NameValuePair<?, ?> other = (NameValuePair<?, ?>) obj;
		return EqualityChecker.areEqual(name, other.name) && EqualityChecker.areEqual(value, other.value);
	}

	@Override
	public int hashCode() {
		return HashCodeCalculator.calculate(name, value);
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
