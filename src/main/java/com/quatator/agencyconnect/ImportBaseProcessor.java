package com.quatator.agencyconnect;

import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.impl.AccountManager;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.account.model.IAccountTransformManager;
import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.conversion.distributed.servlets.BaseDistributedConversionStepProcessor;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessage;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection;
import com.quatator.connect.conversion.shared.XMLHelper;
import com.quatator.connect.security.UserCredentials;
import com.quatator.data.DataManager;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.data.corrections.TransactionCorrectionReportDBManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.changemanagement.IdMapBuilder;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.domXML.web.TransactionBasedIdAttributeUpdater;
import com.quatator.domXML.widgets.APDataCollectionDebugOutputter;
import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.LocaleStore;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.IMenuConstants;
import com.quatator.menu.MenuController;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.shared.utils.ProgressBarUtilFactory;
import com.quatator.threading.ApplicationContextStore;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.ITransactionValidationOptimizer;
import com.quatator.trandef.validation.TransactionValidationDatabaseManager;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationOptimizer;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.TransactionValidationTrackingRecord;
import com.quatator.turnstile.SnippetDataManager;
import com.quatator.upload.AggregateRemover;
import com.quatator.upload.BaseUploadDataConverter;
import com.quatator.upload.IUploadDataConverter;
import com.quatator.upload.UploadDataConverterInvocationMode;
import com.quatator.upload.UploadDataConverterInvoke;
import com.quatator.upload.UploadDataManager;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemCreator;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

/*
 * Provides the logic to process and persist an ACORD XML upload file.
 * The ACORD XML file can be transformed and, if configured, persisted as a work item.
 */
public class ImportBaseProcessor extends BaseDistributedConversionStepProcessor {

	/**
	 * return/response url parameters available for inclusion during application properties substitutions.
	 */
	private static final String CLIENT_WEB_LOGON_URL_PROP_TAG_NAME = "CLIENT_WEB_LOGON_URL";
	private static final String CLIENT_EXISTING_APP_URL_PROP_TAG_NAME = "CLIENT_EXISTING_APP_URL";
	private static final String TRANSACTION_NAME_PROP_TAG_NAME = "TRANSACTION_NAME";
	private static final String TARGET_UI_TRANSACTION_NAME_PROP_TAG_NAME = "TARGET_UI_TRANSACTION_NAME";
	private static final String CLIENT_SEARCH_TEXT_PROP_TAG_NAME = "CLIENT_SEARCH_TEXT";

	private static final Logger LOGGER = LoggingManager.getLogger(ImportBaseProcessor.class.getPackage().getName());

	private static final String ACCOUNT_HOLDER_PATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder']";

	private static final String ACCOUT_TYPE_PATH = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo.NameTypeCd";

	/**
	 * Thread scoped store for the {@link ImportDataBundle} of the current run.
	 * {@link ApplicationContextStore} is just a convenience.
	 */
	private static final class ImportDataBundleStore extends ApplicationContextStore<ImportDataBundle>
	{
		private ImportDataBundleStore()
		{
			super(ImportDataBundle.class.getName());
		}
	}
	
	/**
	 * The single instance of {@link ImportDataBundle}. This object is always scoped
	 * to the executing thread. 
	 */
	private static final ImportDataBundleStore CONTEXT_STORE = new ImportDataBundleStore();

	/**
	 * Property suffix deciding whether id attributes are retained during upload.
	 */
	private static final String SHOULD_RETAIN_ID_ATTRIBUTES_SUFFIX = "should_retain_id_attributes";
	
	/**
	 * The default {@link IUploadDataConverter} class name. 
	 */
	private static final String DEFAULT_UPLOAD_DATA_CONVERTER_CLASS_NAME = BaseUploadDataConverter.class.getName(); 
	
	/**
	 * Defines the property name of the upload data converter class name.
	 */
	private static final String UPLOAD_DATA_CONVERTER_CLASS_NAME_PROP = "upload_data_converter_class_name";

	/**
	 * A common remover used to eliminate file attachments from data collection processing.
	 */
	private static final AggregateRemover FILE_ATTACHMENT_INFO_AGGREGATE_REMOVER = new AggregateRemover(
			"FileAttachmentInfo", null, null, null);

	/**
	 * Get the executing context instance of the import data bundle instance.
	 * The lifetime of this object is thread local scoped.
	 * @return the import data bundle object
	 */
	public static ImportDataBundle getImportDataBundle()
	{
		return (CONTEXT_STORE.getItem());
	}

	/**
	 * Defines the two types of transactions possible from an upload data conversion run.
	 */
	protected enum TransactionType
	{
		/**
		 * The transaction specified to be used in the execution of the upload writer logic.
		 */
		UPLOAD_WRITER_TRANSACTION,
		/**
		 * The transaction that the end user will see in the UI target application context.
		 */
		UI_TARGET_TRANSACTION
	};

	/**
	 * Build a new instance.
	 */
	public ImportBaseProcessor() {
		super();
	}

	/**
	 * Drives all the logic for the data ingest and persistence process.
	 */
	@Override
	protected final AgencyConnectConversionStepData processConversionStep(AgencyConnectConversionStepData stepData)
			throws APException {

		try {
			// Executes the main data ingest logic
			ImportDataBundle importData = processStepData(stepData);

			if(supportsReturnURLs()) {			
				// post-id processing for populating the return urls
				updateSubstitutableValues(importData, stepData);
				String webAppLogonURL = getWebAppLogonURL(importData);
				String existingWebAppUrl = getExistingWebAppUrl(importData);
				String searchText = getSearchText(importData);
				if (webAppLogonURL != null) {
					stepData.setWebAppLoginUrl(webAppLogonURL);
				}
				if (existingWebAppUrl != null) {
					stepData.setWebAppExistingSessionUrl(existingWebAppUrl);
				}
				if(searchText != null) {
					stepData.setWebAppSearchText(searchText);
				}
			}
			
			// Final post-processing tasks such as the writing of a response message
			stepData = writeResponse(importData, stepData);

		} catch (Exception ex) {
			AgencyConnectStatusMessageCollection msgs = stepData.getStatusMessageCollections();
			msgs.add(ex.getMessage(), AgencyConnectStatusMessage.SEVERITY_CRITICAL, AgencyConnectStatusMessage.CATEGORY_SYSTEM, stepData.getStepName());
			ExceptionLogger.log(ex, this.getClass(), "processConversionStep");
			throw new APException(ex.getMessage(), ex);
		}

		return stepData;
	}

	/**
	 * Indicates whether this instance supports populating the return urls of the {@link AgencyConnectConversionStepData}.
	 * 
	 * @return true if this instance supports return url population; false otherwise
	 */
	protected boolean supportsReturnURLs() {
		return true;
	}
	
	/**
	 * Method called to provide the implementation subclass with the opportunity to do whatever it desires
	 * prior to sending the final response message back to the caller.
	 * 
	 * The default implementation adds a simple response to the response message.
	 * 
	 * @param importDataBundle 
	 * 					the acord data set information based on the ImportDataBundle
	 * @param stepData 
	 * 					the agency connect conversion step data
	 * @return the conversion step data just created as a result of successful processing
	 * @exception APException 
	 * 							throw if there are any problems creating the response.
	 */
	protected AgencyConnectConversionStepData writeResponse(ImportDataBundle importDataBundle,
			AgencyConnectConversionStepData stepData) throws APException {
		writeAPDataToDebugOutput(importDataBundle.getApData(), "writeResponse");
		
		// default implementation, simply writes a message
		writeSuccessMessage(importDataBundle, stepData);
		
		return stepData;
	}

	/**
	 * Writes a success message to the message collection in the step data.
	 * @param importDataBundle 
	 * 					the acord data set information based on the ImportDataBundle
	 * @param stepData 
	 * 					the agency connect conversion step data
	 */
	protected void writeSuccessMessage(ImportDataBundle importDataBundle,
			AgencyConnectConversionStepData stepData) {
		AgencyConnectStatusMessageCollection msgs = stepData.getStatusMessageCollections();
		msgs.add("Upload data saved to database: " + importDataBundle.getId(), AgencyConnectStatusMessage.SEVERITY_INFORMATIONAL, AgencyConnectStatusMessage.CATEGORY_SYSTEM, stepData.getStepName());
	}

	/**
	 * Processes all the upload data.
	 * The resulting processed data is cleared from the thread local instance of the container
	 * being accessible via the getImportDataBundle static method. 
	 * @param stepData 
	 * 					the original step data
	 * @return  an {@link ImportDataBundle} instance
	 * @throws APException 
	 */
	private ImportDataBundle processStepData(AgencyConnectConversionStepData stepData) throws APException {

		PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".processStepData");
		
		// Prepare the local execution bundle
		ImportDataBundle importDataBundle = createImportBundle();
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		importDataBundle.setDatabaseResourceAgent(dra);
		// The bundle is published before the try so that customAlterImportData and
		// executeUploadDataConverter can reach it through getImportDataBundle(). Outside this
		// window that static accessor has nothing to return.
		CONTEXT_STORE.setItem(importDataBundle);

		try {
			// Store the local data on the bundle
			importDataBundle.setUserCredentials(stepData.getUserCredentials());
			importDataBundle.setGuid(stepData.getConversionGUID());
			Document acordDoc = stepData.getXMLBasedInputStream();
			setLocaleFromACORDRequest(acordDoc);
			/**
			 * And Agency Management System identifier is an encoding scheme
			 * that can be used to establish a relationship between data that
			 * is given to the running instance of AgencyConnect and another
			 * target system.
			 */
			importDataBundle.setAmsId(new AgencyManagementSystemId(acordDoc));

			// Transform the data and store any changes into the thread local import data.
			transform(acordDoc, stepData, importDataBundle);

			// shouldPersist is asked twice per run, once inside transform to create the work item
			// and once here to persist it. An override must give the same answer both times,
			// because persistStepData reads the work item and create info that createWorkItem
			// stores on the bundle.
			if (shouldPersist(importDataBundle, stepData)) {
				persistStepData(importDataBundle, stepData);
			}
			
		} catch (Exception e) {
			// On failure, the existing-session url points at the error page. processConversionStep
			// then records the message and rethrows.
			if(supportsReturnURLs()) {
				stepData.setWebAppExistingSessionUrl("/shared/APErrorJSP.jsp");
			}

			throw new APException(e);
		} finally {
            // Preconditions are thread-scoped too. createWorkItem and the work item creator read
            // and mutate them during the run, so they are cleared on every exit path, including
            // failures.
            PreConditionsStore.clearPreConditions();
            
            // always clear the context store, so that any pooled threads 
            // do not accidentally get a hold of this processing instance's state.
			CONTEXT_STORE.clear();
			
			// tear down local references that are not useful moving forward.
			importDataBundle.setDatabaseResourceAgent(null);
			
			perfObject.stop();
		}

