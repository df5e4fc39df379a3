package com.quatator.utils.text;

import java.util.Collection;

/**
 * Small null-safe string helpers.
 */
public final class StringUtilities {

	private StringUtilities() {
	}

	/**
	 * @param value a string
	 * @return true when the string is null or has no characters
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * @param value a string
	 * @return true when the string is null or holds only whitespace
	 */
	public static boolean isEmptyOnTrim(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * @param first a string or null
	 * @param second a string or null
	 * @return true when both are null or both are equal
	 */
	public static boolean areEqual(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * @param parts the strings to join; null entries are skipped
	 * @return the parts joined without separator
	 */
	public static String concatenate(Collection<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part != null) {
				sb.append(part);
			}
		}
		return sb.toString();
	}
}
