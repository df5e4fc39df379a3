package com.quatator.data;

/**
 * Interface definition for constants that are involved in data
 * management throughout the PAS.
 *
 */
public interface IDataConstants {

    /** Special field element name prefix. */
    static final String INDEX_PREFIX = "INDEX";

    /** Data initialized for normal display mode. */
    static final int NORMAL_DISPLAY_INITIALIZATION = 1;

    /** Data initialized for default values only display mode. */
    static final int DEFAULT_VALUES_ONLY_DISPLAY_INITIALIZATION = 2;

    /** Data initialized with data values only. */
    static final int DATA_VALUES_ONLY_INITIALIZATION = 3;

    /** Control data field name control prefix. */
    static final String CONTROL_PREFIX = "_CONTROL_.";

    /** Control data field name original value prefix. */
    static final String ORIGINAL_VALUE_PREFIX = CONTROL_PREFIX + "OV.";

    /** Control data field name raw value prefix. */
    static final String RAW_VALUE_PREFIX = CONTROL_PREFIX + "RV.";

}
