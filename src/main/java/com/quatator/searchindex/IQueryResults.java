package com.quatator.searchindex;

import java.util.Map;

/**
 * This interface allows the search providers to interact with the results in a generic manner.
 */
public interface IQueryResults
{
    /**
     * A single result row, iterated as field name to value pairs.
     */
    public interface IQueryResultRecord extends Iterable<Map.Entry<String, Object>>
    {
    }

    /**
     * Retrieves the query result for the specified record number.
     * 
     * @param recordNumber
     *            The record number to retrieve.
     * @return The query result.
     */
    public IQueryResults.IQueryResultRecord getQueryResult(
        final int recordNumber);

    /**
     * Gets the total records matching the criteria.
     * 
     * @return The number of hits for the search criteria.
     */
    public long getNumberOfHits();

    /**
     * Gets the starting index of the results that begins with zero index.
     * 
     * @return The index of the first result returned.
     */
    public long getStartingRecordNumber();

    /**
     * Gets the number of results for the current fetch that begins with a zero index.
     * 
     * @return The number of results returned starting with a zero index.
     */
    public int getNumberOfResults();
}
