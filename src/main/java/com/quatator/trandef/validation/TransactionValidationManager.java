package com.quatator.trandef.validation;

import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditRuleEvent;
import com.quatator.connector.ConnectorProcessorFactory;
import com.quatator.connector.IConnector;
import com.quatator.connector.IConnectorManager;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.data.TransactionDataReader;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.APDate;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.ControlData;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The TransactionValidationManager class creates instances of the
 * {@link TransactionValidationReport} class.
 * 
 * 
 */
public class TransactionValidationManager{

    private static final Logger LOGGER = LoggingManager.getLogger(TransactionValidationManager.class.getPackage().getName());

    /** The data manager. */
    protected final DataManager dataManager;

    /** The index manager. */
    protected final IndexManager indexManager;

    /** The ap data source. */
    protected final APDataCollection apDataSource;
    
    /**
     * Captured once at construction. The setPage calls made during validation do not change it.
     */
    protected final Page currentPageBeingProcessed;

    /**  Flag to indicate if the validation process should not shortcut.  Default is false -- meaning if a validation
     * connector fails validation, the validation process will stop.
     */
    protected final boolean runAllConnectorStepsEvenIfErrorsEncountered;

    /** Facility for data access operations. */
    protected final DatabaseResourceAgent dra;

    /**
     * The constructor.
     * 
     * @param indexedDataManager
     *             the data manager
     * @param apDataSource
     *             the data source
     */
    public TransactionValidationManager(DataManager indexedDataManager, APDataCollection apDataSource){
        this( indexedDataManager,  apDataSource, false);
    }

    /**
     * The constructor.
     * 
     * @param indexedDataManager the data manager
     * @param apDataSource the data source
     * @param dra The facility for persistence operations.
     */
    public TransactionValidationManager(DataManager indexedDataManager, APDataCollection apDataSource, DatabaseResourceAgent dra) {
        this(indexedDataManager, apDataSource, false, dra);
    }
    
    /**
     * The constructor.
     * 
     * @param indexedDataManager the data manager
     * @param apDataSource the data source
     * @param runAllConnectorStepsEvenIfErrorsEncountered Set to true if all validation connector steps should be run even if
     * a prior connector determines the state invalid. Set to false if the connector pipeline should not continue past
     * a connector that determines the state invalid.
     */
    public TransactionValidationManager(DataManager indexedDataManager, APDataCollection apDataSource, boolean runAllConnectorStepsEvenIfErrorsEncountered) {
        this(indexedDataManager, apDataSource, runAllConnectorStepsEvenIfErrorsEncountered, null);
    }

    /**
     * The constructor.
     * @param indexedDataManager the data manager
     * @param apDataSource the data source
     * @param runAllConnectorStepsEvenIfErrorsEncountered Set to true if all validation connector steps should be run even if
     * a prior connector determines the state invalid. Set to false if the connector pipeline should not continue past
     * a connector that determines the state invalid.
     * @param dra The facility for persistence operations.
     */
    public TransactionValidationManager(DataManager indexedDataManager, APDataCollection apDataSource, boolean runAllConnectorStepsEvenIfErrorsEncountered, DatabaseResourceAgent dra) {
        super();
        this.dataManager = indexedDataManager;
        // indexedDataManager must not be null; it is dereferenced here.
        this.indexManager = this.dataManager.getIndexManager();
        this.apDataSource =  apDataSource;
        this.runAllConnectorStepsEvenIfErrorsEncountered = runAllConnectorStepsEvenIfErrorsEncountered;
        this.currentPageBeingProcessed = indexedDataManager.getPage();
        this.dra = dra;
    }

    /**
     * Creates a TVR for the specified transaction.
     * 
     * @param transaction
     *            the transaction
     * @throws APException
     *             
     */
    public TransactionValidationReport create(Transaction transaction) throws APException{
        return create(transaction, null);
    }

