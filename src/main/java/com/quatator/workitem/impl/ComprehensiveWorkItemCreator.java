package com.quatator.workitem.impl;

import com.quatator.account.AccountManagementFeature;
import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.agencyconnect.UploadManager;
import com.quatator.data.DataManager;
import com.quatator.data.apdata.CollectionProcessor;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.domXML.web.ICustomDBManagerMonitor;
import com.quatator.fileAttachments.FileAttachmentManagerFactory;
import com.quatator.fileAttachments.IFileAttachmentManager;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.MenuController;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsDBManager;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.validation.TransactionValidationDatabaseManager;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.TransactionValidationTrackingRecord;
import com.quatator.utils.APDate;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemCreator;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.IWorkItemXMLCreator;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.workitemassistant.fileattachment.FileAttachmentManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Common work item creator that is called by a specific work item manager (account or regular LOB) 
 */
public class ComprehensiveWorkItemCreator implements IWorkItemCreator {

	/** for posterity */
	private static final Logger LOGGER = LoggingManager.getLogger(ComprehensiveWorkItemCreator.class.getPackage().getName());
	
	/** gathered options about the creation operation that is being undertaken */
	private final WorkItemCreateInfo workItemCreateInfo;
	
	/**
	 * Basically a light-weight struct to hold together a pair of TransactionValidationTrackingRecord and TransactionValidationReport
	 */
	protected static class TVRInfo {

		/** this represents case where an ACORD data collection either has no TVR info associated with it at all or has zero issues */
		protected static final TVRInfo NULL_TVR_INFO = new TVRInfo();
		
		/** the TVR tracking record info from the source data collection */
		private final TransactionValidationTrackingRecord transactionValidationTrackingRecord;
		
		/** the most recently persisted TVR report for the source data collection */
		private final TransactionValidationReport transactionValidationReport;
		
		/**
		 * Create a TVR info with the given inputs
		 * 
		 * @param tvtr the TVR tracking record to use
		 * @param tvr the TVR report to use
		 */
		protected TVRInfo(TransactionValidationTrackingRecord tvtr, TransactionValidationReport tvr) {
			transactionValidationTrackingRecord = tvtr;
			transactionValidationReport = tvr;
		}
		
		/**
		 * Create a TVR info with no information identified
		 */
		protected TVRInfo() {
			this(null, null);
		}
		
		/**
		 * Get the transaction validation tracking record
		 * @return the transaction validation tracking record
		 */
		protected TransactionValidationTrackingRecord getTransactionValidationTrackingRecord() {
			return transactionValidationTrackingRecord;
		}

		/**
		 * Get the transaction validation report
		 * @return the transaction validation report
		 */
		protected TransactionValidationReport getTransactionValidationReport() {
			return transactionValidationReport;
		}
		
	}  
	
