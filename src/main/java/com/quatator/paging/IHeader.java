package com.quatator.paging;

/**
 * The header of a list column.
 */
public interface IHeader {

	/**
	 * @return the column name
	 */
	String getName();

	/**
	 * @param name the column name
	 */
	void setName(String name);
}
