package com.quatator.upload;

import com.quatator.agencyconnect.ImportBaseProcessor;
import com.quatator.agencyconnect.ImportDataBundle;
import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessage;
import com.quatator.connect.security.UserCredentials;
import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.ConnectorProcessorFactory;
import com.quatator.connector.ConnectorScope;
import com.quatator.connector.ExecutionData;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.connector.model.Connectors;
import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.data.TransactionDataReader;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.data.corrections.CorrectionOfficer;
import com.quatator.data.corrections.IDynamicCorrectionElementProvider;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.defaults.DefaultsItem;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IFieldAccessMonitor;
import com.quatator.domXML.Index;
import com.quatator.domXML.changemanagement.IdMapBuilder;
import com.quatator.domXML.changemanagement.IdPredicate;
import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.domXML.changemanagement.ids.comprehensive.ComprehensiveIdAttributePreserver;
import com.quatator.domXML.refintegrity.BasicReferentialIntegrityManager;
import com.quatator.domXML.refintegrity.IReferentialIntegrityManager;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleProperty;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.IndexPageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsAgent;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.trandef.validation.threading.ThreadedPrevalidator;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.model.IWorkItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This class manages a temporary data manager to process the contents of the upload XML document.
 * 
 */
public class UploadDataManager implements IDynamicCorrectionElementProvider {
    private static final Logger LOGGER = LoggingManager.getLogger(UploadDataManager.class.getPackage().getName());

    protected DataManager dataManager;
    protected IndexManager indexManager;
    protected APDataCollection input;
    protected ControlData controlData;
    private AgencyConnectConversionStepData stepData;
    private ImportDataBundle importData;
    protected TransactionCorrectionReport transactionCorrectionReport;
    protected TransactionValidationReport finalTransactionValidationReport;
    protected UploadMessageMapper uploadMessageMapper;
    protected CorrectionOfficer correctionOfficer;
    protected ComprehensiveIdAttributePreserver comprehensiveIdAttributePreserver;
    /**
     * Set only when ids are retained, and put back on input and output in executePostDataTransfer.
     * Any of them may be null.
     */
    private IIdAttributePreserver existingIdPreserverOnInput;
    private IIdAttributePreserver existingIdPreserverOnOutput;
    private IFieldAccessMonitor existingFieldMonitorOnInput;
    private IFieldAccessMonitor existingFieldMonitorOnOutput;

    /**
     * Message used during upload correction when a reasonable match was selected by the system.
     */
    private static final ResourceBundleProperty REASONABLE_MATCH_CORRECTION_MSG = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Correction.Default.ReasonableMatch");

    /**
     * Message used during upload correction when a field value was removed because no match could be found.
     */
    private static final ResourceBundleProperty VALUE_REMOVED_CORRECTION_MSG = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Correction.Default.ValueRemoved");

    /**
     * Static fields initialize in textual order, so the two message properties above must stay
     * declared before these two lines. The property-id strings are compile-time constants and work
     * from any position. The message text is resolved once, at class load, and later property
     * changes do not affect these elements.
     */
    private static final Element DEFAULT_BEST_MATCH_CORRECTION_ELEMENT = createDefaultBestMatchElement();
    private static final Element DEFAULT_DELETE_FIELD_CORRECTION_ELEMENT = createDefaultDeleteFieldElement();

    private static final String DEFAULT_BEST_MATCH_MESSAGE_PROP_ID = "DEFAULT_BEST_MATCH_MESSAGE";
    private static final String DEFAULT_DELETE_FIELD_MESSAGE_PROP_ID = "DEFAULT_DELETE_FIELD_MESSAGE";
    private static final String ORIGINAL_DOCUMENT_SYSTEM_OF_RECORD_BASE_PROPERTY_NAME = "original_document_system_of_record";
    private static final String ORIGINAL_DOCUMENT_SYSTEM_OF_RECORD_FRONT_DOOR_DOCUMENT_VALUE = "front_door_document";
    private static final String ORIGINAL_DOCUMENT_SYSTEM_OF_RECORD_CURRENT_DOCUMENT_BEFORE_DATA_CORRECTIONS_VALUE = "current_document_before_data_corrections";

    private static final String ORIGINAL_DOCUMENT_FOR_DATA_TRANSFER_LOG_MSG = "Original document returned for id retention during TDF data transfer: ";
    private static final String ORIGINAL_DOCUMENT_SYSTEM_OF_RECORD_LOG_MSG = "Original document returned for system of record: ";
    public static final String UPLOAD_INPUT_APDATACOLLECTION = "UPLOAD.INPUT.APDATACOLLECTION";
    private static final String UPLOAD_EXECUTE_CONNECTORS = "upload.execute_connectors";
    private static final String UPLOAD_METHOD = "UPLOAD_METHOD";
    private static final String AC_MSG_SEV = "AC_MSG_SEV";

    /**
     * Special command implementation for use in uploading scenarios. Allows access to the security profile of the step
     * data object used for this instance when the connectors require this object.
     */
    public static class ConnectorAPCommand extends APCommand {

        protected AgencyConnectConversionStepData stepData;

        /*
         * (non-Javadoc)
         * @see com.quatator.servlets.base.APCommand#process()
         */
        @Override
        public void process() throws ServletException, IOException {
        }

        /**
         * Initialize this command
         * 
         * @param dm
         * @param ctrlData
         * @param stepData
         */
        public ConnectorAPCommand(DataManager dm, ControlData ctrlData, AgencyConnectConversionStepData stepData) {
            // Binds the control data to the data manager's current page and marks the command as
            // an upload situation. The page must therefore be set on the data manager before
            // construction.
            dataManager = dm;
            controlData = ctrlData;
            this.stepData = stepData;
            page = dm.getPage();
            page.setControlData(controlData);
            setUploadSituationFlag(true, null);
        }

        /*
         * (non-Javadoc)
         * @see com.quatator.servlets.base.APCommand#getSecurityProfile()
         */
        @Override
        public ISecurityProfile getSecurityProfile() {
            // Falls back to the command's own profile when no step data was given.
            if (stepData != null) {
                return stepData.getSecurityProfile();
            }
            return super.getSecurityProfile();
        }

    }

    /**
     * Created once for the class. The message comes from the DEFAULT_BEST_MATCH_MESSAGE
     * application property, else the validation bundle, else the literal text.
     */
    private static Element createDefaultBestMatchElement() {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("condition", "incorrect");

        // try to obtain message from application properties; 
        // if it doesn't exist in application properties, then use the message text from the validation info bundle
        attributes.put("message", getMessageText(DEFAULT_BEST_MATCH_MESSAGE_PROP_ID, ResourceBundleManager.get().getString(REASONABLE_MATCH_CORRECTION_MSG,
                "A reasonable match was selected by the system")));

        return CorrectionElement.createCompliantJDOMBasedCorrectionElement("bestMatch", attributes, null);
    }

    /**
     * Same message lookup order as the best-match element, using DEFAULT_DELETE_FIELD_MESSAGE.
     */
    private static Element createDefaultDeleteFieldElement() {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("condition", "incorrect");

        // try to obtain message from application properties; 
        // if it doesn't exist in application properties, then use the message text from the validation info bundle
        attributes.put("message", getMessageText(DEFAULT_DELETE_FIELD_MESSAGE_PROP_ID, ResourceBundleManager.get().getString(VALUE_REMOVED_CORRECTION_MSG,
                "Value was removed because no reasonable match could be found")));

        return CorrectionElement.createCompliantJDOMBasedCorrectionElement("delete", attributes, null);
    }

    /*
     * returns the message text from the application properties, or the given default text
     */
    private static String getMessageText(String messagePropId, String defaultMessageText) {

        return AppProperties.getAppProperties().getStringProperty(messagePropId, defaultMessageText);
    }

    /**
     * Shared empty result, returned instead of null by getCorrectionMethods.
     */
    private static final CorrectionElement[] NO_CORRECTION_ELEMENTS = new CorrectionElement[0];

    /**
     * Initialize this data mgr
     * 
     * @param dataManager
     * @param input
     * @throws APException
     */
    public UploadDataManager(DataManager dataManager, APDataCollection input) throws APException {
        // Without step data or import data, no connectors run during transfer and no lob code is
        // recorded.
        this(dataManager, input, null, null);
    }

