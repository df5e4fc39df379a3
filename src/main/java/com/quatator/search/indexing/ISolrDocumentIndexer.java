package com.quatator.search.indexing;

import com.quatator.shared.APException;

import org.apache.solr.common.SolrInputDocument;

/**
 * An indexer implementation will take care of interfacing with the SOLR instance and indexing documents
 */
public interface ISolrDocumentIndexer {

    /**
     * A request by the caller to index this document.
     * 
     * <p>This declared the interface to a solrDocument indexer. Note that the implementers
     * may not always index the solrDocument given in this method.</p>
     * 
     * @param solrDocument
     *      The solr document to index
     * @throws APException
     *      any index errors will cause this exception
     */
    public void indexDocument(final SolrInputDocument solrDocument) throws APException;

    
    /**
     * This method commits any unindexed documents to the Solr core.
     * 
     * @throws APException if any index errors have occurred from the commit request.
     */
    public void commit() throws APException;
}
