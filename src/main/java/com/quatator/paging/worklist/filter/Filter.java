/*
 * Base for SQL filter nodes; filterOrder gives each node's position among siblings.
 */
package com.quatator.paging.worklist.filter;

public abstract class Filter {

	protected int filterOrder;

	protected abstract String getCondition() throws FilterException;

	protected int getFilterOrder() {
		return this.filterOrder;
	}

}
