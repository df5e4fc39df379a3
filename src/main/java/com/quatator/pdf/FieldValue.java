package com.quatator.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * The value read for one PDF form field. A field that repeats within a row (a multi-value field)
 * holds one value per occurrence; any other field holds a single value.
 */
public class FieldValue {

	private final List<String> values = new ArrayList<String>();

	/**
	 * @param value the next value of the field; null is kept as an empty value
	 */
	public void addValue(String value) {
		values.add(value == null ? "" : value);
	}

	/**
	 * @return true when at least one value is not empty
	 */
	public boolean hasValue() {
		for (String value : values) {
			if (!value.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the first value, or null when no value was added
	 */
	public String getValue() {
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * @param index the position of the value, from 0
	 * @return the value at that position
	 */
	public String getValue(int index) {
		return values.get(index);
	}

	/**
	 * @return the number of values
	 */
	public int getCount() {
		return values.size();
	}
}
