package com.quatator.utils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Helpers for arrays and their conversion to and from collections.
 */
public final class ArrayHelper {

	private ArrayHelper() {
	}

	/**
	 * @param collection the elements
	 * @param type the element type of the new array
	 * @param <T> the element type
	 * @return a new array of the given type holding the elements in iteration order
	 * @throws ArrayStoreException when an element is not of the type
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] copyToArray(Collection<?> collection, Class<T> type) {
		return collection.toArray((T[]) Array.newInstance(type, collection.size()));
	}

	/**
	 * Copies the elements into the target array, starting at index 0.
	 * @param collection the elements
	 * @param target an array large enough for them
	 * @param <T> the element type
	 * @return the target array
	 */
	public static <T> T[] copyToArray(Collection<? extends T> collection, T[] target) {
		return copyToArray(collection, target, 0);
	}

	/**
	 * @param collection the elements
	 * @param target an array large enough for them from the offset on
	 * @param offset the first index written
	 * @param <T> the element type
	 * @return the target array
	 */
	public static <T> T[] copyToArray(Collection<? extends T> collection, T[] target, int offset) {
		int ix = offset;
		for (T element : collection) {
			target[ix++] = element;
		}
		return target;
	}

	/**
	 * Adds the array's elements from the offset on to the collection.
	 * @param source the array
	 * @param offset the first index copied
	 * @param target the collection to fill
	 * @param <T> the element type
	 * @param <C> the collection type
	 * @return the target collection
	 */
	public static <T, C extends Collection<? super T>> C copyToCollection(T[] source, int offset, C target) {
		target.addAll(Arrays.asList(source).subList(offset, source.length));
		return target;
	}

	/**
	 * Adds the array's elements from the offset on to the list.
	 * @param source the array
	 * @param offset the first index copied
	 * @param target the list to fill
	 * @param <T> the element type
	 * @param <L> the list type
	 * @return the target list
	 */
	public static <T, L extends List<? super T>> L copyToList(T[] source, int offset, L target) {
		return copyToCollection(source, offset, target);
	}

	/**
	 * @param source an array (null gives null)
	 * @param <T> the element type
	 * @return a shallow copy
	 */
	public static <T> T[] clone(T[] source) {
		return source == null ? null : source.clone();
	}

	/**
	 * @param source an array (null gives null)
	 * @return a copy
	 */
	public static int[] clone(int[] source) {
		return source == null ? null : source.clone();
	}

	/**
	 * @param first the leading elements
	 * @param second the trailing elements
	 * @param type the element type of the new array
	 * @param <T> the element type
	 * @return a new array holding the elements of both
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] combine(T[] first, T[] second, Class<T> type) {
		T[] result = (T[]) Array.newInstance(type, first.length + second.length);
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * @param source an array (null is taken as empty)
	 * @param value the value to add
	 * @return a new array with the value added at the end
	 */
	public static int[] append(int[] source, int value) {
		int[] result = source == null ? new int[1] : Arrays.copyOf(source, source.length + 1);
		result[result.length - 1] = value;
		return result;
	}

	/**
	 * @param source an array
	 * @param length the number of leading elements kept
	 * @return a new array of the first elements
	 */
	public static int[] truncate(int[] source, int length) {
		return Arrays.copyOf(source, Math.min(length, source.length));
	}

	/**
	 * @param first an array
	 * @param second another array
	 * @param count the number of leading elements compared
	 * @return whether both arrays have at least count elements and the first count are equal
	 */
	public static boolean areEqual(int[] first, int[] second, int count) {
		if (first == null || second == null || first.length < count || second.length < count) {
			return false;
		}
		for (int ix = 0; ix < count; ix++) {
			if (first[ix] != second[ix]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param values an array (null allowed)
	 * @return the values as text, for example [1, 2, 3]
	 */
	public static String prettyPrint(int[] values) {
		return Arrays.toString(values);
	}

	/**
	 * @param values strings; null and empty ones are skipped
	 * @return the strings joined by a space
	 */
	public static String stringArrayAsString(String[] values) {
		return stringArrayAsString(values, " ");
	}

	/**
	 * @param values strings; null and empty ones are skipped
	 * @param separator the text between two strings
	 * @return the strings joined
	 */
	public static String stringArrayAsString(String[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (value != null && !value.isEmpty()) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(value);
			}
		}
		return sb.toString();
	}
}
