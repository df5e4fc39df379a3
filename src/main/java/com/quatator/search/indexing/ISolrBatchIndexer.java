package com.quatator.search.indexing;

import com.quatator.shared.APException;

/**
 * This interface defines the contract that needs to be implemented by an batch SOLR indexer.
 */
public interface ISolrBatchIndexer {

    /**
     * This method takes in an instance of an ISolrDocumentIndexer implementation and is responsible for providing 
     * documents to that indexer as well as issuing the call to the ISolrDocumentIndexer#commit() method at the end
     * of the batch indexing process.
     * 
     * @param solrDocumentIndexer indexer that will index a populated SOLR document
     * @return int the number of documents indexed.
     * @throws APException an error occurred during the population of the documents and the indexing process.
     */
    public int provideDocumentsToIndexer(ISolrDocumentIndexer solrDocumentIndexer) throws APException;
    /**
     * Called after the batch index has been performed.
     *
     * @param documentsIndexed the number of documents indexed
     * @throws APException thrown when the post processing fails
     */
    public void postProcessBatchIndex(int documentsIndexed) throws APException;

    /**
     * Indicates whether the Solr index should be cleaned for the current index type.
     *
     * @return whether to clean the index prior to performing the batch index
     */
    public boolean shouldCleanIndex();
}