		return importDataBundle;
	}
	
	/**
	 * Sends an error response UI. The default implementation does nothing;
	 * subclasses may override this method.
	 * @param request the HTTP request 
	 * @param response the original HTTP response
	 * @param theException the error that caused the need for an error response
	 * @throws ServletException if a servlet exception is thrown
	 * @throws IOException if an input/output exception is thrown
	 */
	@Override
	protected void sendErrorUIResponse(HttpServletRequest request,
			HttpServletResponse response,
			Exception theException) throws ServletException, IOException {
	}

	/**
	 * Sets the locale of the current context from the CustLangPref of the SignonRq element, if present.
	 * @param acordDoc the ACORD request document
	 * @throws APException if the language preference cannot be read
	 */
	protected void setLocaleFromACORDRequest(Document acordDoc) throws APException {
		Element root = acordDoc.getRootElement();
		Element signOnElement = root.getChild("SignonRq");
		if (signOnElement == null) {
			return;
		}
		String customLanguagePreference = XMLHelper.getElementValue(signOnElement, "CustLangPref", false, null);
		if (customLanguagePreference != null && customLanguagePreference.length() > 0) {
			// The preference is split on '-'; for example, "en-US" gives ["en", "US"]. A missing
			// SignonRq, or an empty or missing CustLangPref, leaves the current locale unchanged.
			String[] localeTokens = customLanguagePreference.split("-");
			Locale locale = LocaleFactory.get().createLocale(localeTokens);
			LocaleStore.setLocale(locale);
		}
	}

	/**
	 * Creates the import bundle. 
	 * Concrete implementation of this component can override this method
	 * to put their own implementation of the import bundle.
	 * @return an {@link ImportDataBundle} instance
	 */
	protected ImportDataBundle createImportBundle()
	{
		return new ImportDataBundle(); 
	}
	
	/**
	 * Determines whether the created work item is committed so that it shows on the work list immediately.
	 * 
	 * @param importDataBundle 
	 * 					the acord data set information based on the ImportDataBundle
	 * @param stepData 
	 * 					the agency connect conversion step data
	 * @return true if the work item should show immediately on the work list; false by default
	 */
	protected boolean showImmediatelyOnWorkList(ImportDataBundle importDataBundle,
			AgencyConnectConversionStepData stepData) {
		return false;
	}

			
	
	/**
	 * Drives creation of the work item object.
	 * The default implemnentation only gets called if shouldPersist method
	 * returns true, which it is by default.
	 * 
	 * @param importDataBundle 
	 * 					the acord data set information based on the ImportDataBundle
	 * @param stepData 
	 * 					the agency connect conversion step data
	 * @throws APException 
	 * 						    is thrown if there is a problem creating the work item
	 */
	protected void createWorkItem(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData)
			throws APException {
		PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".createWorkItem");
		DatabaseResourceAgent dra = importDataBundle.getDatabaseResourceAgent();
		
		try {
			Connection conn = dra.getConnection(false);
			// get the transaction representing the state of the input data set
			Transaction uploadWriterTransaction = getTransaction(importDataBundle, TransactionType.UPLOAD_WRITER_TRANSACTION);

			DataManager dataManager = createDataManager(uploadWriterTransaction, importDataBundle.getApData(), stepData);
			ControlData controlData = dataManager.getControlData();

			// get the transaction representing the UI target state of the data set
			String uiTargetTransactionName = getTransactionName(importDataBundle, TransactionType.UI_TARGET_TRANSACTION);
			Transaction uiTargetTransaction = TransactionDefinitionManager.getTransaction(uiTargetTransactionName);
			ISecurityProfile securityProfile = stepData.getSecurityProfile();

			// prepare the creation object for the work item on which we will
			// persist
			WorkItemCreateInfo workItemCreateInfo = new WorkItemCreateInfo(securityProfile, uiTargetTransaction);
			workItemCreateInfo.setDataCollection(importDataBundle.apData);
			workItemCreateInfo.setPreConditions(PreConditionsStore.getPreConditions());
			// This overwrites the upload writer name that createDataManager stored under the same
			// key, so the control data carries the UI target transaction from here on.
			controlData.put(TRANSACTION_NAME_PROP_TAG_NAME, uiTargetTransaction.getId());

			// the creator of the work item is whoever is making the request
			Id[] creator = determineWorkItemOwnership(importDataBundle, stepData);
			// determineWorkItemOwnership returns the owner at index 0 and the owner group at index
			// 1.
			workItemCreateInfo.setOwnerId(creator[0]);
			workItemCreateInfo.setOwnerGroupId(creator[1]);

			// account submissions are not flagged as uploads
			if (isAccountSubmission(stepData)) {
				// Only account submissions are stored with the upload flag false.
				workItemCreateInfo.setUpload(false);
			} else {
				workItemCreateInfo.setUpload(true);
			}
			workItemCreateInfo.setUploadGUID(importDataBundle.getGuid());
			workItemCreateInfo.setAmsId(importDataBundle.getAmsId());
			workItemCreateInfo.setCommitFlag(showImmediatelyOnWorkList(importDataBundle, stepData));
			workItemCreateInfo.setCustomAttributes(getWorkItemCustomAttributes(importDataBundle, stepData));
			workItemCreateInfo.setRemoveFileAttachmentAggregates(shouldRemoveFileAttachments());

			// finally, create and persist the work item
			IWorkItemCreator workItemCreator = WorkItemFactory.createWorkItemCreator(workItemCreateInfo);
			IWorkItem workItem = workItemCreator.createWorkItem(dra);
			// The preconditions are put in upload writer mode only after the work item exists.
			// That way the later upload data manager run sees the upload writer transaction and
			// operation type.
			PreConditions pc = PreConditionsStore.getPreConditions();
			pc.setTransactionId(uploadWriterTransaction.getId());
			pc.setInUploadWriterMode(Boolean.TRUE);
			pc.setUploadWriterOperationType(stepData.getOperation().getType());
			controlData.put("WORKITEMID", workItem.getWorkItemId().intValue());
			// The bundle id set here drives WORKITEMID substitution and the url parameters.
			// Without a persisted work item, getURLResponseParameter skips them when the id is -1.
			importDataBundle.setId(workItem.getWorkItemId().intValue());
			
			WorkItemType wiType = WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE;
			
			/**
			 * If it is an account, then that has a separate work item type (ACCOUNT_WORK_ITEM_TYPE), as opposed
			 * to the regular LOB work item type. 
			 */
			if( workItem instanceof ILOBWorkItem) {
				// an "Account" type of related id links the work item to that account.
				if( "Account".equalsIgnoreCase(stepData.getOperation().getRelatedIdType())) {
					((ILOBWorkItem)workItem).setRelatedAccountId(stepData.getOperation().getRelatedId());
				}
			}
			else {
				workItem.setDirtyFlag(true);
				wiType = WorkItemType.ACCOUNT_WORK_ITEM_TYPE;
			}
			
			IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(wiType);
			workItemManager.persist(conn, workItem, securityProfile);
			
			// This commit happens before the bundle and the work item context are updated, so
			// those reflect only a work item that was committed.
			dra.commit(this);
			importDataBundle.setWorkItem(workItem);
			importDataBundle.setWorkItemCreateInfo(workItemCreateInfo);

			// Clearing first makes the next get return a fresh context, so no work item from a
			// previous run on this thread is carried over.
			WorkItemContextStore.clearWorkItemContext();
			WorkItemContext workItemContext = WorkItemContextStore.get();
			workItemContext.setTransaction(uploadWriterTransaction);
			workItemContext.setWorkItem(workItem);
			workItem.setDataCollection(importDataBundle.getApData());
			workItemContext.setDataCollection(importDataBundle.getApData());
			
		} catch (SQLException sqlex) {
			// Only SQLException and APException roll back. Other runtime exceptions skip the
			// rollback, but the finally block still closes the resources.
			dra.rollback(this);
			ExceptionLogger.log(sqlex, this.getClass(), "createWorkItem");
			throw APException.create(sqlex);
		} catch (APException apex) {
			dra.rollback(this);
			ExceptionLogger.log(apex, this.getClass(), "createWorkItem");
			throw apex;
		} finally {
			dra.closeDatabaseResources(this);
			perfObject.stop();
		}
	}

	/**
	 * Process validation, linking and ultimately the committing of the upload.
	 * This method is only called if shouldPersist method is returning true,
	 * which it is by default.
	 * 
	 * @param importDataBundle 
	 * 					the acord data set information based on the ImportDataBundle
	 * @param stepData 
	 * 					the agency connect conversion step data
	 * @throws APException 
	 * 						    is thrown if there is a problem persisting the data
	 */
	protected void persistStepData(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData)
			throws APException {

		PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".persistStepData");
		
		DatabaseResourceAgent dra = importDataBundle.getDatabaseResourceAgent();
		try {
			Connection conn = dra.getConnection(false);

			// get the transaction representing the state of the UI target
			String uiTargetTransactionName = getTransactionName(importDataBundle, TransactionType.UI_TARGET_TRANSACTION);
            String uploadWriterTransactionName = getTransactionName(importDataBundle, TransactionType.UPLOAD_WRITER_TRANSACTION);
			Transaction uiTargetTransaction = TransactionDefinitionManager.getTransaction(uiTargetTransactionName);
			ISecurityProfile securityProfile = stepData.getSecurityProfile();

			// get the work item created in the executing database connection
			// context to enable a transfer operation
			WorkItemCreateInfo workItemCreateInfo = importDataBundle.getWorkItemCreateInfo();
			IWorkItem workItem = importDataBundle.getWorkItem();
			TransactionValidationReport tvr = null;
			
			if (importDataBundle.uploadDataManager != null){
			    tvr = importDataBundle.uploadDataManager.getFinalTransactionValidationReport();
			} 
			
			/**
			 * Pre-validation adjusts the menu based on a TVR.
			 * For account imports, the menu is not adjusted here.
			 */
			
			if (uiTargetTransaction.getFieldValsConfig().shouldPreValidate(null) && !isAccountSubmission(stepData)) {
	            tvr = adjustMenu(importDataBundle, stepData, uiTargetTransaction, uploadWriterTransactionName,
	                    workItemCreateInfo);
                
			}
			/**
			 * Calculate UI target progress
			 * Set the work item object's percentage complete based on the 
			 * target transaction definition and its menu state.
			 */
			boolean showProgressBar = AppProperties.getAppProperties().getBooleanProperty(
					"show_progress_bar");
			
			int percentComplete = 0;
			// When the progress bar is off, percent complete stays 0.
			if (showProgressBar == true) {
			    percentComplete = ProgressBarUtilFactory.get().getTransactionProgress(
					uiTargetTransaction, workItemCreateInfo.getMenuController());
			}
			
			WorkItemType wiType = WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE;
			// Percent complete is kept only on LOB work items. Any other work item is treated as
			// an account, marked dirty, and handled by the account work item manager.
			if(workItem instanceof ILOBWorkItem) {
				((ILOBWorkItem)workItem).setPercentComplete(percentComplete);
			}else {
				workItem.setDirtyFlag(true);
				wiType = WorkItemType.ACCOUNT_WORK_ITEM_TYPE;
			}
			
			
			IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(wiType);
			
			/**
			 * Constructs the IWorkItem state to match the target UI transaction.
			 */
			workItemManager.transfer(importDataBundle.getApData(), uiTargetTransaction, workItem, securityProfile);
			
			if(workItemManager instanceof AccountManager) {
				((AccountManager)workItemManager).updateAccountContactMetaDataSetting(importDataBundle.getApData());
			}
			
			/**
			 * Persists the work item state of the target transaction.
			 */
			workItemManager.persist(conn, workItem, securityProfile);
			
			/**
			 * Persists transaction validation and tracking objects
			 * when the {@link TransactionValidationOptimizer} instance asks for it.
			 */
			if (tvr != null && !isAccountSubmission(stepData)) {
				ITransactionValidationOptimizer tvo = TransactionValidationOptimizer.create(uiTargetTransaction,
						tvr.getTransactionValidationManager(), null, null);
				if (tvo.shouldPersistTVR() == true) {
					TransactionValidationDatabaseManager tvDBMgr = new TransactionValidationDatabaseManager(dra);
					TransactionValidationTrackingRecord tvtr = workItemCreateInfo.getTransactionValidationTrackingRecord();
					if (tvtr != null) {
						APDate now = new APDate();
						tvtr.setTimestampTVRLastRun(now.getTimestamp());
					}
					tvDBMgr.saveTVR(workItem.getWorkItemId(), tvr, tvtr);
				}
				
			}

			/**
			 * Persist the data correction report as performed by the processing
			 * 
			 */
			if (importDataBundle.uploadDataManager != null && !isAccountSubmission(stepData)){
			    TransactionCorrectionReport tcr = importDataBundle.uploadDataManager.getTransactionCorrectionReport();
			    // A correction report is stored only when it holds at least one corrective action
			    // audit.
			    if (tcr != null && tcr.getCorrectiveActionAudits().length > 0) {
			        TransactionCorrectionReportDBManager tcrManager = TransactionCorrectionReportDBManager.create();
			        tcrManager.persist(conn, importDataBundle.getId(), tcr);
			    }
			}
			
			// This hook runs on the same connection before the commit, so custom writes commit or
			// roll back together with the work item.
			customStoreData(conn, importDataBundle.guid, importDataBundle.getId(), importDataBundle.getApData(), stepData);

			/**
			 * Associates the work item with the uploaded file, identified by the RqUID.
			 */
			String rqUID = importDataBundle.apData.getFieldValue("RqUID", "");
			createFileAttachment(conn, uiTargetTransaction, stepData, workItem, rqUID);

			if (isAccountSubmission(stepData)) {

				/*
				 * Mark all the pages as visited from the import.
				 */
				MenuController menuController = importDataBundle.getWorkItemCreateInfo().getMenuController();
				List<String> pages = uiTargetTransaction.getAllPageIds();
				// Every page of the UI target is marked visited for account imports, and the menu
				// state is stored before validation runs.
				for (Iterator<String> it = pages.iterator(); it.hasNext();) {
					String pageId = it.next();
					menuController.setPageStatus(pageId, IMenuConstants.PAGE_VISISTED, "visited");
				}
				menuController.store();
				
                /*
                 * The account type is taken from the NameTypeCd of the account holder
                 * and copied into BroadLOBCd below.
                 */              
               
				String accountType = importDataBundle.getApData().getFieldValue(ACCOUT_TYPE_PATH,
				        "");
				
				/* When more than one account holder exists, only one is kept,
				 * depending on whether the account type is empty.
				 */
				
				
				if(importDataBundle.getApData().getCount(ACCOUNT_HOLDER_PATH)>1){					
					if("".equals(accountType))
					{                    	
						 importDataBundle.getApData().deleteElement(ACCOUNT_HOLDER_PATH,0);
					}
					else{
						importDataBundle.getApData().deleteElement(ACCOUNT_HOLDER_PATH,1);
					}
				}
				
                // BroadLOBCd is written after the pruning and before the validation manager runs,
                // so validation sees the single remaining holder's type.
                importDataBundle.getApData().setFieldValue("BroadLOBCd",
                        importDataBundle.getApData().getFieldValue(ACCOUT_TYPE_PATH,
                                ""));	
                
				// Account submissions always dereference uploadDataManager here, so
				// customAlterImportData must return a non-null manager for that path.
				TransactionValidationManager tvm = new TransactionValidationManager(importDataBundle.uploadDataManager.getDataManager(), 
						importDataBundle.apData, importDataBundle.getDatabaseResourceAgent());				
				tvm.create(new Id(importDataBundle.getId()), uiTargetTransaction, null, TransactionValidationReport.CreationMode.FROM_DYNAMIC_EXECUTION, true, null, null);
				
			}
			
			/**
			 * Persists the most recent state of the entity-based data set.
			 */
			APDOMDBManager domManamger = new APDOMDBManager(conn);
			// The dirty flag is forced so that the persist below writes the collection even if it
			// considers nothing changed.
			importDataBundle.getApData().setDirtyFlag(true);
			/**
			 * For Account, the original document is not updated here.
			 */
			if(!isAccountSubmission(stepData)) {
				// The original document snapshot taken in establishACORDSimplifiedOriginalDocument
				// is updated only for non-account submissions; transform never creates one for
				// accounts.
				domManamger.updateOriginalDoc(importDataBundle.getApData(), securityProfile.getSubject().getLoginId());
			}
			domManamger.persist(importDataBundle.getApData(), securityProfile.getSubject().getLoginId());
			
            if (importDataBundle.uploadDataManager != null) {
                PreConditionsStore.persist(importDataBundle.getUploadDataManager().getDataManager().getPreConditions(),
                        conn);
            }
            
            // Snippet data exists only when buildSnippetMap found at least one snippet with
            // coordinates.
            if (importDataBundle.getSnippetData() != null )
            {
            	SnippetDataManager snippetDataManager = new SnippetDataManager(dra);
            	snippetDataManager.persistSnippetData(workItem.getWorkItemId(), importDataBundle.getSnippetData());
            }			

			// This single commit covers the transfer, TVR, correction report, custom data, file
			// association, data collection, preconditions and snippet writes. An SQLException or
			// APException from any of them rolls all of them back.
			dra.commit(this);

		} catch (SQLException sqlex) {
			dra.rollback(this);
			ExceptionLogger.log(sqlex, this.getClass(), "persistStepData");
			throw APException.create(sqlex);
		} catch (APException apex) {
			dra.rollback(this);
			ExceptionLogger.log(apex, this.getClass(), "persistStepData");
			throw apex;
		} finally {
			dra.closeDatabaseResources(this);
			perfObject.stop();
		}
	}

	/**
	 * Encrypt the fields of the ACORD XML listed in the property "application.encryption_fields"
	 * that exist in the data collection.
	 * 
	 * @param apData the data collection of all the data that came from the XML
	 */
	protected void encryptAcordData(APDataCollection apData) {
		List<String> encryptFields = AppProperties.getAppProperties().getPropertyAsTokens("application.encryption_fields", null, false);
		for (String fieldId : encryptFields)
		{
			// Listed fields that are not valid paths for this collection, or are absent from the
			// data, are skipped.
			if (APDOMFactory.isValidElementPath(apData.getName(), fieldId)
					&& apData.exists(fieldId))
			{
                apData.encryptElementText(fieldId, null);
			}
		}
	}	
	
	/**
	 * Provides the hook point to associate the work item with the
	 * file that represents the original submission document.
	 * 
	 * @param conn 
	 * 					a connection on which to execute an upload file
	 * @param transaction 
	 * 					the transaction for which to associate upload files.
	 * @param stepData 
	 * 					the agency connect conversion step data
	 * @param workItem 
     * 					the work item as constructed prior to database based persistence
	 * @param fileUID 
	 * 					the request unique id
	 * @exception APException 
	 * 							thrown if there are any problems creating the association with the file
	 */
	protected void createFileAttachment(Connection conn, Transaction transaction,
			AgencyConnectConversionStepData stepData, IWorkItem workItem, String fileUID)
			throws APException {
			
		TurnstileFileManager tsFileManager = new TurnstileFileManager();
		tsFileManager.associateUploadFileWithWorkItem(conn, transaction, stepData, workItem, fileUID);
	}
	
	/**
	 * Determine the owner and owner group of the work item via overridable processing.
	 * @param importDataBundle 
	 * 					the acord data set information based on the ImportDataBundle
	 * @param stepData 
	 * 					the agency connect conversion step data
	 * @return the owner id and the owner group id
	 * @throws APException 
	 * 						    is thrown if there is a problem determining who owns the work item
	 */	
	protected Id[] determineWorkItemOwnership(ImportDataBundle importDataBundle,
			AgencyConnectConversionStepData stepData) throws APException {
		ISecurityProfile securityProfile = stepData.getSecurityProfile();
		Id[] creator = new Id[2];
		creator[0] = securityProfile.getSubject().getPrincipal().getId();
		creator[1] = securityProfile.getUserGroups().getPrimaryUserGroup(
				securityProfile.getSubject().getPrincipal()).getId();
		return creator;
	}

	/**
	 * Retrieves the optional map of custom attributes to put on the work item.
	 * @param importDataBundle 
	 * 					the acord data set information based on the ImportDataBundle
	 * @param stepData 
	 * 					the agency connect conversion step data
	 * @return  a group of custom name/value pair attributes to set on the work item or null
	 * 			if no attributes are required.
	 * @throws APException 
	 * 						    is thrown if there is a problem determining the custom attributes
	 */
	protected Map<?, ?> getWorkItemCustomAttributes(ImportDataBundle importDataBundle,
			AgencyConnectConversionStepData stepData) throws APException {
		// provide an implementation providing a non-null value if custom attribute name/values pairs are desired
		return null;
	}

	/**
	 * Runs TVR and works through the necessary steps to adjust menu based on the TVR.
	 * The current instance implementation provides the basic default handling of
	 * menu adjust processing. If if this implementation is NOT suited to your needs,
	 * you may choose to override this method or any of its called methods.
	 * 
	 * @param importDataBundle
	 * 							import bundle data
	 * @param stepData 
	 * 							the conversion step data
	 * @param uiTargetTransaction
	 * 							The target transaction to which this upload is to be applied
	 * @param uploadWriterTransactionName
	 * 							The transaction that was used to write the apData
	 * @param workItemCreateInfo
	 * 							workItem create info containing menucontoller
	 * @return tvr trasactionvalidation report
	 * @throws APException runtime application exceptions
	 * @throws SQLException sql exceptions
	 */
	protected TransactionValidationReport adjustMenu(ImportDataBundle importDataBundle,
			AgencyConnectConversionStepData stepData, Transaction uiTargetTransaction,
			String uploadWriterTransactionName,
			WorkItemCreateInfo workItemCreateInfo)
			throws APException, SQLException {
		DataManager dataManager = importDataBundle.uploadDataManager.getDataManager();
	    String targetTransactionName = uiTargetTransaction.getId();
        MenuController menuController = workItemCreateInfo.getMenuController(); 
        TransactionValidationReport transactionValidationReport = null;
        // The upload writer's final TVR is reused only when the UI target and the upload writer
        // are the same transaction. Otherwise validation is rerun against the UI target, because
        // the page ids in the report must match its menu.
        if (importDataBundle.uploadDataManager.getFinalTransactionValidationReport() != null) {
        	transactionValidationReport = importDataBundle.uploadDataManager.getFinalTransactionValidationReport();
        }
        
        if (transactionValidationReport == null || !targetTransactionName.equals(uploadWriterTransactionName) ) {
		TransactionValidationManager tvm = new TransactionValidationManager(dataManager, 
				importDataBundle.apData, importDataBundle.getDatabaseResourceAgent());	
		transactionValidationReport = tvm.create(new Id(importDataBundle.getId()), uiTargetTransaction, 
				null, TransactionValidationReport.CreationMode.FROM_DYNAMIC_EXECUTION, false, null, null);
        }

        
        /*
         * If the transaction supports fast forward, start at the summary page,
         * or at the first page that has issues.
         */
        String fastForwardpage = null;
        
		// The fast forward page defaults to the summary page and is replaced by the first page
		// with issues when the report is not clean. Without fast forward support the page stays
		// null and no FAST_FORWARD_TO value is recorded.
		if (uiTargetTransaction.supportsFastForward() == true) {
		    fastForwardpage = uiTargetTransaction.getSummaryPageId();
		    
		    // Fast forward to the first page with an issue.
            if (!transactionValidationReport.isClean()) {
                Page[] pages = transactionValidationReport.getPagesWithIssues();
                if (pages.length > 0) {
                    fastForwardpage = pages[0].getId();
                }
            }
        }
        
        if (fastForwardpage != null) {
            // adjustMenu runs inside persistStepData, before processConversionStep builds the
            // urls. That order is what lets getURLResponseParameter append and substitute
            // FAST_FORWARD_TO.
            importDataBundle.getOtherSubstitutableValues().put("FAST_FORWARD_TO", fastForwardpage);
        	/**
        	 * Stores the fast forward page id so that it is
        	 * available in the form of substitutable values.
        	 */
        }
		
        /*
         * Act upon the menu adjust instructions
         */
        
        menuController.adjustMenu(transactionValidationReport, fastForwardpage, true);
		return transactionValidationReport;
	}
	
	/**
	 * Allows each subclass to do what it likes and store data
	 * in any custom tables that make sense to them
	 * @param conn the existing database resources
	 * @param guid the conversion unique id 
	 * @param workItemId the workitem id
	 * @param apData 
	 * 				the entity-based data that has been transformed at run-time as part of the creation of the data collection
	 * @param stepData 
	 * 			the agency connect conversion step data
	 * @exception SQLException		thrown if there are any message issues persistiing the data
	 */
	protected void customStoreData(Connection conn, String guid, int workItemId, APDataCollection apData,
			AgencyConnectConversionStepData stepData) throws SQLException {
	}

	/**
	 * Transforms the incoming document into a data collection and takes optional steps to
	 * construct a work item state from that collection object.
	 * @param acordDoc 
	 * 							the original ACORD document
	 * @param importDataBundle 
	 * 							data being transformed 
	 * @param stepData 
	 * 							the conversion step data
	 * @exception APException 
	 * 								thrown in issues updating the view type
	 */
	protected void transform(Document acordDoc, AgencyConnectConversionStepData stepData, ImportDataBundle importDataBundle)
			throws APException {

		PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".transform");
		try {
			createInitialDataCollection(acordDoc, stepData, importDataBundle);
			APDataCollection importDataCollection = importDataBundle.getApData();
			// Duplicate ids are rejected before any id attribute maintenance, so those updates
			// never run on ambiguous ids.
			validate(importDataCollection);
			applyIdAttributeUpdateFeature(importDataBundle);
			
			// Non-account collections get a cloned document in this view before conversion.
			// Account collections skip this step and the original document snapshot below.
			if (!isAccountSubmission(stepData)){
			    importDataCollection.setDocument(importDataCollection.getCurrentDocument().clone(), 
			            6, false);
			}
			convertACORDStandardToACORDSimplified(importDataCollection, stepData);
			
			if (!isAccountSubmission(stepData)){
			    // The original document is a clone taken after the simplified conversion, so later
			    // original-document updates compare against the simplified form.
			    establishACORDSimplifiedOriginalDocument(importDataCollection);
			}
			
			// Attachments are removed before the work item is created, so the create info and the
			// persisted data never carry FileAttachmentInfo when removal is on.
			if (shouldRemoveFileAttachments()) {
				FILE_ATTACHMENT_INFO_AGGREGATE_REMOVER.apply(importDataCollection, null);
			}
			
			// The work item is created here, before customAlterImportData runs and before
			// uploadDataManager is set. Its id becomes the bundle id used by the later
			// persistence, TVR and substitution steps.
			if(shouldPersist(importDataBundle, stepData)) {
				createWorkItem(importDataBundle, stepData);
			}
			 
			/**
			 * Build snippet map from AcordStandard doc. Code assume snippet ided are unique
			 */
			boolean snippetsTurnedOn = AppProperties.getAppProperties().getTrueFalseBooleanProperty("enable_turnstile_snippets", true);
			if(snippetsTurnedOn)
			{
				buildSnippetMap(importDataCollection, importDataBundle);
			}

			// Allows for any necessary custom mutations of the data collection to
			// be reflected in the final submission-ready data set.
			importDataBundle.uploadDataManager = customAlterImportData(importDataCollection, stepData);
			
			// Converting back last means the persisted collection holds the standard form produced
			// after all custom alterations.
			convertACORDSimplifiedToACORDStandard(importDataCollection, stepData);
			
		} finally {
			perfObject.stop();
		}
	}
	
	/**
	 * Builds a map of all snippet IDs found in the standard xml data collection.
	 * It assumes snippet IDs are unique one down to the page level.
	 * 
	 * @param importDataCollection
	 * @param importDataBundle
	 */
	public void buildSnippetMap(APDataCollection importDataCollection, ImportDataBundle importDataBundle)
	{
		IdMapBuilder snippetIDBuilder = new IdMapBuilder(importDataCollection);
		Map<String, Element> snippetIDMap = snippetIDBuilder.getIdMap();
		APDataCollection snippetDataCollection =  APDOMFactory.createDataCollection("Snippets");
		Map<String, Set<String>> pagesToProcess = new HashMap<String, Set<String>>();
		
		for(Map.Entry<String, Element> entry : snippetIDMap.entrySet() )
		{
			Element snippetElement = entry.getValue();
			Attribute coordinates = snippetElement.getAttribute("coordinates");
			
			// Only elements with a non-empty coordinates attribute become snippets. Every such
			// element must also carry fileName and pageNum, because both are read without null
			// checks.
			if(coordinates  == null || StringUtilities.isEmpty(coordinates.getValue()) )
			{
				continue;
			}
			
			int sniptIndex = snippetDataCollection.addElement("snippet", -1);
			snippetDataCollection.setFieldValue("snippet.@id", sniptIndex, entry.getKey());
			snippetDataCollection.setFieldValue("snippet.coordinates", sniptIndex, coordinates.getValue());
			snippetDataCollection.setFieldValue("snippet.coordinates.@type", sniptIndex, "rect");
			
			//Set the confidence score if it is there.
			Attribute confScore = snippetElement.getAttribute("score");
			if(confScore != null && !StringUtilities.isEmpty(confScore.getValue()))
			{
				snippetDataCollection.setFieldValue("snippet.confidencescore", sniptIndex, confScore.getValue());
			}
			
			Attribute fileNameAttr =  snippetElement.getAttribute("fileName");
			String fileNameVal =  fileNameAttr.getValue();
			// File names are lowercased and every ".pdf" occurrence is removed. For example,
			// "Form1.PDF" becomes "form1".
			fileNameVal = fileNameVal.toLowerCase().replace(".pdf", "");
			Set<String> pageNumbers = null;
			
			
			// Pages are collected per file in a set, so repeated page numbers collapse.
			if(!pagesToProcess.containsKey(fileNameVal)){
				pageNumbers = new HashSet<String>();
				pagesToProcess.put(fileNameVal, pageNumbers);
			} else {
				pageNumbers = pagesToProcess.get(fileNameVal);
			}
			
			snippetDataCollection.setFieldValue("snippet.fileName", sniptIndex, fileNameVal);
			
			Attribute pageNum = snippetElement.getAttribute("pageNum");
			pageNumbers.add(pageNum.getValue());
			snippetDataCollection.setFieldValue("snippet.pageNum",  sniptIndex, pageNum.getValue());
		}
		
		/**
		 * Records, per file, the comma separated list of pages that hold snippets.
		 */
		for(Map.Entry<String, Set<String>> entry : pagesToProcess.entrySet()  )
		{
			String fileName = entry.getKey();
			Set<String> pages = entry.getValue();
			// Produces one entry per file with its pages comma-joined. For example, pages 3 and 1
			// of form1 give "1,3" or "3,1", since set order is not defined.
			snippetDataCollection.setFieldValue("pagesToProcess[@fileName='"+fileName+"']", 
					ArrayHelper.stringArrayAsString(pages.toArray(new String[pages.size()]), ","));
		}
		
		// Snippet data is attached only when at least one snippet was recorded; otherwise the
		// bundle keeps whatever it had.
		if(!pagesToProcess.isEmpty())
		{
			importDataBundle.setSnippetData(snippetDataCollection);
		}
	}
	
	/**
	 * Enforce any expectations regarding expectations on the
	 * newly created data collection.
	 * @param incomingDataCollection 
	 * 				the newly created data collection to validate
	 * @exception APException 
	 * 							thrown if the data collection is not valid
	 */
	protected void validate(APDataCollection incomingDataCollection) throws APException {

		IdMapBuilder idMapBuilder = new IdMapBuilder(incomingDataCollection);
		if (idMapBuilder.hasElementPathsWithDuplicateIds()) {
			@SuppressWarnings("unchecked")
			List<ElementPathExpression> elementsWithDuplicateIds = idMapBuilder.getElementPathsWithDuplicateIds();
			StringBuilder errorMsg = new StringBuilder("Duplicate ids on incoming XML data collection "
					+ "are not allowable. The following aggregates were found to contain duplicate ids. [");
			int count = 0;
			for (ElementPathExpression elementWithDuplicateId : elementsWithDuplicateIds) {
				// Ids are listed comma-separated inside brackets. For example, two offending paths
				// A and B give "[A, B]".
				if (count > 0) {
					errorMsg.append(", ");
				}
				errorMsg.append(elementWithDuplicateId.toString());
				count++;
			}
			errorMsg.append(']');
			throw new APException(errorMsg.toString());
		}

	}

	/**
	 * Should we remove file attachments?
	 * Subclasses can override this method to allow retention of file attachments.
	 * @return true if file attachments should be removed or false otherwise
	 */
	protected boolean shouldRemoveFileAttachments() {
		return true;
	}

	/**
	 * Establish an initial original document state based on
	 * establishment of the ACORD simplified data set.
	 * 
	 * @param apData 
	 * 				the APDataCollection that requires an original document
	 */
	protected void establishACORDSimplifiedOriginalDocument(APDataCollection apData) {
		apData.setOriginalDocument(apData.getCurrentDocument().clone(), false);
	}
	
	/**
	 * Converts the data collection from ACORD standard to ACORD simplified form
	 * if a transformer is registered.
	 * @param apData
	 * 					the data collection to convert to acord simplified
	 * @param stepData
	 * 					data associated with the currently executing conversion step
	 * @exception APException 
	 * 							thrown if the transformation fails
	 */
	@SuppressWarnings("unused")
	protected void convertACORDStandardToACORDSimplified(APDataCollection apData, AgencyConnectConversionStepData stepData) 
		throws APException {
		
	    // The clone into this view happens even when no simplified transformer is registered.
	    apData.setDocument(apData.getCurrentDocument().clone(), 4, false);
	    
		IAPDataCollectionTransformer transformer = apData.getRegisteredTransformer(TargetFormat.ACORDSimplified);
		
		if (transformer != null) {
			transformer.transform(apData, TargetFormat.ACORDSimplified, null);
			
			writeAPDataToDebugOutput(apData, "convertACORDStandardToACORDSimplified"); 
		}
	}
	
	
	
	/**
	 * Converts the data collection from ACORD simplified back to ACORD standard form
	 * if a transformer is registered.
	 * @param apData
	 * 					the data collection to convert to acord standard
	 * @param stepData
	 * 					data associated with the currently executing conversion step
	 * @exception APException 
	 * 							thrown if the transformation fails
	 */
	@SuppressWarnings("unused")
	protected void convertACORDSimplifiedToACORDStandard(APDataCollection apData, AgencyConnectConversionStepData stepData) 
		throws APException {
		IAPDataCollectionTransformer transformer = apData.getRegisteredTransformer(TargetFormat.ACORDStandard);
		if (transformer != null) {
		    apData.setDocument(apData.getCurrentDocument().clone(), 4, false);
		    // changeViewType returns the previous view, and the finally block restores it even if
		    // the transform throws.
		    int saveViewType = apData.changeViewType(4);
		    try {
		        transformer.transform(apData, TargetFormat.ACORDStandard, null);
		    }
		    finally {
		        apData.changeViewType(saveViewType);
		    }
		    writeAPDataToDebugOutput(apData, "convertACORDSimplifiedToACORDStandard");
		}
	}
	
	/**
	 * Write the internal apData contents to debug output if the 
	 * upload transformations dump path property is setup. 
	 * 
	 * @param apData
	 * 					the data collection to write
	 * @param fileNameEyeCatcher
	 * 					a string used to create part of the file name, identifying the stage
	 * 					of data mutation
	 */
	protected void writeAPDataToDebugOutput(APDataCollection apData, String fileNameEyeCatcher) {
		String debugUploadTransformationsPath = AppProperties.getAppProperties().getStringProperty(
				"debug_upload_transformations_dump_path",
				(String) null);
		// Nothing is written unless the dump path property is set.
		if (debugUploadTransformationsPath != null) {
			File debugUploadTransformationsPathFile = new File(debugUploadTransformationsPath);
			APDataCollectionDebugOutputter debugger = new APDataCollectionDebugOutputter(
					apData, debugUploadTransformationsPathFile, fileNameEyeCatcher);
			debugger.writeAllViews();
		}
	}
	
		
	/**
	 * Provide the server application logic with the ability to
	 * determine whether the work item is persisted or not.
	 * By default, a work item is always persisted.
	 * 
	 * Those wishing to change the nature of persistence behavior 
	 * have the ability to provide a different implementation of this method.
	 * 
	 * @param importData 
	 * 							the data being imported
	 * @param server 
     * 							the agency connect conversion step data
	 * @return true if the data should be persisted as a work item or false otherwise
	 */
	protected boolean shouldPersist(ImportDataBundle importData, AgencyConnectConversionStepData server) {	
		return true;
	}

	/**
	 * Update the substitutable values hash table so that any desired lookups can occur later..
	 * 
	 * @param importDataBundle 
	 * 								the data from the imports
	 * @param stepData 
	 * 								the agency connect conversion step data
	 * @throws APException				thrown if a validation error occurs
	 */
	private void updateSubstitutableValues(ImportDataBundle importDataBundle,
			AgencyConnectConversionStepData stepData) throws APException {

		importDataBundle.otherSubstitutableValues.put("ConversionGUID", importDataBundle.getGuid());
		importDataBundle.otherSubstitutableValues
				.put("WORKITEMID", Integer.toString(importDataBundle.getId()));
		customUpdateSubstitutableValues(importDataBundle.getApData(), 
				importDataBundle.getOtherSubstitutableValues(), stepData);
	}

	/**
	 *
	 * Allow each subclass to append its custom substitutable values into the supplied hashtable. 
	 * @param apData
	 * 							the entity-based data that has been transformed at run-time as part of the creation of the data collection
	 * @param otherSubstitutableValues
	 * 							a hashtable of custom substitutable values.
	 * @param stepData 
	 * 							the agency connect conversion step data
	 * @throws APException
	 * 							thrown if there are any validation or data extraction problems
	 */
	protected void customUpdateSubstitutableValues(APDataCollection apData,
			Properties otherSubstitutableValues, AgencyConnectConversionStepData stepData)
			throws APException {
		// implement any custom substitutable values here.
	}
	
	/**
	 * Applies the id attributes update feature upon the entire upload data set or selectively based
	 * on the upload writer transaction. The entire data set is updated when the data collection
	 * auto maintains id attributes or the transaction retains id attributes; otherwise the
	 * transaction based update is applied.
	 * @param importDataBundle
	 * 						the import data bundle marshalling object used throughout the processing
	 * @exception APException	
	 * 						thrown if there are any validation problems
	 */
	private void applyIdAttributeUpdateFeature(ImportDataBundle importDataBundle) throws APException {
		Transaction tran = getTransaction(importDataBundle, TransactionType.UPLOAD_WRITER_TRANSACTION);
		// With no transaction, the collection keeps whatever auto-maintain setting it was created
		// with.
		if( tran != null ) {
			importDataBundle.apData.setAutoMaintainIDAttributes(tran.shouldAutoMaintainIDAttributes());
		}
		// Selective updating happens only when a transaction exists, auto-maintain is off, and the
		// transaction does not retain ids. Auto-maintain on or retention on updates the whole set.
		// No transaction with auto-maintain off only logs.
		if (!importDataBundle.apData.shouldAutoMaintainIDAttributes() &&
			(tran == null || !shouldRetainIdAttributes(tran))) {
			if (tran != null) {
				/* transaction based update, applied selectively to the portions targeted by the transaction */
				TransactionBasedIdAttributeUpdater.updateIdAttributes(importDataBundle.apData, tran);
				LOGGER.fine("Applied id attribute maintainence feature selectively to portions"
						+ " of import stream for conversion guid: '" + importDataBundle.getGuid()
						+ "' per definitions for transaction name: '" + tran.getId() + "'");
			} else {
				String lobPropertyBasedTranName = normalizePropertyItemName(TRANSACTION_NAME_PROP_TAG_NAME, importDataBundle);
				LOGGER.info("Could not render a transaction instance for this LOB of: '" + lobPropertyBasedTranName
						+ "' configured for this LOB import stream in application properties."
						+ " Certain features will not be applied for this import stream"
						+ " for conversion guid: '" + importDataBundle.getGuid() + "'");
			}
		} else {
			importDataBundle.apData.updateIdAttributes(null, null);
			LOGGER.fine("Applied id attribute maintainence feature to entire import stream for conversion guid: '"
					+ importDataBundle.getGuid() + "'. Specified at application scope.");
		}
	}
	
	/**
	 * Determine if id attributes from the ACORD XML stream should be retained during upload
	 * data set conversion.
	 * @param transaction
	 * 						The transaction in the context of which this method executes
	 * @return	true if the id attributes should be retained or false otherwise
	 */
	protected boolean shouldRetainIdAttributes(Transaction transaction)
	{
		// The property is looked up by this suffix through the transaction's LOB property scheme
		// and defaults to false.
		return transaction.getTranLOBAppBooleanBasedPropertyValue(
				SHOULD_RETAIN_ID_ATTRIBUTES_SUFFIX,
				false);
	}

	/**
	 * Gets the web App login url from the application properties if one was declared.
	 * @param importData 
	 * 							the acord data set information based on the ImportDataBundle
	 * @return	the url or null if a web application logon is not defined
	 */
	private String getWebAppLogonURL(ImportDataBundle importData) {
		return getURLResponseParameter(CLIENT_WEB_LOGON_URL_PROP_TAG_NAME, importData);
	}

	/**
	 * Gets the web App existing/continue session url from the application properties if one was declared.
	 * @param importData 
	 * 
	 * @return the url or null if a web application continue session is not defined
	 */
	private String getExistingWebAppUrl(ImportDataBundle importData) {
		return getURLResponseParameter(CLIENT_EXISTING_APP_URL_PROP_TAG_NAME, importData);
	}
	
	/**
	 * Gets the search text for populating the client's work list with work item found from this import run.
	 * @param importData 
	 * 
	 * @return text to search from the work list.
	 */
	private String getSearchText(ImportDataBundle importData) {
		// Unlike the url getters, no placeholder substitution or rand parameter is applied here,
		// so the property value is returned exactly as configured.
		return getResponseParameter(CLIENT_SEARCH_TEXT_PROP_TAG_NAME, importData);
	}

	/**
	 * Gets the transaction name based on a given type
	 * @param importData 
	 * 							the acord data set information based on the ImportDataBundle
	 * @param tranType 
	 * 						the transaction type
	 * @return the transaction name
	 */
	private String getTransactionName(ImportDataBundle importData, TransactionType tranType)
	{
		String tranName = null;
		// Resolution order for the upload writer name is the getTransactionName(APDataCollection)
		// hook, then the LOB-prefixed TRANSACTION_NAME property, then the control data of the
		// upload data manager. For the UI target it is the getUITargetTransactionName hook, then
		// the LOB-prefixed TARGET_UI_TRANSACTION_NAME property, then the whole upload writer
		// resolution through the recursive call below.
		if( tranType.equals( TransactionType.UPLOAD_WRITER_TRANSACTION))
		{
			tranName = getTransactionName(importData.apData);
			if( tranName == null)
				tranName = getResponseParameter(TRANSACTION_NAME_PROP_TAG_NAME, importData);
		}
		else
		{
			tranName = getUITargetTransactionName(importData.apData);
			
			if (tranName == null)
				tranName = getResponseParameter(TARGET_UI_TRANSACTION_NAME_PROP_TAG_NAME, importData);
			
			// The early return means a UI target with no configured name ends up exactly as the
			// upload writer transaction. adjustMenu relies on the two names being equal to reuse
			// the upload TVR.
			if (tranName == null) {
				// Fall back to the upload writer transaction if the target is not configured in properties.
				return getTransactionName(importData, TransactionType.UPLOAD_WRITER_TRANSACTION);
			}
		}
		
		if( tranName == null)
		{
			// This last fallback dereferences importData.uploadDataManager, which transform only
			// assigns after customAlterImportData returns. Earlier calls (id attribute handling,
			// createWorkItem, account collection setup) therefore rely on the hook or the property
			// resolving a name.
			DataManager dataManager = importData.uploadDataManager.getDataManager();
			ControlData controlData = dataManager.getControlData();
			tranName = controlData.getStringValue(TRANSACTION_NAME_PROP_TAG_NAME);
		}

		return tranName;
	}
	
	/**
	 * Retrieve the name of the transaction to act as the data import writer. 
	 * 
	 * Note: The default returns null so that a runtime property supplies the transaction name,
	 * but you can override this method to dynamically compute this name. 
	 * 
	 * @param apData
	 * 					The data collection that may influence write transaction computation
	 * @return  the selected data writer transaction or null if
	 * 			the value should be extracted from a runtime property
	 */		
	protected String getTransactionName(APDataCollection apData) {
		return null;
	}
	
	/**
	 * Retrieve the name of the transaction to serve as the backend for the UI 
	 * to which upload data will be transferred. By default, the system will
	 * assume the transaction for execution and transfer is one and same. 
	 * However, this method and its dependent {@link #getTransactionName(APDataCollection)}
	 * method may be overridden to create different strategies for how the the data
	 * persisted and the UI transaction used for UI rendering can be different.
	 * 
	 * Note: The default returns null so that a runtime property supplies the transaction name,
	 * but you can override this method to dynamically compute this name. 
	 * 
	 * @param apData
	 * 					The data collection that may influence write transaction computation
	 * @return  the selected UI transaction or null if
	 * 			the value should be extracted from a runtime property
	 */	
	protected String getUITargetTransactionName(APDataCollection apData) {
		return null;
	}

	/**
	 * Gets the transaction for the name resolved for the given transaction type.
	 * 
	 * @param importData 
	 * 							the acord data set information based on the ImportDataBundle
	 * @param tranType the transaction type
	 * @return the transaction or null if not one is available based on the name
	 */
	private Transaction getTransaction(ImportDataBundle importData, TransactionType tranType) {
		String tranName = getTransactionName(importData, tranType);
		if (tranName != null) {
			return TransactionDefinitionManager.getTransaction(tranName);
		}
		return null;
	}
	

	/**
	 * Called to get the URL used for returning response to the caller. Substitutes elements such as the workItem Id and
	 * Guid.
	 * 
	 * @param propName 
	 * 						the property of which to retrieve data
	 * @param importData 
	 * 							the acord data set information based on the ImportDataBundle
	 * @return the url destination
	 */
	protected String getURLResponseParameter(String propName, ImportDataBundle importData) {
		String url = null;
		url = getResponseParameter(propName, importData);
		if (url != null) {
			// Appends the import-run generated conversion id and the work item id to the name value pair string
			if (importData.getId() != -1) {
				url = appendNamedParameterToURL(url, "ConversionGUID", null);
				url = appendNamedParameterToURL(url, "WORKITEMID", null);
			}
			if (importData.getOtherSubstitutableValues().get("FAST_FORWARD_TO") != null) {
				url = appendNamedParameterToURL(url, "FAST_FORWARD_TO", null);
			}
			
			// Substitute the placeholders with the values of the substitutable values table.
		    url = AppProperties.checkForSubstitutions(url, importData.otherSubstitutableValues);
		    
			// Provide unused optional parameter so that the client can ensure they are not executing some url caching feature 
			double r = Math.random();
			// Appended after substitution with a literal value, so no placeholder is involved. For
			// example, "...&WORKITEMID=42&rand=0.4821..." with a new value on every call.
			url = appendNamedParameterToURL(url, "rand", Double.toString(r));
		}
		return url;
	}

	/**
	 * Helper method for appending optional parameters to a URL string.
	 * Nothing is appended if the url already contains the parameter name.
	 * 
	 * @param url 
	 * 						the source url to append to
	 * @param parameterName 
	 * 							the name of the parameter to be appended
	 * @param paramValue 
	 * 							the value of the parmeter to be appended.
	 * 							If null; a substitution placeholder of the parameter name 
	 * 							is appended as "parameter_name=${parameter_name}".
	 * 
	 * @return the url with the parameter_name=value or parameter_name=${parameter_name} appended
	 */
	private String appendNamedParameterToURL(String url, String parameterName, String paramValue) {
		// This is a plain substring test anywhere in the url. If the name already appears, whether
		// as a parameter, inside another name, or in the path, nothing is appended and the url is
		// returned unchanged.
		if (url.indexOf(parameterName) == -1) {
			StringBuilder returnURL = new StringBuilder(url);
			// A url without '?' gets the query started here; otherwise the new pair is joined with
			// '&'. For example, "/a" becomes "/a?rand=0.5" and "/a?x=1" becomes "/a?x=1&rand=0.5".
			if( url.indexOf('?') == -1){
				returnURL.append('?');
			}else {
				returnURL.append('&');
			}
			returnURL.append(parameterName);
			returnURL.append('=');
			if (paramValue != null) {
				returnURL.append(paramValue);
			} else {
				returnURL.append("${");
				returnURL.append(parameterName);
				returnURL.append("}");
			}
			return returnURL.toString();
		}
		return url;
	}
	
	/**
	 * Helper method for determining a string based property value from the assumed
	 * currently executing loaded AgencyConnect Application properties.
	 * @param propName 
	 * 									the property of which to retrieve data
	 * @param importData 
	 * 							the acord data set information based on the ImportDataBundle
	 * @return  the property value (can be null)
	 * @see com.quatator.utils.AppProperties#getAppProperties()
	 */
	private String getResponseParameter(String propName, ImportDataBundle importData) {
		String normalizedPropName = normalizePropertyItemName(propName, importData);
		return AppProperties.getAppProperties().getStringProperty(normalizedPropName, (String)null);
	}

	/**
	 * Converts a property name into an LOB/conversion operation appropriate value
	 * by prefixing it.
	 *
	 * @param propName 
	 * 					The property name of which to normalize
	 * @param importData 
	 * 							the acord data set information based on the ImportDataBundle
	 * @return the lob prefixed property tag name.
	 */
	private String normalizePropertyItemName(String propName, ImportDataBundle importData) {
		// The key is the prefix, a dot, and the tag. For example, a LOB code of WORK gives
		// "WORK.CLIENT_WEB_LOGON_URL". Every property lookup in this class therefore depends on
		// getPropertyNamePrefix and on the current apData.
		return getPropertyNamePrefix(importData.getId(), importData.getGuid(), 
				importData.getApData()) + "." + propName;		
	}
	
	/**
	 * Provides the property name prefix to be used in 
	 * property resolution for looking up the final
	 * values of certain application properties such as
	 * web application logon url.
	 * 
	 * The default implementation uses the LOB code of the data collection.
	 * Clients may choose to override this method if they do not use the
	 * line of business as the discriminator.
	 * 
	 * @return the property name prefix
	 * @param workItemId 
	 * 							work item id to which the call is being driven
	 * @param conversionGuid 
	 * 							the conversion GUID 
	 * @param apData 
	 * 							the data collection
	 */
	protected String getPropertyNamePrefix(int workItemId, String conversionGuid, APDataCollection apData) {
		return apData.getLobCode().getCode();
	}
	
	/**
	 * Creates a data manager configured for an upload run.
	 * 
	 * @param uploadWriterTransaction
	 *            , the transaction that was used to write the apData instance
	 * @param apData
	 *           , the target data object to upload the data
	 * @param stepData
	 *            , the conversion step data
	 * @return data manager instance
	 * @exception APException
	 *                thrown if there is a problem creating the data manager.
	 */
	protected final DataManager createDataManager(Transaction uploadWriterTransaction,
			APDataCollection apData, AgencyConnectConversionStepData stepData) throws APException {
		ControlData controlData = new ControlData();
		UserCredentials uc = stepData.getUserCredentials();
		controlData.put("USERID", uc.getUserId());
		controlData.put("PASSWORD", uc.getPassword());
		controlData.put("METHOD", "UPLOAD");
		controlData.put("DEFAULT_DATA_COLLECTION", apData.getName());
		controlData.put("TRANSACTION_NAME", uploadWriterTransaction.getId());
		controlData.put("DATABASE_CONNECTION_TYPE", IWebsharedConstants.GET_CONNECTION_BY_JNDI);
		controlData.setFlag("UPLOAD_SITUATION", true);
		return new DataManager(null, controlData, null, null);
	}

	/**
	 * The facade responsible for controlling whether operating upon in-place mutation
	 * of an {@link APDataCollection} object occurs by executing an upload data manager
	 * on the data. Subclasses may choose to have certain data collection
	 * mutation behavior to occur without using the internal data management mechanism or provide completely
	 * separate logic to determine whether the functionality of the UploadDataManager is to be used or not.
	 * @param apData  the data which will be worked upon
	 * @param stepData the agency connect conversion step data
	 * @return an upload data manager instance
	 * @throws APException if there is a problem altering the import data.
	 */
	protected UploadDataManager customAlterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData)
			throws APException {
		
		// Encryption runs before the pre converter and the upload data manager, so both see the
		// encrypted field text.
		encryptAcordData(apData);
		
		// Get the upload writer transaction
		ImportDataBundle importData = ImportBaseProcessor.getImportDataBundle();
		Transaction uploadWriterTransaction = getTransaction(importData, TransactionType.UPLOAD_WRITER_TRANSACTION);

		// Create the data manager
		DataManager dataMgr = this.createDataManager(uploadWriterTransaction, apData, stepData);
		
		// The order is the pre converter, then the upload data manager update, then the post
		// converter. A converter marked for both phases runs in each.
		executeCustomAlterPreUploadDataManagement(importData.getAmsId(), apData, uploadWriterTransaction, dataMgr, stepData);

		// Create the upload data manager and call the update method
		UploadDataManager uploadDataManager = createAndRunUploadDataManager(importData, dataMgr, uploadWriterTransaction, apData, stepData);
		executeCustomAlterPostUploadDataManagement(importData.getAmsId(), apData, uploadWriterTransaction, dataMgr, stepData, uploadDataManager);
		// return the upload data manager ( Capturing data corrections report and autolookup report for use later in the process)
		return uploadDataManager;
	}

	/**
	 * Create and run the UploadDataManager instance
	 * @param importData the import data specifically provided for the run.
	 * @param dataManager the data manager being used
	 * @param uploadWriterTransaction the upload writer transaction
	 * @param apData the incoming apData collection
	 * @param stepData the agency connect conversion step data
	 * @return an upload data manager instance
	 * @throws APException if there are any problems processing the UploadDataManager instance.
	 */
	protected UploadDataManager createAndRunUploadDataManager(ImportDataBundle importData,
			DataManager dataManager, Transaction uploadWriterTransaction,
			APDataCollection apData,  AgencyConnectConversionStepData stepData)
			throws APException {
		UploadDataManager uploadDataManager = createUploadDataManager(importData, dataManager, apData, stepData);
		
		/*
		 * Real-time rating runs the update with an additional -1 argument.
		 */
	    if(stepData.getOperation().isRealTimeRating()) {
	        uploadDataManager.updateInputDataCollectionInPlace(uploadWriterTransaction, shouldRunDataCorrections(),
                    shouldRetainIdAttributes(uploadWriterTransaction), -1);
	    }
	    else {
	        uploadDataManager.updateInputDataCollectionInPlace(uploadWriterTransaction, shouldRunDataCorrections(),
	                shouldRetainIdAttributes(uploadWriterTransaction));
	    }
		return uploadDataManager;
	}

	/**
	 * Create a new {@link UploadDataManager} instance. This provides subclasses the ability to create custom
	 * upload data managers to be used by the upload writer logic.
	 * @param importData the import data, the upload data manager is exclusively scoped to an run
	 * @param dataManager the activated data manager
	 * @param apData the data collection upon which the manager is instructed to work upon
	 * @param stepData the agency connect conversion step data
	 * @return an upload data manager
	 * @throws APException if there is any issues provisioning the upload data manager
	 */
	protected UploadDataManager createUploadDataManager(ImportDataBundle importData,
			DataManager dataManager, APDataCollection apData,
			AgencyConnectConversionStepData stepData) throws APException {
		return new UploadDataManager(dataManager, apData, stepData, importData);
	}

	/**
	 * Should we run data correction.
	 * Subclasses can override this method to optionally turn off data correction.
	 * 
	 * @return true if data correction should be run or false otherwise
	 */
	protected boolean shouldRunDataCorrections() {
		return true;
	}
	
	/**
	 * An operation executed directly prior to establishing the data manager.
	 *
	 * @param amsId the {@link AgencyManagementSystemId} instance
	 * @param apData the APDataCollection flowing through upload, to be reshaped prior to data management
	 * @param tran the {@link Transaction} with respect to which the upload logic will run.
	 * @param dataMgr the data manager instance to drive the execution
	 * @param stepData the agency connect conversion step data
	 * @throws APException if there are any errors performing its operation
	 */
	protected void executeCustomAlterPreUploadDataManagement(AgencyManagementSystemId amsId, APDataCollection apData, Transaction tran,
			DataManager dataMgr, AgencyConnectConversionStepData stepData) throws APException
	{
		executeUploadDataConverter(UploadDataConverterInvocationMode.BEFORE_DATA_MANAGEMENT, apData, tran, stepData);
	}

	/**
	 * An operation executed directly after establishing the data manager.
	 *
	 * @param amsId the {@link AgencyManagementSystemId} instance
	 * @param apData the APDataCollection flowing through upload
	 * @param tran the {@link Transaction} with respect to which the upload logic will run.
	 * @param dataMgr the data manager instance to drive the execution
	 * @param stepData the agency connect conversion step data
	 * @param uploadDataManager the {@link UploadDataManager} processing object
	 * @throws APException if there are any errors performing its operation
	 */
	protected void executeCustomAlterPostUploadDataManagement(AgencyManagementSystemId amsId, APDataCollection apData, Transaction tran,
			DataManager dataMgr, AgencyConnectConversionStepData stepData, UploadDataManager uploadDataManager) throws APException
	{
		executeUploadDataConverter(UploadDataConverterInvocationMode.AFTER_DATA_MANAGEMENT, apData, tran, stepData);
	}
	
	/**
	 * Provides the {@link APDataCollectionImportRule} necessary to fully describe the context
	 * of ACORD-based ingest.
	 * 
	 * The default implementation provided here is outlined as follows:
	 * 
	 * /ACORD/InsuranceSvcRq/* or /ACORD/InsuranceSvcRs/*
	 * I. locates the InsuranceSvcRq or the InsuranceSvcRs element
	 * II. iterates over all the children of the InsuranceSvcRq or the InsuranceSvcRs element
	 *     to find one with "Policy" in the element name.
	 * 
	 * The data collection name is resolved via {@link #getDataCollectionName(Document, Element, String)}.
	 * 
	 * @param acordDoc the ACORD XML Standard formatted document.
	 * @return the {@link APDataCollectionImportRule} used to drive data collection
	 * 			data instantiation functionality within {@link APDataCollection}
	 * @throws APException if the document does not have the expected ACORD structure.
	 */
	protected APDataCollectionImportRule getImportRule(Document acordDoc) throws APException {
		Element root = acordDoc.getRootElement();
		// InsuranceSvcRq is preferred; InsuranceSvcRs is used only when no Rq child exists.
		Element insuranceSvcRequestOrResponse = root.getChild("InsuranceSvcRq");
		if (insuranceSvcRequestOrResponse == null) {
			insuranceSvcRequestOrResponse = root.getChild("InsuranceSvcRs");
		}
		if (insuranceSvcRequestOrResponse == null) {
			throw new APException("Unrecognized ACORD XML upload format - neither an InsuranceSvcRq or InsuranceSvcRs element was located");
		}
		List<Element> lobRootList = insuranceSvcRequestOrResponse.getChildren();
		if (lobRootList.isEmpty()) {
			throw new APException("Unrecognized ACORD XML upload format - the InsuranceSvcRq or InsuranceSvcRs element was empty and contained no data");
		}
		Element newRoot = null;
		Iterator<Element> lobRootIt = lobRootList.iterator();
		while (lobRootIt.hasNext()) {
			Element candidateElement = lobRootIt.next();
			String elementName = candidateElement.getName();
			// This is a case-sensitive substring match, and the first matching child wins. For
			// example, "HomePolicyQuoteInqRq" gives the path
			// "InsuranceSvcRq.HomePolicyQuoteInqRq".
			if (elementName.indexOf("Policy") != -1) {
				newRoot = candidateElement;
				break;
			}
		}
		if (newRoot == null) {
			throw new APException("Unrecognized ACORD XML upload format - unable to find a *Policy* named child"
					+ " of either the InsuranceSvcRq or InsuranceSvcRs element");	
		}
		String sourceElementPath = insuranceSvcRequestOrResponse.getName() + "." + newRoot.getName();
		String dataCollectionName = getDataCollectionName(acordDoc, newRoot, sourceElementPath);
		return new APDataCollectionImportRule(dataCollectionName, sourceElementPath, null);
	}

	/**
	 * The name of the data collection to create for the import.
	 * The default implementation simply uses the name of the ACORD node.
	 * @param acordDoc the ACORD document.
	 * @param newRoot the root element under which all data that is being imported from a source lies
	 * @param sourceElementPath the path to the newRoot found under the ACORD element
	 * @return the name of the data collection to create
	 */
	protected String getDataCollectionName(Document acordDoc, Element newRoot,
			String sourceElementPath) {
		return newRoot.getName();
	}

	/**
	 * ACORD XML handler for processing remark text that is
	 * destined for a particular location. The default handler
	 * processing collects all the remark text fragments and
	 * aggregates them into a single remark location as
	 * determined by remark text elements containing an IdRef.
	 *
	 * @param apData the data collection instance (ACORD XML standard form preferably)
	 */
	protected static void combineRemarkTextAggregatesWithCommonIdRefs(APDataCollection apData)
	{
		Map<String, String> mapRemarks = new HashMap<>();
		int remarkTextCount = apData.getCount("RemarkText");
		for (int ix = 0; ix < remarkTextCount+0; ix++)
		{
			// RemarkText without an IdRef is left alone. Texts sharing an IdRef are joined with
			// "\n" in document order; for example, "a" and "b" under the same IdRef become "a\nb".
			String idRefValue = apData.getFieldValue("RemarkText.@IdRef", ix, null);
			String remarkText = apData.getFieldValue("RemarkText", ix, "");
			if (idRefValue != null)
			{
				String existingRemarkText = mapRemarks.get(idRefValue);
				if (existingRemarkText == null)
				{
					mapRemarks.put(idRefValue, remarkText);
				}
				else
				{
					mapRemarks.put(idRefValue, existingRemarkText+"\n"+remarkText);
				}
			}
		}
		for (Map.Entry<String, String> entry : mapRemarks.entrySet())
		{
			String idRefValue = entry.getKey();
			String xPathToRemark = "RemarkText[@IdRef=\""+idRefValue+"\"]";
			int count = apData.getCount(xPathToRemark);
			// Every RemarkText with this IdRef is deleted before a single combined one is added
			// back, so each IdRef ends up with exactly one element.
			while (count-- > 0)
			{
				apData.deleteElement(xPathToRemark);
			}
			String remarkText = entry.getValue();
			apData.addElementText(xPathToRemark,remarkText);
		}
	}


	/**
	 * Add a relationship between the workitem (currently under creation) and the corresponding account
	 * 
	 * @param dra agent for the database connection and transactional context
	 * @param apData - Import ACORD doc translated as APData by the import rule
	 * @param workItem - The current work item
	 * @param securityProfile - Current security
	 * @throws APException - Logic / configuration error (This exception is fatal for the task)
	 * @throws SQLException - DB failure
	 */
	protected void addWorkitemRelationshipToAccount(DatabaseResourceAgent dra, APDataCollection apData,
			IWorkItem workItem, ISecurityProfile securityProfile) throws APException, SQLException {

		try {

			// Get the account lookup provider.
			IAccountLookupProvider lookupProvider = AccountRelationshipManager.getAccountLookupProvider();
			Connection connection = dra.getConnection(false);

			// Get the list of candidate accounts
			List<IAccount> accounts = lookupProvider.getMatchedAccounts(apData, workItem, securityProfile, connection);

			// A relationship is added only for exactly one match. Zero, several, or a null list
			// leave the work item unlinked without error.
			if (null != accounts && accounts.size() == 1) {

				// Exactly one match exists.
				IAccount account = accounts.iterator().next();
				AccountRelationshipManager relationshipManager = new AccountRelationshipManager(dra);
				relationshipManager.addWorkItemRelationshipToAccount(account.getWorkItemId(), workItem.getWorkItemId());
				
				// Update account search features here, after the new relation has been established.
				APDOMDBManager domManager = new APDOMDBManager(connection);
				APDataCollection accountData = domManager.get(account.getWorkItemId().intValue());
				account.setDataCollection(accountData);
				lookupProvider.indexAccount(connection, account);
			}
		} catch (WorkItemException e) {
			// Only WorkItemException is wrapped here; SQLException propagates unchanged to the
			// caller.
			LOGGER.logp(Level.SEVERE, "ImportBaseProcessor",
					"addWorkitemRelationshipToAccount", 
					"Account-workitem relationship call caused exception", e);
			throw new APException(e);
		}

	}

	
	/**
	 * Initially creates the data collection based on the import rule found.
	 * 
	 * This will set the data collection in the import data bundle.
	 *
	 * @param acordDoc
	 *            the document to import
	 * @param stepData
	 *            the agency connect conversion step data
	 * @param importDataBundle
	 *            the bundle receiving the data collection
	 * @exception APException
	 *                if there is a problem creating the data collection
	 */
	protected void createInitialDataCollection(Document acordDoc, AgencyConnectConversionStepData stepData, 
			ImportDataBundle importDataBundle) throws APException
	{
		final String accountCollectionName = "Account";
		APDataCollectionImportRule importRule = getImportRule(acordDoc);
		APDataCollection importDataCollection = importRule.createDataCollectionFromDocument(acordDoc);
		
		/**
		 * For account processing we move the created data collection to account collection object,
		 * which will then be processed.
		 */
		importDataBundle.setApData(importDataCollection);
		if( isAccountSubmission( stepData))
		{
			Transaction sourceTransaction = getTransaction(importDataBundle, TransactionType.UPLOAD_WRITER_TRANSACTION);
			
			// Create the transaction manager which will copy the entity shape of the 
			// incoming ACORD source to the combined account data collection.
			IAccountTransformManager transformerManager = AccountRelationshipManager.getAccountDownFillManager();
			APDataCollection target = APDOMFactory.createDataCollection(accountCollectionName);
			// The bundle is switched to the Account collection before the second lookup, so
			// targetTransaction resolves against the account LOB prefix. Swapping these two steps
			// would make both lookups return the same transaction.
			importDataBundle.setApData(target);
			
			Transaction targetTransaction = getTransaction(importDataBundle, TransactionType.UPLOAD_WRITER_TRANSACTION);
			transformerManager.copyEntity(importDataCollection, target, 
				sourceTransaction, targetTransaction, 1);
		}
		

	}

	/**
	 * Determines whether the operation of the step data is an account submission.
	 * @param stepData the agency connect conversion step data
	 * @return true if the submission type is "Account" (case insensitive), false otherwise
	 */
	protected boolean isAccountSubmission(AgencyConnectConversionStepData stepData) {
		final String submissionType = "Account";
		return submissionType.equalsIgnoreCase(stepData.getOperation().getSubmissionType());
	}
	
	/**
	 * Gets the {@link IUploadDataConverter} used to perform user data mapping operations.
	 * @param apData the current entity-based data
	 * @param tran the most recent lock point version of the upload writer transaction
	 * @return the upload data converter instance for the configured class name
	 * @throws APException if there is a problem instantiating the upload data converter class
	 */
	protected IUploadDataConverter createUploadDataConverter(APDataCollection apData, Transaction tran) throws APException
	{
        // Without the LOB property, the base upload data converter is used.
        String dataConverterClass = tran.getTranLOBAppStringBasedPropertyValue(
				UPLOAD_DATA_CONVERTER_CLASS_NAME_PROP,
                DEFAULT_UPLOAD_DATA_CONVERTER_CLASS_NAME);
				return (IUploadDataConverter) GenericFactory.create(dataConverterClass);
	}

	/**
	 * Access the invocation mode as declared on the upload data converter instance through reflection.
	 * @param uploadDataConverter the upload data converter instance with the potential of having an
	 *  {@link UploadDataConverterInvoke} annotation
	 * @return the invocation mode, if the upload data converter annotation was supplied, else the
	 *  the other, default value when the upload data converter annotation was not supplied 
	 * @throws APException if the {@link IUploadDataConverter#alterImportData(APDataCollection, AgencyConnectConversionStepData)}
	 *  method cannot be found
	 */
	private UploadDataConverterInvocationMode getInvocationMode(IUploadDataConverter uploadDataConverter) throws APException {
		try {
			final String TARGET_METHOD_NAME = "alterImportData";
			// The annotation is read from the public alterImportData of the converter's runtime
			// class. A subclass override without the annotation falls back to the before-phase
			// default.
			UploadDataConverterInvoke uploadDataConverterInvoke = uploadDataConverter.getClass()
					.getMethod(TARGET_METHOD_NAME,APDataCollection.class,AgencyConnectConversionStepData.class)
					.getAnnotation(UploadDataConverterInvoke.class);
			if (uploadDataConverterInvoke != null) {
				return uploadDataConverterInvoke.when();
			} else {
				// Default when no annotation is present.
				return UploadDataConverterInvocationMode.BEFORE_DATA_MANAGEMENT;	
			}
		} catch (NoSuchMethodException nsmEx) {
			throw new APException(nsmEx);
		}
	}

	/**
	 * Execute the upload data converter mechanism. The converter mechanism supports the simultaneous
	 * before and after data management invocation of {@link IUploadDataConverter}.
	 * @param targetMode the mode to which we are seeking the actual upload data conversion process be executed - before or after data management
	 * @param apData the {@link APDataCollection} to which the run operates on
	 * @param tran the target transaction
	 * @param stepData the step data for the conversion step
	 * @throws APException if there is a problem running the upload data converter.
	 */
	private void executeUploadDataConverter(UploadDataConverterInvocationMode targetMode, APDataCollection apData,
			Transaction tran, AgencyConnectConversionStepData stepData) throws APException {
		// A new converter instance is created for each phase, so no instance state carries over
		// from the before phase to the after phase.
		IUploadDataConverter uploadDataConverter = createUploadDataConverter(apData, tran);
		UploadDataConverterInvocationMode configuredMode = getInvocationMode(uploadDataConverter);
		LOGGER.info(String.format("Found upload data converter invocation mode = %s on upload data converter class %s", configuredMode, uploadDataConverter.getClass().getName()));
		// The converter runs when its declared mode matches the requested phase or when it
		// declares both phases.
		if (configuredMode.equals(targetMode) ||
				UploadDataConverterInvocationMode.BEFORE_AND_AFTER_DATA_MANAGEMENT.equals(configuredMode)) {
			LOGGER.info(String.format("Calling upload data converter for target mode = %s", targetMode));
			ImportDataBundle importDataBundle = ImportBaseProcessor.getImportDataBundle();
			// The phase is recorded on the bundle before the call so the converter can tell which
			// phase it is in.
			importDataBundle.setInvocationMode(targetMode);
			uploadDataConverter.alterImportData(apData, stepData);
		} else {
			LOGGER.info(String.format("Deferring execution of upload data converter for target mode = %s, mode configured on %s class = %s",targetMode, uploadDataConverter.getClass().getName(), configuredMode));
		}
	}
}
