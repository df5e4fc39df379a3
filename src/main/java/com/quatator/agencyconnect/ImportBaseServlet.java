package com.quatator.agencyconnect;

import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.conversion.distributed.servlets.BaseDistributedConversionStepServlet;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessage;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection;
import com.quatator.connect.conversion.shared.XMLHelper;
import com.quatator.connect.security.UserCredentials;
import com.quatator.data.DataManager;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.data.corrections.TransactionCorrectionReportDBManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.changemanagement.IdMapBuilder;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.domXML.web.TransactionBasedIdAttributeUpdater;
import com.quatator.domXML.widgets.APDataCollectionDebugOutputter;
import com.quatator.id.Id;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.LocaleStore;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.MenuController;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.APBaseServlet;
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
import com.quatator.upload.AggregateRemover;
import com.quatator.upload.UploadDataManager;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.ControlData;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The base servlet for importing work item related data (ACORD XML
 * agencyconnect data) provided through the Distributed Conversion servlets.
 * This class is well factored to support a plug-in model of operation, allowing
 * users of this framework to tailor its operation to support specific use cases
 * and/or requirements.
 * 
 * @see BaseDistributedConversionStepServlet
 */

public class ImportBaseServlet extends BaseDistributedConversionStepServlet {
	private static final long serialVersionUID = -8745605435844365696L;

	private static final String CLIENT_WEB_LOGON_URL_PROP_TAG_NAME = "CLIENT_WEB_LOGON_URL";
    private static final String CLIENT_EXISTING_APP_URL_PROP_TAG_NAME = "CLIENT_EXISTING_APP_URL";
    private static final String TRANSACTION_NAME_PROP_TAG_NAME = "TRANSACTION_NAME";
    private static final String TARGET_UI_TRANSACTION_NAME_PROP_TAG_NAME = "TARGET_UI_TRANSACTION_NAME";
    private static final String CLIENT_SEARCH_TEXT_PROP_TAG_NAME = "CLIENT_SEARCH_TEXT";
    
    private static final Logger LOGGER = LoggingManager.getLogger(ImportBaseServlet.class.getPackage().getName());
    
    /**
     * Implementation of a given context store for this servlet
     */
    private static final class ImportDataBundleStore extends ApplicationContextStore<ImportDataBundle> {
        private ImportDataBundleStore() {
            super(ImportDataBundle.class.getName());
        }
    }
    
    /**
     * One bundle per request thread: processStepData sets it before any hook runs and clears it in
     * its finally block, so getImportDataBundle() is only meaningful while a step is being
     * processed.
     */
    private static final ImportDataBundleStore CONTEXT_STORE = new ImportDataBundleStore();
    private static final String SHOULD_RETAIN_ID_ATTRIBUTES_SUFFIX = "should_retain_id_attributes";
    /**
     * Shared by every request; it is applied only when shouldRemoveFileAttachments() returns true,
     * and the same flag is handed to the work item creator.
     */
    private static final AggregateRemover FILE_ATTACHMENT_INFO_AGGREGATE_REMOVER =
        new AggregateRemover("FileAttachmentInfo", null, null, null);
    
    /**
     * @return the import data bundle held in the context store for the current thread
     */
    protected static ImportDataBundle getImportDataBundle() {
        return CONTEXT_STORE.getItem();
    }
    
    /**
     * The kinds of transaction used during an import.
     */
    protected enum TransactionType {
        UPLOAD_WRITER_TRANSACTION,
        UI_TARGET_TRANSACTION,
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final AgencyConnectConversionStepData processConversionStep(AgencyConnectConversionStepData stepData) 
    throws APException {
        
        // This method is final, so subclasses change the import through the protected hooks. By
        // the time processStepData returns the thread's bundle has been cleared, so the bundle is
        // passed along explicitly from here on.
        try {
            ImportDataBundle importData = processStepData(stepData);
            
            if(supportsReturnURLs()) {
                // This must run before the URL lookups. getURLResponseParameter substitutes
                // ${ConversionGUID}, ${WORKITEMID} and the custom values from
                // otherSubstitutableValues, which are filled here.
                updateSubstitutableValues(importData, stepData);
                final String webAppLogonURL = getWebAppLogonURL(importData);
                final String existingWebAppUrl = getExistingWebAppUrl(importData);
                final String searchText = getSearchText(importData);
                
                // A null means no property is configured for this LOB prefix, and the step data is
                // left untouched.
                if (webAppLogonURL != null) {
                    stepData.setWebAppLoginUrl(webAppLogonURL);
                }
                
                if (existingWebAppUrl != null) {
                    stepData.setWebAppExistingSessionUrl(existingWebAppUrl);    
                }
                
                if (searchText != null) {
                    stepData.setWebAppSearchText(searchText);   
                }
            }
            
            stepData = writeResponse(importData, stepData);
        } catch(Exception ex) {
            // record the failure in the step's status messages and rethrow it as an APException
            AgencyConnectStatusMessageCollection msgs = stepData.getStatusMessageCollections();
            // If processStepData already failed, its APException lands here too, so the URL
            // setters above are skipped and only the error page URL set there remains.
            msgs.add(ex.getMessage(), AgencyConnectStatusMessage.SEVERITY_CRITICAL, AgencyConnectStatusMessage.CATEGORY_SYSTEM, stepData.getStepName());
            ExceptionLogger.log(ex, getClass(), "processConversionStep");
            throw new APException(ex.getMessage(), ex);
        }
        
        return stepData;
    }
    
    /**
     * @return true to indicate that return URLs should be retrieved from the application property set and 
     * suitably set in the stepData instance.  Overriders should return false so that this return URL
     * behaviour is not enacted.
     */
    protected boolean supportsReturnURLs() {
        return true;
    }
    
    /**
     * Writes the response of this import step. The response generated here should contain any information
     * that is useful for diagnosing the issues, if any, that occurred during the import process.
     * <p/>
     * Overriders can choose to add any kind of custom code they like to the success path.
     * 
     * 
     * @param importDataBundle
     * @param stepData
     * @throws APException
     */
    protected AgencyConnectConversionStepData writeResponse(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) throws APException
    {
        // the data has been persisted; dump it for debugging and add a status message to the response
        writeAPDataToDebugOutput(importDataBundle.getApData(), "writeResponse");
        writeSuccessMessage(importDataBundle, stepData);
        return stepData;
    }
    
    /**
     * Writes the success message to the status message collection of the result
     * 
     * @param importDataBundle - The import data package 
     * @param stepData - Where the result data goes
     */
    protected void writeSuccessMessage(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData)
    {
        AgencyConnectStatusMessageCollection msgs = stepData.getStatusMessageCollections();
        // The reported id is the work item id when persistence ran. Otherwise it is whatever id
        // the bundle was created with.
        msgs.add("Upload data saved to database: " + importDataBundle.getId(), AgencyConnectStatusMessage.SEVERITY_INFORMATIONAL, AgencyConnectStatusMessage.CATEGORY_SYSTEM, stepData.getStepName());
    }
    
