package com.quatator.paging;

import com.quatator.shared.APException;

/**
 * Reads pages of a list.
 */
public interface IListProvider {

	/**
	 * @param parameters the page to read
	 * @return the page
	 * @throws APException when the list cannot be read
	 */
	IResults getResults(IParameters parameters) throws APException;

	/**
	 * @param factory the factory that creates the rows, cells and headers of the pages
	 */
	void setFactory(IPagingFactory factory);
}
