package com.quatator.solr.manager;

import com.quatator.shared.APException;

import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.json.JSONObject;

/**
 * Interface for SolrManager, that defines methods to perform index/search/delete operations.
 * 
 */
public interface ISolrManager {

    /**
     * Indexes the batch of documents in Solr.
     * 
     * @param inputDocuments
     *            Documents (list of SolrInputDocument) to be indexed
     * @param solrCoreName
     *            Name of the Solr Core for which Solr document input is being indexed.
     * @return A JSON object containing status details after executing Solr indexing operation
     * @throws APException
     *             Thrown when any error occurs in indexing documents
     */
    JSONObject index(List<SolrInputDocument> inputDocuments, String solrCoreName) throws APException;

    /**
     * Searches the given SolrQuery object in Solr.
     *
     * @param query
     *            Solr query object to search
     * @param solrCoreName
     *            Name of the Solr Core for which Solr document input is being searched.
     * @return JSON Object containing the Solr response.
     * @throws APException
     *             Throws when any error occurs in executing the Solr search
     */
    JSONObject search(SolrQuery query, String solrCoreName) throws APException;

    /**
     * Removes the given documents (by their identifier fields) from the index.
     * 
     * @param docIds
     *            List of document identifiers that are to be deleted from Solr index
     * @param solrCoreName
     *            Name of the Solr Core for which Solr document input is being deleted.
     * @return A JSON object containing status details after executing Solr delete operation
     * @throws APException
     *             Thrown when any error occurs in deleting documents
     */
    JSONObject delete(List<String> docIds, String solrCoreName) throws APException;

    /**
     * Removes all documents from the index for the given core name.<br>
     * <b>Note: </b> Use carefully. Data once deleted cannot be restored through APIs. Only be used in
     * administration/utility tasks that involve re-indexing the complete data.
     * 
     * @param solrCoreName
     *            Name of the Solr Core for which Solr document input is being deleted.
     * @return A JSON object containing status details after executing Solr delete operation
     * @throws APException
     *             Thrown when any error occurs in deleting all documents
     */
    JSONObject deleteAll(String solrCoreName) throws APException;

    /**
     * Creates SolrQuery object from the given parameters, specific to QuataTor needs.
     * 
     * 
     * @param parameterMap
     *            Map object, that contains parameters as key-value pairs
     * @return A SolrQuery object ready to be executed against the Solr instance
     */
    SolrQuery createSolrQueryFromParams(Map<String, String[]> parameterMap);

    /**
     * Performs some customization to the JSON object returned from Solr, and prepares it for return to
     * caller.
     * 
     * @param solrResponse
     *            JSON Object returned by Solr in response to a query
     * @param solrCoreName
     *            Name of the Solr Core for which Solr document input is being processed.
     * @throws APException
     *             Thrown when any error occurs in processing Solr response
     */
    void processResponse(JSONObject solrResponse, String solrCoreName) throws APException;

    /**
     * Applies security constraints to the Solr query object, based on the given Login Id. This is mainly
     * used to apply constraint to search/retrieve only those documents, which can be accessed by the given
     * loginId.
     * 
     * @param query
     *            Solr query object to which the security constraint is to be applied
     * @param loginIdentifier
     *            LoginId for which the security constraint is to be applied to the query object
     */
    void applySecurityFilter(SolrQuery query, String loginIdentifier);

    /**
     * Performs a commit operation on the solr server.
     * 
     * @param solrCoreName
     *            Name of the Solr Core for which commit operation is to be performed.
     * @throws APException
     *             Thrown when an error occurs during commit operation
     */
    void commit(String solrCoreName) throws APException;

    /**
     * Get an instance to the Solr server.
     * 
     * @param solrCoreName
     *            Name of the Solr Core for which the server instance is reserved.
     * @return {@link HttpSolrServer}
     */
    HttpSolrServer reserveSolrServerInstance(String solrCoreName) throws APException;

    /**
     * Unreserve instance to the Solr server.
     * 
     * @param solrServer
     *            instance of type @link {@link HttpSolrServer}
     * @throws APException
     */
    void unreserveSolrServerInstance(HttpSolrServer solrServer) throws APException;

    /**
     * @return the ISolrUrlResolver used to retrieve the Solr URL to use for a particular Solr core name.
     */
    ISolrUrlResolver getUrlResolver();
}
