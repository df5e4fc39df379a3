package com.quatator.workitem.impl;

import com.quatator.account.AccountManagementFeature;
import com.quatator.account.AccountRelationshipManager;
import com.quatator.agencyconnect.UploadManager;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.BaseDBProvider;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.APDate;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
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

/**
 * Concrete class that provides access to persistent transactions for lines of business.
 */
public class WorkItemManager extends BasicWorkItemManager {

	/* Database Table Information */
	private static final String TABLENAME = "work_item"; //$NON-NLS-1$
	private static final String WORK_ITEM_ID = "work_item_id"; //$NON-NLS-1$
    private static final String POLICY_NUMBER = "policy_number"; //$NON-NLS-1$
    private static final String EFFECTIVE_DATE = "effective_date"; //$NON-NLS-1$
    private static final String EXPIRATION_DATE = "expiration_date"; //$NON-NLS-1$
	private static final String PREMIUM = "premium"; //$NON-NLS-1$
	private static final String UPLOAD_FLAG = "upload_flag"; //$NON-NLS-1$
	private static final String TRANSACTION_TYPE = "transaction_type"; //$NON-NLS-1$
	private static final String PERCENT_COMPLETE = "complete_percent"; //$NON-NLS-1$

    /**
     * Order is binding order: bindDataToStatement sets parameters by position in exactly this
     * sequence. Adding, removing or reordering a column here means changing the bind offsets there
     * and the reads in mapResultSetToWorkItem.
     */
    private static final String[] DEFAULT_NON_KEY_COLUMN_NAME_LIST = new String[] {
        "user_group_id", //$NON-NLS-1$
        "creator_id", //$NON-NLS-1$
        "owner_id", //$NON-NLS-1$
        "owner_group_id", //$NON-NLS-1$
        "status", //$NON-NLS-1$
        POLICY_NUMBER,
        "lob", //$NON-NLS-1$
        EFFECTIVE_DATE,
        EXPIRATION_DATE,
        "creation_time", //$NON-NLS-1$
        "entity_name", //$NON-NLS-1$
        PREMIUM,
        "transaction_id", //$NON-NLS-1$
        UPLOAD_FLAG,
        "last_update_by", //$NON-NLS-1$
        "last_update_time", //$NON-NLS-1$
        "commit_flag", //$NON-NLS-1$
        TRANSACTION_TYPE,
        PERCENT_COMPLETE
    };

    /**
     * Runs during construction, before subclass field initializers, so an override of
     * getAdditionalCustomColumnNameList must not depend on the subclass's own instance fields.
     */
    private final String[] nonKeyColumnNameList = getNonKeyColumnNameList();

    private static final String READ_ISSUE_READING_UPLOAD_TABLE_FOR_WORK_ITEM_ID = ".read ==> Issue reading upload table for work item id:  "; //$NON-NLS-1$

    private static final String[] STATUS_COLUMN = {
        "status" //$NON-NLS-1$
    };
	
