/*
 * Looks up, searches and indexes account records. getMatchedAccounts takes the insured's tax id
 * from the ACORD data and queries the shared index search provider built once at class load. It
 * then reads each hit back as an account work item over the caller's connection. getAccounts
 * builds SQL from the base statement, the caller's user-group filter and a name ordering, and maps
 * each row to an Account. getRecentAccounts builds search parameters and runs a RECENTSEARCH
 * through the provider registered with AccountRelationshipManager, while the index and delete
 * methods hand documents or ids to the Solr manager.
 */
package com.quatator.account.impl;

import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.IAccountConstants;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.account.search.AbstractSearchHandler;
import com.quatator.account.search.IAccountIndexSearchProvider;
import com.quatator.account.search.ISolrSearchConstants;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.solr.manager.ISolrManager;
import com.quatator.solr.manager.SolrManager;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.common.SolrInputDocument;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AccountLookupProvider class contains generic (not carrier specific)
 * methods for accessing Account data.
 */
public class AccountLookupProvider implements IAccountLookupProvider {

    /**
     * The LOGGER.
     **/
    private static final Logger LOGGER = LoggingManager.getLogger(AccountLookupProvider.class
            .getPackage().getName());

    /** The Constant TAXID_PATH. */
    public static final String TAXID_PATH = "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.NameInfo.TaxIdentity.TaxId"; //$NON-NLS-1$

    /** The Constant TAXID_TYPE_PATH. */
    public static final String TAXID_TYPE_PATH = "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured'].GeneralPartyInfo.NameInfo.TaxIdentity.TaxIdTypeCd"; //$NON-NLS-1$


    /**
     * ACCOUNT_SELECT_STATEMENT store the base statement to get the account information.
     */
    private static final String ACCOUNT_SELECT_STATEMENT = "SELECT entity_name, account_id,other_name,phone_number,address,city,state_prov_cd,postal_code,transaction_id,last_update_time FROM ${db_table_prefix}account WHERE commit_flag = 1 AND status <> 120 ";

    /** The name of the runtime class. */
    protected final String derivedClassName = getClass().getName();

    /**
     * Created once in the static initializer and shared by every instance; holds null if the
     * factory call failed.
     */
    private static final IAccountIndexSearchProvider ACCOUNT_INDEX_SEARCH_PROVIDER;

    /**
     * Application property key handed to GenericFactory to choose the provider implementation.
     */
    private static final String ACCOUNT_INDEX_SEARCH_PROVIDER_PROPERTY = "application.account.indexsearch.provider";

    static {
        // Runs once when the class loads; a factory failure is logged rather than thrown, so the
        // class still loads.
        ACCOUNT_INDEX_SEARCH_PROVIDER = createAccountSearchProvider();
    }

    /**
     * @return account index search provider
     */
    private static IAccountIndexSearchProvider createAccountSearchProvider() {
        // Stays null when the factory throws, and that null is what getIndexSearchProvider then
        // hands out.
        IAccountIndexSearchProvider indexSearchProvider = null;
        try {
            // Passes the property key together with the Solr-based provider's class name, and
            // casts the created object to the provider interface.
            indexSearchProvider = (IAccountIndexSearchProvider) GenericFactory
                    .create(ACCOUNT_INDEX_SEARCH_PROVIDER_PROPERTY,
                            "com.quatator.account.search.SolrIndexSearchProvider");
        } catch (APException e) {
            // Logs at SEVERE with the exception attached and falls through to return null.
            LOGGER.logp(Level.SEVERE, AccountLookupProvider.class.getName(), "createAccountSearchProvider", e.getMessage(), e);
        }
        return indexSearchProvider;

    }

    /**
     * default account index search provider.
     * 
     * application.account.indexsearch.provider
     * 
     * @return IAccountIndexSearchProvider
     */
    public static IAccountIndexSearchProvider getIndexSearchProvider() {
        // Callers receive null if creation failed during class loading.
        return ACCOUNT_INDEX_SEARCH_PROVIDER;
    }

