package com.quatator.paging;

/**
 * A cell of a list row, holding its display value.
 */
public interface ICell {

	/**
	 * @return the display value
	 */
	String getValue();

	/**
	 * @param value the display value
	 */
	void setValue(String value);
}