    /**
     * Creates a TVR for the specified transaction.
     * 
     * @param transaction
     *            the transaction
     * @param upThroughAndIncludingPageId
     *            the page id through which TVR should be performed.
     * @throws APException
     *             
     */
    public TransactionValidationReport create(Transaction transaction, String upThroughAndIncludingPageId) throws APException{
        ControlData controlData = dataManager.getControlData();
        TransactionValidationTrackingRecord tvtr =
            controlData.getTransactionValidationTrackingRecord();

        // The optimizer decides which pages to validate, whether to re-run or load the persisted
        // TVR, and whether to persist.
        ITransactionValidationOptimizer tvo = TransactionValidationOptimizer.create(transaction, this, tvtr, upThroughAndIncludingPageId);
        return create(transaction, tvo, upThroughAndIncludingPageId);
    }

    /**
     * Creates a TVR for the specified transaction.
     * 
     * @param transaction - the transaction
     * @param tvo the transaction validation optimizer
     * @param upThroughAndIncludingPageId
     *            the page id through which TVR should be performed.
     * @throws APException
     */
    public TransactionValidationReport create(Transaction transaction, ITransactionValidationOptimizer tvo,
            String upThroughAndIncludingPageId) throws APException {

        // The TVR is keyed by the id of the bound data collection. Loading and saving therefore
        // use the same key.
        Id tvrKey = new Id(this.apDataSource.getId());
        ControlData controlData = dataManager.getControlData();
        TransactionValidationTrackingRecord tvtr =
            controlData.getTransactionValidationTrackingRecord();

        // When shouldRunTVR() is false, the persisted form is loaded. The page list and the
        // persist flag then have no effect.
        return create(tvrKey, transaction, tvo.getPagesToValidate(), tvo.shouldRunTVR() ?
                        TransactionValidationReport.CreationMode.FROM_DYNAMIC_EXECUTION
                        : TransactionValidationReport.CreationMode.FROM_PERSISTED_FORM, tvo.shouldPersistTVR(),
                        upThroughAndIncludingPageId, tvtr);
    }

