package com.quatator.utils;

import java.util.Arrays;

/**
 * Computes hash codes from several values, consistent with {@link EqualityChecker}.
 */
public final class HashCodeCalculator {

	private HashCodeCalculator() {
	}

	/**
	 * @param values the values that make up an object's identity (nulls allowed, arrays by content)
	 * @return a hash code combining all the values
	 */
	public static int calculate(Object... values) {
		return Arrays.deepHashCode(values);
	}
}
