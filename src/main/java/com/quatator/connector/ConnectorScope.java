package com.quatator.connector;

import com.quatator.utils.HashCodeCalculator;
import com.quatator.utils.text.StringUtilities;

/**
 * Connector scopes determine constraints on the scope of prefill.
 * A scope may be page level, aggregate level, or both. The default scope
 * is the combined scope ("page_or_aggregate").
 */
public final class ConnectorScope {

    /** Internal bit value for page level scope */
	private static final byte PAGE_SCOPE_VALUE = 1;
	
	/** Internal bit value for aggregate level scope */
	private static final byte AGGREGATE_SCOPE_VALUE = 2;

	/** internal bit value for combined page or aggregate level scope. */
	private static final byte PAGE_OR_AGGREGATE_SCOPE_VALUE = 3;

    /** Internal string representation of page level scope */
	private static final String PAGE_SCOPE_NAME = "page";
	
    /** Internal string representation of aggregate level scope */
	private static final String AGGREGATE_SCOPE_NAME = "aggregate";
	
    /** internal string representation of combined page or aggregate scope. */
	private static final String PAGE_OR_AGGREGATE_SCOPE_NAME = "page_or_aggregate";

	/** Internal bit representation of the scope */
	private final byte value;
	
	/** External String representation of the scope */
	private final String name;
	
	/**
	 * The ConnectorScope value for page level connector scope
	 */
	public static final ConnectorScope PAGE = new ConnectorScope(PAGE_SCOPE_NAME, PAGE_SCOPE_VALUE);
	
	/**
	 * The connector scope value for aggregate level connector scope
	 */
	public static final ConnectorScope AGGREGATE = new ConnectorScope(AGGREGATE_SCOPE_NAME, AGGREGATE_SCOPE_VALUE);
	
	/**
	 * The connector scope value for combined page and aggregate 
	 * level connector scope
	 */
	public static final ConnectorScope PAGE_OR_AGGREGATE_SCOPE = new ConnectorScope(PAGE_OR_AGGREGATE_SCOPE_NAME, PAGE_OR_AGGREGATE_SCOPE_VALUE);

	/**
	 * The default scope if no value is set
	 */
	public static final ConnectorScope DEFAULT = ConnectorScope.PAGE_OR_AGGREGATE_SCOPE;
	
	/** Private constructor, to prevent instantiation except by this class */
	private ConnectorScope(String name, byte value) {
		// Instances exist only as the constants above, each pairing a name with a bit mask.
		this.name = name;
		this.value = value;
	}

	/**
	 * Determines if this connector scope contains/supports page level scope
	 * 
	 * @return true if the page level bit is set, otherwise false
	 */
	public boolean atPageLevel() {
		// For example, combined 3 & 1 = 1 gives true, while aggregate 2 & 1 = 0 gives false.
		return (value & PAGE_SCOPE_VALUE) > 0 ;
	}
	
	/**
	 * Determines if this connector scope contains/supports aggregate level scope
	 * 
	 * @return true if the aggregate level bit is set, otherwise false
	 */
	public boolean atAggregateLevel() {
		return (value & AGGREGATE_SCOPE_VALUE) > 0 ;
	}
	
	/**
	 * Gets the string representation of this value
	 * 
	 * @return The string representation of this value
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Determines if this connector scope contains/supports another connector
	 * scope
	 * 
	 * @return true if the this scope includes the other scope, otherwise false
	 */
	public boolean contains(ConnectorScope connectorScope) {
		// This is true when any bit overlaps, not when all bits do.
		// PAGE.contains(PAGE_OR_AGGREGATE_SCOPE) is 1 & 3 = 1, so true; PAGE.contains(AGGREGATE)
		// is 1 & 2 = 0, so false.
		return (this.value & connectorScope.value) > 0;
	}
	
	/**
	 * Equality uses the bit value only, not the name, and hashCode likewise hashes only the value.
	 */
	@Override
	public boolean equals(Object another) {
		if (another == this) {
			return true;
		} else if (another instanceof ConnectorScope) {
			ConnectorScope compareTo = (ConnectorScope)another;
			return (compareTo.value == this.value);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return HashCodeCalculator.calculate(new Object[] {this.value});
	}

	public String toString() {
		StringBuilder stateAsString = new StringBuilder();
		stateAsString.append(getName());
		stateAsString.append(" [page level scope: ");
		stateAsString.append(atPageLevel());
		stateAsString.append(", aggregate level scope: ");
		stateAsString.append(atAggregateLevel());
		stateAsString.append("]");
		return stateAsString.toString();
	}
	
	/**
	 * Converts a string scope name to a connector scope value.
	 * 
	 * @param scopeName The name of the scope. If the string is empty, null
	 *     or not recognized then the default scope is returned
	 * 
	 * @return the matching connector scope
	 */
	public static ConnectorScope acquire(String scopeName) {
	    if (StringUtilities.isEmptyOnTrim(scopeName)) {
			return ConnectorScope.DEFAULT;
		}
	    // Trimming and lower-casing let input such as " Page " match "page".
	    String testScope = scopeName.trim().toLowerCase();
		if (testScope.equals(PAGE_SCOPE_NAME)) {
			return ConnectorScope.PAGE;
		} else if (testScope.equals(AGGREGATE_SCOPE_NAME)) {
			return ConnectorScope.AGGREGATE;
		} else if (testScope.equals(PAGE_OR_AGGREGATE_SCOPE_NAME)) {
			return ConnectorScope.PAGE_OR_AGGREGATE_SCOPE;
		} else {
		    // Unrecognized names fall back to the default without any error, so a misspelt scope
		    // becomes page_or_aggregate.
		    return ConnectorScope.DEFAULT;
		}
	}
	

}
