/*
 * Fixed set of SQL comparison operators, each with a name, an operator fragment, a right-hand
 * fragment and a flag for whether a bound parameter follows. Every constructor call registers its
 * instance in a static map under its name, so getAComparisonType resolves a filter's
 * comparisonOperator text; equals and hashCode go by name alone.
 */
package com.quatator.paging.worklist.filter;

import java.util.HashMap;
import java.util.Map;

public final class ComparisonType {

	/**
	 * Must be declared above the constants: static fields initialise in textual order, so the map
	 * has to exist before their constructors add to it.
	 */
	private static final Map<String, ComparisonType> COMPARISONTYPEMAP = new HashMap<>();

	public final static ComparisonType EQUAL = new ComparisonType("equal", true,
			" = ", " ? ");

	public final static ComparisonType NOT_EQUAL = new ComparisonType(
			"not equal", true, " != ", " ? ");

	public final static ComparisonType LESS_THAN = new ComparisonType(
			"less than", true, " < ", " ? ");

	public final static ComparisonType LESS_THAN_OR_EQUAL = new ComparisonType(
			"less than or equal", true, " <= ", "? ");

	public final static ComparisonType GREATER_THAN = new ComparisonType(
			"greater than", true, " > ", " ? ");

	public final static ComparisonType GREATER_THAN_OR_EQUAL = new ComparisonType(
			"greater than or equal", true, " >= ", " ? ");

	/**
	 * The column side is upper-cased by SimpleFilter, and getValue wraps the bound value in %
	 * signs.
	 */
	public final static ComparisonType LIKE = new ComparisonType(
			"like", true, " like ", " UPPER(?) ");

	/**
	 * Not bindable, so no parameter position is dispensed and nothing is bound.
	 */
	public final static ComparisonType IS_NULL = new ComparisonType("is null",
			false, " is ", " null ");

	public final static ComparisonType IS_NOT_NULL = new ComparisonType(
			"is not null", false, " is not", "  null ");


	private String type;

	private boolean isBindable;

	private String comparisonOperator;

	private String queryString;

	/**
	 * Private, so the nine constants are the only instances; a repeated name would replace the
	 * earlier map entry.
	 */
	private ComparisonType(String type, boolean isBindable,
			String comparisonOperator, String queryString) {
		this.type = type;
		this.isBindable = isBindable;
		this.comparisonOperator = comparisonOperator;
		this.queryString = queryString;
		COMPARISONTYPEMAP.put(type, this);

	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	public boolean isBindable() {
		return this.isBindable;
	}

	public String getComparisonOperator() {
		return this.comparisonOperator;
	}

	public String getQueryString() {
		return this.queryString;
	}

	public static ComparisonType getAComparisonType(String type) {
		return COMPARISONTYPEMAP.get(type);

	}

	public static Map<String, ComparisonType> getAllComparisonType() {
		return COMPARISONTYPEMAP;
	}

	@Override
	public boolean equals(Object another) {
		if (another instanceof ComparisonType) {
			final ComparisonType compareTo = (ComparisonType) another;
			return this.type.equals(compareTo.type);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return this.type.hashCode();
	}
}
