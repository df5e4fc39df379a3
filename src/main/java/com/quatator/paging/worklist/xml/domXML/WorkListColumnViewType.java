package com.quatator.paging.worklist.xml.domXML;

/**
 * The Enum WorkListColumnViewType.
 * The string used in configuration that determines what class to instantiate.
 */
public enum WorkListColumnViewType {
    
    /** The statuscdlookup. */
    STATUSCDLOOKUP("statusCdLookUp"),
    
    /** The sqlworklistcolumnlookup. */
    SQLWORKLISTCOLUMNLOOKUP("sqlWorkListColumnLookUp"),
    
    /** The custom. */
    CUSTOM("custom");
    
    /** The type. */
    private String type;

    /**
     * Instantiates a new work list column view type.
     *
     * @param type the type
     */
    WorkListColumnViewType(String type) {
        this.type = type;
    }

    /* (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        // Returns the configuration string, not the constant name, so valueOf(toString()) does not
        // round-trip.
        return this.type;
    }
    
    /**
     * Gets the work list column view type.
     *
     * @param type the type
     * @return the work list column view type
     */
    public static WorkListColumnViewType getWorkListColumnViewType(String type) {
        // Lookup goes by constant name after upper-casing, so "statusCdLookUp" gives
        // STATUSCDLOOKUP; an unmatched name makes valueOf throw IllegalArgumentException, and null
        // throws NullPointerException.
        return valueOf(type.toUpperCase());
    }
}