    /**
     * Returns a flag indicating whether the the current transaction is a commercial account.
     * 
     * @param transaction The transaction
     *            
     * @return boolean value
     */
    public static boolean isCommercialAccount(Transaction transaction) {
        // Looks up the tax id type code field of the insured party, not the tax id value itself.
        Transaction.FieldElement taxIdField = transaction
                .getFieldElementById(TAXID_TYPE_PATH);
        // Commercial means only that the field element exists; its value is never read.
        return null != taxIdField;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.quatator.account.model.IAccountLookupProvider#getMatchedAccounts
     * (com.quatator.domXML.APDataCollection,
     * com.quatator.workitem.model.IWorkItem,
     * com.quatator.security.profile.ISecurityProfile, java.sql.Connection)
     */   
    public List<IAccount> getMatchedAccounts(APDataCollection apData, IWorkItem workItem, ISecurityProfile securityProfile, Connection conn)  throws APException {
        // Returned empty when the tax id is absent or the search finds nothing.
        List<IAccount> accounts = new ArrayList<IAccount>();
        try{
        	IAccountIndexSearchProvider searchProvider = getIndexSearchProvider();
        	Map<String, String[] > params = new HashMap<String, String[]>();
        	String taxid = apData.getFieldValue(TAXID_PATH, null);
        	if(taxid == null){
        		return accounts;
        	}
        	String[] taxes = new String[1];
        	taxes[0] = taxid;
        	// Search parameters map a field name to an array of values, so the tax id goes in as a
        	// one-element array under the portal name of the tax id index field.
        	params.put(IAccountConstants.IndexField.TAXID_FIELD.getPortalField(), taxes);
        	// A plain SEARCH request; the provider returns the whole JSON reply.
        	JSONObject jsonRes = searchProvider.searchAccounts(params, ISolrSearchConstants.SearchType.SEARCH.name());
        	// Expects a Solr-style body with a "response" object; a missing key raises
        	// JSONException, which the catch below wraps as APException.
        	JSONObject resObj = jsonRes.getJSONObject("response");        	
        	int numFound = resObj.getInt("numFound");
        	// Returning here means the "docs" array is only read when at least one match was
        	// reported.
        	if(numFound==0){
        		return accounts;
        	}
        	
        	JSONArray docs = resObj.getJSONArray("docs");        	
            int count = docs.length();  
            
            // Each hit is read from the database in turn, so the returned list keeps the order of
            // the search results.
            for(int i=0; i<count;i++){
            	JSONObject doc = docs.getJSONObject(i);
            	// The document's "id" value becomes the Id of the account work item to read.
            	String id = doc.getString("id");
            	IWorkItemManager wim = WorkItemFactory
    					.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
            	// Read with the caller's connection and security profile; the result is cast to
            	// IAccount.
            	IWorkItem account = wim.read(conn, new Id(id), securityProfile);
    			accounts.add((IAccount) account);
            }
            
            
        }catch(JSONException e){
        	 // Only JSON errors are wrapped here; APExceptions from the reads propagate unchanged.
        	 throw new APException(e);
        }
       
        return accounts;    	
    }
	

    /* (non-Javadoc)
     * @see com.quatator.account.model.IAccountLookupProvider#getAccounts(com.quatator.workitem.model.IWorkItem, com.quatator.security.profile.ISecurityProfile,
     * java.sql.Connection)
     */
    public List<IAccount> getAccounts(IWorkItem workItem, ISecurityProfile securityProfile, Connection conn) throws APException {
        // Null data and false mean no matching criteria are added; only the security filter and
        // ordering shape the query.
        return retrieveAccounts(null, workItem, securityProfile, conn, false);
    }

    /**
     * Returns a list of accounts for a given ACORD Transaction
     * @param apData
     * @param workItem
     * @param securityProfile
     * @param conn
     * @param applyMatchingCriteria whether the search should use the account matching capabilities
     * 
     * @return List of IAccount
     * @throws APException
     */
    private List<IAccount> retrieveAccounts(APDataCollection apData, IWorkItem workItem, ISecurityProfile securityProfile, Connection conn, boolean applyMatchingCriteria)
    throws APException {
        List<IAccount> accounts = new ArrayList<IAccount>();
        // Statements and result sets go through this agent so the finally block can release them
        // with one call.
        DatabaseResourceAgent dra = new DatabaseResourceAgent(conn);
        ResultSet resultSet = null;
        try {
            // Add on the Security criteria
            String sql = ACCOUNT_SELECT_STATEMENT;
            // The base statement ends with a space and the filter begins with AND, so the filter
            // can be appended directly.
            sql = applySecurityCriteria(securityProfile, sql);    
            if(applyMatchingCriteria){
            	// Added after the security filter and before ORDER BY, so an override must return
            	// a statement that still ends inside the WHERE clause.
            	sql  = applyAccountMatchingCriteria(apData, workItem, sql);
            }
            // ORDER BY must come after every appended condition.
            sql += " ORDER BY entity_name ASC";
            // Normalized only once the statement is complete, so it sees the ${db_table_prefix}
            // placeholder and every appended clause.
            sql = DatabaseAgent.databaseNormalizeSQLStatement(sql);
            final PreparedStatement pstm = dra.getPreparedStatement(sql);        
            resultSet = dra.executeQuery(pstm);

            while (resultSet.next()) {
                String transactionId = resultSet.getString("transaction_id");
                // Each row's transaction id is resolved to its definition so
                // validateAccountAndWorkItem can judge it; with the default, which accepts all,
                // every row is kept.
                Transaction transaction = TransactionDefinitionManager.getTransaction(transactionId);
                // Subtypes validation
                if(validateAccountAndWorkItem(transaction, workItem)){
                	accounts.add(populateAccount(resultSet));
                }
            }
        } catch (SQLException ex) {
            LOGGER.logp(Level.SEVERE, AccountLookupProvider.class.getName(), "retrieveAccounts", ex.getMessage(), ex);
            throw new APException(ex);       
        } finally {
            // Runs on both success and SQLException, after the exception has been logged.
            dra.closeDatabaseResources(this, false);
        }
        return accounts;
    }

    // Filter based on user groups.
	private String applySecurityCriteria(ISecurityProfile securityProfile, String sql) {
		// Group ids belong to the current subject's principal as recorded in the profile.
		final Set<Id> ids = securityProfile.getUserGroups().getUserGroupIds(
				securityProfile.getSubject().getPrincipal());
		// The set is joined with commas into an IN list: if this yields "3,7", the clause becomes
		// "AND user_group_id IN (3,7)".
		final String groupIds = Id.idSetAsString(ids, ",");
		sql += "AND user_group_id IN (" + groupIds + ")";
		return sql;
	}

	/**
	 *  Transform a rows of accounts table into a list of IAccounts, base on its current columns
	 *  
	 * @param resultSet the result set positioned on the current account row
	 * @return the populated account
	 * @throws SQLException
	 */
    private Account populateAccount(ResultSet resultSet) throws SQLException {
    	// Copies only the columns below from the current row; the caller advances the cursor.
    	Account account = new Account();
    	account.setAddress(resultSet.getString("address"));
    	account.setCity(resultSet.getString("city"));
    	account.setOtherName(resultSet.getString("other_name"));
    	account.setEntityName(resultSet.getString("entity_name"));
    	account.setPhoneNumber(resultSet.getString("phone_number"));
    	// account_id is read as a long and wrapped as the work item id.
    	account.setWorkItemId(new Id(resultSet.getLong("account_id")));
    	account.setLastUpdateTime(resultSet.getTimestamp("last_update_time"));
        return account;
    }

	/* 
	 * (non-Javadoc)
	 * @see com.quatator.account.model.IAccountLookupProvider#applyAccountMatchingCriteria(com.quatator.domXML.APDataCollection, com.quatator.workitem.model.IWorkItem, java.lang.String)
	 */
	public String applyAccountMatchingCriteria(APDataCollection apData, IWorkItem workItem, String sql) {
		// Returns the statement unchanged, so this class adds no matching clause.
		return sql;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.quatator.account.model.IAccountLookupProvider#validateAccountAndWorkItem(com.quatator.trandef.Transaction, com.quatator.workitem.model.IWorkItem)
	 */
	public boolean validateAccountAndWorkItem(Transaction accountTransaction, IWorkItem workItem) {
		// Accepts every account, so retrieveAccounts filters nothing by subtype here.
		return true;
	}

	/* 
	 * @see com.quatator.account.model.IAccountLookupProvider#searchAccounts(java.util. Map , java. lang.String )
	 */
	@Override
	public JSONObject searchAccounts(final Map<String, String[]> params, String requestType)
			throws APException {

		// The timer name uses the runtime class name, so subclasses report under their own name.
		PerfObject perfObject = PerfObjectCollector
				.startNew(derivedClassName + ".searchAccounts"); //$NON-NLS-1$
		try {
			// The handler is picked by the request type string, such as the SEARCH or RECENTSEARCH
			// names used in this class.
			AbstractSearchHandler handler = AbstractSearchHandler.createHandler(requestType);
			return handler.processRequest(params);
		} finally {
			// Stopped in finally so the timing is recorded even when the handler throws.
			perfObject.stop();
		}
	}
	
	/**
	 * Builds the Solr document for an account.
	 * 
	 * @param connection the database connection
	 * @param account the account to convert
	 * @return the Solr input document
	 * @throws APException
	 */
	public SolrInputDocument createSolrInputDocument(final Connection connection, IAccount account) throws APException 
	{			
		// The connection is not used; the account builds its own document.
		return account.toSolrInputDocument();		
	}
	
	/**
	 * Adds an account to the account index.
	 * 
	 * @param connection the database connection
	 * @param account the account to index
	 * @throws APException
	 */
	public void indexAccount(final Connection connection, IAccount account) throws APException 
	{
		ISolrManager solrManager = SolrManager.getSolrManager();
		final List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		// A one-document batch is sent for each indexed account.
		docs.add(createSolrInputDocument(connection, account));
		// Indexed into the "account" collection, the same one deleteAccountIndex removes from.
		solrManager.index(docs, "account");
	}

	/* (non-Javadoc)
	 * @see com.quatator.account.model.IAccountLookupProvider#
	 * deleteAccountIndex(java.sql.Connection, java.lang.String)
	 */
	@Override
	public void deleteAccountIndex(final Connection connection, String accountId)
			throws APException {
		ISolrManager solrManager = SolrManager.getSolrManager();
		final List<String> ids = new ArrayList<String>();
		// The account id is sent as a single-element delete list.
		ids.add(accountId);
		solrManager.delete(ids, "account");		
	}
	
	/* (non-Javadoc)
	 * @see com.quatator.account.model.IAccountLookupProvider#deleteWorkItemIndex(java.sql.Connection, java.util.List)
	 */
	@Override
	public void deleteWorkItemIndex(final Connection connection,
			List<String> workItemIds) throws APException {
		// A null or empty list skips the Solr call entirely.
		if (null != workItemIds && !workItemIds.isEmpty()) {
			ISolrManager solrManager = SolrManager.getSolrManager();
			// Deletes from the "worklist" collection, not "account".
			solrManager.delete(workItemIds, "worklist");
		}

	}
	
	/* (non-Javadoc)
	 * @see com.quatator.account.model.IAccountLookupProvider#getRecentAccounts(java.sql.Connection, com.quatator.security.profile.ISecurityProfile)
	 */
	public List<JSONObject> getRecentAccounts(final Connection connection, final ISecurityProfile securityProfile) throws APException {
		
		Map<String, String[]> params = new HashMap<String, String[]>();

		// Without a profile or user groups, no userGroupId parameter is sent.
		if (null != securityProfile) {
			final IUserGroups userGroups = securityProfile.getUserGroups();
			if (null != userGroups) {
				final IUserGroup userGroup = userGroups
						.getPrimaryUserGroup(securityProfile.getSubject()
								.getPrincipal());
				// The primary group's id goes in as a one-element string array, matching the
				// parameter map's value type.
				String[] usrGrp = { userGroup.getId().toString() };
				params.put("userGroupId", usrGrp);
			}
		}
	
		// Row limit comes from the property, defaulting to "6"; it stays a string because
		// parameter values are strings.
		String numberAccount = AppProperties.getAppProperties().getStringProperty("account.management.recent.accounts", "6");
	
		String[] rows = { numberAccount };	
		params.put("rows", rows);	
		// Newest accounts first, so the row limit keeps the most recently updated ones.
		String[] sort = { "last_update_time desc" };
		params.put("sort", sort);
	
		// Searches through the registered provider rather than this instance, so a provider
		// configured there handles the request.
		IAccountLookupProvider lookup = AccountRelationshipManager.getAccountLookupProvider();
		JSONObject jsonRes = lookup.searchAccounts(params, ISolrSearchConstants.SearchType.RECENTSEARCH.name());
	
		List<JSONObject> docs = new ArrayList<JSONObject>();
		// A missing reply or a JSON-null "response" gives an empty list.
		if(null!= jsonRes  && !jsonRes.isNull("response")) { 
			try {
				JSONArray results = jsonRes.getJSONObject("response").getJSONArray("docs");
				if(null!=results) {
					for (int i=0; i < results.length(); i++) {
						JSONObject doc = results.getJSONObject(i);
						// Null entries in the docs array are skipped.
						if(null!=doc)
							docs.add(doc);	
					}
				}
			} catch (JSONException e) {
				 // JSON parsing errors surface as APException.
				 throw new APException(e);
			}
		}
		return docs;
			
	}

}