	@Override
    protected final void bindDataToStatement(IWorkItem workItem, PreparedStatement pStmt, 
        boolean isInsertMode) throws SQLException { 

        // Reset in the finally block so that a failed bind never leaves the item stuck in
        // serialization mode.
        workItem.setInSerializationMode(true);
        
	    try {
    
            ILOBWorkItem theWorkItem = downcast(workItem);
            
	        // Insert puts the key first and shifts every non-key column by one; update binds
	        // non-key columns from 1 and the key last. With the 19 default columns, update binds
	        // the key at 20, and insert binds percent_complete at 20.
	        int adjustForInsert = 0;
	        int totalColumns = nonKeyColumnNameList.length + 1;
	        if (isInsertMode) {
	            // Creation time is stamped only on insert; an update writes back whatever creation
	            // time the item already holds.
	            theWorkItem.setCreationTime(new APDate().getTimestamp());
	            adjustForInsert = 1;
	            pStmt.setInt(1, theWorkItem.getWorkItemId().intValue());
	        } 
	        else {
	            pStmt.setInt(totalColumns, theWorkItem.getWorkItemId().intValue());   /* key is the last parameter of an update */
	        } 
	        
	        setId(pStmt, 1 + adjustForInsert, theWorkItem.getUserGroupId());                // user_group_id
	        setId(pStmt, 2 + adjustForInsert, theWorkItem.getCreatedBy());                  // creator_id
	        setId(pStmt, 3 + adjustForInsert, theWorkItem.getOwner());                      // owner_id
	        setId(pStmt, 4 + adjustForInsert, theWorkItem.getOwnerGroupId());               // owner_group_id
	        // Status, both dates and last-update user must be non-null, or this bind throws
	        // NullPointerException.
	        pStmt.setInt(5 + adjustForInsert, theWorkItem.getWorkItemStatus().getStatusCodeValue().intValue()); // status			
	        pStmt.setString(6 + adjustForInsert,  theWorkItem.getPolicyNumber());           // policy_number value
	        pStmt.setString(7 + adjustForInsert,  theWorkItem.getLOB());                    // lob code value
	        pStmt.setDate(8 + adjustForInsert, theWorkItem.getEffectiveDate().getSQLDate());        // effective_date
	        pStmt.setDate(9 + adjustForInsert, theWorkItem.getExpirationDate().getSQLDate() );      // expiration_date
	        pStmt.setTimestamp(10 + adjustForInsert, theWorkItem.getCreationTime());        // creation_time
	        pStmt.setString(11 + adjustForInsert, theWorkItem.getEntityName() );            // entity_name
	        pStmt.setBigDecimal(12 + adjustForInsert, theWorkItem.getPremium());            // premium 
	        pStmt.setString(13 + adjustForInsert,  theWorkItem.getTransactionId());         // transaction_id
	        // Flags are stored as 1/0 shorts; mapResultSetToWorkItem treats only 1 as true.
	        if (theWorkItem.getUploadFlag()) {
	            pStmt.setShort(14 + adjustForInsert, (short)1);  // upload_flag
	        }
	        else {
	            pStmt.setShort(14 + adjustForInsert, (short)0);  // upload_flag
	        }
	        pStmt.setString(15 + adjustForInsert, theWorkItem.getLastUpdatedBy().toString());                        // last_update_by 
	        // Last update time is always the current time, on insert and on update alike.
	        pStmt.setTimestamp(16 + adjustForInsert, new APDate().getTimestamp());      // last_update_time
	        if( theWorkItem.getCommitFlag() ){
	        	pStmt.setShort(17 + adjustForInsert, (short)1);  // commit_flag
	        }else{
	        	pStmt.setShort(17 + adjustForInsert, (short)0);  // commit_flag
	        }
	        pStmt.setString(18 + adjustForInsert, theWorkItem.getTransactionType()); //  transaction_type
	        pStmt.setInt(19 + adjustForInsert, theWorkItem.getPercentComplete()); //  percent complete
	        
	        // Custom columns follow percent_complete. With two extra columns, an update binds them
	        // at 20 and 21 with the key at 22; an insert binds the key at 1 and the extras at 21
	        // and 22.
	        customBindDataToStatement(theWorkItem, pStmt, 19 + adjustForInsert + 1);
            
	        
	    }
	    finally {
	        workItem.setInSerializationMode(false);
	    }
	}
	
	/**
	 * Allows subclasses of this {@link WorkItemManager} class the opportunity to bind WorkItem properties that are
	 * extended within their own WorkItem class.  This method defaults to a blank implementation since not all extended
	 * WorkItem classes define addition attributes.
	 * This method is to be overridden by subclasses providing an extended WorkItem root object.
	 * 
	 * @param workItem The WorkItem root object to bind.
	 * @param pStmt The PreparedStatement to bind the WorkItem object to.
	 * @param ordinalOfNextBoundParameter The ordinalOfNextBoundParameter is the ordinal of the next paramter that 
	 *      should be bound in the prepared statement.  The ordinalOfNextBoundParameter is 1 based.
	 * @throws SQLException if an exception occurs binding the WorkItem object to the PreparedStatement.
	 */
	protected void customBindDataToStatement(ILOBWorkItem workItem, PreparedStatement pStmt, int ordinalOfNextBoundParameter) throws SQLException {        
	    // Empty implemenation
    }

