package com.quatator.account.model;

import com.quatator.domXML.APDataCollection;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.workitem.model.IWorkItem;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;
import org.json.JSONObject;

/**
 * Account lookup, search and search index operations. getMatchedAccounts, getAccounts and the
 * index methods declare APException. applyAccountMatchingCriteria and validateAccountAndWorkItem
 * declare no checked exception, so their implementations must handle failures internally or throw
 * unchecked ones. searchAccounts maps each parameter name to an array, so one name can carry
 * several values. deleteWorkItemIndex takes a list so several work item rows are removed in one
 * call. createSolrInputDocument and the SolrJ import tie this contract to Solr documents. Methods
 * that take a Connection receive it from the caller.
 */
public interface IAccountLookupProvider {
	
	/**
	 * This API creates a list of matched accounts to populate the corresponding
	 * prefill objects in the dom for download prefill.
	 * 
	 * @param ApdataCollection dom
	 * @param IWorkItem work item
	 * @param ISecurityProfile profile
	 * @param Connection conn
	 * @return List<Account> accounts
	 * @throws APException e
	 */
	public List<IAccount> getMatchedAccounts(APDataCollection dom, IWorkItem workItem, ISecurityProfile profile, Connection conn) throws APException;	

	
	/**
	 * This API takes the name and address block field values available in the 
	 * collection and use those to create match results for an account search.
	 * 
	 *  There are two ways of implementing this API. 
	 *  - Match results can be created by calling an external application / sub system for the given values.
	 *  - This API can itself create a list of matched accounts internally before formatting it and sending it out.
	 * 
	 * 
	 * @param ApdataCollection dom
	 * @param IWorkItem work item
	 * @param String sql
	 * @return String prefilldatafragments 
	 */
	public String applyAccountMatchingCriteria(APDataCollection dom, IWorkItem workItem, String sql);
	
	
	/**
	 * This API returns the accounts for a particular work item
	 * 
	 * @param Iworkitem
	 * @param IsecurityProfile
	 * @param connection
	 * @return list of accounts for a given work item
	 */
	
	public List<IAccount> getAccounts(IWorkItem workItem, ISecurityProfile profile, Connection conn) throws APException;
	
	
	/**
	 * This API validates the work item and transaction name is there 
	 * and returns true of its valid false otherwise
	 * 
	 * @param trans
	 * @param workItem
	 * @return
	 */
	public boolean validateAccountAndWorkItem(Transaction trans, IWorkItem workItem);
	
	/**
	 * Queries the Solr server (or some source with an API) to search account(s) 
	 * based on the parameters.  
	 * 
	 * @param parameters search parameters for the account search.
	 * @param typeOfSearch
	 * 
	 * @return The JSON Object from the Solr server (or some source some source with an API) 
	 * with the search results of the parameters.   
	 * 
	 * @throws APException This method will throw an APException if there are any errors
	 * at the infrastructure level.  This will be communicated back to the user.
	 */
	public JSONObject searchAccounts( Map<String, String[]> parameters, String typeOfSearch) throws APException;
	
	
	/**
	 * method to index account information to solr search server
	 * 
	 * @param cnxn
	 * @param account
	 * @throws APException
	 */
	public void indexAccount(Connection cnxn, IAccount account) throws APException;
	
	/**
	 * method to delete account information from solr search server based on account id
	 * 
	 * @param cnxn
	 * @param accountId
	 */
	public void deleteAccountIndex(Connection cnxn, String accountId) throws APException;
	
	
	/**
	 * delete a work item from search index
	 * @param cnxn
	 * @param workItemRowIds
	 * @throws APException
	 */
	public void deleteWorkItemIndex(Connection cnxn, List<String> workItemRowIds) throws APException;
	
	
	/**
	 * This API returns list of recently searched accounts.
	 * @param cnxn 
	 * @param profile 
	 * @return
	 * @throws APException 
	 */
	public List<JSONObject> getRecentAccounts(Connection cnxn, ISecurityProfile profile) throws APException;
	
	
	
	/** 
	 * Creates a {@link SolrInputDocument} for the provided account.
	 * @param cnxn
	 * @param account The account to create a document for.
	 *
	 * @return The created {@link SolrInputDocument}
	 * 
	 */
	public SolrInputDocument createSolrInputDocument(Connection cnxn, IAccount account) throws APException;
}
