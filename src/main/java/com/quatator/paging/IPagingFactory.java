package com.quatator.paging;

/**
 * Creates the parts of the paging system, so that an application can replace each of them.
 */
public interface IPagingFactory {

	/**
	 * @return a new, empty page request
	 */
	IParameters createParameters();

	/**
	 * @return a new list provider, set up with this factory
	 */
	IListProvider createListProvider();

	/**
	 * @return a new row
	 */
	IRow createRow();

	/**
	 * @return a new cell
	 */
	ICell createCell();

	/**
	 * @return a new column header
	 */
	IHeader createHeader();
}
