package com.quatator.paging;

import java.util.List;

/**
 * One page of a list: its column headers, its rows and the number of rows of the whole list.
 */
public interface IResults {

	/**
	 * @return the column headers, one per cell of a row
	 */
	List<IHeader> getHeader();

	/**
	 * @return the rows of the page
	 */
	List<IRow> getRows();

	/**
	 * @return the number of rows of the whole list, across all pages
	 */
	int getTotalRows();
}