    private ImportDataBundle processStepData(final AgencyConnectConversionStepData stepData) throws APException {
        final PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".processStepData");
        // createImportBundle is the hook for supplying a bundle subclass. It is called once per
        // step.
        final ImportDataBundle importDataBundle = createImportBundle();
        
        // This is set before the try so that hooks reached from transform, such as
        // customAlterImportData, can read the bundle through getImportDataBundle().
        CONTEXT_STORE.setItem(importDataBundle);
        
        try {
        	importDataBundle.setUserCredentials(stepData.getUserCredentials());
            
            importDataBundle.setGuid(stepData.getConversionGUID());
            
            // this needs to be done before any transformations are needed to determine the naming conventions to be used
            // to retrieve Prop file entries and template file informations
            Document acordDoc = stepData.getXMLBasedInputStream();
            setLocaleFromACORDRequest(acordDoc);
            importDataBundle.setAmsId(new AgencyManagementSystemId(acordDoc));
            
            // Transform always runs. Persistence is optional, and when shouldPersist returns false
            // no work item is created and the bundle id is left unchanged.
            transform(acordDoc, stepData, importDataBundle);
            
            if(shouldPersist(importDataBundle, stepData)) {
                persistStepData(importDataBundle, stepData);
            }
        } catch(Exception e) {
            // The same switch that enables return URLs also decides whether the client is sent to
            // the error page.
            if(supportsReturnURLs())
            {
                stepData.setWebAppExistingSessionUrl("/shared/APErrorJSP.jsp"); 
            }
            throw new APException(e);
        } finally {
            // guarantee that the thread data is not reused in later steps.
            PreConditionsStore.clearPreConditions();
            CONTEXT_STORE.clear();
            perfObject.stop();
        }
        
        return importDataBundle;
    }
    
    @Override
    protected void sendErrorUIResponse(HttpServletRequest request, HttpServletResponse response, Exception ex)
        throws ServletException, IOException {
        // Failures in the servlet layer are shown through the shared application error page rather
        // than a conversion response.
        APBaseServlet.displayApplicationErrorPage(getServletContext(), request, response, ex, null);
    }
    
    /**
     * Method to set the locale based on the customer language preference in the input
     * 
     * @param acordDoc The input request document
     * @throws APException If unable to create the locale
     */
    protected void setLocaleFromACORDRequest(Document acordDoc) throws APException
    {
        Element signOnElement = acordDoc.getRootElement().getChild("SignonRq");
        
        
        if(signOnElement == null)
        {
            return; // no sign on element here
        }
        
        // For example "en-US" is split into {"en", "US"} for the locale factory. A missing or
        // empty CustLangPref, or a missing SignonRq, leaves the thread locale unchanged.
        String customLanguagePreference = XMLHelper.getElementValue(signOnElement, "CustLangPref", false, null);
        if(customLanguagePreference != null && customLanguagePreference.length() > 0)
        {
            String[] localeTokens = customLanguagePreference.split("-");
            Locale locale = LocaleFactory.get().createLocale(localeTokens);
            LocaleStore.setLocale(locale);
        }
    }
    
    /**
     * @return a new import data bundle
     */
    protected ImportDataBundle createImportBundle() {
        // Override to return a subclass when hooks need extra per-import state.
        return new ImportDataBundle();
    }

    /**
     * If this import stream is to be immediately sent to the worklist of a user after import then this method should return true.
     * When false is returned (the default) the work item associated with the imported data is made available for further perusal.
     * 
     * @param importDataBundle 
     * @param stepData
     * @return
     */
    protected boolean showImmediatelyOnWorkList(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) {
        // The value is passed to the work item as its commit flag.
        return false;
    }
    