    /**
     * Initialize this data mgr
     * 
     * @param dataManager
     * @param input
     * @param stepData
     * 
     * @throws APException
     */
    public UploadDataManager(DataManager dataManager, APDataCollection input, AgencyConnectConversionStepData stepData) throws APException {
        this.dataManager = dataManager;
        this.indexManager = dataManager.getIndexManager();
        this.input = input;
        // Id attributes on the input are refreshed before any mapping, so the id predicates and
        // source id arrays used during transfer see current values.
        this.input.updateIdAttributes(null, null);
        this.controlData = dataManager.getControlData();
        this.stepData = stepData;
        if (this.stepData != null) {
            // With step data given, the input must carry a lob code.
            this.stepData.setLobCd(input.getLobCode().getCode());
        }
        this.uploadMessageMapper = UploadMessageMapper.create(stepData, this);
    }

    /**
     * Initialize this data mgr with import data
     * 
     * @param dataManager
     * @param input
     * @param stepData
     * @param importData
     * 
     * @throws APException
     */
    public UploadDataManager(DataManager dataManager, APDataCollection input, AgencyConnectConversionStepData stepData,
            ImportDataBundle importData) throws APException {
        // Same setup as the three-argument constructor plus importData, which is what enables
        // AC_MSG_SEV storage and connector execution.
        this.importData = importData;
        this.dataManager = dataManager;
        this.indexManager = dataManager.getIndexManager();
        this.input = input;
        this.input.updateIdAttributes(null, null);
        this.controlData = dataManager.getControlData();
        this.stepData = stepData;
        if (this.stepData != null) {
            this.stepData.setLobCd(input.getLobCode().getCode());
        }
        this.uploadMessageMapper = UploadMessageMapper.create(stepData, this);
    }

    private void setAPDataCollectionOnCollectionProcessor(APDataCollection apData) {
        dataManager.getDataCollectionProcessor().setAPDataCollection(apData);
    }

    /**
     * Migrate to a transaction.
     * 
     * @param transaction transaction to transfer data to
     * @return the transferred data collection
     * @throws APException if operation fails
     */
    public APDataCollection create(Transaction transaction) throws APException {
        return create(transaction, false);
    }