    /**
     * Creates a TVR for the specified transaction, either by running the validation
     * or by loading the persisted TVR.
     * 
     *
     * @param tvrKey The key for the TVR object.
     * @param transaction the transaction for which TVR is run.
     * @param pagesToValidateIn A list of pages to validate
     * @param creationMode the creation mode
     * @param persist true if the transaction's (recalculated) TVR should
     * be persisted
     * @param upThroughAndIncludingPageId
     *            the page id through which TVR should be performed.
     * @param tvtrIn the existing transaction validation tracking record; may be null.
     * @throws APException
     */
    public TransactionValidationReport create(Id tvrKey, Transaction transaction, Page[] pagesToValidateIn,
                                    TransactionValidationReport.CreationMode creationMode, boolean persist,
                                    String upThroughAndIncludingPageId,
                                    TransactionValidationTrackingRecord tvtrIn) throws APException{
        PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".readAndcreate");
        try {

            Page[] pagesToValidate =  pagesToValidateIn;
            TransactionValidationTrackingRecord tvtr = tvtrIn;
            LOGGER.info("TVR creation mode: " + creationMode.toString());
            if (creationMode.equals(TransactionValidationReport.CreationMode.FROM_DYNAMIC_EXECUTION)) {
                // Hint to subsystems that TVR is being processed.  Don't want form data to be corrected in
                // this case.
                ControlData controlData = dataManager.getControlData();
                // setFlag returns the previous value, which line 662 puts back so the flag does
                // not stay on for later processing.
                Boolean restorePrevalidateModeFlag = controlData.setFlag("preValidatorModeOn", true);        
                TransactionDataReader tdr =  TransactionDataReader.create(transaction.getId(), this.dataManager, this.apDataSource, 3 );
    
                // Null means the optimizer sets no limit, so every page of the transaction is
                // validated.
                if( pagesToValidate == null ){
                    pagesToValidate = transaction.getAllPages();
                }
                
                if (LOGGER.isLoggable(Level.INFO)) {
                    // The page-id list is built only when INFO is enabled, so the work is skipped
                    // otherwise.
                    List<String> pageIdsToValidate = new ArrayList<>(pagesToValidate.length);
                    for (Page page : pagesToValidate) {
                        pageIdsToValidate.add(page.getId());
                    }
                    LOGGER.info("Pages to be validated: " + pageIdsToValidate.toString());
                }
                
                // this operation may end up setting the current page to the last page processed or to null.
                // we will restore it to its original state if necessary. 
                Page restorePage = this.dataManager.getPage();
    
                TransactionValidationReport tvr;
                try {
                    // Read the data of the pages to validate
                    TransactionDataContainer transactionDataContainer = tdr.read(transaction, pagesToValidate);
                    // The nested create moves the current page from page to page and calls tearDown on
                    // the data manager.
                    tvr = create( transactionDataContainer, upThroughAndIncludingPageId );
                } finally {
                    controlData.restoreFlag("preValidatorModeOn", restorePrevalidateModeFlag);

                    // Puts back the page that was current before reading and validating. It does
                    // nothing when there was no current page.
                    if ( restorePage != null ) {
                        this.dataManager.setPage(restorePage);
                    }
                }
                
                if (persist) {
                    // With no record given, the stored one (or one with only the key) is used as
                    // the source of carried-over values and of the persisted flag.
                    if (tvtr == null) {
                        tvtr = new TransactionValidationDatabaseManager(this.dra).loadTrackingRecord(tvrKey);
                    }
    
                    // The page the TVR was last run on is the page currently being processed, if any.
                    String pageTVRLastRunOn = null;
                    // By default the previous page of interest is kept.
                    String pageOfInterestId = tvtr.getPageOfInterestLastUpdated();
                    if( this.currentPageBeingProcessed != null )
                        pageTVRLastRunOn = this.currentPageBeingProcessed.getId();
                    
                    // The page of interest moves only on a clean report with a known current page.
                    // Example: a clean run on page "P2" records "P2"; a run with any issues keeps
                    // the old value.
                    if (tvr.isClean() && pageTVRLastRunOn != null) {
                        pageOfInterestId = pageTVRLastRunOn;
                    }
                    
                    APDate now = new APDate();
                    // Gets a fresh timestamp. The persisted flag, the issue count and the last
                    // impactful change time are copied from the old record.
                    TransactionValidationTrackingRecord newTVTR = new
                        TransactionValidationTrackingRecord(tvrKey,
                            now.getTimestamp(), pageOfInterestId,
                            tvtr.isPersisted(), tvtr.getNumIssuesInLastTVR(),
                            tvtr.getTimestampLastImpactfulChange(),
                            pageTVRLastRunOn);
                    TransactionValidationDatabaseManager mgr = new TransactionValidationDatabaseManager(this.dra);
                    mgr.saveTVR(tvrKey, tvr, newTVTR);
                }

                return tvr;
            } else {
                TransactionValidationDatabaseManager mgr = new TransactionValidationDatabaseManager(this.dra);

                // This path ignores pagesToValidate, persist and upThroughAndIncludingPageId.
                return mgr.loadTVR(tvrKey, transaction, this);
            }
            
        }
        finally {
            // The timer stops on every exit, including exceptions.
            perfObject.stop();
        }
    }

    /**
     * Creates a TVR for the specified transaction data container.
     * 
     *
     * @param transactionDataContainer the transaction data container
     * @throws APException
     *             
     */
    public TransactionValidationReport create(TransactionDataContainer transactionDataContainer) throws APException{
        //
        // Delegate to the most fully specified creation method.
        //
        return create( transactionDataContainer, null );
    }

    /**
     * Creates a TVR for the specified transaction data container by running
     * the validation connectors of each page.
     * @param transactionDataContainer
     * @param upThroughAndIncludingPageId the page id through which TVR should be performed.
     * @return TVR record for the transaction
     * @throws APException
     */
    public TransactionValidationReport create( TransactionDataContainer transactionDataContainer, String upThroughAndIncludingPageId) throws APException{
        PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".create");
        PageDataContainer[] pageDataContainers = transactionDataContainer.getPageDataContainers( );
        TransactionValidationReport transactionValidationReport = new TransactionValidationReport(transactionDataContainer, this, TransactionValidationReport.CreationMode.FROM_DYNAMIC_EXECUTION);
        Page[] pagesInTran = transactionDataContainer.getPages();
        
        // Position of the stop page. The loop below ends after the first page at or beyond it.
        int positionOfUpThroughAndIncludingPage = Transaction.pagePositionInTransaction(upThroughAndIncludingPageId, pagesInTran);
        
        // this operation may end up setting the current page to the last page processed or to null.
        // we will restore it to its original state if necessary.
        Page restorePage = this.dataManager.getPage();

        // The connector processor is made for the transaction whose data is validated.
        IConnectorProcessor connectorProcessor = ConnectorProcessorFactory.create(transactionDataContainer.getTransaction());

        //
        //  Invoke the validation connectors in each page data element.
        //
        for (int ix = 0; ix < pageDataContainers.length; ix++) {
            PageDataContainer pdc = pageDataContainers[ix];
            
            Page page = pdc.getPage();
            
            // this is necessary since some connectors use the current page for important information.
            this.dataManager.setPage(page);

            List<IConnector> connectorListForPage = connectorProcessor.getConnectorList(page, true);

            for (IConnector connector : connectorListForPage) {
                // Only connectors that support pre-validation and whose manager is an
                // IPageDataValidator take part. All others are skipped.
                if( ! connector.supportsPreValidation() ){
                    continue;
                }

                IConnectorManager cm = connector.getConnector(connectorProcessor);
                
                if( !(cm instanceof IPageDataValidator) ){
                    continue;
                }
                IPageDataValidator pageDataValidator = (IPageDataValidator) cm;

                // Any growth in the results array counts as a failure. Example: 2 entries before
                // and 3 after stops this page's remaining connectors, unless all steps are to run.
                // Later pages are still validated.
                ValidationResults[] beforeVRS = transactionValidationReport.getResults();
                PerfObject perfObject1 = PerfObjectCollector.startNew(pageDataValidator.getClass().getName() + ".verify");
                pageDataValidator.verify(pdc, this.apDataSource, this.dataManager, transactionValidationReport);
                perfObject1.stop();
                ValidationResults[] afterVRS = transactionValidationReport.getResults();
                if( ! this.runAllConnectorStepsEvenIfErrorsEncountered && (afterVRS.length > beforeVRS.length) ) {
                    break;
                }
            }
            
            //
            // have we hit the page we need to stop at?
            //            
            int positionOfCurrentPage = Transaction.pagePositionInTransaction(page.getId(), pagesInTran);
            // The comparison runs after validation, so the stop page itself is included.
            if ( positionOfCurrentPage >= positionOfUpThroughAndIncludingPage ) {
                break;
            }
        }

        
        // Restored before tearDown and auditing, which follow.
        if ( restorePage != null ) {
            this.dataManager.setPage(restorePage);
        }
        
        //
        //  Free up remaining resources as transaction validation is done.
        //
        this.dataManager.tearDown();
        

        // Audit records are written only when the report produced a rule event.
        createAuditRecord( transactionValidationReport.getAuditRuleEvent( ) );

        perfObject.stop();
        return transactionValidationReport;
    }
    

    /**
     * Make an audit record of the rule firing.
     * @param ruleEvent
     */
    private void createAuditRecord(AuditRuleEvent ruleEvent) throws APException {
        if( null != ruleEvent ){
            LOGGER.info("peristing rule audit records.");
            // Associate the audit records with the work item id.
            ruleEvent.setWorkItemId( new Id( this.apDataSource.getId() ) );
            // Uses this manager's persistence facility, which may be null when the constructor
            // without one was used.
            AuditManager auditManager = new AuditManager(this.dra);
            auditManager.persist(ruleEvent);
        }        
    }

    /**
     * @return the DataManager this manager uses.
     */
    public DataManager getDataManager() {
        return this.dataManager;
    }


    /**
     * Returns the APDataCollection bound to this manager.
     * @return the APDataCollection bound to this manager.
     */
    public APDataCollection getAPDataCollection(){
        return this.apDataSource;
    }

    /**
     * @return The page that was current in the data manager when this manager
     * was created; may be null.
     */
    public Page getCurrentPageBeingProcessed() {
        return this.currentPageBeingProcessed;
    }

}
