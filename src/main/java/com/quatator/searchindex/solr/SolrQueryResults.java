/*
 * Adapts one page of Solr query results, held in a SolrDocumentList, to IQueryResults. The total
 * hit count, the page offset and the page size come straight from that list. Each record is
 * wrapped on request so callers can iterate its field name and value pairs.
 */
package com.quatator.searchindex.solr;

import com.quatator.searchindex.IQueryResults;

import java.util.Iterator;
import java.util.Map;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * Defines the query result for a Solr query.
 */
public class SolrQueryResults implements IQueryResults
{
    private static final class SolrQueryResultRecord implements IQueryResultRecord
    {
        private final SolrDocument solrDocument;

        private SolrQueryResultRecord(
            final SolrDocument solrDocument)
        {
            this.solrDocument = solrDocument;
        }

        @Override
        public Iterator<Map.Entry<String, Object>> iterator()
        {
            // The entries are the document's field names paired with their stored values.
            return this.solrDocument.iterator();
        }
    }

    private final SolrDocumentList solrDocumentList;

    /**
     * Constructs the Solr query results.
     * 
     * @param solrDocumentList
     *            The Solr document list.
     */
    public SolrQueryResults(
        final SolrDocumentList solrDocumentList)
    {
        this.solrDocumentList = solrDocumentList;
    }

    @Override
    public long getNumberOfHits()
    {
        return this.solrDocumentList.getNumFound();
    }

    @Override
    public long getStartingRecordNumber()
    {
        return this.solrDocumentList.getStart();
    }

    @Override
    public int getNumberOfResults()
    {
        return this.solrDocumentList.size();
    }

    @Override
    public IQueryResultRecord getQueryResult(
        final int recordNumber)
    {
        // recordNumber counts from zero within this page, not across all hits. With a start of 20
        // and 10 results, record 0 is overall hit 20 (zero-based), and any index outside 0–9 makes
        // the list throw IndexOutOfBoundsException.
        final SolrDocument solrDocument = this.solrDocumentList.get(recordNumber);
        return new SolrQueryResultRecord(solrDocument);
    }
}
