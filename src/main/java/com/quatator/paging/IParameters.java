package com.quatator.paging;

/**
 * The request for one page of a list: where the page starts, how many rows it holds, and the
 * filter and sort to apply.
 */
public interface IParameters {

	/**
	 * @return the filter of the list, in the form its list provider reads
	 */
	Object getFilter();

	/**
	 * @param filter the filter of the list, in the form its list provider reads
	 */
	void setFilter(Object filter);

	/**
	 * @return the position of the first row of the page, from 0
	 */
	int getOffSet();

	/**
	 * @param offSet the position of the first row of the page, from 0
	 */
	void setOffset(int offSet);

	/**
	 * @return the most rows the page holds
	 */
	int getPageSize();

	/**
	 * @param pageSize the most rows the page holds
	 */
	void setPageSize(int pageSize);

	/**
	 * @return the sort of the list, in the form its list provider reads, or null for its own order
	 */
	Object getSortCondition();

	/**
	 * @param condition the sort of the list, in the form its list provider reads
	 */
	void setSortCondition(Object condition);
}