    /**
     * Analyze the incoming xml document and establish the appropriate preconditions.
     * 
     * @param transaction the transaction used to migrate the data
     * @throws APException if the pre-conditions could not be properly established
     */
    protected void establishPreConditions(Transaction transaction) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".establishPreConditions");
        try {

            // if the preconditions have yet to be established
            if (!PreConditionsStore.hasPreConditions() && transaction.getTransactionDefinitionProvider() != null) {
                // Preconditions are established only once. If the store already has them, or the
                // transaction has no definition provider, nothing changes, including the
                // TRANSACTION_NAME entry.
                controlData.put("TRANSACTION_NAME", transaction.getId());

                // create a new preconditions agent and initialize the pre conditions.
                PreConditionsAgent pcAgent = new PreConditionsAgent(controlData, null, null);
                pcAgent.initPreConditions(input, stepData);

                PreConditions preConditions = pcAgent.getPreConditions();
                if (preConditions != null) {
                    // The preconditions share this manager's index manager and are flagged for
                    // upload writer mode. The operation type is set only when step data is
                    // present.
                    preConditions.setIndexManager(this.indexManager);
                    preConditions.setInUploadWriterMode(IWebsharedConstants.TRUE);
                    if (null != stepData) {
                        preConditions.setUploadWriterOperationType(stepData.getOperation().getType());
                    }
                }
            }
        }
        finally {
            perfObject.stop();
        }
    }
    
    /**
     * If we have a work item context ensure we overwrite it with the newly created APDataCollection
     * and ensure we maintain the previous as the revert point for any proposals. 
     * <p>
     * Importing data results in a new apdatacollection is it is imperative we update the WIC and product model
     * collection if present. 
     * @param dataCollection this should generally be the newly created data collection
     */
    protected APDataCollection establishWorkItemContext(APDataCollection dataCollection ) {
        // Returns the collection that was on the work item context before the swap, or null when
        // there is no context. create passes that value back in to undo the swap.
        APDataCollection originalDataCollectionOnWorkItemContext = null;
        
        // if we have a work item context, ensure it is updated with this new data collection.
        if(WorkItemContextStore.isPresent()){
            LOGGER.info("Setting up restore point data collection from work item context.");
            originalDataCollectionOnWorkItemContext = WorkItemContextStore.get().getDataCollection();
            
            LOGGER.info("Overwriting data collection on work item context and work item to output data collection.");
            WorkItemContext workItemContext = WorkItemContextStore.get();
            workItemContext.setDataCollection(dataCollection);
            IWorkItem workItem = workItemContext.getWorkItem();
            if( workItem != null ){
                workItem.setDataCollection(dataCollection);
            }
        }
        
        return originalDataCollectionOnWorkItemContext;
    }

    /**
     * Migrate to a transaction.
     * 
     * @param transaction transaction to migrate to
     * @param retainIdAttributes whether or not an id preservation mechanism should be enabled
     *        during the data migration, if one exists (preferable)
     * @param applyMyDefault true when apply my default apply to all fields
     * @return the transferred data collection
     * @throws APException if operation fails
     */
    public APDataCollection create(Transaction transaction, boolean retainIdAttributes, boolean applyMyDefault) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".create");
        APDataCollection restoreDataCollectionOnWorkItemContext = null;
        try {

            // obtain an analysis of the incoming data
            establishPreConditions(transaction);
            // This reads the input's original document, so it must run before
            // executePreDataTransfer, which sets that document to null on the input.
            APDataCollection output = createOutputDataCollection(transaction, retainIdAttributes);

            // While the transfer steps run, the work item context and its work item point at the
            // output.
            restoreDataCollectionOnWorkItemContext = establishWorkItemContext(output);

            executePreDataTransfer(output, transaction, retainIdAttributes);
            executeDataTransfer(output, transaction, retainIdAttributes, applyMyDefault);
            executePostDataTransfer(output, transaction, retainIdAttributes);
            // Runs after post transfer so the id attributes set there are checked. Duplicates
            // throw, and the output is not returned.
            verifyDataCollection(output);

            return output;
        }
        finally {
            // The context is restored only when it held a collection before the swap; if it held
            // none, the output stays on it.
            if(( restoreDataCollectionOnWorkItemContext != null ) && 
               ImportBaseProcessor.getImportDataBundle() == null ) {
                // If we get here and this was called from ImportBaseProcessor then the work item context will
                // be reset by that method  
                LOGGER.info("Restoring data collection on work item context and work item instances.");
                establishWorkItemContext(restoreDataCollectionOnWorkItemContext);
            }
            perfObject.stop();
        }
    }

    /**
     * Migrate to a transaction.
     * 
     * @param transaction transaction to migrate to
     * @param retainIdAttributes whether or not an id preservation mechanism should be enabled
     *        during the data migration, if one exists (preferable)
     * 
     * @return the transferred data collection
     * @throws APException if operation fails
     */
    public APDataCollection create(Transaction transaction, boolean retainIdAttributes) throws APException {
        return create(transaction, retainIdAttributes, false);
    }

    /**
     * Creates the data collection to which data will be transferred
     * 
     * @param transaction
     * @param retainIdAttributes
     * @return the output data collection
     * @throws APException
     */
    protected APDataCollection createOutputDataCollection(Transaction transaction, boolean retainIdAttributes) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".createOutputDataCollection");
        try {
            // The output takes the input's name, lob code, id and persisted flag, so its document
            // can replace the input's document in place.
            APDataCollection output = APDOMFactory.createDataCollection(this.input.getName());
            // Captured here while the input still has its original document. The value is null
            // when ids are not retained.
            output.setOriginalDocument(getOriginalDocumentInPrepForTDFBasedDataTransfer(transaction, retainIdAttributes), false);
            long lastUsedUIDValue = this.input.getLastUsedUIDValue();
            // The output continues from the input's last used uid value rather than starting from
            // its own.
            output.setLastUsedUIDValue(lastUsedUIDValue);
            output.setLobCode(input.getLobCode());
            output.setId(this.input.getId());
            output.setIsPersisted(this.input.getIsPersisted());
            return output;
        }
        finally {
            perfObject.stop();
        }
    }

    /**
     * Executed prior to the actual migration of the data
     * 
     * @param output
     * @param transaction
     * @param retainIdAttributes
     * @throws APException
     */
    protected void executePreDataTransfer(APDataCollection output, Transaction transaction, boolean retainIdAttributes) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".executePreDataTransfer");
        try {
            // ensures the input document is in a ready-to-transfer state
            // at present, it ensure the patch ids in the doc are ungapped (if any exist)
            // so that the id array values created from index manager match what is in the data
            // for the document hierarchy
            this.executePreDataTransferReferentialIntegrity();

            // set the input's original doc to null so it does not automatically propagate its
            // original doc as the output's document
            input.setOriginalDocument(null, false);

            if (retainIdAttributes) {
                // Installed on both collections. The preserver and field monitor previously on
                // each are saved so executePostDataTransfer can put them back.
                this.comprehensiveIdAttributePreserver = createComprehensiveIdRetentionAlgorithm(output, transaction);

                this.existingIdPreserverOnInput = input.setIdPreserver(this.comprehensiveIdAttributePreserver);
                output.setAutoMaintainIDAttributes(true);
                this.existingIdPreserverOnOutput = output.setIdPreserver(this.comprehensiveIdAttributePreserver);

                this.existingFieldMonitorOnInput = input.setFieldAccessMonitor(this.comprehensiveIdAttributePreserver);
                this.existingFieldMonitorOnOutput = output.setFieldAccessMonitor(this.comprehensiveIdAttributePreserver);
            }
        }
        finally {
            perfObject.stop();
        }
    }

    /**
     * Executed before the main data transfer routine to execute any required data fix-up on the input data collection.
     * 
     * @throws APException
     */
    protected void executePreDataTransferReferentialIntegrity() throws APException {
        IReferentialIntegrityManager referentialIntegrityMgr
                = new BasicReferentialIntegrityManager(false, false, true, false);
        referentialIntegrityMgr.apply(input);
    }

    /**
     * Executed to create the ID retention algorithm to be used for this data transfer, if one is required.
     */
    protected ComprehensiveIdAttributePreserver createComprehensiveIdRetentionAlgorithm(APDataCollection output, Transaction transaction) {
        // Subclasses may supply a different preserver over the same input and output; the base
        // implementation ignores the transaction.
        return new ComprehensiveIdAttributePreserver(this.input, output);
    }
    
    /**
     * Migrates source data collection to target data collection along the transaction's page family structure.
     * Executes display connectors between moving to each page.
     *
     * @param output
     * @param transaction
     * @param retainIdAttributes
     * @throws APException
     */
    protected void executeDataTransfer(APDataCollection output, Transaction transaction, boolean retainIdAttributes) throws APException {
        executeDataTransfer(output, transaction, retainIdAttributes, false);
    }
    
    /**
     * Migrates source data collection to target data collection along the transaction's page family structure.
     * Executes display connectors between moving to each page.
     *
     * @param output
     * @param transaction
     * @param retainIdAttributes
     * @param applyMyDefault true when apply my default apply to all fields
     * @throws APException
     */
    protected void executeDataTransfer(APDataCollection output, Transaction transaction, boolean retainIdAttributes, boolean applyMyDefault)
            throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".executeDataTransfer");
        // Both flags start true so the first pass of the default loop is entered.
        boolean updatePage = true;
        boolean updateAllPage = true;
        // The property defaults to true, which lets pages whose defaults changed data be restaged
        // and the page list walked again.
        boolean applyDefaultToInitialExcludes
                = AppProperties.getAppProperties().getTrueFalseBooleanProperty("apply_my_default_to_initial_exclude_pages_and_fields", true);
        try {
            Integer agencyConnectSeverity = null;
            // Connectors run only when an import bundle carries AC_MSG_SEV; create itself does not
            // store it. A null severity transfers the data without any display or process
            // connectors.
            if (null != importData) {
                agencyConnectSeverity = (Integer) importData.getPropertyValue(AC_MSG_SEV);
            }
            if (applyMyDefault) {
                // a page whose defaults changed data is reprocessed, and the page list is read again from the next page on
                for (int pageIx = 0; updateAllPage; pageIx++) {
                    updateAllPage = false;
                    Page[] pages = transaction.getAllPages();
                    TransactionDataReader tdr = TransactionDataReader.create(transaction.getId(), dataManager, input, 3);
                    int pageSize = pages.length;
                    while (pageIx < pageSize) {
                        Page page = pages[pageIx];
                        updatePage = true;
                        if (null != agencyConnectSeverity && page.containsConnectorsOrInstructions(Connectors.Type.display)
                                && shouldExecuteConnectors(output, page, Connectors.Type.display)) {
                            // Display connectors run before the page's data is read, and they are
                            // not run again when the page is restaged.
                            boolean displayConnectorsPassed = executeDisplayConnectors(output, transaction, page, agencyConnectSeverity);
                            if (!displayConnectorsPassed) {
                                LOGGER.log(Level.INFO, "Connectors did not run clean for page " + page.getId());
                                // A failed connector run ends the whole transfer, and the
                                // remaining pages are not transferred. The finally block still
                                // stops the timer.
                                return;
                            }
                        }
                        while (updatePage) {
                            updatePage = false;
                            PageDataContainer pageDataContainer = tdr.read(page);
                            if (pageDataContainer != null) {
                                // Only non-roster aggregates can report a change here.
                                boolean needUpdatePage = updateMyDefaultValue(output, pageDataContainer, applyMyDefault);
                                if (applyDefaultToInitialExcludes) {
                                    // updatePage was just reset to false, so this simply takes
                                    // needUpdatePage. With the property off, a page is never
                                    // restaged and the default loop makes a single pass.
                                    updatePage = (!updatePage) ? needUpdatePage : updatePage;
                                }
                                if (updatePage) {
                                    updateAllPage = true;
                                }
                                // Process connectors run after every staging of the page, so a
                                // restaged page runs them again.
                                if (null != agencyConnectSeverity && page.containsConnectorsOrInstructions(Connectors.Type.process)
                                        && shouldExecuteConnectors(output, page, Connectors.Type.process)) {
                                    boolean processConnectorsPassed
                                            = executeProcessConnectors(output, transaction, page, pageDataContainer, agencyConnectSeverity);
                                    if (!processConnectorsPassed) {
                                        LOGGER.log(Level.INFO, "Connectors did not run clean for page " + page.getId());
                                        return;
                                    }
                                }
                            }
                        }
                        if (updateAllPage) {
                            break;
                        }
                        pageIx++;
                    }
                } 
            }
            else {
                // Single pass without defaults: each page is read once, staged through update,
                // then given its process connectors.
                Page[] pages = transaction.getAllPages();
                TransactionDataReader tdr = TransactionDataReader.create(transaction.getId(), dataManager, input, 3);
                for (int pageIx = 0; pageIx < pages.length; ++pageIx) {
                    Page page = pages[pageIx];
                    if (null != agencyConnectSeverity && page.containsConnectorsOrInstructions(Connectors.Type.display)
                            && shouldExecuteConnectors(output, page, Connectors.Type.display)) {
                        boolean displayConnectorsPassed = executeDisplayConnectors(output, transaction, page, agencyConnectSeverity);
                        if (!displayConnectorsPassed) {
                            LOGGER.log(Level.INFO, "Connectors did not run clean for page " + page.getId());
                            // Leaving the loop here also leaves this page's data untransferred and
                            // skips all later pages.
                            break;
                        }
                    }
                    PageDataContainer pageDataContainer = tdr.read(page);
                    if (pageDataContainer != null) {
                        update(output, pageDataContainer);
                        if (null != agencyConnectSeverity && page.containsConnectorsOrInstructions(Connectors.Type.process)
                                && shouldExecuteConnectors(output, page, Connectors.Type.process)) {
                            boolean processConnectorsPassed
                                    = executeProcessConnectors(output, transaction, page, pageDataContainer, agencyConnectSeverity);
                            if (!processConnectorsPassed) {
                                LOGGER.log(Level.INFO, "Connectors did not run clean for page " + page.getId());
                                // The page's data is already staged; only later pages are skipped.
                                break;
                            }
                        }
                    }
                }
            }
        }
        finally {
            perfObject.stop();
        }
    }

    /**
     * Writes my default value (if applyMyDefault is true) to fields that have no value
     * and then migrates transactions based on the pages on the input document to the output document using the
     * new input and output models.
     *
     * @param output
     * @param pageDataContainer
     * @param applyMyDefault
     * @return true when a value changed on a non roster based page
     * @throws APException
     */
    protected boolean updateMyDefaultValue(APDataCollection output, PageDataContainer pageDataContainer, boolean applyMyDefault) throws APException {
        // A null page container changes nothing and reports no change.
        if (pageDataContainer == null) {
            return false;
        }
        this.setAPDataCollectionOnCollectionProcessor(output);
        boolean hasValueChange = false;
        AggregateDataContainer[] aggregateDataContainers = pageDataContainer.getAggregateDataContainers();
        IIdAttributePreserver idPreserver = output.getIdPreserver();
        // hasValueChange is assigned per aggregate rather than accumulated, so the result is that
        // of the last non-roster aggregate whose fields were not all empty.
        for (AggregateDataContainer aggregateDataContainer : aggregateDataContainers) {
            HTMLDataContainer htmlDataContainer = aggregateDataContainer.getHTMLDataContainer();
            dataManager.setHTMLDataContainer(htmlDataContainer);
            // Screen input is loaded for every aggregate, but staging below is skipped when all
            // loaded fields are empty.
            dataManager.getDataCollectionProcessor().loadScreenInput(htmlDataContainer, true, applyMyDefault);
            boolean isRosterBased = pageDataContainer.isRosterBased();
            // determine index array, set at this point for use in apdc routines as well. For NON
            // roster based pages, this will return null, but still set the index manager to the
            // correct index state
            int[] targetIndices = determineTargetIdArray(output, pageDataContainer, aggregateDataContainer);

            if (idPreserver != null && idPreserver.requiresContext()) {
                // make sure idpreserver has correct context
                // pass context up to the preserver to enable it to maintain proper source and target mappings
                idPreserver.setIndices(aggregateDataContainer.getRosterPath(), aggregateDataContainer.getSourceIdArray(), targetIndices);
            }
            if (!dataManager.getDataCollectionProcessor().checkIfFieldsEmpty()) {
                if (!isRosterBased) {
                    hasValueChange = dataManager.executeDataStagingForModification(IWebsharedConstants.DATA_ACCESS_TYPE_UPDATE, applyMyDefault);
                }
                else {
                    dataManager.executeDataStagingForModification(IWebsharedConstants.DATA_ACCESS_TYPE_INSERT);
                }
            }
        }
        return hasValueChange;
    }

    /**
     * Determine if connectors should be executed. Allows the universe of system apis to add/remove custom logic to disable or
     * enable connectors during upload.
     * 
     * @param output
     * @param page
     * @param type - type of connector to run in this display round, so that implementors may make filtering decisions
     * @return true if connectors should be executed
     */
    protected boolean shouldExecuteConnectors(APDataCollection output, Page page, Connectors.Type type) {
        // The page and type are ignored here, so the property, which defaults to true, applies
        // equally to display and process rounds.
        return AppProperties.getAppProperties().getTrueFalseBooleanProperty(UPLOAD_EXECUTE_CONNECTORS, true);
    }

    /**
     * Execute the display connectors for the given page.
     * 
     * @param output
     * @param transaction
     * @param page
     * @param agencyConnectSeverity
     * @return true if the connectors ran clean
     * @throws APException
     */
    protected boolean executeDisplayConnectors(APDataCollection output, Transaction transaction, Page page, int agencyConnectSeverity)
            throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(UploadDataManager.class.getName() + ".executeDisplayConnectors");
        try {
            ConnectorDataBundle dataBundle = makeUploadConnectorDataBundle(transaction, page, output, IWebsharedConstants.DATA_ACCESS_TYPE_READ,
                    true);
            controlData.put("PAGE_NAME", page.getId());
            // Prevalidator mode, switched on by updateInputDataCollectionInPlace, is turned off
            // for connector runs and is not switched back on in this method.
            controlData.setFlag("preValidatorModeOn", false);
            APCommand cmd = dataBundle.getAPCommand();
            boolean stepsPassed = true;
            // Roster pages are prevalidated with the bundle's command before their display
            // connectors run.
            if (page.isRoster()) {

                int issuesCnt = ThreadedPrevalidator.runPrevalidation(cmd, output);
                if (issuesCnt > 0) {
                    stepsPassed = false;
                }
            }
            IConnectorProcessor connectorProcessor = ConnectorProcessorFactory.create(page, dataBundle, true, false, true);

            stepsPassed = connectorProcessor.run() && stepsPassed;
            // Messages and attachments are transferred whether or not the run passed.
            uploadMessageMapper.transfer(connectorProcessor, agencyConnectSeverity);
            uploadMessageMapper.trasferAttachments(dataBundle, this.stepData);
            controlData.remove("PAGE_NAME");

            return stepsPassed;
        }
        finally {
            perfObject.stop();
        }
    }

    /**
     * Execute the process connectors for the given page.
     * 
     * @param output
     * @param transaction
     * @param page
     * @param pageDataContainer
     * @param agencyConnectSeverity
     * @return true if all connectors ran clean
     * @throws APException
     */
    protected boolean executeProcessConnectors(APDataCollection output, Transaction transaction, Page page, PageDataContainer pageDataContainer,
            int agencyConnectSeverity) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(UploadDataManager.class.getName() + ".executeProcessConnectors");
        try {
            ConnectorDataBundle dataBundle = makeUploadConnectorDataBundle(transaction, page, output,
                    page.isRoster() ? IWebsharedConstants.DATA_ACCESS_TYPE_INSERT : IWebsharedConstants.DATA_ACCESS_TYPE_UPDATE, false);
            dataBundle.setConnectorScopeFilter(ConnectorScope.AGGREGATE);
            controlData.put("PAGE_NAME", page.getId());
            controlData.setFlag("preValidatorModeOn", false);

            boolean allconnectorsPassed = true;
            // Roster pages with a roster element first run aggregate-scoped connectors once per
            // roster entry. The first failing entry ends the page with false and skips the
            // page-scoped run.
            if (page.isRoster() && page.getRosterPageElement() != null) {
                allconnectorsPassed = this.executeProcessConnectorsForRosterEntry(dataBundle, page, pageDataContainer, agencyConnectSeverity);
                if (!allconnectorsPassed) {
                    return false;
                }
            }

            // execute non roster specific connectors
            dataBundle = makeUploadConnectorDataBundle(transaction, page, output,
                    page.isRoster() ? IWebsharedConstants.DATA_ACCESS_NO_CHANGE : IWebsharedConstants.DATA_ACCESS_TYPE_UPDATE, false);
            dataBundle.setConnectorScopeFilter(ConnectorScope.PAGE);
            IConnectorProcessor connectorProcessor = ConnectorProcessorFactory.create(page, dataBundle, false, false, false);

            allconnectorsPassed = connectorProcessor.run();
            uploadMessageMapper.transfer(connectorProcessor, agencyConnectSeverity);
            uploadMessageMapper.trasferAttachments(dataBundle, this.stepData);
            controlData.remove("PAGE_NAME");
            return allconnectorsPassed;
        }
        finally {
            perfObject.stop();
        }
    }

    /**
     * Runs aggregate-scoped connectors for each roster entry in turn, pointing the index manager
     * at that entry's source id array. Requires stepData.
     */
    protected boolean executeProcessConnectorsForRosterEntry(ConnectorDataBundle dataBundle, Page page, PageDataContainer pageDataContainer,
            int agencyConnectSeverity) throws APException {
        for (AggregateDataContainer aggDc : pageDataContainer.getAggregateDataContainers()) {
            HTMLDataContainer htmlDC = aggDc.getHTMLDataContainer();
            // Each entry is presented as an Add, unlike the Continue used for the page-level
            // container.
            htmlDC.setValue("NEXT", "Add");
            htmlDC.setValue(UPLOAD_METHOD, this.stepData.getOperation().getType());

            dataBundle.put("HTML_DATA_CONTAINER", htmlDC);
            dataBundle.put("DATA_ACCESS_TYPE", IWebsharedConstants.DATA_ACCESS_TYPE_INSERT);
            ControlData ctrlData = dataBundle.getControlData();
            ctrlData.put("DATA_ACCESS_TYPE", IWebsharedConstants.DATA_ACCESS_TYPE_INSERT);
            IndexManager indManager = dataBundle.getDataManager().getIndexManager();
            indManager.setCurrentIdArray(aggDc.getRosterPath(), aggDc.getIndex().getIdArray());
            IConnectorProcessor connectorProcessor = ConnectorProcessorFactory.create(page, dataBundle, false, false, false);
            boolean stepPassed = connectorProcessor.run();
            uploadMessageMapper.transfer(connectorProcessor, agencyConnectSeverity);
            uploadMessageMapper.trasferAttachments(dataBundle, this.stepData);
            // Messages and attachments of a failing entry are transferred before the loop stops.
            if (!stepPassed) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the bundle that connectors read. The shared controlData is updated as a side effect
     * and stays changed after the call.
     */
    protected ConnectorDataBundle makeUploadConnectorDataBundle(Transaction transaction, Page page, APDataCollection output, int dataAccessType,
            boolean displayMode) {
        ConnectorDataBundle dataBundle = new ConnectorDataBundle();
        // importData, its work item and stepData are used without checks. Connector paths are
        // reached only when importData is non-null, so stepData must also be supplied whenever
        // importData is.
        IWorkItem workItem = this.importData.getWorkItem();
        this.controlData.put("WORKITEMID", workItem.getWorkItemId().intValue());
        this.controlData.setWorkItem(workItem);
        this.controlData.put("DATA_ACCESS_TYPE", dataAccessType);
        this.controlData.put("TRANSACTION_NAME", transaction.getId());
        this.controlData.put("PAGE_NAME", page.getId());
        this.controlData.setFlag("UPLOAD_SITUATION", true);

        // Must precede the command construction, which takes its page from the data manager.
        this.dataManager.setPage(page);
        APCommand apCommand = new ConnectorAPCommand(this.dataManager, this.controlData, this.stepData);
        // allow the connector to get at the input APDataCollection
        dataBundle.put(UPLOAD_INPUT_APDATACOLLECTION, this.input);
        // allow the connector to get at the target APDataCollection
        dataBundle.put("APDATACOLLECTION", output);
        dataBundle.put("CONTROL_DATA", this.controlData);
        HTMLDataContainer htmlDC = new HTMLDataContainer();
        htmlDC.setValue("NEXT", "Continue");
        htmlDC.setValue(UPLOAD_METHOD, this.stepData.getOperation().getType());

        dataBundle.put("UPLOAD", "true");
        // UPLOAD_METHOD is put in the bundle only for these two operation types; any other type
        // leaves it absent.
        if (this.stepData.getOperation().getType().equals("RealtimeRating")) {
            dataBundle.put(UPLOAD_METHOD, ExecutionData.RUNTIME_ACTION_UPLOAD_REALTIMERATING);
        }
        else if (this.stepData.getOperation().getType().equals("Bridge")) {
            dataBundle.put(UPLOAD_METHOD, ExecutionData.RUNTIME_ACTION_UPLOAD_BRIDGE);
        }
        dataBundle.put("HTML_DATA_CONTAINER", htmlDC);
        dataBundle.put("PAGE", page);
        dataBundle.put("DATA_ACCESS_TYPE", dataAccessType);
        controlData.put("DATA_ACCESS_TYPE", dataAccessType);
        dataBundle.put("APCOMMAND", apCommand);
        String method = displayMode ? "Display" : "Process";
        dataBundle.put("METHOD", method);
        return dataBundle;
    }

    /**
     * Executed after the migration of data into the target data collection.
     * 
     * @param output
     * @param transaction
     * @param retainIdAttributes
     * @throws APException
     */
    protected void executePostDataTransfer(APDataCollection output, Transaction transaction, boolean retainIdAttributes) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".executePostDataTransfer");
        try {
            // now that data transfer is complete, ensure index manager is reset
            // prior to running data correction
            this.indexManager.clear();

            this.executePostDataTransferReferentialIntegrity(output);

            // must go first, so that ids are restored PRIOR to any corrections which set the
            // original doc on the apdc directly
            if (retainIdAttributes) {
                output.accept(this.comprehensiveIdAttributePreserver.getOriginalDocumentSourcedIdAttributePreserver());
                LOGGER.info(this.comprehensiveIdAttributePreserver.toString());

                // restore existing id attribute preserver, if one was present; then detach all id algorithms
                this.input.setIdPreserver(this.existingIdPreserverOnInput);
                this.input.setFieldAccessMonitor(this.existingFieldMonitorOnInput);
                output.setIdPreserver(this.existingIdPreserverOnOutput);
                output.setFieldAccessMonitor(this.existingFieldMonitorOnOutput);
            }

            if (transaction.supportsOriginalValues()) {
                output.setAutoMaintainIDAttributes(true);

                // ensure the attribute '@_uid' on the output collection is an accurate reflection
                // of the document id values that exist in the document prior to running data correction
                // It is prior to data correction in order to provide a stable basis of reference
                // for those algorithms that inject their own patch ids via ids=""
                if (!retainIdAttributes) {
                    // Without retained ids, the value copied from the input in
                    // createOutputDataCollection is dropped before the id attributes are updated.
                    output.setLastUsedUIDValue(0);
                }

                output.updateIdAttributes(null, null);
            }

            // Set last, after id restoration and the id attribute update, so the system-of-record
            // document reflects both.
            output.setOriginalDocument(getOriginalDocumentSystemOfRecord(transaction, output, retainIdAttributes), false);
        }
        finally {
            perfObject.stop();
        }
    }

    /**
     * Executed after the migration of data into the target data collection.
     * 
     * @param output
     * @throws APException
     */
    protected void executePostDataTransferReferentialIntegrity(APDataCollection output) throws APException {
        this.dataManager.getDataCollectionProcessor().setAPDataCollection(output);
        this.dataManager.maintainReferentialIntegrity(IWebsharedConstants.DATA_ACCESS_NO_CHANGE);
    }

    /**
     * Executed to verify the state of the given data collection after the migration and all post-processing of the migration has occurred
     * 
     * @param dataCollection
     * @throws APException when the data collection has a state that is not valid
     */
    protected void verifyDataCollection(APDataCollection dataCollection) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".verifyDataCollection");
        try {
            IdMapBuilder mapBuilder = new IdMapBuilder(dataCollection);
            if (mapBuilder.hasElementPathsWithDuplicateIds()) {
                throw new APException(
                        "Data collection contains one or more element paths with duplicate id values. Id values must be unique within a document.");
            }
        }
        finally {
            perfObject.stop();
        }
    }

    /**
     * Migration has occurred. All that remains is to determine what should be set as the original document for the data collection
     * that is generated due to this migration process.
     * 
     * @return null if the transaction does not support original values; in null is not returned, it is either a clone of the current doc
     *         or it is a reference to the output's original document, based on the value of the
     *         original_document_system_of_record as defined for the transaction
     * @throws APException
     */
    protected Document getOriginalDocumentSystemOfRecord(Transaction transaction, APDataCollection dataCollectionAfterUploadDataManagerRan,
            boolean retainIdAttributes) throws APException {
        if (!transaction.supportsOriginalValues()) {
            LOGGER.info(ORIGINAL_DOCUMENT_SYSTEM_OF_RECORD_LOG_MSG + " null due to the fact the transaction/application "
                    + "does not support original values.");
            return null;
        }

        // An unset designation falls back to current_document_before_data_corrections.
        String originalDocumentDesignation = transaction.getTranLOBAppStringBasedPropertyValue(ORIGINAL_DOCUMENT_SYSTEM_OF_RECORD_BASE_PROPERTY_NAME,
                ORIGINAL_DOCUMENT_SYSTEM_OF_RECORD_CURRENT_DOCUMENT_BEFORE_DATA_CORRECTIONS_VALUE);

        // front_door_document is honoured only when ids were retained and the output has an
        // original document. Otherwise the current document is cloned, even for that designation.
        if (ORIGINAL_DOCUMENT_SYSTEM_OF_RECORD_FRONT_DOOR_DOCUMENT_VALUE.equals(originalDocumentDesignation) && dataCollectionAfterUploadDataManagerRan.hasOriginalDocument()
                && retainIdAttributes) {
            LOGGER.info(ORIGINAL_DOCUMENT_SYSTEM_OF_RECORD_LOG_MSG + ORIGINAL_DOCUMENT_SYSTEM_OF_RECORD_FRONT_DOOR_DOCUMENT_VALUE);
            return dataCollectionAfterUploadDataManagerRan.getDocument(APDataCollection.VIEW_ORIGINAL);
        }

        LOGGER.info(ORIGINAL_DOCUMENT_SYSTEM_OF_RECORD_LOG_MSG + originalDocumentDesignation);
        // A clone, so later corrections on the current document leave the system-of-record copy
        // unchanged.
        return dataCollectionAfterUploadDataManagerRan.getCurrentDocument().clone();
    }

    /**
     * Only when ids are retained: the input's existing original document is preferred, otherwise a
     * clone of its current document is used. Otherwise null is returned, and the output starts
     * without an original document.
     */
    protected Document getOriginalDocumentInPrepForTDFBasedDataTransfer(Transaction transaction, boolean retainIdAttributes) {
        if (retainIdAttributes) {
            if (this.input.hasOriginalDocument()) {
                LOGGER.info(ORIGINAL_DOCUMENT_FOR_DATA_TRANSFER_LOG_MSG + " original document currently available on the input document");
                return this.input.getDocument(APDataCollection.VIEW_ORIGINAL);
            }

            LOGGER.info(ORIGINAL_DOCUMENT_FOR_DATA_TRANSFER_LOG_MSG + " clone of the current document currently available on the input document");
            return this.input.getCurrentDocument().clone();
        }

        LOGGER.info(ORIGINAL_DOCUMENT_FOR_DATA_TRANSFER_LOG_MSG + " null");
        return null;
    }

    /**
     * Run data correction using the new transaction report paradigm with support for proposals
     * 
     * @param transaction
     * @param agencyConnectMessageSeverity
     * @return the data correction report which can be iterated. Can be null
     * @throws APException
     */
    protected TransactionCorrectionReport runDataCorrection(Transaction transaction, int agencyConnectMessageSeverity) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".runDataCorrection");
        try {
            LOGGER.info("Running data correction for transaction id: '" + transaction.getId() + "'");
            this.correctionOfficer = createCorrectionOfficer(transaction);
            // Default user id, used when there is no step data or it has no credentials.
            String userId = "uploaddatamgr";
            if (this.stepData != null) {
                UserCredentials userCredentials = this.stepData.getUserCredentials();
                if (userCredentials != null) {
                    userId = userCredentials.getUserId();
                }
            }
            // Validation report messages are mapped with the given severity; the correction
            // report's messages follow without one.
            this.finalTransactionValidationReport = this.correctionOfficer.runInitialReportAndMakeCorrections(userId);
            this.uploadMessageMapper.transfer(this.finalTransactionValidationReport, agencyConnectMessageSeverity);
            TransactionCorrectionReport tcr = this.correctionOfficer.getTransactionCorrectionReport();
            // transfer the transaction and correction report messages
            this.uploadMessageMapper.transfer(tcr);

            if (LOGGER.isLoggable(Level.FINE)) {

                LOGGER.fine(tcr.toString());
                LOGGER.fine(this.finalTransactionValidationReport.toString());

            }

            return tcr;
        }
        finally {
            perfObject.stop();
        }
    }

    /**
     * Factory method to allow subclass implementations to replace the type of correction officer used. Opportunity to substitute an
     * alternative instance for a self report solution (or any other conceivable variation).
     * 
     * @return the correction officer
     * @throws APException
     */
    protected CorrectionOfficer createCorrectionOfficer(Transaction transaction) throws APException {

        // Built over this.input. When called from updateInputDataCollectionInPlace, the input
        // already holds the transferred document.
        TransactionDataContainer sourceDataContainer = new TransactionDataContainer(dataManager, this.input, transaction);
        return new CorrectionOfficer(sourceDataContainer, this.getDefaultsItem(), this.getDynamicCorrectionElementProvider());
    }

    /**
     * This method is used to retrieve an implicit 'bestMatch' correction element to be applied to
     * any failing field for which no corrections are provided by the domain transaction/application.
     * 
     * @return a {@link Element} representing {@code 'bestMatch'} correction, or {@code null} if upload correction fallback is not supported
     */
    protected Element getImplicitBestMatchCorrectionElement() {

        // Shared static element. A subclass may return null to turn off all fallback corrections
        // in getCorrectionMethods.
        return DEFAULT_BEST_MATCH_CORRECTION_ELEMENT;
    }

    /**
     * This method is used to retrieve an implicit 'delete' correction element to be applied to
     * any failing field for which no corrections can be provided by the domain transaction/application.
     * 
     * @return a {@link Element} representing {@code 'delete'} correction, or {@code null} if upload correction fallback is not supported
     */
    protected Element getImplicitDefaultFieldCorrectionElement() {

        // A null here keeps only the bestMatch fallback.
        return DEFAULT_DELETE_FIELD_CORRECTION_ELEMENT;
    }

    /**
     * Subclass should override to implement the defaults item when one is on hand.
     * 
     * @return the defaults item, or null if non is present or used.
     */
    protected DefaultsItem getDefaultsItem() {

        return null;
    }

    /**
     * <p>
     * Parses and transfers the data specified in the input apdatacollection into the output apdatacollection which is then set back into
     * the input apdatacollection.
     * </p>
     * <p>
     * The results of a validation and any data correction (if any are applicable) is stored.
     * </p>
     * <p>
     * Whether or not an id preservation mechanism will be used to save the id values that currently exist then restore them (either with
     * renumbering or from a source) will depend on the value provided.
     * </p>
     * 
     * @param transaction the target transaction to which the data will be migrated
     * @param runDataCorrection if true, the intial validation of the data will run and then data correction will be invoked if configured.
     *        the results will be available for review in the transactionCorrectionReport instance
     * @param retainIdAttributes whether or not an id preservation mechanism should be enabled during the data migration, if one exists
     *        (preferable)
     * @throws APException
     */
    public void updateInputDataCollectionInPlace(Transaction transaction, boolean runDataCorrection, boolean retainIdAttributes)
            throws APException {
        updateInputDataCollectionInPlace(transaction, runDataCorrection, retainIdAttributes, AgencyConnectStatusMessage.SEVERITY_WARNING);
    }

    public void updateInputDataCollectionInPlace(Transaction transaction) throws APException {
        // Runs data correction only if the transaction supports upload data correction, and does
        // not retain ids.
        updateInputDataCollectionInPlace(transaction, transaction.supportsUploadDataCorrection(), false);
    }

    /**
     * Parses and transfers the data specified in the input apdatacollection into the output apdatacollection which is then set back into
     * the input apdatacollection.
     * The results of a validation and any data correction (if any are applicable) is stored.
     * Should be applied my default apply to all pages, and all fields including initial exclude one.
     *
     * @param transaction
     * @param runDataCorrection if true, the intial validation of the data will run and then data correction will be invoked if configured.
     *        the results will be available for review in the transactionCorrectionReport instance
     * @param applyMyDefault true when apply my default apply to all fields
     * @throws APException
     */
    public void updateInputDataCollectionInPlaceForDefault(Transaction transaction, boolean runDataCorrection, boolean applyMyDefault)
            throws APException {
        updateInputDataCollectionInPlace(transaction, runDataCorrection, false, applyMyDefault, AgencyConnectStatusMessage.SEVERITY_WARNING);
    }

    public void updateInputDataCollectionInPlace(Transaction transaction, boolean runDataCorrection) throws APException {
        updateInputDataCollectionInPlace(transaction, runDataCorrection, false, AgencyConnectStatusMessage.SEVERITY_WARNING);
    }

    /**
     * <p>
     * Parses and transfers the data specified in the input apdatacollection into the output apdatacollection which is then set back into
     * the input apdatacollection.
     * </p>
     * <p>
     * The results of a validation and any data correction (if any are applicable) is stored.
     * </p>
     * 
     * @param transaction
     * @param runDataCorrection if true, the intial validation of the data will run and then data correction will be invoked if configured.
     *        the results will be available for review in the transactionCorrectionReport instance
     * @param agencyConnectMessageSeverity Identifies the severity level for logging messages to AgencyConnect.
     * @throws APException
     */
    public void updateInputDataCollectionInPlace(Transaction transaction, boolean runDataCorrection, int agencyConnectMessageSeverity)
            throws APException {
        updateInputDataCollectionInPlace(transaction, runDataCorrection, false, agencyConnectMessageSeverity);
    }

    /**
     * <p>
     * Parses and transfers the data specified in the input apdatacollection into the output apdatacollection which is then set back into
     * the input apdatacollection.
     * </p>
     * <p>
     * The results of a validation and any data correction (if any are applicable) is stored.
     * </p>
     * <p>
     * Whether or not an id preservation mechanism will be used to save the id values that currently exist then restore them (either with
     * renumbering or from a source) will depend on the value provided.
     * </p>
     * 
     * @param transaction
     * @param runDataCorrection if true, the intial validation of the data will run and then data correction will be invoked if configured.
     *        the results will be available for review in the transactionCorrectionReport instance
     * @param retainIdAttributes whether or not an id preservation mechanism should be enabled during the data migration, if one exists
     *        (preferable)
     * @param agencyConnectMessageSeverity Identifies the severity level for logging messages to AgencyConnect.
     * @throws APException
     */
    public void updateInputDataCollectionInPlace(Transaction transaction, boolean runDataCorrection, boolean retainIdAttributes,
            int agencyConnectMessageSeverity) throws APException {
        updateInputDataCollectionInPlace(transaction, runDataCorrection, retainIdAttributes, false, agencyConnectMessageSeverity);
    }

    /**
     * <p>
     * Parses and transfers the data specified in the input apdatacollection into the output apdatacollection which is then set back into
     * the input apdatacollection.
     * </p>
     * <p>
     * The results of a validation and any data correction (if any are applicable) is stored.
     * </p>
     * <p>
     * Whether or not an id preservation mechanism will be used to save the id values that currently exist then restore them (either with
     * renumbering or from a source) will depend on the value provided.
     * </p>
     * 
     * @param transaction
     * @param runDataCorrection if true, the intial validation of the data will run and then data correction will be invoked if configured.
     *        the results will be available for review in the transactionCorrectionReport instance
     * @param retainIdAttributes whether or not an id preservation mechanism should be enabled during the data migration, if one exists
     *        (preferable)
     * @param applyMyDefault true when apply my default apply to all fields
     * @param agencyConnectMessageSeverity Identifies the severity level for logging messages to AgencyConnect.
     * @throws APException
     */
    public void updateInputDataCollectionInPlace(Transaction transaction, boolean runDataCorrection, boolean retainIdAttributes,
            boolean applyMyDefault, int agencyConnectMessageSeverity) throws APException {

        PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".updateInputDataCollectionInPlace");
        // The previous flag value is kept and restored after correction. Each connector run in
        // between sets the flag to false.
        Boolean restorePrevalidateModeFlag = controlData.setFlag("preValidatorModeOn", true);
        try {
            // store the message severity in the ImportDataBundle to allow it to be accessed by the Connector DataBundle
            if (null != this.importData) {
                // Must be stored before create, because the data transfer reads AC_MSG_SEV from
                // importData to decide whether any connectors run.
                this.importData.setPropertyValue(UploadDataManager.AC_MSG_SEV, Integer.valueOf(agencyConnectMessageSeverity));
            }

            // create an instance of the upload data manager and then execute map the data
            APDataCollection output = this.create(transaction, retainIdAttributes, applyMyDefault);

            // update the input data collection with the results
            this.input.setDocument(output.getCurrentDocument());
            this.input.setLobCode(output.getLobCode());

            // ensure the input document is at the same level as the output document
            long lastUsedUIDValue = output.getLastUsedUIDValue();
            // Keeps the input's uid value aligned with the transferred document it now holds.
            this.input.setLastUsedUIDValue(lastUsedUIDValue);

            // ensure if this model has a front door document, it is at the same starting point
            // as after the data transfer occurs. This ensures that the current document and
            // front door document (at start) are identical
            if (output.isDocumentAvailable(APDataCollection.VIEW_ORIGINAL)) {
                // A clone, so the input and the output do not share the same front door document.
                this.input.setOriginalDocument(output.getDocument(APDataCollection.VIEW_ORIGINAL).clone());
            }

            // if the transaction supports original values, such that the system of record is
            // expected to be obtained from running data correction
            // it is possible for the above process, even when ids were not retained, that
            // the original doc was not created. If this is the case, ensure there is
            // a copy of the current doc as it exists at this point in time in a front door doc
            if (transaction.supportsOriginalValues()) {
                this.input.setAutoMaintainIDAttributes(true);

                if (!this.input.hasOriginalDocument()) {
                    this.input.setOriginalDocument(this.input.getDocument().clone());
                }
            }

            // Data correction is skipped when the message collection already holds general
            // messages in the queried range, such as those mapped from connector runs during
            // transfer.
            List<AgencyConnectStatusMessage> errors = this.uploadMessageMapper.getMessageCollection().getMessages(
                    AgencyConnectStatusMessage.ALL_CATEGORIES, AgencyConnectStatusMessage.SEVERITY_CRITICAL,
                    AgencyConnectStatusMessage.Type.GENERAL);
            if (runDataCorrection && errors.isEmpty()) {

                // The severity given to correction is 2, whatever agencyConnectMessageSeverity
                // was.
                this.transactionCorrectionReport = runDataCorrection(transaction, AgencyConnectStatusMessage.SEVERITY_WARNING);
            }
        }
        finally {
            controlData.restoreFlag("preValidatorModeOn", restorePrevalidateModeFlag);
            perfObject.stop();
        }
    }

    /**
     * Determines the destination target idarray and sets up the indexmanager's global scope. For those pages that are not roster based,
     * only the indexmanager is required when it has already been setup since we are in the process of mapping FROM one RA apdatacollection
     * TO another.
     * 
     * @param target
     *            the output apdatacollection instance where the data from the aggregate data container will be placed.
     * @throws APException
     **/
    private int[] determineTargetIdArray(APDataCollection target, PageDataContainer pageDataContainer, AggregateDataContainer aggregateDataContainer) throws APException {

        // pages with an index page element rely on the index page
        // element to set the correct index for the target aggregate.
        // id array is sourced from the target document elements, which may not exist
        
        // clear the index manager to ensure a new index is calculated.
        indexManager.clear();
        // The flag is reset first so a previous page's setting does not carry over. Derivation is
        // deferred only for pages with an index page element.
        dataManager.getControlData().setFlag("DEFER_INDEX_MANAGEMENT_DERIVATION", false);

        Page page = pageDataContainer.getPage();
        if( page.hasIndexPageElement()){
            dataManager.getControlData().setFlag("DEFER_INDEX_MANAGEMENT_DERIVATION", true);

            if (useIndexElementForIndexCalculation(target, pageDataContainer, aggregateDataContainer)) {
                // first, derive the current index using the indexpageelement as authoritative source
                IndexPageElement indexPageElement = page.getIndexPageElement();
                Index index = indexManager.derive(indexPageElement, IWebsharedConstants.DATA_ACCESS_TYPE_INSERT);
                if (Index.hasIndexState(index)) {
                    // This early return skips the setCurrentIdArray call at the end, leaving the
                    // index manager as derive left it.
                    return index.getIdArray();
                }
            }
        }
       
        String rosterSourceName = pageDataContainer.getRosterDataSource();

        // if this page has zero repeating levels, then this is simply a matter of using whatever count we have, and has no index
        int numberOfRepeatingLevels = pageDataContainer.getRepeatingLevels();
        if (numberOfRepeatingLevels == 0) {
            // Non-repeating pages return null, and the index manager is left cleared.
            return null;
        }

        // determine what aggregate to query to get applicable idpath expressions
        // when the input idarray in aggregatedatacontainer is actually the base idarray
        // extended by the index, the correct aggregate, regardless, should be the roster path's parent
        Aggregate sourceAggregate = new Aggregate();
        sourceAggregate.acquireFrom(this.input, rosterSourceName, aggregateDataContainer.getSourceIdArray());

        // use the elements id predicate as a search criteria
        ElementPathExpression targetXPath = IdPredicate.buildIdPredicateBasedExpression(sourceAggregate);
        // Looks for the output element whose ids match the source aggregate. The result is null
        // when that element has not been transferred yet.
        int[] targetIdArray = target.normalizeXPathExpressionToIdArray(targetXPath, null);

        // if the array is null, contruct simple default
        if (targetIdArray == null) {
            // single level roster: the new index is appended after the current count
            if (numberOfRepeatingLevels == 1) {
                // Example: with two entries already under the roster source in the output, the new
                // entry's id array is built from index 2.
                targetIdArray = IndexManager.appendToIdArray(null, target.getCount(rosterSourceName));
            }
            else {
                // if this is a multi level roster where inner levels are missing, it is likely the case that the original document form is still on the stack, and the parent path of the missing levels does not exist yet. If this is the case, normalization will result in a null idarray. We can make it correct for the output model and counts by simply creating the last missing matching element on one of the loops

                // convert last idpredicate to a generic predicate to ensure we only get 
                // and compare to what should be the first path to the attempt to be entered
                targetXPath.setSinglePredicateAt(null, null, targetXPath.elementCountInHierarchy() - 1);
                // set the default predicates as expected
                if (target.getCount(targetXPath.getExpressionWithAllPredicates()) == 0) {
                    // A parent path is added only when none matches, so later entries under the
                    // same parent reuse it.
                    target.addElement(targetXPath.getExpressionWithAllPredicates());
                }

                // now try to get _real_ target id.
                targetIdArray = target.normalizeXPathExpressionToIdArray(targetXPath, null);
                // The index is the count of roster entries under the now-existing parent, appended
                // to the parent's id array.
                int newTargetIndex = target.getCount(rosterSourceName, targetIdArray);
                targetIdArray = IndexManager.appendToIdArray(targetIdArray, newTargetIndex);

            }
        }
        
        // Every path that reaches here leaves the index manager pointing at the computed array for
        // the roster source.
        indexManager.setCurrentIdArray(rosterSourceName, targetIdArray);

        return targetIdArray;
    }

    /**
     * Obtain the current page's index element and use this to calculate the index. Default implementation returns true.
     * 
     * @param target
     * @param pageDataContainer
     * @param aggregateDataContainer
     */
    protected boolean useIndexElementForIndexCalculation(APDataCollection target, PageDataContainer pageDataContainer,
            AggregateDataContainer aggregateDataContainer) {
        // A subclass returning false skips the index page element and uses the roster lookup,
        // while derivation stays deferred for that page.
        return true;
    }

    /**
     * migrates transactions based on the pages on the input document to the output document using the new input and output models.
     * 
     * @param output
     * @param pageDataContainer
     * @throws APException
     */
    protected void update(APDataCollection output, PageDataContainer pageDataContainer) throws APException {
        update(output, pageDataContainer, false);
    }

    /**
     * migrates transactions based on the pages on the input document to the output document using the new input and output models.
     * 
     * @param output
     * @param pageDataContainer
     * @param applyMyDefault true when apply my default apply to all fields
     * @throws APException
     */
    protected void update(APDataCollection output, PageDataContainer pageDataContainer, boolean applyMyDefault) throws APException {
        // A null page container is a no-op.
        if (pageDataContainer == null) {
            return;
        }
        this.setAPDataCollectionOnCollectionProcessor(output);
        AggregateDataContainer[] aggregateDataContainers = pageDataContainer.getAggregateDataContainers();
        IIdAttributePreserver idPreserver = output.getIdPreserver();
        // Unlike updateMyDefaultValue, every aggregate is staged even when its fields are empty,
        // and no change flag is kept.
        for (AggregateDataContainer aggregateDataContainer : aggregateDataContainers) {
            HTMLDataContainer htmlDataContainer = aggregateDataContainer.getHTMLDataContainer();
            dataManager.setHTMLDataContainer(htmlDataContainer);
            dataManager.getDataCollectionProcessor().loadScreenInput(htmlDataContainer, true, applyMyDefault);
            boolean isRosterBased = pageDataContainer.isRosterBased();
            // determine index array, set at this point for use in apdc routines as well. For NON
            // roster based pages, this will return null, but still set the index manager to the
            // correct index state
            int[] targetIndices = determineTargetIdArray(output, pageDataContainer, aggregateDataContainer);

            // if we can use preservation, update the idpreserver with correct context    
            if (idPreserver != null && idPreserver.requiresContext()) {
                // make sure idpreserver has correct context
                // pass context up to the preserver to enable it to maintain proper source and target mappings
                idPreserver.setIndices(aggregateDataContainer.getRosterPath(), aggregateDataContainer.getSourceIdArray(), targetIndices);
            }

            if (!isRosterBased) {
                dataManager.executeDataStagingForModification(IWebsharedConstants.DATA_ACCESS_TYPE_UPDATE);
            }
            else {
                dataManager.executeDataStagingForModification(IWebsharedConstants.DATA_ACCESS_TYPE_INSERT);
            }
        }
    }

    /**
     * Accessor for transactionCorrectionReport
     * 
     * @return the transaction correction report
     */
    public TransactionCorrectionReport getTransactionCorrectionReport() {
        return transactionCorrectionReport;
    }

    /**
     * Accessor for finalTransactionValidationReport
     * 
     * @return the final transaction validation report
     */
    public TransactionValidationReport getFinalTransactionValidationReport() {
        return finalTransactionValidationReport;
    }

    /**
     * Supplies fallback correction methods for list-based elements.
     */
    @Override
    public CorrectionElement[] getCorrectionMethods(BaseElement baseElement, ValidationResult result) {
        // for now we only provide fallback correction methods for list-based elements
        if (!(baseElement instanceof BaseListElement)) {
            return NO_CORRECTION_ELEMENTS;
        }

        Element bestMatchElement = getImplicitBestMatchCorrectionElement();
        // if fallback upload correction is not supported, no implicit corrections should be added
        if (bestMatchElement == null) {
            return NO_CORRECTION_ELEMENTS;
        }

        // JDOM returns null for a missing attribute; no existing correction then matches, so both
        // fallbacks are offered.
        String bestMatchElementType = bestMatchElement.getAttributeValue("type");
        CorrectionElement[] correctionElements = baseElement.getCorrectionElements();
        boolean existingBestMatchCorrectionPresent = false;
        // Stops at the first existing correction whose type matches.
        for (int ij = 0; !existingBestMatchCorrectionPresent && ij < correctionElements.length; ij++) {
            if (correctionElements[ij].getType().equals(bestMatchElementType)) {
                existingBestMatchCorrectionPresent = true;
            }
        }

        // Fallbacks are added only when no bestMatch correction is defined. bestMatch comes first,
        // then delete if it is enabled.
        if (!existingBestMatchCorrectionPresent) {
            List<CorrectionElement> additionalCorrections = new ArrayList<CorrectionElement>(2);

            additionalCorrections.add(new CorrectionElement(baseElement, bestMatchElement));

            Element deleteFieldElement = getImplicitDefaultFieldCorrectionElement();
            if (deleteFieldElement != null) {
                additionalCorrections.add(new CorrectionElement(baseElement, deleteFieldElement));
            }

            return ArrayHelper.copyToArray(additionalCorrections, CorrectionElement.class);
        }

        return NO_CORRECTION_ELEMENTS;
    }

    /**
     * Here so subclasses can replace this provider with a custom implementation should that be required.
     */
    protected IDynamicCorrectionElementProvider getDynamicCorrectionElementProvider() {
        return this;
    }

    /**
     * @return the correctionOfficer
     */
    public CorrectionOfficer getCorrectionOfficer() {
        return correctionOfficer;
    }

    /**
     * @return the dataManager
     */
    public DataManager getDataManager() {
        return dataManager;
    }
}
