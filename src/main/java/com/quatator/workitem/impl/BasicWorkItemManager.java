package com.quatator.workitem.impl;

import com.quatator.account.AccountManagementFeature;
import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.solr.manager.ISolrManager;
import com.quatator.solr.manager.SolrManager;
import com.quatator.trandef.Transaction;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.solr.common.SolrInputDocument;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class BasicWorkItemManager provides default database and search index
 * handling for work item managers.
 */
public abstract class BasicWorkItemManager  extends AbstractWorkItemManager {

	
	/** a constant used when accessing log messages. */
	private static final Logger LOGGER = LoggingManager.getLogger(BasicWorkItemManager.class.getPackage().getName());
	
	/**
	 * Constant prompt name for entity name for a work item.
	 */
	protected static final String ENTITY_NAME = "entity_name";

	/**
	 * Constant prompt name for the user group id for a work item.
	 */
	protected static final String USER_GROUP_ID = "user_group_id";	

	/**
	 * Constant prompt name for the creator id for a work item.
	 */
	protected static final String CREATOR_ID = "creator_id";	

	/**
	 * Constant prompt name for the owner id for a work item.
	 */
	protected static final String OWNER_ID = "owner_id";	

	/**
	 * Constant prompt name for the owner group id for a work item.
	 */
	protected static final String OWNER_GROUP_ID = "owner_group_id";	

	/**
	 * Constant prompt name for the status for a work item.
	 */
	protected static final String STATUS = "status";	

	/**
	 * Constant prompt name for the creation time for a work item.
	 */
	protected static final String CREATION_TIME = "creation_time";	

	/**
	 * Constant prompt name for the transaction id for a work item.
	 */
	protected static final String TRANSACTION_ID = "transaction_id";	

	/**
	 * Constant prompt name for the last updated by for a work item.
	 */
	protected static final String LAST_UPDATE_BY = "last_update_by";	

	/**
	 * Constant prompt name for the last update time for a work item.
	 */
	protected static final String LAST_UPDATE_TIME = "last_update_time";	

	/**
	 * Constant prompt name for the commit flag for a work item.
	 */
	protected static final String COMMIT_FLAG = "commit_flag";	
	
	/**
	 * Constant prompt name for the lob for a work item.
	 */
	protected static final String LOB = "lob";	
	
	/**
	 * The database agent used to access the database.
	 */
	protected static final DatabaseAgent DATABASEAGENT = DatabaseAgent.getDatabaseInstance();
	
	/**
	 * Instantiates a new basic work item manager.
	 */
	protected BasicWorkItemManager(){
		super();
	}
	
	/**
	 * Binds the id to the statement according to its underlying type.
	 *
	 * @param pStmt the prepared statement
	 * @param parameterIndex the parameter index to set
	 * @param value the id to set
	 * @throws SQLException the sQL exception
	 */
	protected void setId(final PreparedStatement pStmt, final int parameterIndex, final Id value) throws SQLException {
		// Checks are ordered integer, then string, then long, and the first match decides the
		// binding. An Id of none of these kinds throws IllegalArgumentException.
		if (value.isIntegerBased()) {
			pStmt.setInt(parameterIndex, value.intValue());
		} 
		else if (value.isStringBased()) {
			pStmt.setString(parameterIndex, value.toString());
		}
		else if (value.isLongIntegerBased()) {
			pStmt.setLong(parameterIndex, value.longValue());
			
		}
		else {
			throw new IllegalArgumentException("Unrecognized Id class type: " + value);
		}
	}

	/* (non-Javadoc)
	 * @see com.quatator.workitem.model.IWorkItemManager#delete(java.sql.Connection, com.quatator.workitem.model.IWorkItem, com.quatator.security.profile.ISecurityProfile)
	 */
    @Override
    public void delete(final Connection connection, IWorkItem workitem, final ISecurityProfile securityProfile) throws WorkItemException {
        // Hard delete in this order: the work item row, then its relationships, then the search
        // index entry, which exists only for regular LOB items. The id is bound as an int.
        DatabaseResourceAgent dra = new DatabaseResourceAgent(connection);
        try {

            final PreparedStatement pStmt = dra.getPreparedStatement(getDeleteStatement());

            pStmt.setInt(1, workitem.getWorkItemId().intValue());

            pStmt.executeUpdate();

            // delete workitem lines and junction_key
            deleteRelationships( dra, workitem );
            if ( workitem.getWorkItemType().equals(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE) ) {
            	deleteWorkItemIndex(workitem.getWorkItemId());
            }
        } catch (APException | SQLException e) {
            // An index failure reaches here after the delete statement and deleteRelationships
            // have already run on the connection. It is rethrown wrapped in a WorkItemException.
            ExceptionLogger.log(e, this.getClass(), "delete");
            throw new WorkItemException(e);
        } finally {
            // Runs on every path, including the rethrow.
            dra.closeDatabaseResources(this);
        }

    }

