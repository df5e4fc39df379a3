package com.quatator.utils;

import java.util.Objects;

/**
 * Null-safe equality of pairs of values.
 */
public final class EqualityChecker {

	private EqualityChecker() {
	}

	/**
	 * Compares the values pairwise: the first with the second, the third with the fourth, and so on.
	 * Nulls are equal to each other; arrays are compared by content.
	 * @param pairs an even number of values
	 * @return true when every pair is equal
	 * @throws IllegalArgumentException when the number of values is odd
	 */
	public static boolean areEqual(Object... pairs) {
		if (pairs.length % 2 != 0) {
			throw new IllegalArgumentException("An even number of values is required, got " + pairs.length);
		}
		for (int ix = 0; ix < pairs.length; ix += 2) {
			if (!Objects.deepEquals(pairs[ix], pairs[ix + 1])) {
				return false;
			}
		}
		return true;
	}
}
