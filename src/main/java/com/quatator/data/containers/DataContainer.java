package com.quatator.data.containers;

import com.quatator.domXML.Index;
import com.quatator.pagebuilder.Page;

/**
 * This super abstract class serves as the superclass for individual data containers. 
 * It allows for the grouping of data containers under one "umbrella" whilst allowing 
 * each data container subclass to inherit dedicated logic and structure.
 */
public abstract class DataContainer {
	/**
	 * The <code>Page</code> instance for this container
	 */
	protected Page pageRef;

	/**
	 * Returns the value of field page.
	 * 
	 * @return the page reference
	 */
	public Page getPage() {
		return pageRef;
	}

	/**
	 * Sets the value of field page.
	 * 
	 * @param strPage
	 *            The value to set.
	 */
	public void setPage(Page strPage) {
		this.pageRef = strPage;
	}

	/**
	 * Returns the index of the aggregate data container in it's data array
	 * 
	 * @return the index of the aggregate data container in it's data array. This is a null
	 *         implementation for data container sub types which don't own
	 *         repeating entries.
	 */
	public Index getIndex() {
		// This is the default for containers without repeating entries. AggregateDataContainer
		// overrides it with its own index.
		return Index.NULL;
	}
}
