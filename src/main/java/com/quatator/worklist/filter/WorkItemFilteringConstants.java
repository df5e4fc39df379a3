package com.quatator.worklist.filter;

/**
 * Contains constants used to help process the various filter widgets and support the rendering.
 */
public class WorkItemFilteringConstants {

    /** The Constant lob. */
    public static final String LOB = "lob";
    
    /** The Constant work_item_status. */
    public static final String WORK_ITEM_STATUS = "work_item_status";
    
    /** The Constant transaction. */
    public static final String TRANSACTION = "transaction";
    
    /** The Constant ACCOUNT_TYPE. */
    public static final String ACCOUNT_TYPE = "type";
}