	/**
	 * Create a standard work item creator with the given create info
	 *  
	 * @param workItemCreateInfo the options regarding how the create is to occur
	 */
	public ComprehensiveWorkItemCreator(final WorkItemCreateInfo workItemCreateInfo) {
			this.workItemCreateInfo = workItemCreateInfo;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IWorkItem createWorkItem(final DatabaseResourceAgent dbResourceAgent) throws WorkItemException {
	
		// The timer is stopped in the finally block, so it is closed on success and on every
		// exception path.
		PerfObject mainPerfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".createWorkItem");
		
		try {
			// This is an override point: subclasses can supply their own XML creator through
			// createWorkItemXMLCreator.
			IWorkItemXMLCreator xmlCreator = this.createWorkItemXMLCreator();
			
			LOGGER.info("XML creation operation will be handled by implementation class: " + xmlCreator.getClass().getName());
			
			// Get the XML We will operate on
			APDataCollection targetCollection = xmlCreator.acquire(dbResourceAgent);
			
			// if the copy stays within the same transaction, carry over the TVR info of the source work item
			TVRInfo tvrInfo = TVRInfo.NULL_TVR_INFO;
			// Only a copy that stays within the same transaction inherits TVR data. tvrInfo is
			// still NULL_TVR_INFO here, so the null check always passes and the same-transaction
			// flag alone decides.
			if (this.workItemCreateInfo.copyOperationInvolvesSameTransaction() && tvrInfo.getTransactionValidationTrackingRecord()==null) {
				tvrInfo = this.establishTVRInfo(this.workItemCreateInfo.getSourceWorkItem(), dbResourceAgent);
			}
			return this.recordWorkItem(dbResourceAgent, targetCollection, tvrInfo);

		} catch (APException apexp) {
			// APException and SQLException are logged and then wrapped as WorkItemException. Any
			// other exception, including a WorkItemException from the steps below, passes through
			// without being logged here.
			ExceptionLogger.log(apexp, this.getClass(), "createWorkItem");
			throw new WorkItemException(apexp);
		} catch (SQLException sqlexp) {
			ExceptionLogger.log(sqlexp, this.getClass(), "createWorkItem");
			throw new WorkItemException(sqlexp);
		} finally {
			mainPerfObject.stop();
		}
	}
	
	/**
	 * Utility method for getting XML, TVR, etc. to the required tables
	 * 
	 * @param dbResourceAgent the database resource agent
	 * @param targetCollection the ACORD DOM representation that is to be persisted
	 * @param tvrInfo additional TVR information
	 *  
	 * @return the newly created work item the has been persisted
	 * @throws APException
	 * @throws SQLException
	 */
	protected final IWorkItem recordWorkItem(final DatabaseResourceAgent dbResourceAgent, APDataCollection targetCollection, TVRInfo tvrInfo) throws APException, SQLException {

		PerfObject mainPerfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".recordWorkItem");
		
