/*
 * Joins child filters, keyed "1", "2" and so on, into one parenthesised SQL condition using the
 * upper-cased conjunction. FilterManager builds it from a CompoundFilter element and later walks
 * getFilters to bind each child's parameter.
 */
package com.quatator.paging.worklist.filter;

import java.util.HashMap;
import java.util.Map;

public class CompoundFilter extends Filter {

	private String conjunctionInclusion;

	private Map<String, Filter> filters = new HashMap<>();

	protected CompoundFilter(Map<String, Filter> filters, String conjunctionInclusion, int filterOrder) {

		this.filterOrder = filterOrder;
		this.conjunctionInclusion = conjunctionInclusion;
		this.filters = filters;  
	}

	protected String getCondition() throws FilterException {

		String returnCondition = "";
		final int size = filters.size();
		if (size == 0) {
			return "";
		}
		
		// Children are fetched by keys "1" to size; two children with "or" give " ( a  OR  b  )".
		for (int index = 0; index < size; index++) {
			final Filter filter =  filters.get(index+1 + ""); 
			if (index == 0) {
				returnCondition = returnCondition + " ( "  +  filter.getCondition();
			} else {
				returnCondition = returnCondition + "  " + conjunctionInclusion.toUpperCase() + "  " +  filter.getCondition();
			}
		}

		if (returnCondition.length() > 0) {
			returnCondition = returnCondition + "  )";
		}

		return returnCondition;
	}

	protected Map<String,Filter> getFilters() {
		return this.filters;
	}

}