    /**
     * Removes the entry keyed by the id's string form from the same "worklist" collection that
     * indexWorkItem writes to.
     */
    protected void deleteWorkItemIndex(Id workItemId) throws APException {
    	ISolrManager solrManager = SolrManager.getSolrManager();
        List<String> ids = new ArrayList<String>();
        ids.add(workItemId.toString());
        solrManager.delete(ids,"worklist");
    }

    /**
	 * Soft delete for work item.
	 * 
	 * @param  connection the connection
	 * @param  securityProfile the security profile
	 * @param  workitem the workitem
	 * @throws WorkItemException Standard Exception for WorkItem
	 */
	@Override
    public void softDelete( final Connection connection, IWorkItem workitem, final ISecurityProfile securityProfile ) throws WorkItemException {
	    // Sets the work item's status to the soft-delete status instead of removing the row. The
	    // status comes from getSoftDeleteStatus(), which returns null in this class. Any subclass
	    // used for soft deletes must override it, because the status is dereferenced when it is
	    // bound.
	    DatabaseResourceAgent dra = new DatabaseResourceAgent(connection);
		try {
			// Grab the prepared statement
			final PreparedStatement pStmt = dra.getPreparedStatement(getSoftDeleteStatement());

            IWorkItemStatus status  = getSoftDeleteStatus();
			// Set the proper "soft delete" status and work item id number
			pStmt.setInt(1, status.getStatusCodeValue().intValue());
			pStmt.setInt(2, workitem.getWorkItemId().intValue());

			// Run the statement
			pStmt.executeUpdate();

			// reindex any account linked to the work item
			// account management might be turned off
			if (AccountManagementFeature.get().isOn() && workitem instanceof ILOBWorkItem) {
    			ILOBWorkItem theWorkItem = (ILOBWorkItem) workitem;
    			Id accountId = theWorkItem.getRelatedAccountId();
    			if (!accountId.equals(ILOBWorkItem.NULL_ACCOUNT_ID)) {
    			    IWorkItemManager workItemmanager = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
    			    IWorkItem accountItem = workItemmanager.read(connection, accountId, securityProfile);
    		        APDOMDBManager domManager = new APDOMDBManager(connection);
    		        // The account's data collection is loaded by its id as an int and attached
    		        // before indexing. The account item must be an IAccount, or the cast below
    		        // throws ClassCastException.
    		        APDataCollection apData = domManager.get(accountId.intValue());
    	            accountItem.setDataCollection(apData);
    				IAccountLookupProvider provider = AccountRelationshipManager.getAccountLookupProvider();
    				provider.indexAccount(connection, (IAccount)accountItem);
    			}
			}


			// The in-memory status is updated before the search document is built, so the index
			// shows the soft-deleted status.
			if ( workitem.getWorkItemType().equals(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE) ) {
    			workitem.setWorkItemStatus( status );
    			// update index
    	        ISolrManager solrManager = SolrManager.getSolrManager();
    	        List<SolrInputDocument> docs = new ArrayList <SolrInputDocument>();
    	        docs.add(workitem.toSolrInputDocument());
    	        JSONObject result = solrManager.index(docs, "worklist");
    	        try {
    			    // A response header status of 1 is only logged. The soft delete still
    			    // completes and no exception is thrown.
    			    if (result != null
    						&& result.has("responseHeader")
    						&& result.getJSONObject("responseHeader").getInt("status") == 1) {
    					String error = result.getJSONObject("responseHeader").getString("description");
    					LOGGER.severe(
    							"Unable to index work item - " + error);
    				}
    			} catch (JSONException e) {
    				// A malformed index response is logged and otherwise ignored.
    				ExceptionLogger.log(e, getClass(), "softDelete");
    			}
			}

		} catch( APException | SQLException e ) {
            ExceptionLogger.log(e, getClass(), "softDelete");
			throw new WorkItemException( e );
		} finally {
			dra.closeDatabaseResources(this);
		}
	}
	
	/**
	 * Gets the string representation of the DELETE statement with all question marks placed for the DB Agent to work.
	 *
	 * @return The delete statement string.
	 */
	abstract protected String getDeleteStatement();

	/**
	 * Gets the update statement.
	 *
	 * @return the update statement
	 */
	abstract protected String getUpdateStatement();
	