		try {
			// The work item row is created first because its id keys everything written
			// afterwards: XML, preconditions, TVR, menu and upload.
			Connection connection = dbResourceAgent.getConnection(false);	
			IWorkItem targetWorkItem = this.createWorkItem(connection, targetCollection);
			
			// The security profile must be non-null and carry a subject. Its login id is recorded
			// as the owner of the XML and precondition writes.
			String workItemOwnerId = this.establishLastUpdateBy(this.workItemCreateInfo.getSecurityProfile());
			
			// Write to XMLSTORE table
			this.persistACORDDataCollection(connection, targetCollection, targetWorkItem, workItemOwnerId);
			
			// Write precondition to preconditions table if the preconditions are provided
			PreConditions preConditions = workItemCreateInfo.getPreConditions();
			// Preconditions are optional. When they are null, no row is written to the
			// preconditions table.
			if (preConditions != null) {
				persistPreconditionDataCollection(connection, preConditions, targetWorkItem, workItemOwnerId);
			}

			// pick appropriate TVR info arrangement
			TransactionValidationTrackingRecord tvtr = new TransactionValidationTrackingRecord(targetWorkItem.getWorkItemId());
			// TVRInfo does not override equals, so this is an identity test. Only the shared
			// NULL_TVR_INFO instance skips TVR persistence. A separately built TVRInfo with null
			// fields still goes through persistTVRData, which writes a bare tracking record.
			if (!TVRInfo.NULL_TVR_INFO.equals(tvrInfo)) {

				TransactionValidationDatabaseManager tvrDBMgr = new TransactionValidationDatabaseManager(dbResourceAgent);
				tvtr = this.persistTVRData(tvrInfo.getTransactionValidationTrackingRecord(), tvrInfo.getTransactionValidationReport(), targetWorkItem, tvrDBMgr, this.workItemCreateInfo.getTargetTransaction(), targetCollection);
				
				// update the out-going transaction validation tracking record to be one that was used
				this.workItemCreateInfo.setTransactionValidationTrackingRecord(tvtr);
				
			}
			// Write menu to Menu table and store the ID
			this.persistMenu(workItemCreateInfo.getMenuController(), targetWorkItem);
			
			
			// If upload was requested, record that in the upload table
			if (workItemCreateInfo.isUpload()) {
				// The upload record is written only when the create info marks this as an upload.
				this.persistUploadInfo(connection, targetWorkItem, workItemCreateInfo);
			}
			
			return targetWorkItem;
			
		} finally {
			mainPerfObject.stop();
		}
	}
	
	/**
	 * Pull the user id that is performing the update out some how
	 * 
	 * @param securityProfile the ap security profile
	 * 
	 * @return the user id to use for the last updated by user id
	 */
	protected String establishLastUpdateBy(ISecurityProfile securityProfile) {
		// This fails if the profile or its subject is absent. Subclasses may override it to pick a
		// different user id.
		return securityProfile.getSubject().getLoginId();
	}
	
	/**
	 * Create the work item XML creator that is to be used for this creation operation
	 * 
	 * @return the work item XML creator that is to be used for this creation operation
	 */
	protected IWorkItemXMLCreator createWorkItemXMLCreator() {
		return new BasicWorkItemXMLCreator(this.workItemCreateInfo);
	}
	
	/**
	 * Allows access to the work item creation information set when this work item creator was constructed
	 * 
	 * @return the work item creation information set when this work item creator was constructed
	 */
	protected final WorkItemCreateInfo getWorkItemCreateInfo() {
		return this.workItemCreateInfo;
	}
	
	/**
	 * Helper method to establish a TVR tracking record and report based on the TVR information associated with the source work item
	 * 
	 * @param sourceWorkItem the source work item
	 * @param dbResourceAgent the database resource agent
	 * @return a TVR info
	 * @throws APException
	 */
	protected TVRInfo establishTVRInfo(IWorkItem sourceWorkItem, DatabaseResourceAgent dbResourceAgent) throws APException {
		
		// The source work item must be non-null.
		LOGGER.info("TVR information for target work item will be based on the information associated with source work item id: " + sourceWorkItem.getWorkItemId());					
		APDataCollection acordDataCollection = sourceWorkItem.getDataCollection();
		TransactionValidationDatabaseManager tvrDBMgr = new TransactionValidationDatabaseManager(dbResourceAgent);
		TransactionValidationTrackingRecord tvtr = tvrDBMgr.loadTrackingRecord(sourceWorkItem.getWorkItemId());
		
		// insure that the tracking record exists and actually has some interesting information
		// no TVR available if there were no issues found on the last run
		if (tvtr.isPersisted() && (tvtr.getTimestampTVRLastRun() != null)) {

			// A run that found zero issues also yields NULL_TVR_INFO, so nothing is carried over
			// for it.
			if (tvtr.getNumIssuesInLastTVR() > 0) {
				
				// mechanism to get the ACORD data collection into the data manager
				ControlData controlData = new ControlData();
				// The data manager resolves the ACORD collection by this control-data key, so the
				// key must match the collection's name.
				controlData.put("DEFAULT_DATA_COLLECTION",acordDataCollection.getName());			
				
				// The DataManager exists only as a vehicle for the collection. The validation
				// manager needs it to rebuild the report.
				DataManager dataManager = new DataManager(null, controlData, null, new HTMLDataContainer());
				dataManager.getDataCollectionProcessor().setAPDataCollection(acordDataCollection);
				TransactionValidationManager tvm = new TransactionValidationManager(dataManager, acordDataCollection);
				
				// using the source key of the tracking record gives us the TVR that belongs to the tracking record
				TransactionValidationReport tvr = tvrDBMgr.loadTVR(tvtr.getKey(), workItemCreateInfo.getTargetTransaction(), tvm);
				
				// This is the only path that returns a TVRInfo with a tracking record and report.
				// Every other path returns the shared NULL_TVR_INFO.
				return new TVRInfo(tvtr, tvr);
				
			}
			
		}
		
		return TVRInfo.NULL_TVR_INFO;

	}
	
	/**
	 * Creates the work item record and links it with the source work item when a copy is involved
	 * 
	 * @param connection
	 * @param acordDataCollection the ACORD data collection that corresponds to this work item manager's type
	 * @return the newly created work item instance
	 * @throws WorkItemException 
	 */
	protected IWorkItem createWorkItem(final Connection connection, final APDataCollection acordDataCollection) throws WorkItemException  {

		Id userId = this.workItemCreateInfo.getOwnerId();
		Id userGroupId = this.workItemCreateInfo.getOwnerGroupId();			
		Transaction transaction = this.workItemCreateInfo.getTargetTransaction();
		WorkItemType targetWorkItemType = transaction.getWorkItemType();
		// The manager is chosen by the work item type of the target transaction, not the source.
		IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(targetWorkItemType);
		
		// determine which type of work item we're creating
		if(targetWorkItemType.equals(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE)) {
			// Any type other than a regular LOB is logged as an account.
			LOGGER.info("Creating a new work item using work item manager class: " + workItemManager.getClass().getName());
		} else
			LOGGER.info("Creating a new account using account manager class: " + workItemManager.getClass().getName());

		// Get all initial attributes from application 
		Map<Object, Object> createAttributeMap = new HashMap<>();
		// Application attributes are optional. A null map simply adds nothing.
		Map<?, ?> applicationAttributes = workItemCreateInfo.getCustomAttributes();
		if (applicationAttributes != null)
			createAttributeMap.putAll(applicationAttributes);

		// Add WORK_ITEM_CREATE_INFO
		createAttributeMap.put("WORK_ITEM_CREATE_INFO", this.workItemCreateInfo);
			
			
		
		// New work item for the transaction
		IWorkItem workItem = workItemManager.createWorkItem (
									connection,
									acordDataCollection, 
									transaction, 
									userId, 
									userGroupId, 
									workItemCreateInfo.isUpload(), 
									workItemCreateInfo.getCommitFlag(), 
									workItemCreateInfo.getSecurityProfile(),
									createAttributeMap);   

		// takes a couple of steps to get everything just right
		workItem.setDataCollection(acordDataCollection);
		
		// The id is available only after the manager has created the record.
		LOGGER.info("New record created for id: " + workItem.getWorkItemId() + " for type: " + targetWorkItemType);

		// Linking happens only for copies. The relation is set after the initial create, so each
		// branch persists again to store it.
		if (this.workItemCreateInfo.isCopyInvolved()) {
			
			IWorkItem sourceWorkItem = workItemCreateInfo.getSourceWorkItem();
			WorkItemType sourceWorkItemType = sourceWorkItem.getWorkItemType();
			
			// Case 1 is an account source with a LOB target. The new LOB points at the account.
			if(sourceWorkItemType.equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE) && workItem instanceof ILOBWorkItem) {
				// If source work item is an account link the new regular lob with it.
				ILOBWorkItem lobWorkItem = (ILOBWorkItem) workItem;
				lobWorkItem.setRelatedAccountId(sourceWorkItem.getWorkItemId());
				// Work continues with the instance returned by persist.
				workItem = workItemManager.persist(connection, workItem, workItemCreateInfo.getSecurityProfile());				

				// When account management is on, the account is re-read, stamped with a new update
				// time, persisted and re-indexed, so the index reflects the new relation.
				if (AccountManagementFeature.get().isOn()) {
					try {
						IWorkItemManager accountWorkItemManager = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
						IWorkItem accountItem = accountWorkItemManager.read (connection, sourceWorkItem.getWorkItemId(), workItemCreateInfo.getSecurityProfile());
						APDOMDBManager domManager = new APDOMDBManager(connection);
						// The account's XML is loaded from the XML store using the int value of
						// its id.
						APDataCollection apData = domManager.get(sourceWorkItem.getWorkItemId().intValue());
						accountItem.setDataCollection(apData);
						IAccountLookupProvider provider = AccountRelationshipManager.getAccountLookupProvider();
						accountItem.setLastUpdateTime(new APDate().getTimestamp());
						
						/* Clearing the preconditions data and persist the account here and re-set it back. Ideally domManager.persist checks for the PreConditionsStore data and validates against the work item being persisted but as far as Account work item is concerned, there is no need to validate/persist the preconditions store data into preconditions table
						 */
						PreConditions pc = PreConditionsStore.getPreConditions();
						
						try {
							// The shared preconditions are cleared while the account is persisted,
							// so they are not validated or stored against the account. The finally
							// block restores them only if some were set before.
							PreConditionsStore.clearPreConditions(); // clearing Preconditions here
							accountWorkItemManager.persist(connection, accountItem, workItemCreateInfo.getSecurityProfile());
						} finally {
							if (pc != null) 
								PreConditionsStore.setPreConditions(pc); // set back the preconditions once the account work item is persisted
						}
						
						// This assumes the account manager returns an IAccount. Any other type
						// fails with ClassCastException.
						provider.indexAccount(connection, (IAccount) accountItem);
					} catch (APException apex) {
						// Failures in the account update abort the whole create as a
						// WorkItemException.
						LOGGER.log(Level.SEVERE, apex.getMessage(), apex);
						throw new WorkItemException(apex);
					}
				}
				LOGGER.info("Linked new work item id: " + lobWorkItem.getWorkItemId() + " with account id: "+sourceWorkItem.getWorkItemId());
			} else if (sourceWorkItem instanceof ILOBWorkItem && workItem instanceof ILOBWorkItem) {
				
				ILOBWorkItem targetLobWorkItem = (ILOBWorkItem) workItem;
				ILOBWorkItem sourceLobWorkItem = (ILOBWorkItem) sourceWorkItem;
				// Case 2 is LOB to LOB. The account link is carried over only when the source
				// actually has one, so NULL_ACCOUNT_ID is never copied.
				if (!ILOBWorkItem.NULL_ACCOUNT_ID.equals(sourceLobWorkItem.getRelatedAccountId())) {
					targetLobWorkItem.setRelatedAccountId(sourceLobWorkItem.getRelatedAccountId());
				}
				
				workItem = workItemManager.persist(connection, workItem, workItemCreateInfo.getSecurityProfile());
				
				LOGGER.info("Linked new work item id: " + targetLobWorkItem.getWorkItemId() + " with account id: "+sourceLobWorkItem.getRelatedAccountId());
				
				// In the create path, file attachments are copied only in this LOB-to-LOB case.
				this.copyFileAttachments(connection, sourceWorkItem, workItem, workItemCreateInfo.getSecurityProfile());
				
			} else
				// If source work item is a regular lob link the new account to it.
				if (sourceWorkItem instanceof ILOBWorkItem && (targetWorkItemType.equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE))) {
					// Case 3 is a LOB source with an account target. The source LOB records the
					// new account id on its in-memory object.
					ILOBWorkItem lobWorkItem = (ILOBWorkItem) sourceWorkItem;
					lobWorkItem.setRelatedAccountId(workItem.getWorkItemId());
					IAccount accountWorkItem = (IAccount) workItem;
					
					// The account lists the source LOB as related. Only the account is persisted
					// here.
					accountWorkItem.addRelatedWorkItem(sourceWorkItem.getWorkItemId());
					workItemManager.persist (connection, accountWorkItem, workItemCreateInfo.getSecurityProfile());
					
					LOGGER.info("Linked new work item id: " + sourceWorkItem.getWorkItemId() + " with account id: "+lobWorkItem.getWorkItemId());
				}
			
		} 
		
		return workItem;

	}
	
	/**
	 * Inserts the ACORD DOM that represents the document being saved to the appropriate table
	 * 
	 * @param connection
	 * @param workItem the work item that is having additional information associated with it
	 * @throws APException
	 */	
	protected void persistACORDDataCollection(Connection connection, APDataCollection acordDataCollection, IWorkItem workItem, String workItemOwnerId) throws APException {

		LOGGER.info("Persisting XML to xmlstore table for work item id: " + workItem.getWorkItemId());
		
		// The XML row is keyed by the new work item id; an id whose int value overflows would be
		// truncated. The collection is marked unpersisted and dirty, so the persist treats it as
		// unsaved, changed content rather than as the source's existing row.
		acordDataCollection.setId(workItem.getWorkItemId().intValue());
		acordDataCollection.setIsPersisted(false);
		acordDataCollection.setDirtyFlag(true);
		APDOMDBManager domManager = new APDOMDBManager(connection);
		domManager.persist(
				acordDataCollection, 
				workItemOwnerId, 
				CollectionProcessor.resolveDomainType(workItem.getWorkItemType()));
	}
	
	/**
	 * Inserts the xml representation of preconditions associated with the main DOM
	 * 
	 * @param connection the active connection
	 * @param preconditions the preconditions
	 * @param workItem the work item that is being saved to the database
	 * @param workItemOwnerId the work item owner
	 * @throws APException
	 */
	protected void persistPreconditionDataCollection(Connection connection, PreConditions preconditions, IWorkItem workItem, String workItemOwnerId) throws APException {
		
		LOGGER.info("Persisting preconditions XML to preconditions table for work item id: " + workItem.getWorkItemId());

		// Transient preconditions are never stored, although the log line above is still written.
		if (preconditions.isTransient())
			return;

		APDataCollection preconditionDataCollection = preconditions.getDataCollection();
		// This uses the same id and flag arrangement as the main XML, so the preconditions row is
		// tied to the new work item.
		preconditionDataCollection.setId(workItem.getWorkItemId().intValue());
		preconditionDataCollection.setIsPersisted(false);
		preconditionDataCollection.setDirtyFlag(true);
		APDOMDBManager domManager = new PreConditionsDBManager(connection);
		// 2 is the preconditions domain type
		domManager.persist(preconditionDataCollection, workItemOwnerId, ICustomDBManagerMonitor.DOMAIN_TYPE_ENTITY_PRECONDITIONS);
	}
	
	/**
	 * Perform copy on the TVR tracking record and report used to synchronize impact
	 * 
	 * @param tvtr the transaction validation tracking record to be used
	 * @param tvr the transaction validation report to be used
	 * @param workItem the work item that is having additional information associated with it
	 * @param tvrDBMgr tvr database manager that is used to persist
	 * @param transaction the transaction that this data collection supports
	 * @param acordDataCollection the ACORD data collection for which this work item is to be created
	 * @return the TVR tracking record that has been persisted
	 * 
	 * @throws APException
	 */
	protected TransactionValidationTrackingRecord persistTVRData(TransactionValidationTrackingRecord tvtr, TransactionValidationReport tvr, IWorkItem workItem, TransactionValidationDatabaseManager tvrDBMgr, 
						Transaction transaction, APDataCollection acordDataCollection) throws APException {
		
		LOGGER.info("Persisting TVR info for work item id: " + workItem.getWorkItemId());


		// The new tracking record takes the new work item's id as its key. Only the tracking
		// details are copied from the source, never its key.
		Id newTVRKey = workItem.getWorkItemId();
		TransactionValidationTrackingRecord newTVTR = new TransactionValidationTrackingRecord(newTVRKey);

		if (tvtr != null) {
			// carry over the tracking details of the source record
			newTVTR.setPageOfInterestLastUpdated(tvtr.getPageOfInterestLastUpdated());
			newTVTR.setTimestampLastImpactfulChange(tvtr.getTimestampLastImpactfulChange());
			newTVTR.setTimestampTVRLastRun(tvtr.getTimestampTVRLastRun());
			newTVTR.setNumIssuesInLastTVR(tvtr.getNumIssuesInLastTVR());
			newTVTR.setPageTVRLastRunOn(tvtr.getPageTVRLastRunOn());
			
			// save the report
			if (tvr!=null) {
				// A report, when present, is saved together with the copied tracking record.
				// Otherwise only the tracking record is saved.
				tvrDBMgr.saveTVR(newTVRKey, tvr, newTVTR);
			} else {
				tvrDBMgr.saveTrackingRecord(newTVTR);
			}
					
		} else {
			// Without a source record, an empty tracking record for the new id is still written.
			tvrDBMgr.saveTrackingRecord(newTVTR);
		}
		
		return newTVTR;
		
	}
	
	/**
	 * Inserts the information captured in the MenuController and associates the work item
	 * 
	 * @param menuController the menu controller whose information is to be recorded
	 * @param workItem the work item that is having additional information associated with it
	 * @throws APException
	 */
	protected void persistMenu(MenuController menuController, IWorkItem workItem) throws APException {
		
		LOGGER.info("Persisting menu for work item id: " + workItem.getWorkItemId());
		// The menu is tied to the work item through the int value of its id.
		menuController.setWorkItemId(workItem.getWorkItemId().intValue());
		menuController.store();		
	}
	
	/**
	 * Update the upload information to assign the work item to the upload that was identified
	 * 
	 * @param connection active connection
	 * @param workItem the work item that is having additional information associated with it
	 * @param workItemCreateInfo the work item create info to construct that best describes the options related to this work item
	 * 
	 * @throws APException
	 * @throws SQLException
	 */
	protected void persistUploadInfo(Connection connection, IWorkItem workItem, WorkItemCreateInfo workItemCreateInfo) throws APException, SQLException {
		
		LOGGER.info("Persisting upload info for work item id: " + workItem.getWorkItemId());
		
		// update the upload table
		UploadManager.insertUploadRecord(connection, workItem.getWorkItemId(), workItemCreateInfo.getUploadGUID(), workItemCreateInfo.getAmsId());
		if (workItem instanceof ILOBWorkItem) {
			
			ILOBWorkItem lobWorkItem = (ILOBWorkItem) workItem;
			
			// record the results into the work item itself, remembering to reset the dirty flag per updated option
			boolean isDirty = lobWorkItem.isDirty();
			lobWorkItem.setAgencyConnectConversionGUID(workItemCreateInfo.getUploadGUID());
			lobWorkItem.setAgencyManagementSystemId(workItemCreateInfo.getAmsId());
			lobWorkItem.setDirtyFlag(isDirty);
			
		}
				
	}
	
	/**
	 * Copy the file attachments
	 * 
	 * @param connection active connection
	 * @param sourceWorkItem the source work item
	 * @param targetWorkItem the target work item
	 * @param securityProfile the security profile
	 */
	@Override
	public void copyFileAttachments(Connection connection, IWorkItem sourceWorkItem, IWorkItem targetWorkItem, ISecurityProfile securityProfile) throws WorkItemException {
		
		try {
			// Copy attachments unless the file attachment aggregates are to be removed
			if (!workItemCreateInfo.shouldRemoveFileAttachmentAggregates()) { 
				
				IFileAttachmentManager fileAttachmentManager = FileAttachmentManagerFactory.create(connection);
				// Attachments are copied through two managers in turn: first the factory-made one,
				// then the work item assistant one.
				fileAttachmentManager.copyFileAttachments(sourceWorkItem, targetWorkItem, securityProfile);
				FileAttachmentManager mgr = new FileAttachmentManager(connection);
				mgr.copyFileAttachments(sourceWorkItem, targetWorkItem, securityProfile);
				
			}
		} catch (APException e) {
			// The message is kept and the APException is attached as the cause.
			throw new WorkItemException(e.getMessage(), e);
		}
		
		
	}
	
}
