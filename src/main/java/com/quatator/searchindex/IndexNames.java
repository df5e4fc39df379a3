package com.quatator.searchindex;

/**
 * Constants to access various indexes to query for.
 */
public final class IndexNames 
{
    public static final String WORKITEM_SOLR_INDEX_NAME = "worklist";

    /**
     * This value is the index type the batch processor skips unless account management is on.
     */
    public static final String ACCOUNT_SOLR_INDEX_NAME = "account";

    private IndexNames()
    {
        //no op
    }
}