    /***********************************************************************
	 * Creates the record in the database
	 *
	 * @throws com.quatator.workitem.impl.WorkItemException 
	 ***********************************************************************/
	@Override
	public IWorkItem createWorkItem(Connection connection,
        APDataCollection apdata, Transaction transaction, 
        Id userId, 
        Id userGroupId, 
        Boolean isUpload, 
        Boolean commitFlag, 
        ISecurityProfile securityProfile,
        Map<?,?> customAttributes) throws WorkItemException  {
	    
	    // Stopped in the finally block, so timing is recorded on failure too.
	    PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName()+".createWorkItem");  //$NON-NLS-1$
	    
	    DatabaseResourceAgent dra = new DatabaseResourceAgent(connection);
        
		try {
		    IDCreator idCreator = new IDCreator(connection);
            // Key comes from the "WorkItemId" id sequence and is narrowed to an int, matching the
            // int bind of work_item_id.
            Id id = new Id(Integer.valueOf(idCreator.createId("WorkItemId").intValue())); //$NON-NLS-1$
                   
            // A factory result that is not an ILOBWorkItem throws IllegalArgumentException. The
            // catch blocks below do not wrap it, so it propagates unchanged after cleanup.
            ILOBWorkItem workItem = downcast(WorkItemFactory.createWorkItem(appliesTo()));
            workItem.setWorkItemId(id);
			
			// Must run before the setters below: they override whatever transfer put into these
			// fields.
			transfer(apdata, transaction, workItem, securityProfile);
            
            workItem.setLastUpdatedBy(userId);
            workItem.setUserGroupId(userGroupId);
            workItem.setCreatedBy(userId);
            workItem.setOwner(userId);  // default owner to self
            workItem.setOwnerGroupId(userGroupId);
            workItem.setTransaction(transaction.getId());
            workItem.setLOB(transaction.getLobCode().getCode());
            workItem.setUploadFlag(isUpload);
            workItem.setCommitFlag(commitFlag);           
            workItem.setTransactionType(transaction.getType());   
            
            // Runs after the defaults and before binding, so a subclass can replace defaults and
            // its values are persisted.
            customInitializeWorkItem(workItem, apdata, transaction, userId, userGroupId, isUpload, commitFlag, securityProfile, customAttributes, connection);
            
			// Get and fill prepared statement
            PreparedStatement pStmt = dra.getPreparedStatement(getInsertStatement());
            bindDataToStatement(workItem, pStmt, true);
			pStmt.executeUpdate();  
			
			// Read back the stored work item and audit its creation
            workItem = downcast(read(connection,id, securityProfile));
            // The item read back from the database is given the caller's data collection before it
            // is audited and returned.
            workItem.setDataCollection(apdata);
            auditWorkItemCreation(dra,securityProfile,workItem);
            return workItem; 
			
		} catch (APException e) {
			ExceptionLogger.log(e,getClass(),"createWorkItem"); //$NON-NLS-1$
            throw new WorkItemException(e);
		} catch (SQLException e) {
			ExceptionLogger.log(e,getClass(),"createWorkItem"); //$NON-NLS-1$
            throw new WorkItemException(e);
		} 
			
