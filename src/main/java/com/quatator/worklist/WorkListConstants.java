package com.quatator.worklist;

/**
 * The Class WorkListConstants contains common constants related to the work lists
 */
public final class WorkListConstants {

    /** The Constant SOLR_SELECT_URL identifies the injected configuration key of the solr select URL */
    public static final String SOLR_SELECT_URL = "solr_select_url";

    /** The Constant TRANSACTION_DATA identifies the injected configuration key for custom transaction data of a work item*/
    public static final String TRANSACTION_DATA = "transaction_data";

    /** The Constant STATUS_DATA identifies the injected configuration key for status data of a work item*/
    public static final String STATUS_DATA = "status_data";

    /**
     * Instantiates a new work list constants. Private access to prevent instantiation
     */
    private WorkListConstants() {

    }

    /**
     * Server configuration key for the Solr portal name
     */
    public static final String PORTAL_SERVER_ADDR = "my_portal_app";

    /** The configured initial size for work list data */
    public static final String INITIAL_WORKLIST_SIZE = "initial_worklist_size";

    /** The configured number of work items that will be fetched when loading more work list data */
    public static final String WORKLIST_FETCH_SIZE = "worklist_fetch_size";

};