    /**
     * Creates the work item for the imported data and persists it along with its validation
     * and correction reports.
     * 
     * @param importDataBundle
     * @param stepData
     * @throws APException
     */
    protected void persistStepData(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) throws APException
    {
        // All writes below go through one DatabaseResourceAgent and are committed together at the
        // end. A SQLException or APException rolls back the work item, the reports and any custom
        // data as a unit.
        final PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".persistStepData");
        final DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        // The agent is stored on the bundle so adjustMenu can give the same agent to the
        // transaction validation manager.
        importDataBundle.setDatabaseResourceAgent(dra);
        try
        {
            Connection conn = dra.getConnection(false);

            DataManager dataManager = importDataBundle.uploadDataManager != null ? importDataBundle.uploadDataManager.getDataManager() : null;
            ControlData controlData = dataManager != null ? dataManager.getControlData() : null;
            
            // The UI target name falls back to the upload writer name, so both may name the same
            // transaction. adjustMenu uses that equality to decide whether to re-run validation.
            String  uiTargetTransactionName = getTransactionName(importDataBundle, TransactionType.UI_TARGET_TRANSACTION);
            String  uploadWriterTransactionName = getTransactionName(importDataBundle, TransactionType.UPLOAD_WRITER_TRANSACTION);
            Transaction uiTargetTransaction = TransactionDefinitionManager.getTransaction(uiTargetTransactionName);
            ISecurityProfile securityProfile = stepData.getSecurityProfile();
            
            WorkItemCreateInfo workItemCreateInfo = new WorkItemCreateInfo( securityProfile, uiTargetTransaction );
            workItemCreateInfo.setDataCollection(importDataBundle.apData);
            workItemCreateInfo.setPreConditions(PreConditionsStore.getPreConditions());
            
            if (controlData != null) {
                controlData.put("TRANSACTION_NAME", uiTargetTransaction.getId());
            }

            // The array is positional: [0] is the owner id and [1] is the owner group id.
            // Overrides of determineWorkItemOwnership must keep that order.
            Id creator[] = determineWorkItemOwnership(importDataBundle, stepData);
            workItemCreateInfo.setOwnerId(creator[0]);
            workItemCreateInfo.setOwnerGroupId(creator[1]);
            workItemCreateInfo.setUpload(true);
            workItemCreateInfo.setUploadGUID(importDataBundle.getGuid());
            workItemCreateInfo.setAmsId(importDataBundle.getAmsId());
            workItemCreateInfo.setCommitFlag(showImmediatelyOnWorkList(importDataBundle, stepData));
            workItemCreateInfo.setCustomAttributes(getWorkItemCustomAttributes(importDataBundle, stepData));
            workItemCreateInfo.setRemoveFileAttachmentAggregates(shouldRemoveFileAttachments());
            // This defaults to the upload data manager's final report. adjustMenu may replace it
            // with one built for the UI target transaction.
            TransactionValidationReport tvr = null;
            // the UploadDataManager may not be set, which is why it is tested for null
            if (importDataBundle.uploadDataManager != null) {
                tvr = importDataBundle.uploadDataManager.getFinalTransactionValidationReport();
            }

            IWorkItemCreator workItemCreator = WorkItemFactory.createWorkItemCreator(workItemCreateInfo);
            IWorkItem workItem = workItemCreator.createWorkItem(dra);
            
            // The id must be set on the bundle before adjustMenu runs, because a re-run validation
            // report is created against new Id(importDataBundle.getId()).
            if (controlData != null) {
                controlData.put("WORKITEMID", workItem.getWorkItemId().intValue());
            }
            importDataBundle.setId(workItem.getWorkItemId().intValue());
   
            // if the ui transaction is not to be pre-validated then we cannot adjust the menu
            if (uiTargetTransaction.getFieldValsConfig().shouldPreValidate(null) == true ) {
                tvr = adjustMenu(importDataBundle, stepData, uiTargetTransaction, uploadWriterTransactionName, workItemCreateInfo);
                
                // store the progress of the transaction on the work item if the progress bar is enabled
                boolean showProgressBar = AppProperties.getAppProperties().getBooleanProperty("show_progress_bar");
                if(showProgressBar) {

                    // A result of 0 skips the extra persist. The cast below requires the created
                    // work item to implement ILOBWorkItem.
                    int percentComplete = ProgressBarUtilFactory.get().getTransactionProgress(uiTargetTransaction, workItemCreateInfo.getMenuController());
                    if( percentComplete > 0 ) {
                        ((ILOBWorkItem)workItem).setPercentComplete(percentComplete);
                        ((ILOBWorkItem)workItem).setDirtyFlag(true);
                        IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager( WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE );
                        // This is a second write of the work item on the same connection, inside
                        // the uncommitted transaction, so it only becomes visible at commit.
                        workItemManager.persist(conn, workItem, securityProfile);
                    }   
                }   
            }
            // The report is saved only when the optimizer asks for it. The tracking record, when
            // present, is stamped with the current time so the stored report carries its run time.
            if (tvr != null) {
                ITransactionValidationOptimizer tvo = TransactionValidationOptimizer.create(uiTargetTransaction, tvr.getTransactionValidationManager(), null, null);
                if (tvo.shouldPersistTVR()) {
                    TransactionValidationDatabaseManager tvDBMgr = new TransactionValidationDatabaseManager(dra);
                    TransactionValidationTrackingRecord tvtr = workItemCreateInfo.getTransactionValidationTrackingRecord();
                    if(tvtr!=null){
	                    APDate now = new APDate();
	                    tvtr.setTimestampTVRLastRun(now.getTimestamp());
                    }
                    tvDBMgr.saveTVR(workItem.getWorkItemId(), tvr, tvtr);
                }
            }
            // persist the transaction correction report, if present
            if (importDataBundle.uploadDataManager != null) {
                TransactionCorrectionReport tcr = importDataBundle.uploadDataManager.getTransactionCorrectionReport();
                if (tcr != null)
                { 
                    // A report with no corrective action audits is not persisted.
                    if (tcr.getCorrectiveActionAudits().length > 0) {
                        TransactionCorrectionReportDBManager tcrManager = TransactionCorrectionReportDBManager.create();
                        tcrManager.persist(conn, importDataBundle.getId(), tcr);
                    }
                }
            }
            
            // The custom data is written inside the same open transaction, so a SQLException from
            // the override rolls back the whole import.
            customStoreData(conn, importDataBundle.guid, importDataBundle.getId(), importDataBundle.getApData(), stepData);
            
            // A missing RqUID gives an empty string as the file uid.
            String rqUID = importDataBundle.apData.getFieldValue("RqUID", "");
            
            createFileAttachment(conn, uiTargetTransaction, stepData, workItem, rqUID);
            // Commit is the last step. Anything that throws before it leaves nothing persisted.
            dra.commit(this);
        } catch(SQLException sqlex) {
            dra.rollback(this);
            ExceptionLogger.log(sqlex, getClass(), "persistStepData");
            throw APException.create(sqlex); 
        } catch(APException apex) {
            dra.rollback(this);
            ExceptionLogger.log(apex, getClass(), "persistStepData");
            throw apex; 
        } finally {
            dra.closeDatabaseResources(this);
            perfObject.stop();
        }
    }
    
    /**
     * Encrypts the fields listed in the application encryption fields property.
     * 
     * @param apData
     */
    protected void encryptAcordData(APDataCollection apData) {
        // The property is read as a token list of field ids. Ids not present in the data are
        // skipped. This runs before the data manager is built, so data corrections see the
        // encrypted values.
        List<String> encryptFields = AppProperties.getAppProperties().getPropertyAsTokens("application.encryption_fields", null, false);
        for (String fieldId : encryptFields) {
            if(apData.exists(fieldId)) {
                apData.encryptElementText(fieldId, null);
            }
        }    
    }
    
    /**
     * Associates the uploaded file with the work item.
     *
     */
    protected void createFileAttachment(Connection conn, Transaction transaction, AgencyConnectConversionStepData stepData, IWorkItem workItem, String fileUID) throws APException {
        
        // The association uses the caller's connection, so it commits or rolls back with the rest
        // of persistStepData.
        TurnstileFileManager tsFileManager = new TurnstileFileManager();
        tsFileManager.associateUploadFileWithWorkItem(conn, transaction, stepData, workItem, fileUID);  

    }
    
    /**
     * Determines the ownership for the workitem. It is important to override this method in complex
     * import scenarios since the user used to sign onto the body application isn't necessarily the
     * same user who owns the data in ACORD doc.
     * 
     * @param importDataBundle
     * @param stepData
     * @return
     * @throws APException
     */
    protected Id[] determineWorkItemOwnership(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) throws APException {
        // By default both the owner and the owner group come from the signed-on principal, namely
        // its id and its primary user group id.
        ISecurityProfile securityProfile = stepData.getSecurityProfile();
        Id[] creator = new Id[2];
        creator[0] = securityProfile.getSubject().getPrincipal().getId();
        creator[1] = securityProfile.getUserGroups().getPrimaryUserGroup(securityProfile.getSubject().getPrincipal()).getId(); 
        return creator;
    }

    /**
     * Called during persistStepData() to supply the custom attributes of the work item.  Default implementation returns null.
     *  
     * @param importDataBundle
     * @param stepData
     * @return
     */
    protected Map<?, ?> getWorkItemCustomAttributes(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) throws APException {
        // A null result means no custom attributes are set on the work item.
        return null;
    }
    
    /**
     * Adjusts the menu based on the data
     * 
     * @param importDataBundle - The import data package 
     * @param stepData - Where the result data goes
     * @param uiTargetTransaction - The UI transaction
     * @param uploadWriterTransactionName - The upload writer transaction
     */
    protected TransactionValidationReport adjustMenu(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData, Transaction uiTargetTransaction, String uploadWriterTransactionName, WorkItemCreateInfo workItemCreateInfo) throws APException, SQLException
    {
        // This is only called from persistStepData after the work item id is set. It reads
        // uploadDataManager without a null check.
        DataManager dataManager = importDataBundle.uploadDataManager.getDataManager();
        String targetTransactionName = uiTargetTransaction.getId();

        MenuController menuController = workItemCreateInfo.getMenuController();
        // re-run the TVR if there is none or the upload writer and the ui transaction aren't the same transaction

        TransactionValidationReport transactionValidationReport = null;
        if (importDataBundle.uploadDataManager.getFinalTransactionValidationReport() != null)
        {
            transactionValidationReport = importDataBundle.uploadDataManager.getFinalTransactionValidationReport();
        }
        // The upload report is reused only when the UI target is the upload writer transaction.
        // Otherwise it was built against a different transaction's pages and is rebuilt for the UI
        // target.
        if (transactionValidationReport == null || !targetTransactionName.equals(uploadWriterTransactionName))
        {
            TransactionValidationManager tvm = new TransactionValidationManager(dataManager, importDataBundle.apData, importDataBundle.getDatabaseResourceAgent());
            transactionValidationReport = tvm.create(new Id(importDataBundle.getId()), uiTargetTransaction, null, TransactionValidationReport.CreationMode.FROM_DYNAMIC_EXECUTION, false, null, null);
        }
        // fast forward to the summary page, or to the first page with issues
        String fastForwardpage = null;
        // The target page is the summary page for a clean report, otherwise the first page with
        // issues. When fast forward is unsupported the page stays null and no FAST_FORWARD_TO
        // parameter reaches the return URLs.
        if (uiTargetTransaction.supportsFastForward()) {
            fastForwardpage = uiTargetTransaction.getSummaryPageId();
            if (!transactionValidationReport.isClean()) {
                Page[] pages = transactionValidationReport.getPagesWithIssues();
                if (pages.length > 0) {
                    fastForwardpage = pages[0].getId();
                }
            }
        }
        if (fastForwardpage != null) {
            // getURLResponseParameter reads this entry to decide whether to append
            // FAST_FORWARD_TO.
            importDataBundle.getOtherSubstitutableValues().put("FAST_FORWARD_TO", fastForwardpage);
        }
        menuController.adjustMenu(transactionValidationReport, fastForwardpage, true);
        return transactionValidationReport;
    }
    
    /**
     * This method allows users of this framework to insert arbitrary data
     * into the database.  This method is invoked from the context of a legal
     * database transaction, so its perfectly fine to persist data as is
     * deemed suitable.
     * 
     * @param conn
     * @param guid
     * @param workItemId
     * @param apData
     * @param stepData
     * @throws SQLException
     */
    protected void customStoreData(Connection conn, String guid, int workItemId, APDataCollection apData, AgencyConnectConversionStepData stepData) throws SQLException {
    }
    
    /**
     * Creates the data collection from the incoming document and runs it through the import pipeline.
     * 
     * @param acordDoc
     * @param stepData
     * @throws APException
     */
    protected void transform(Document acordDoc, AgencyConnectConversionStepData stepData, ImportDataBundle importDataBundle) throws APException
    {
        final PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".transform");
        try {
            
            // create the data collection from the incoming document using the import rule
            APDataCollectionImportRule importRule = getImportRule(acordDoc);
            // The order below matters. Duplicate ids are rejected before ids are updated. The
            // upload writer view is cloned after the id update. The original document is captured
            // from the simplified form. The data is altered in simplified form and then converted
            // back to ACORD Standard.
            APDataCollection importDataCollection = importRule.createDataCollectionFromDocument(acordDoc);
            // The collection goes on the bundle first because the transaction name lookups in the
            // following steps read importData.apData.
            importDataBundle.setApData(importDataCollection);

            validate(importDataCollection);

            applyIdAttributeUpdateFeature(importDataBundle);

            // keep a clone of the current document as the upload writer view
            importDataCollection.setDocument( importDataCollection.getCurrentDocument().clone(), 6, false);
            
            convertACORDStandardToACORDSimplified(importDataCollection, stepData);
            // This must follow the conversion to simplified, so the original document reflects the
            // simplified form before any file attachment removal or data corrections.
            establishACORDSimplifiedOriginalDocument(importDataCollection);

            if (shouldRemoveFileAttachments()) {
                FILE_ATTACHMENT_INFO_AGGREGATE_REMOVER.apply(importDataCollection, null);
            }
            // The UploadDataManager returned here is what persistStepData later reads reports and
            // control data from.
            importDataBundle.uploadDataManager = customAlterImportData(importDataCollection, stepData);
            convertACORDSimplifiedToACORDStandard(importDataCollection, stepData);
        } finally {
            perfObject.stop();
        }
        
    }

    /**
     * Validate the new data collection and if there are any duplicate ids found then
     * generate an error message.
     * @param incomingDataCollection - the new data collection to be validated
     * @throws APException
     */
    protected void validate(final APDataCollection incomingDataCollection) throws APException {
        // The check only runs when duplicates exist. The message lists each duplicated path inside
        // brackets, separated by ", ", for example "[A, B]".
        final IdMapBuilder idMapBuilder = new IdMapBuilder(incomingDataCollection);
        
        if (idMapBuilder.hasElementPathsWithDuplicateIds()) {
            final List<ElementPathExpression> elementsWithDuplicateIds =  idMapBuilder.getElementPathsWithDuplicateIds();
            StringBuilder errorMsg = new StringBuilder("Duplicate ids on incoming XML data collection are not allowable. The following aggregates were found to contain duplicate ids. [");
            int count = 0;
            for (ElementPathExpression elementWithDuplicateId: elementsWithDuplicateIds) {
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
     * <p/>If this import servlet should not remove the FileAttachmentInfo aggregates from the data being imported
     * then this method is expected to be overridden to return false.</p>
     * @return true in the default implementation
     */
    protected boolean shouldRemoveFileAttachments() {
        // The same flag controls both the aggregate removal in transform and
        // setRemoveFileAttachmentAggregates on the work item.
        return true;
    }
    
    /**
     * 
     * @param apData - the APDataCollection from which to take the current document as source 
     * data when setting up the views document.
     */
    protected void establishACORDSimplifiedOriginalDocument(APDataCollection apData) {
        // a clone of the current document becomes the original document
        apData.setOriginalDocument(apData.getCurrentDocument().clone(), false);
    }
    
    /**
     * Convert from ACORD Standard to ACORD Simplified by first copying the currentDocument to the view document.
     * 
     * @param apData - 
     * @throws APException
     */
    protected void convertACORDStandardToACORDSimplified(APDataCollection apData, AgencyConnectConversionStepData stepData) throws APException {
        // clone the current document into view type 4
        apData.setDocument(apData.getCurrentDocument().clone(), 4, false);
        // now kick off the transformer that (should be registered) to go from ACORD Standard to ACORD Simplified.
        IAPDataCollectionTransformer transformer = apData.getRegisteredTransformer(TargetFormat.ACORDSimplified);
        // With no registered transformer the data stays in ACORD Standard form and no debug dump
        // is written.
        if (transformer != null) {
            transformer.transform(apData, TargetFormat.ACORDSimplified, null);
            writeAPDataToDebugOutput(apData, "convertACORDStandardToACORDSimplified");
        }
        
    }
    
    /**
     * Convert from ACORD Simplified to ACORD Standard by first copying the currentDocument to the view document.
     * 
     * @param apData - 
     * @throws APException
     */
    protected void convertACORDSimplifiedToACORDStandard(APDataCollection apData, AgencyConnectConversionStepData stepData) throws APException {
        // now kick off the transformer that (should be registered) to go from ACORD Simplified to ACORD Standard
        IAPDataCollectionTransformer transformer = apData.getRegisteredTransformer(TargetFormat.ACORDStandard);
        // With no transformer nothing is cloned or changed.
        if (transformer != null) {
            // clone the current document into view type 4
            apData.setDocument(apData.getCurrentDocument().clone(), 4, false);
            
            // switch to view type 4 for the transformation and restore the previous view type afterwards
            int saveViewType = apData.changeViewType(4);
            try {
                transformer.transform(apData, TargetFormat.ACORDStandard, null);
            }
            finally {
                // The previous view type is restored even if the transform throws, so callers keep
                // the view they had.
                apData.changeViewType(saveViewType); 
            }
            writeAPDataToDebugOutput(apData, "convertACORDSimplifiedToACORDStandard");
        }
    }

    /**
     * Write a given APDataCollection to debug output
     * 
     * @param apData - The ap data collection to dump
     * @param fileNameEyeCatcher - A eye catcher for info about what was done to it previously
     */
    protected void writeAPDataToDebugOutput(APDataCollection apData, String fileNameEyeCatcher)
    {
        // Dumps are written only when this property names a path. Each call writes every view,
        // tagged with the eye catcher of the step that produced it.
        String debugUploadTransformationsPath = AppProperties.getAppProperties().getStringProperty("debug_upload_transformations_dump_path", null);
        if(debugUploadTransformationsPath != null) {
            File debugUploadTransformationsPathFile = new File(debugUploadTransformationsPath);
            APDataCollectionDebugOutputter debugger = new APDataCollectionDebugOutputter(apData, debugUploadTransformationsPathFile, fileNameEyeCatcher);
            debugger.writeAllViews();
        }
    }
    /**
     * Override if you wish to modify the true persistent behaviour of the import process. Returning false here
     * informs the framework to forego actual persistence for the given import step.
     * 
     * @param importDataBundle 
     * @param stepData
     * @return true if the step data should be persisted as a result of this import step or false if
     * it is safe to ignore / not record the resulting ACORD XML input data
     */
    protected boolean shouldPersist(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) {
        return true;
    }
    
    private void updateSubstitutableValues(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) throws APException {
        // These keys match the ${ConversionGUID} and ${WORKITEMID} placeholders appended by
        // appendNamedParameterToURL. WORKITEMID is the bundle id as text, including when no work
        // item was created.
        importDataBundle.otherSubstitutableValues.put("ConversionGUID", importDataBundle.getGuid());
        importDataBundle.otherSubstitutableValues.put("WORKITEMID", Integer.toString(importDataBundle.getId()));
        customUpdateSubstitutableValues(importDataBundle.getApData(), importDataBundle.getOtherSubstitutableValues(), stepData);
    }
    
    /**
     * An opportunity to update the values substituted into the return URLs.
     * 
     * @param apData
     * @param otherSubstitutableValues
     * @param stepData
     * @throws APException
     */
    protected void customUpdateSubstitutableValues(APDataCollection apData, Properties otherSubstitutableValues, AgencyConnectConversionStepData stepData) throws APException {
        
    }

    private void applyIdAttributeUpdateFeature(final ImportDataBundle importDataBundle) throws APException { 
        // take the id attribute maintenance setting from the upload writer transaction
        Transaction tran = getTransaction(importDataBundle, TransactionType.UPLOAD_WRITER_TRANSACTION);
        if (tran != null) {
            importDataBundle.apData.setAutoMaintainIDAttributes(tran.shouldAutoMaintainIDAttributes());
        }
        // if the ids are neither auto maintained nor retained, update them per the transaction definition
        if (!importDataBundle.apData.shouldAutoMaintainIDAttributes() && (tran == null || !shouldRetainIdAttributes(tran))) {
            if (tran != null) {                
                // apply the feature selectively based on the transaction definition
                TransactionBasedIdAttributeUpdater.updateIdAttributes(importDataBundle.apData, tran);
                LOGGER.fine("Applied id attribute maintainence feature selectively to portions of import stream for conversion guid: '" + 
                    importDataBundle.getGuid() + "' per definitions for transaction name: '" + tran.getId() + "'");
            }
            else {
                // The property name is logged, for example "<prefix>.TRANSACTION_NAME", so the
                // missing configuration entry can be located.
                final String lobPropertyBasedTranName = normalizePropertyItemName("TRANSACTION_NAME", importDataBundle);
                LOGGER.info("Could not render a transaction instance for this LOB of: '" + lobPropertyBasedTranName 
                        + "' configured for this LOB import stream in application properties. Certain features will not be applied for this import stream for conversion guid: '" 
                        + importDataBundle.getGuid() + "'");
            }
        }
        else {
            // apply the feature at application level based scope
            importDataBundle.apData.updateIdAttributes(null, null);
            LOGGER.fine("Applied id attribute maintainence feature to entire import stream for conversion guid: '" + 
                    importDataBundle.getGuid() + "'. Specified at application scope.");
        }
    }
    
    /**
     * Main point of override in this mechanism. In those cases where there is a need to retain
     * the id attributes in an upload stream then returning true here should stop the removal and disassociation
     * operations from occuring in the import data stream
     * 
     * @param transaction - the upload writer transaction used by the upload writer
     * @return true if there is a need to retain id attributes in the import stream and false otherwise
     */
    protected boolean shouldRetainIdAttributes(Transaction transaction) {
        // This reads the transaction's LOB/application boolean property with the suffix
        // "should_retain_id_attributes", defaulting to false. The same answer is passed to the
        // upload data manager.
        return transaction.getTranLOBAppBooleanBasedPropertyValue(SHOULD_RETAIN_ID_ATTRIBUTES_SUFFIX, false);
    }
    
    private String getWebAppLogonURL(ImportDataBundle importData) {
        return getURLResponseParameter(CLIENT_WEB_LOGON_URL_PROP_TAG_NAME, importData);
    }
    
    private String getExistingWebAppUrl(ImportDataBundle importData) {
        return getURLResponseParameter(CLIENT_EXISTING_APP_URL_PROP_TAG_NAME, importData);
    }
    
    private String getSearchText(ImportDataBundle importData) {
        return getResponseParameter(CLIENT_SEARCH_TEXT_PROP_TAG_NAME, importData);   
    }

    /**
     * Median method for producing a transaction name. Called with two main purposes in mind:
     * 1. to derive the id of the transaction used as the writer of the uploaded format
     * 2. to derive the id of the transaction used to target a given UI after the upload writer has performed its work
     * @param importData
     * @return
     */
    private String getTransactionName(ImportDataBundle importData, TransactionType tranType) {
        // The upload writer name is resolved from the getTransactionName(APDataCollection)
        // override first, then the "<prefix>.TRANSACTION_NAME" property, then the TRANSACTION_NAME
        // control data entry.
        String tranName = null;
        if (tranType.equals(TransactionType.UPLOAD_WRITER_TRANSACTION)) {
            tranName = getTransactionName(importData.apData);
            if (tranName == null) {
                tranName = getResponseParameter(TRANSACTION_NAME_PROP_TAG_NAME, importData);
            }
        }
        else { // UI target transaction
            // The UI target name is resolved from its override first, then
            // "<prefix>.TARGET_UI_TRANSACTION_NAME". Failing both, it resolves exactly as the
            // upload writer does. That recursion is one level deep, because the upload writer
            // branch never recurses.
            tranName = getUITargetTransactionName(importData.apData);
            if (tranName == null) {
                tranName = getResponseParameter(TARGET_UI_TRANSACTION_NAME_PROP_TAG_NAME, importData);
            }
            if (tranName == null) {
                return getTransactionName(importData, TransactionType.UPLOAD_WRITER_TRANSACTION);
            }
        }
        
        if (tranName == null) {
            // The control data fallback is only reached for the upload writer. It needs
            // uploadDataManager to be set already.
            DataManager dataManager = importData.uploadDataManager.getDataManager();
            ControlData controlData = dataManager.getControlData();
            tranName = controlData.getStringValue("TRANSACTION_NAME");
        }
        return tranName;
    }

    /**
     * Override this method in those instances where the name of the upload writer transaction is determined
     * dynamically.
     * @param apData
     * @return
     */
    protected String getTransactionName(APDataCollection apData) {
        return null;
    }

    /**
     * Override this method in those instances where the name of the UI target transaction is determined
     * dynamically.
     * @param apData
     * @return
     */
    protected String getUITargetTransactionName(APDataCollection apData) {
        return null;
    }
    
    private Transaction getTransaction(ImportDataBundle importData, TransactionType tranType) {
        final String tranName = getTransactionName(importData, tranType);
        // A name that cannot be resolved gives null rather than a lookup. Callers such as
        // applyIdAttributeUpdateFeature check for it.
        if (tranName != null) {
            return TransactionDefinitionManager.getTransaction(tranName);
        }
        return null;
    }
    
    /**
     * Reads a URL from the application properties and appends the parameters the client may need.
     * 
     * @param propName
     * @param importData
     * @return
     */
    protected String getURLResponseParameter(String propName, ImportDataBundle importData) {
        String url = null;
        // Only a configured property produces a URL. Without one the result is null and no
        // parameters are added.
        url = getResponseParameter(propName, importData);
        if(url != null) {
            // now add the different items to the url that client may need
            // to augment their return url and conntinue processing with both
            // AP and themselves
            if ( importData.getId() != -1 ) {
                url = appendNamedParameterToURL(url, "ConversionGUID", null);
                url = appendNamedParameterToURL(url, "WORKITEMID", null);
            }

            if ( importData.getOtherSubstitutableValues().get("FAST_FORWARD_TO") != null ) {
                url = appendNamedParameterToURL(url, "FAST_FORWARD_TO", null);
            }
            
            // Perform each possible substitution for the given url value
            url = AppProperties.checkForSubstitutions(url, importData.otherSubstitutableValues);

            // This value is appended after substitution, so it is a literal random number that
            // differs on every call, not a placeholder.
            double r = Math.random();    

            // always add a cache buster to the mix
            url = appendNamedParameterToURL(url, "rand", Double.toString(r));
        }
        
        return url;
    }
    
    /**
     * Appends the parameter to the url unless the url already contains it. Without a value,
     * a ${parameterName} placeholder is appended.
     * 
     * @param url
     * @param parameterName
     * @return
     */
    private String appendNamedParameterToURL(String url, String parameterName, String paramValue) {
        // The check is a plain substring test. A URL that already contains the name anywhere, even
        // inside another parameter or value, is returned unchanged.
        if(url.indexOf(parameterName) == -1) {
            StringBuffer returnURL = new StringBuffer(url);
            
            // The separator depends on whether a query already exists. For example "/app" gives
            // "/app?rand=0.5" and "/app?a=1" gives "/app?a=1&rand=0.5".
            if(url.indexOf('?') == -1) {
                returnURL.append('?');
            }
            else {
                returnURL.append('&');
            }
            
            returnURL.append(parameterName);
            returnURL.append('=');
            if (paramValue != null) {
                returnURL.append(paramValue);
            }
            else {
                returnURL.append("${");
                returnURL.append(parameterName);
                returnURL.append("}");
            }
            
            return returnURL.toString();
        }
        
        return url;
    }
    
    private String getResponseParameter(String propName, ImportDataBundle importData) {
        // All client properties are looked up under "<prefix>.<name>". For example a prefix of X
        // gives "X.CLIENT_WEB_LOGON_URL". A missing entry gives null.
        final String normalizedPropName = normalizePropertyItemName(propName, importData);
        return AppProperties.getAppProperties().getStringProperty(normalizedPropName, null);
    }
    
    private String normalizePropertyItemName(String propName, ImportDataBundle importData) {
        return getPropertyNamePrefix(importData.getId(),importData.getGuid(),importData.getApData()) + "." + propName;
    }
    
    /**
     * Supply the prefix to be associated with the property name for client properties.  Defaults to the LOB code from the incoming request.
     * If your application is actually supporting more than 1 LOB, then please override this method to provide the logical grouping that 
     * must be associated with all property setting.
     * 
     * @param workItemId
     * @param conversionGuid
     * @param apData
     * @return
     */
    protected String getPropertyNamePrefix(int workItemId, String conversionGuid, APDataCollection apData) {
        // By default the prefix is the LOB code of the collection, so the collection must be set
        // before any property lookup.
        return apData.getLobCode().getCode();
    }
    
    /**
     * Constructs the data manager used to run the supported data corrections for the upload writer transaction.
     * This method is final.
     * @param uploadWriterTransaction
     * @param apData
     * @param stepData
     * @return
     * @throws APException
     */
    protected final DataManager createDataManager (Transaction uploadWriterTransaction, APDataCollection apData, 
            AgencyConnectConversionStepData stepData)
            throws APException {
        // Data correction rules for the upload writer transaction read these control data keys.
        // TRANSACTION_NAME here is also the last fallback in getTransactionName.
        ControlData controlData = new ControlData();
        
        // add the UserId and password to the control data for the data correction rules for this transaction
        UserCredentials uc = stepData.getUserCredentials();
        controlData.put("USERID", uc.getUserId());
        controlData.put("PASSWORD", uc.getPassword());
        
        // add the "UPLOAD" method to the control data for the data correction rules for this transaction
        controlData.put("METHOD", "UPLOAD");
        // add the default data collection to the control data for the data correction rules for this transaction
        controlData.put("DEFAULT_DATA_COLLECTION", apData.getName());
        
        // add the transaction name of the upload writer transaction.
        controlData.put("TRANSACTION_NAME", uploadWriterTransaction.getId());

        // now create the data manger itself
        return new DataManager( null, controlData, null, null ); 
        
    }

    /**
     * <p/>
     * Allows for a general approach to invoking custom code to adjust the way in which the data
     * received from an outside data source is used to update and cause validation to run
     * for all pages in a transaction.</p>
     * 
     * <p/>Presently this implementation encrypts the configured fields and runs the upload data manager.</p>
     * 
     * <p/>Overriders should override one of the other custom change methods to perform desired adjustments.</p>
     * 
     * @param apData the APDataCollection from which to take the current document as source 
     * data when setting up the views document.
     * @param stepData
     * @throws APException
     *
     */
    protected UploadDataManager customAlterImportData( final APDataCollection apData, 
            final AgencyConnectConversionStepData stepData ) throws APException {

        // The order is: encrypt, build the data manager, run the pre hook, run the upload data
        // manager, run the post hook. The pre hook sees data that is encrypted but not yet
        // corrected.
        encryptAcordData(apData);
        
        // This relies on the thread's bundle, so the method only works when reached from
        // processStepData.
        ImportDataBundle importData = getImportDataBundle();
        final Transaction uploadWriterTransaction = getTransaction(importData, TransactionType.UPLOAD_WRITER_TRANSACTION);
        
        // now create a data manager
        final DataManager dataMgr = createDataManager(uploadWriterTransaction, apData, stepData);
        
        executeCustomAlterPreUploadDataManagement(importData.getAmsId(), apData, uploadWriterTransaction, dataMgr, stepData);
        
        UploadDataManager uploadDataManager = createAndRunUploadDataManager(importData, dataMgr, uploadWriterTransaction, apData, stepData);
        
        executeCustomAlterPostUploadDataManagement(importData.getAmsId(), apData, uploadWriterTransaction, dataMgr, stepData, uploadDataManager);

        return uploadDataManager;
    }

    /**
     * Creates the UploadDataManager and uses it to update the input data collection in place, running
     * the data corrections if enabled.
     * @param importData the data import bundle
     * @param dataManager
     * @param uploadWriterTransaction
     * @param apData
     * @param stepData
     * @return
     * @throws APException
     */
    protected UploadDataManager createAndRunUploadDataManager(final ImportDataBundle importData, final DataManager dataManager, final Transaction uploadWriterTransaction, 
            final APDataCollection apData, final AgencyConnectConversionStepData stepData) throws APException {
        // The data collection is updated in place. Both the corrections switch and the id
        // retention setting are decided by the protected hooks.
        final UploadDataManager uploadDataManager = createUploadDataManager(dataManager, apData, stepData);
        uploadDataManager.updateInputDataCollectionInPlace(uploadWriterTransaction, shouldRunDataCorrections(), shouldRetainIdAttributes(uploadWriterTransaction));
        return uploadDataManager;
    }

    /**
     * Called when creating the UploadDataManager inside of the createAndRunUploadDataManager method. Default
     * implementation simply calls the ctor for the UploadDataManager. The returned instance of UploadDataManager
     * is persisted in the importDataBundle member variable.
     * @param dataManager
     * @param apData
     * @param stepData
     * @return a new instance of the UploadDataManager to use in this applications' importing operations.
     * @throws APException
     */
    protected UploadDataManager createUploadDataManager(final DataManager dataManager, final APDataCollection apData, final AgencyConnectConversionStepData stepData)
            throws APException {
        return new UploadDataManager(dataManager, apData, stepData);
    }

    /**
     * Hook to leverage the data corrections rules processor for QuataTor. The default is the return true state.
     * @return false if you want to forego the calling of data corrections
     */
    protected boolean shouldRunDataCorrections() {
        return true;
    }
    
    /**
     * <p/>Hook to invoke custom code before the invocation of the UploadDataManager method used to invoke data corrections.
     * The default implementation does nothing so there is no need for the overrider to invoke the super class.</p>
     * @param amsId the value of the AMSId acquired from the command's input
     * @param apData the input document
     * @param tran the upload writer transaction
     * @param dataMgr the data manager that will manage the shotgun approach to executing all data corrections (that is not to say that
     * filtering using the Tran API cannot be employed here, just that the actual call to execute the data correction is one that employs
     * all data corrections configured for the transaction).
     * @param stepData
     * @throws APException
     */
    protected void executeCustomAlterPreUploadDataManagement(AgencyManagementSystemId amsId, APDataCollection apData, Transaction tran, 
            DataManager dataMgr, AgencyConnectConversionStepData stepData ) throws APException {
    }

    /**
     * Hook to invoke custom code after the invocation of the UploadDataManager method used to invoke data corrections.
     * @param amsId the value of the AMSId acquired from the command's input
     * @param apData the input document
     * @param tran the upload writer transaction
     * @param dataMgr the data manager that will manage the shotgun approach to executing all data corrections (that is not to say that
     * filtering using the Tran API cannot be employed here, just that the actual call to execute the data correction is one that employs
     * all data corrections configured for the transaction).
     * @param stepData
     * @param uploadDataManager
     * @throws APException
     */
    protected void executeCustomAlterPostUploadDataManagement(AgencyManagementSystemId amsId, APDataCollection apData, Transaction tran, 
            DataManager dataMgr,
            AgencyConnectConversionStepData stepData, UploadDataManager uploadDataManager) throws APException {
    }

    /**
     * This method is looking for a child of the InsuranceSvcRq element or the InsuranceSvcRs element
     * whose name contains Policy. Any child element that does not contain Policy in its name is
     * considered to be irrelevant. The first such child is used.
     * 
     * @param importDocument the document provided to do the ACORD XML import on
     * @return the import rule to be used for the input document
     * @throws APException if the import document was not in a recognized ACORD XML format.
     */
    protected APDataCollectionImportRule getImportRule(Document importDocument) throws APException
    {
        final Element root = importDocument.getRootElement();
        // InsuranceSvcRq takes precedence when both are present. A missing wrapper, or one with no
        // children, fails the import.
        Element insuranceSvcRequestOrResponse = root.getChild("InsuranceSvcRq");
        
        if(insuranceSvcRequestOrResponse == null) {
            insuranceSvcRequestOrResponse = root.getChild("InsuranceSvcRs");
        }
        
        if(insuranceSvcRequestOrResponse == null) {
            throw new APException("Unrecognized ACORD XML upload format - neither an InsuranceSvcRq or InsuranceSvcRs element was located");
        }
        
        final List<Element> lobRootList = insuranceSvcRequestOrResponse.getChildren();
        if(lobRootList.size() == 0) {
            throw new APException("Unrecognized ACORD XML upload format - the InsuranceSvcRq or InsuranceSvcRs element was empty and contained no data");
        }
        
        Element newRoot = null;
        
        Iterator<Element> lobRootIt = lobRootList.iterator();
        while(lobRootIt.hasNext()) {
            final Element candidateElement = lobRootIt.next();
            final String elementName = candidateElement.getName();
            // The match is case-sensitive and on a substring, and the first matching child wins.
            // For example "PersAutoPolicyQuoteInqRq" matches, and any children after it are
            // ignored.
            if(elementName.indexOf("Policy") != -1) {
                newRoot = candidateElement;
                break;
            }
        }
        
        if(newRoot == null) {
            throw new APException("Unrecognized ACORD XML upload format - unable to find a *Policy* named child of either the InsuranceSvcRq or InsuranceSvcRs element");
        }
        
        // The path is the wrapper name and the policy element name joined with a dot, for example
        // "InsuranceSvcRq.PersAutoPolicyQuoteInqRq".
        final String sourceElementPath = insuranceSvcRequestOrResponse.getName() + "." + newRoot.getName(); 
        
        final String dataCollectionName = getDataCollectionName(importDocument, newRoot, sourceElementPath);

        return new APDataCollectionImportRule(dataCollectionName, sourceElementPath, null);
    }

    /**
     * The default implementation uses the name of the new root element. This should be overridden if there is
     * a problem with this default name in the data import stream.
     * 
     * @param importDocument
     * @param newRoot
     * @return the default data collection name
     */
    protected String getDataCollectionName(final Document importDocument, final Element newRoot, final String sourceElementPath) {
        return newRoot.getName();
    }

    /**
     * <p/>
     * Scans for remark aggregates that reference the same home aggregate and keeps only a single one for each
     * IdRef, whose remark text is the combination of the remark texts of all of them.
     * </p> 
     * @param apData the target data collection
     */
    protected static void combineRemarkTextAggregatesWithCommonIdRefs(APDataCollection apData) {
        // a map to receive remarktext aggregates and insert them into a map that is keyed off of the IdRef for the
        // aggregate.
        final Map<String, String> mapRemarks = new HashMap<String, String>();
        String xPath; 
        int count;
        int remarkTextCount = apData.getCount("RemarkText");
        
        // scan for remarktext aggregates that have IdRef values. Simply concatenate them together by appending the new text to the map's existing value if non null.
        for ( int ix = 0; ix < remarkTextCount + 0; ix++) { 
            // Remarks without an IdRef are not collected and are left in place.
            String idRefValue = apData.getFieldValue("RemarkText.@IdRef", ix, null);
            String remarkText = apData.getFieldValue("RemarkText", ix, "");
            if (idRefValue != null) {
                String existingRemarkText = mapRemarks.get(idRefValue);
                if (existingRemarkText == null) {
                    mapRemarks.put(idRefValue, remarkText);
                }
                else {
                    // Texts are joined with a newline in document order. For example two remarks
                    // with IdRef "A" and texts "x" and "y" become one remark with text "x\ny".
                    mapRemarks.put(idRefValue, existingRemarkText+"\n"+remarkText);
                }
            }
        }
        // process all of the entries in the map
        Iterator<Map.Entry<String,String>> entryIterator = mapRemarks.entrySet().iterator();
        // Map iteration order is not document order, so the combined remarks are re-added in no
        // particular sequence relative to each other.
        while (entryIterator.hasNext()) {
            Map.Entry<String,String> mapEntry = entryIterator.next();
            // get the idref
            String idRefValue = mapEntry.getKey();
            // determine the xpath to the remarktext with the same idref
            xPath = "RemarkText[@IdRef=\""+idRefValue+"\"]";
            // The count is taken once. Each deleteElement call removes one match, so the loop runs
            // exactly as many times as there were matches.
            count = apData.getCount(xPath);
            // delete all remark text aggregates matching this value.
            while (count-- > 0) {
                apData.deleteElement(xPath);
            }
            // re-create the remark text and just attach it to the path. We forego any evaluation of the IdRef value...
            String remarkText = mapEntry.getValue();
            apData.addElementText(xPath,remarkText);
        }
       
    }

    /**
     * Check to see if this workitem has any business relationship to existing accounts
     * 
     * @param dra -  The database resource agent used to obtain a database connection
     * @param apData - The ap data collection
     * @param workItem - The work item
     * @param securityProfile - The security profile for the currently signed in user
     * @throws APException If the account relationship call throws an exception
     * @throws SQLException If a SQL exception occurs
     */
    protected void addWorkitemRelationshipToAccount(DatabaseResourceAgent dra, APDataCollection apData, IWorkItem workItem, ISecurityProfile securityProfile) throws APException, SQLException {
        try {
            final AccountRelationshipManager relationshipManager;
            final IAccountLookupProvider lookupProvider = AccountRelationshipManager.getAccountLookupProvider();
            // The connection comes from the caller's agent, so the relationship and re-index join
            // the caller's open transaction.
            final Connection connection = dra.getConnection(false);
            List<IAccount> accounts = lookupProvider
                    .getMatchedAccounts(apData, workItem, securityProfile, connection);
    
            // A relationship is added only for exactly one matched account. A null result, no
            // matches, or several matches leave the work item unlinked.
            if (null != accounts && accounts.size() == 1) {
                IAccount account = accounts.iterator().next();
                relationshipManager = new AccountRelationshipManager(dra);
                relationshipManager.addWorkItemRelationshipToAccount(account.getWorkItemId(), workItem.getWorkItemId());
                // reload the account data after the relationship has been added and re-index the account
                APDOMDBManager domManager = new APDOMDBManager(connection);
                // The account data is reloaded after the relationship is added, so the index is
                // rebuilt from the stored state that includes it.
                APDataCollection accountData = domManager.get(account.getWorkItemId().intValue());
                account.setDataCollection(accountData);
                lookupProvider.indexAccount(connection, account);
            }
        } catch (WorkItemException e) {
            LOGGER.logp(Level.SEVERE, "ImportBaseServlet", "addWorkitemRelationshipToAccount", "Account-workitem relationship call caused exception",e);
            throw new APException(e);
        }
    }
}