		finally {
			dra.closeDatabaseResources(this);
			perfObject.stop();
		}
	}
    
    /**
     * @return The non-parameterized SQL INSERT statement for new work items of this type.
     */
	private String getInsertStatement() {
	    // Binding assumes the key is the first parameter, followed by the non-key columns in list
	    // order.
	    return DATABASEAGENT.normalizeSQLStatement(BaseDBProvider.buildInsertStatement(TABLENAME, WORK_ITEM_ID, nonKeyColumnNameList));
	}
	
	@Override
	protected String getDeleteStatement() {
	    return DATABASEAGENT.normalizeSQLStatement(BaseDBProvider.buildDeleteStatement(TABLENAME, new String[]{
	        WORK_ITEM_ID}));
    }

	@Override
    protected String getUpdateStatement() {
	    // Binding assumes the non-key columns are the SET parameters in list order and the key is
	    // the final WHERE parameter.
	    return DATABASEAGENT.normalizeSQLStatement(BaseDBProvider.buildUpdateStatement(TABLENAME, WORK_ITEM_ID, nonKeyColumnNameList));
	}

    @Override
    protected String getSelectStatement() {
        return DATABASEAGENT.normalizeSQLStatement(BaseDBProvider.buildSelectStatement(TABLENAME,WORK_ITEM_ID,nonKeyColumnNameList));        
    }

    /**
     * Determines the list of non-key {@link WorkItemManager} column names based on those names contained in {@link WorkItemManager#DEFAULT_NON_KEY_COLUMN_NAME_LIST} and in the list returned by {@link WorkItemManager#getAdditionalCustomColumnNameList}.
     * @return The non-key {@link WorkItemManager} column name list.
     */
    private String[] getNonKeyColumnNameList() {

        String[] additionalCustomColumnNameList = getAdditionalCustomColumnNameList();

        // Null means no extra columns and shares the default array. An empty array yields a copy
        // equal to the defaults.
        if(additionalCustomColumnNameList == null) {
            return DEFAULT_NON_KEY_COLUMN_NAME_LIST;
        }

        List<String> tempColumnNameList = new ArrayList<String>(DEFAULT_NON_KEY_COLUMN_NAME_LIST.length + additionalCustomColumnNameList.length);

        ArrayHelper.copyToCollection(DEFAULT_NON_KEY_COLUMN_NAME_LIST, 0, tempColumnNameList);

        ArrayHelper.copyToCollection(additionalCustomColumnNameList, 0, tempColumnNameList);

        return ArrayHelper.copyToArray(tempColumnNameList, String.class);
    }    
    
    /**
     * The list of those additional column names that are to be included as mapping to {@link WorkItem} properties.  This method assumes additional <em>non-key</em> columns.  Column that are defined as the key 
     * in the database should not be added to the list.  By default, this method will return <code>null</code> signifying that there are no additional columns other than those currently defined in the {@link WorkItemManager} object.
     * @return The list of additional column names to be used in SQL statements associated with persistent {@link WorkItem} objects.
     */
    protected String[] getAdditionalCustomColumnNameList() {
        // Called from a field initializer during construction; see nonKeyColumnNameList.
        return null;
    }
	
	@Override
    protected final void mapResultSetToWorkItem(DatabaseResourceAgent dra,IWorkItem workItem,
			ResultSet resultSet,
			IWorkItemStatusManager workItemStatusManager) throws WorkItemException,
			SQLException, ParseException {
	    
        workItem.setInSerializationMode(true);
        
	    try {
    
    		ILOBWorkItem theWorkItem = downcast(workItem);
    	
    		theWorkItem.setWorkItemId(new Id(resultSet.getObject(WORK_ITEM_ID)));
    		theWorkItem.setUserGroupId(new Id(resultSet.getObject("user_group_id"))); //$NON-NLS-1$
            theWorkItem.setCreatedBy(new Id(resultSet.getObject("creator_id"))); //$NON-NLS-1$
    		theWorkItem.setOwner(new Id(resultSet.getObject("owner_id"))); //$NON-NLS-1$
            theWorkItem.setOwnerGroupId(new Id(resultSet.getObject("owner_group_id"))); //$NON-NLS-1$
            // Stored code is resolved to a status object through the status manager.
            IWorkItemStatus workItemStatus = workItemStatusManager.get(new Id(resultSet.getObject("status"))); //$NON-NLS-1$
            theWorkItem.setWorkItemStatus( workItemStatus );    // status
            theWorkItem.setPolicyNumber( resultSet.getString(POLICY_NUMBER)); //  policy_number
            theWorkItem.setLOB(resultSet.getString("lob")); //$NON-NLS-1$
    		// Dates are parsed from their string form; a parse failure propagates as
    		// ParseException.
    		theWorkItem.setEffectiveDate(new APDate(resultSet.getString(EFFECTIVE_DATE)));  // effective_date
    		theWorkItem.setExpirationDate(new APDate(resultSet.getString(EXPIRATION_DATE))); // expiration_date
            theWorkItem.setCreationTime(resultSet.getTimestamp("creation_time"));   //  creation_time //$NON-NLS-1$
    		theWorkItem.setEntityName( resultSet.getString("entity_name") );   // entity_name //$NON-NLS-1$
            theWorkItem.setPremium(resultSet.getBigDecimal(PREMIUM)); // premium
    		theWorkItem.setTransaction(resultSet.getString("transaction_id")); //  transaction_id //$NON-NLS-1$
            theWorkItem.setUploadFlag(resultSet.getShort(UPLOAD_FLAG)==1);  //  upload_flag
            theWorkItem.setLastUpdatedBy(new Id(resultSet.getString("last_update_by"))); //  last_update_by //$NON-NLS-1$
            theWorkItem.setLastUpdateTime(resultSet.getTimestamp("last_update_time"));  // last_update_time //$NON-NLS-1$
            theWorkItem.setCommitFlag(resultSet.getShort("commit_flag") == 1); // commit_flag //$NON-NLS-1$
            // Freshly loaded state counts as unchanged.
            theWorkItem.setDirtyFlag(false);
            
            String dbTranType = resultSet.getString(TRANSACTION_TYPE);
            
            // fall back to the transaction definition when no transaction type is stored
            if (BaseValidator.checkIsEmpty(dbTranType)) {
                dbTranType = TransactionDefinitionManager.getType(theWorkItem.getTransactionId()); 
            }
            
            theWorkItem.setTransactionType(dbTranType);
    		// A SQL NULL reads as 0 under JDBC getInt.
    		int percentComplete = resultSet.getInt(PERCENT_COMPLETE); // percent_complete
    		theWorkItem.setPercentComplete(percentComplete); 
    		
    		customMapResultSetToWorkItem(theWorkItem,resultSet,workItemStatusManager);
    		
	    }
	    finally {
            workItem.setInSerializationMode(false);
        }
	}
	
	/**
	 * 
	 * Allows this {@link WorkItemManager} to manage the additional fields that the {@link ILOBWorkItem}
	 * subclass introduces.
	 * 
	 * @param workItem The {@link IWorkItem} whose fields will be populated
	 * @param resultSet The {@link ResultSet} that contains all of the data
	 * @param workItemStatusManager the {@link IWorkItemStatusManager}
	 * @throws WorkItemException If any custom handling throws an exception
	 * @throws SQLException if the {@link ResultSet} is closed
	 */
	protected void customMapResultSetToWorkItem(ILOBWorkItem workItem, ResultSet resultSet,
            IWorkItemStatusManager workItemStatusManager) throws WorkItemException, SQLException   {
	    
	    // Blank implementation
	}

    @Override
    public WorkItemType appliesTo() {
        return WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE;
    }
    
    /**
     * Casts the {@link IWorkItem} it is passed to an {@link ILOBWorkItem} if the WorkItem is an instance of ILOBWorkItem.  This convenience method
     * provides a re-usable implementation of the cast as well as validation that the WorkItem is indeed an ILOBWorkItem.
     * 
     * @param workItem The IWorkItem
     * @return The ILOBWorkItem
     * @throws IllegalArgumentException if the IWorkItem is not a proper ILOBWorkItem
     */
    protected final ILOBWorkItem downcast(IWorkItem workItem) {
        
        // A null argument fails with NullPointerException while the message is being built, not
        // with IllegalArgumentException.
        if (workItem instanceof ILOBWorkItem) {
            return (ILOBWorkItem)workItem;
        }
        
        throw new IllegalArgumentException("Wrong work item type: " + workItem.getWorkItemType() + ", expecting work item type of: " + appliesTo());
    }
    
    /**
     * Load upload data and the related account
     */
    @Override
    protected void loadRelationships(DatabaseResourceAgent dra, IWorkItem workItem) throws WorkItemException {
        final ILOBWorkItem theWorkItem = downcast(workItem);
        
        // Upload data is looked up only for uploaded items. When no upload record is found, the
        // GUID and management system id are left untouched.
        if (theWorkItem.getUploadFlag()) {
            final int workItemId = theWorkItem.getWorkItemId().intValue();
            try {
                
                final UploadManager uploadManager = new UploadManager();
                if (uploadManager.readUploadRecord(dra.getConnection(true), workItemId)) {
                    //Take ids from upload table
                    theWorkItem.setAgencyConnectConversionGUID(uploadManager.getGuid());
                    theWorkItem.setAgencyManagementSystemId(uploadManager.getAgencyManagementSystemId());
                }
            } catch (APException apEx) {
                // Both failure kinds are wrapped with the same message carrying the work item id.
                throw new WorkItemException(getClass() + READ_ISSUE_READING_UPLOAD_TABLE_FOR_WORK_ITEM_ID + workItemId, apEx);
            } catch (SQLException sqlEx) {
                throw new WorkItemException(getClass() + READ_ISSUE_READING_UPLOAD_TABLE_FOR_WORK_ITEM_ID + workItemId, sqlEx);
            }
        }

        // With the feature off, the related account id is not loaded.
        if (AccountManagementFeature.get().isOn()) {
            final AccountRelationshipManager accountRelationshipManager = getAccountRelationshipManager(dra);
            final Id accountId = accountRelationshipManager.getAccountForWorkItem(workItem.getWorkItemId());
            theWorkItem.setRelatedAccountId(accountId);
        }
    }

    @Override
    protected void saveRelationships(DatabaseResourceAgent dra, IWorkItem workItem) throws WorkItemException {
       
        if (AccountManagementFeature.get().isOn()) {
            
            final ILOBWorkItem theWorkItem = downcast(workItem);
            final AccountRelationshipManager accountRelationshipManager = getAccountRelationshipManager(dra);
            //Remove link from old accounts
            final Id previousAccountId = theWorkItem.getPreviousAccountId();
            // NULL_ACCOUNT_ID marks "no account"; previousAccountId must be non-null here. The old
            // link is removed before the new one is added, so an unchanged account is unlinked and
            // then relinked.
            if (!previousAccountId.equals(ILOBWorkItem.NULL_ACCOUNT_ID)) {
                accountRelationshipManager.deleteWorkItemRelationshipFromAccount(previousAccountId, theWorkItem.getWorkItemId());
            }
            //Add link between work item  and current account
            final Id currentAccountId = theWorkItem.getRelatedAccountId();
            if (!currentAccountId.equals(ILOBWorkItem.NULL_ACCOUNT_ID)) {
                accountRelationshipManager.addWorkItemRelationshipToAccount(currentAccountId, theWorkItem.getWorkItemId());
            }
        }
    }

    @Override
    protected void deleteRelationships(DatabaseResourceAgent dra, IWorkItem workItem) throws WorkItemException {

        if (AccountManagementFeature.get().isOn()) {
        
            final ILOBWorkItem theWorkItem = downcast(workItem);
            final AccountRelationshipManager accountRelationshipManager = getAccountRelationshipManager(dra);
            //Remove link from current accounts
            final Id currentAccountId = theWorkItem.getRelatedAccountId();
            // Only the current link is removed.
            if (!currentAccountId.equals(ILOBWorkItem.NULL_ACCOUNT_ID)) {
                accountRelationshipManager.deleteWorkItemRelationshipFromAccount(currentAccountId, theWorkItem.getWorkItemId());
            }
        }
    }

    @Override
    public String getSoftDeleteStatement() {
        // The SET clause holds only status, so callers bind the status code first and the key
        // second.
        return DATABASEAGENT.normalizeSQLStatement(BaseDBProvider.buildUpdateStatement(TABLENAME, WORK_ITEM_ID, STATUS_COLUMN));
    }

    @Override
    public IWorkItemStatus getSoftDeleteStatus() {
        // Looked up by mnemonic, not by code value.
        return getWorkItemStatusManager().get("DELETE"); //$NON-NLS-1$
    }

}