	/**
	 * Gets the retrieve statement.
	 *
	 * @return the retrieve statement
	 */
	abstract protected String getSelectStatement();
	
	/**
	 * Puts all parameters into the prepared statement.
	 *
	 * @param iWorkItem the WorkItem
	 * @param pStmt the prepared statement
	 * @param isInsert the is insert
	 * @throws SQLException A SQL Exception occurred
	 */
	abstract protected void bindDataToStatement( IWorkItem iWorkItem, PreparedStatement pStmt, boolean isInsert ) throws SQLException;
	
	/**
	 * Loads work item relationships
	 *
	 * @param dra the database resource agent to use
	 * @param workItem the work item
	 * @throws WorkItemException Standard Exception for WorkItem
	 */
	abstract protected void loadRelationships(DatabaseResourceAgent dra, IWorkItem workItem) throws WorkItemException;
	
	/**
	 * Save header and detail message lines.
	 *
	 * @param dra the database resource agent to use
	 * @param workItem the work item
	 * @throws WorkItemException Standard Exception for WorkItem
	 */
	abstract protected void saveRelationships(DatabaseResourceAgent dra, IWorkItem workItem) throws WorkItemException;

	/**
	 * Delete the relationships.
	 *
	 * @param dra the database resource agent to use
	 * @param workItem the work item
	 * @throws WorkItemException Standard Exception for WorkItem
	 */
	abstract protected void deleteRelationships(DatabaseResourceAgent dra, IWorkItem workItem) throws WorkItemException;
	
	/**
	 * This method is used to persist the WorkItem object to the database.
	 * 
	 * @param connection The connection
	 * @param workItem the work item
	 * @param securityProfile the security profile
	 * @return the i work item
	 * @throws WorkItemException A general WorkItem error
	 */
	@Override
    public IWorkItem persist(final Connection connection, IWorkItem workItem, final ISecurityProfile securityProfile) throws WorkItemException {
        // The update statement runs only for a dirty item. Relationships are saved and the item is
        // reindexed on every call. The dirty flag is cleared only after all three steps succeed,
        // so on failure the item stays dirty.
        PerfObject perfObject = PerfObjectCollector.startNew( this.getClass().getName() + ".persist" );
        DatabaseResourceAgent dra = new DatabaseResourceAgent(connection);
        try {
            if (workItem.isDirty()) {
                final PreparedStatement pStmt = dra.getPreparedStatement(getUpdateStatement());
                
                // set who did the update
                final Id userId = securityProfile.getSubject().getId();
                // Set before binding so that the update records the current user.
                workItem.setLastUpdatedBy(userId);
                
                bindDataToStatement(workItem, pStmt, false);

                pStmt.executeUpdate();
            }

            // save worklist lines and junction key
            saveRelationships( dra, workItem );
            
            // indexWorkItem only logs index failures, so a search index problem never fails
            // persist.
            indexWorkItem(workItem, connection, securityProfile);
            
            workItem.setDirtyFlag( false );
        } catch (SQLException e) {
            ExceptionLogger.log(e, this.getClass(), "persist");
            // Only SQLException is logged and wrapped here. A WorkItemException from
            // saveRelationships passes through as thrown.
            throw new WorkItemException(e);
        } finally {
            dra.closeDatabaseResources(this);
            perfObject.stop();
        }

		return workItem;
	}


	/**
	 * Maps the result set to the work item, used by read.
	 *
	 * @param dra  the database resource agent to use
	 * @param workItem the work item
	 * @param rs the result set to map from
	 * @param statusManager the status manager
	 * @throws WorkItemException Standard Exception for WorkItem
	 * @throws SQLException Standard SQL Exception
	 * @throws ParseException Standard java parse exception 
	 */
	abstract protected void mapResultSetToWorkItem(DatabaseResourceAgent dra, IWorkItem workItem, java.sql.ResultSet rs, IWorkItemStatusManager statusManager) throws WorkItemException, SQLException, ParseException ;
	
	
	/**
	 * Read a transaction work item from database.
	 *
	 * @param connection the connection
	 * @param workItemId the work item id
	 * @param securityProfile the security profile
	 * @return the i work item
	 * @throws WorkItemException Standard Exception for WorkItem
	 */
	@Override
	public IWorkItem read(final Connection connection, final Id workItemId, final ISecurityProfile securityProfile) throws WorkItemException {
        // Only the first row returned is mapped. The id is bound as an int.
        PerfObject perfObject = PerfObjectCollector.startNew( this.getClass().getName() + ".read" );
        DatabaseResourceAgent dra = new DatabaseResourceAgent(connection);
		IWorkItem workItem = null;
		try {

			workItem = WorkItemFactory.createWorkItem(appliesTo());
			final PreparedStatement pStmt = dra.getPreparedStatement(getSelectStatement());

			pStmt.setInt(1, workItemId.intValue());
			final ResultSet rs = dra.executeQuery(pStmt);
			final  IWorkItemStatusManager statusManager = getWorkItemStatusManager();

			if (rs.next()) {
				mapResultSetToWorkItem(dra, workItem, rs, statusManager);

				loadRelationships(dra, workItem); // e.g. message lines.

				// The finally block still closes resources and stops the timer after this return.
				return workItem;
			
			}
		} catch (WorkItemException workItemException) {
			ExceptionLogger.log(workItemException, this.getClass(), "read");
			throw workItemException;
		} catch (ParseException e) {
			ExceptionLogger.log(e, this.getClass(), "read");
			throw new WorkItemException(e);
		} catch (SQLException e) {
			ExceptionLogger.log(e, this.getClass(), "read");
			throw new WorkItemException(e);
		} finally {
			dra.closeDatabaseResources(this);
			perfObject.stop();
		}

		// Reached only when the select returned no row.
		throw new WorkItemException(this.getClass() + ".read ==> No work item can be"
				+ " found for work item id:  " + workItemId);
	}
	
	/**
	 * This method is usually overridden by the final class and allows custom initialization in the work item prior to save.
	 * The default is to do nothing.
	 *
	 * @param newWorkItem the work item being initialized. 
	 * @param apdata The data collection for the work item
	 * @param transaction The corresponding transaction object for the work item 
	 * @param userId the user id
	 * @param userGroupId the user-group
	 * @param isUpload an upload flag for the work item
	 * @param commitFlag a commit flag for the work item
	 * @param securityProfile The security profile of the user
	 * @param customAttributes name/value pairs for custom attributes, provided by creator of the work item
	 * @param connection the DB Connection
	 * @throws WorkItemException Standard Exception for WorkItem
	 */
	protected void customInitializeWorkItem(IWorkItem newWorkItem, APDataCollection apdata,Transaction transaction,final Id userId,final Id userGroupId,
			final Boolean isUpload, final Boolean commitFlag, final ISecurityProfile securityProfile,final Map<?,?> customAttributes,
			Connection connection) throws WorkItemException{
		// default implementation do nothing
	}
	
	/**
	 * Gets the AccountRelationshipManager to access the account management available.
	 *
	 * @param dra the DatabaseResourceAgent 
	 * @return the account relationship manager
	 */
	protected AccountRelationshipManager getAccountRelationshipManager(DatabaseResourceAgent dra) {
		// A new manager bound to the caller's agent on each call.
		return new AccountRelationshipManager(dra);
	}
	
	/** 
	 * protected method to allow implementing code to define behavior for the delete operation.
	 * The base implementation assumes no work item status corresponds to this work item type.  Implementors who would like
	 * otherwise should override this behavior.
	 * @return the corresponding status that denotes work item has a state suggesting it has been deleted.
	 * given the state transition.
	 */
	@Override
	public IWorkItemStatus getSoftDeleteStatus() {
		 // softDelete fails with a NullPointerException unless a subclass overrides this method.
		 return null;
	}
	
	/**
	 * Adds the work item to the worklist search index; index failures are only logged.
	 */
	@Override
	public void indexWorkItem(IWorkItem iWorkItem, Connection connection, ISecurityProfile securityProfile) throws WorkItemException {
        // Declared to throw WorkItemException, but index and JSON errors are only logged. A
        // response header status of 1 is logged as a failure.
        PerfObject perfObject = PerfObjectCollector.startNew( BasicWorkItemManager.class.getName() + ".indexWorkItem" );
        
        ISolrManager solrManager = SolrManager.getSolrManager();
        List<SolrInputDocument> docs = new ArrayList <SolrInputDocument>();
	    docs.add(iWorkItem.toSolrInputDocument());
	    
	    try {
			JSONObject result = solrManager.index(docs, "worklist");
			if (result != null
					&& result.has("responseHeader")
					&& result.getJSONObject("responseHeader").getInt("status") == 1) {
				String error = result.getJSONObject("responseHeader").getString("description");
				LOGGER.severe(
						"Unable to index work item - " + error);
			}
		} catch (APException e) {
			ExceptionLogger.log(e, this.getClass(), "indexWorkItem");
		} catch (JSONException e) {
			ExceptionLogger.log(e, this.getClass(), "indexWorkItem");
		}
  
	    perfObject.stop();
	}
}
