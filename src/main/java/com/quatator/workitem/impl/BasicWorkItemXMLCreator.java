/*
 * Builds the data collection (XML document) for a new work item, either as a blank document for
 * the target transaction or filled from a source work item when a copy is involved. The acquire
 * method drives the whole flow: it reads the source document, clones it or copies and fills it
 * into a fresh target, and aligns the result through an upload data manager. It then establishes
 * preconditions, applies final removals and sets up the menu controller. State is shared through
 * the create info, which caches the preconditions and menu controller across calls, and through
 * the targetXML and targetDataContainer fields, which acquire and applyDefaults fill in.
 */
package com.quatator.workitem.impl;

import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.model.IAccountTransformManager;
import com.quatator.data.DataManager;
import com.quatator.data.TransactionDataReader;
import com.quatator.data.apdata.CollectionProcessor;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.defaults.DefaultsDataManager;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.visitor.EncryptedDataRemover;
import com.quatator.domXML.visitor.StandardAttributeRemover;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.Menu;
import com.quatator.menu.MenuController;
import com.quatator.menu.MenuEntry;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.IPreConditionsFactory;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsFactoryDispenser;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.upload.AggregateRemover;
import com.quatator.upload.UploadDataManager;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemXMLCreator;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.xpath.XPathException;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Attribute;

/**
 * One instance serves one creation request, because the target document and the defaults container
 * are kept in fields and are not reset between acquire calls.
 */
public class BasicWorkItemXMLCreator implements IWorkItemXMLCreator {
    
     /**
      * The logger is obtained with the package name rather than the class name.
      */
     private static final Logger LOGGER = LoggingManager.getLogger(
            BasicWorkItemXMLCreator.class.getPackage().getName());

     /**
      * Removes everything the standard remover removes, plus any attribute named exactly "id" or
      * whose name ends in "Ref", so that aggregates copied into another document carry no
      * identifiers or references that could collide there.
      */
     protected static class AttributeStripper extends StandardAttributeRemover {
         @Override
         protected boolean removeAttribute(Attribute attrib) {
             boolean remove = super.removeAttribute(attrib);
             if(!remove) {
                 String attributeName = attrib.getName();        
                 // The match is case-sensitive: "LocationRef" and "id" are removed, but "ref" and
                 // "ID" are kept unless the standard remover already drops them.
                 remove = attributeName.equals("id") || attributeName.endsWith("Ref");
             }
             return remove;
         }
     }

    private final WorkItemCreateInfo workItemCreateInfo;
    
    /**
     * Starts as the collection supplied in the create info, or a blank one built by the
     * constructor; acquire replaces it for every copy and returns whatever it holds at the end.
     */
    private APDataCollection targetXML;

    /**
     * Filled lazily by applyDefaults and then reused for the life of this instance.
     */
    private TransactionDataContainer targetDataContainer;

    /**
     * A blank target is built here only when no collection was supplied and no copy is involved;
     * for copies targetXML may stay null until acquire assigns the cloned or filled document, and
     * any supplied collection is then discarded.
     */
    public BasicWorkItemXMLCreator(WorkItemCreateInfo workItemCreateInfo) {
        this.workItemCreateInfo = workItemCreateInfo;
        this.targetXML = workItemCreateInfo.getDataCollection();
        if(targetXML == null && !workItemCreateInfo.isCopyInvolved()) {
            targetXML = APDOMFactory.createDataCollection(
                            workItemCreateInfo.getTargetTransaction().getTarget());
        }
    }

    /**
     * Joins the parts only when the level is enabled, so no string is built for suppressed
     * messages; arguments such as toString calls are still evaluated by the caller.
     */
    private static void log(Level level, String... logLineParts) {
        if(!LOGGER.isLoggable(level)) {
            return;
        }

        StringBuilder logLine = new StringBuilder();
        for(String logLinePart : logLineParts) {
            logLine.append(logLinePart);
        }

        LOGGER.log(level, logLine.toString());
    }

    @Override
    public APDataCollection acquire(DatabaseResourceAgent databaseResourceAgent) throws WorkItemException {
        PerfObject perfObject =
                PerfObjectCollector.startNew(this.getClass().getName() + ".acquire");
        try {
            Transaction targetTransaction = workItemCreateInfo.getTargetTransaction();
            log(Level.INFO, "Evaluating arguments for the purposes of " +
                    "creating new work item structures for target transaction id of: ",
                    targetTransaction.getId(),
                    ", transaction type: ",
                    targetTransaction.getType(),
                    ", work item type: ",
                    targetTransaction.getWorkItemType().toString());
            // Stays null for non-copy requests and same-transaction copies, so the null check
            // further down creates the data manager and establishes preconditions exactly once in
            // those cases.
            DataManager dataManager = null;
            if(workItemCreateInfo.isCopyInvolved()) {
                Transaction sourceTransaction = workItemCreateInfo.getSourceTransaction();
                log(Level.INFO, "A valid copy operation has been detected. Source " +
                        "transaction id of: ",
                        sourceTransaction.getId(),
                        ", source transaction type: ",
                        sourceTransaction.getType(),
                        ", source work item type: ",
                        sourceTransaction.getWorkItemType().toString(),
                        ", target transaction id of: ",
                        targetTransaction.getId(),
                        ", target transaction type: ",
                        targetTransaction.getType(),
                        ", target work item type: ",
                        targetTransaction.getWorkItemType().toString());
                IWorkItem workItem = workItemCreateInfo.getSourceWorkItem();
                // Loads the source document from the database only if the source work item does
                // not already hold one.
                APDataCollection sourceXML = readACORDDataCollection(workItem, databaseResourceAgent);

                // A copy within the same transaction takes the whole document as is and skips the
                // fill and alignment steps.
                if (workItemCreateInfo.copyOperationInvolvesSameTransaction()) {
                    //Get a copy of the entire document
                    targetXML = (APDataCollection) sourceXML.clone();
                } else {
                    //Create a blank target document
                    targetXML = APDOMFactory.createDataCollection(
                            targetTransaction.getTarget());
                    // From here the local target transaction may be the related transaction, so
                    // filling, the data manager and preconditions use it, while the control data
                    // and menu further down use the create info's own target transaction.
                    targetTransaction = getTransactionForTargetTransactionAlignment();
                    
                    // Account to regular LOB uses down-fill, regular LOB to account uses up-fill,
                    // and every other pairing (for example LOB to LOB) falls back to the
                    // aggregate-by-aggregate copy.
                    if (sourceTransaction.getWorkItemType().equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE) &&
                            targetTransaction.getWorkItemType().equals(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE)) {
                        downFillData(sourceXML, targetXML, sourceTransaction, targetTransaction);
                    } else if (sourceTransaction.getWorkItemType().equals(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE) &&
                            targetTransaction.getWorkItemType().equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE)) {
                        upFillData(sourceXML, targetXML, sourceTransaction, targetTransaction);
                    } else {
                        copy(sourceXML, targetXML);
                    }

                    dataManager = createDataManager(targetXML, targetTransaction);
                    // Alignment returns a new collection, so targetXML must be reassigned to keep
                    // later steps working on the aligned document.
                    targetXML = alignDataCollectionWithTargetTransaction(
                            dataManager, targetXML, targetTransaction, databaseResourceAgent);
                    // Only the LOB-to-account direction is cleaned up; preconditions are set again
                    // afterwards because the cleanup changes the document they were last attached
                    // to.
                    if (sourceTransaction.getWorkItemType().equals(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE)
                            && targetTransaction.getWorkItemType().equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE)) {
                        executeDataCleanup(targetXML);
                        establishPreConditions(dataManager, targetXML,
                                targetTransaction, databaseResourceAgent);
                    }
                }
            }

            if(dataManager == null) {
                dataManager = createDataManager(targetXML, targetTransaction);
                establishPreConditions(dataManager, targetXML,
                        targetTransaction, databaseResourceAgent);
            }
            
            // If any attachment or encrypted data was removed, the document changed, so
            // preconditions are attached again to reflect the reduced content.
            if(applyFinalUpdates(targetXML) > 0) {
                establishPreConditions(dataManager, targetXML,
                        targetTransaction, databaseResourceAgent);
            }

            /*
              Set the target transaction on the ControlData before
              establishing the MenuController.
             */
            if(!workItemCreateInfo.copyOperationInvolvesSameTransaction()) {
                // This replaces the transaction that createDataManager stored, which may have been
                // the related transaction used for alignment.
                ControlData controlData = dataManager.getControlData();
                controlData.setTransaction(workItemCreateInfo.getTargetTransaction());
                controlData.put(
                    "TRANSACTION_NAME",
                    workItemCreateInfo.getTargetTransaction().getId());
            }
            // The menu is built last so it sees the final document and the target transaction in
            // the control data.
            establishMenu(dataManager, workItemCreateInfo.getTargetTransaction(), databaseResourceAgent);
        } catch (APException apException) {
            throw new WorkItemException(apException);
        } catch (SQLException sqlException) {
            throw new WorkItemException(sqlException);
        } finally {
            perfObject.stop();
        }

        return targetXML;
    }

    /**
     * Delegates to the same account transform manager that both down-fill and up-fill obtain.
     */
    protected void executeDataCleanup(APDataCollection acordXML) {
        IAccountTransformManager upFillManager = AccountRelationshipManager
                .getAccountDownFillManager();
        upFillManager.executeDataCleanup(acordXML);
    }

    /**
     * Caches the loaded collection on the source work item, so later calls for that item skip the
     * database read.
     */
    protected APDataCollection readACORDDataCollection(IWorkItem sourceWorkItem, DatabaseResourceAgent databaseResourceAgent)
        throws SQLException, APException {
        APDataCollection sourceXML = sourceWorkItem.getDataCollection();
        if(sourceXML == null) {
            APDOMDBManager dbMgr = new APDOMDBManager(
                    databaseResourceAgent.getConnection(true));
            // The work item's numeric id and a domain type derived from its work item type
            // together select the stored document.
            sourceXML = dbMgr.get(sourceWorkItem.getWorkItemId().intValue(),
                    CollectionProcessor.resolveDomainType(
                            sourceWorkItem.getWorkItemType()));
            sourceWorkItem.setDataCollection(sourceXML);
        }

        return sourceXML;
    }

    /**
     * The source itself is left untouched; only the clone is stripped.
     */
    protected APDataCollection stripAttributes(APDataCollection source) {
        //Work on a local copy of the source XML that is stripped of attributes that
        //could cause naming collisions
        APDataCollection stripped = (APDataCollection) source.clone();
        StandardAttributeRemover remover = new AttributeStripper();
        stripped.accept(remover);
        return stripped;
    }
    
    /**
     * Performs an inexact copy of aggregates from source to target.  Inexact
     * is meant to mean that top-level aggregates contained within ACORDXML from
     * source will be copied to ACORDXML from target so long as target has a
     * collection containing each aggregate found in source.
     *
     * @param source provided as the source from which children will be copied
     * @param target provided as the target to which children will be appended
     * @exception WorkItemException thrown in the event of an error.
     */
    protected void copy(APDataCollection source, APDataCollection target) throws WorkItemException {
        PerfObject perfObject =
                PerfObjectCollector.startNew(this.getClass().getName() + ".copy");
        try {
            APDataCollection sourceStrippedOfAttribution = stripAttributes(source);

            // Selects every child of the root element, that is, the top-level aggregates.
            List<Aggregate> rootLevelAggregates = sourceStrippedOfAttribution.selectNodes("/*/*");
            String targetName = target.getName();
            for (Aggregate aggregate : rootLevelAggregates) {
                String aggName = aggregate.getElement().getName();
                // Aggregates the target schema does not allow directly under its root are skipped
                // silently rather than failing the copy.
                if (!APDOMFactory.isValidElementPath(targetName, aggName)) {
                    continue;
                }

                APDOMFactory.validateElementPath(targetName, aggName);
                APDOMMetaInfo schemaInfo = APDOMFactory.getMetaInfo(targetName, aggName);
                // A non-repeating aggregate already in the target is replaced, while a repeating
                // one gains an extra occurrence; for example, copying one repeating aggregate into
                // a target that has two leaves three.
                if (target.exists(aggName) && !schemaInfo.isRepeating()) {
                    target.deleteElement(aggName);
                }
            
                // A clone of the aggregate is appended rather than the node taken from the
                // stripped copy.
                aggregate = (Aggregate) aggregate.clone();
                aggregate.appendTo(target, "", null);
                log(Level.FINE, "Copied aggregate whose element name is: ",
                        aggName, " from source work item: ",
                        Integer.toString(source.getId()),
                        " to target XML");
            }
        } catch (XPathException xpathException) {
            throw new WorkItemException(xpathException);
        } finally {
            perfObject.stop();
        }
    }
    
    /**
     * Runs the account transform manager's three phases in a fixed order (pre-copy, copy,
     * post-copy), passing 2 where upFillData passes 1.
     */
    protected void downFillData(APDataCollection source, APDataCollection target,
                                Transaction sourceTransaction, Transaction targetTransaction) throws APException {
        IAccountTransformManager downFillManager = AccountRelationshipManager
                .getAccountDownFillManager();
        downFillManager.preCopy(source, target, sourceTransaction, targetTransaction, 2);
        downFillManager.copyEntity(source, target, sourceTransaction, targetTransaction, 2);
        downFillManager.postCopy(source, target, sourceTransaction, targetTransaction, 2);
    }
    
    /**
     * Same three-phase sequence as downFillData, with 1 as the final argument; the manager is
     * obtained from the same down-fill accessor.
     */
    protected void upFillData(APDataCollection source, APDataCollection target, 
                              Transaction sourceTransaction, Transaction targetTransaction) throws APException {
        IAccountTransformManager upFillManager = AccountRelationshipManager
                .getAccountDownFillManager();
        upFillManager.preCopy(source, target, sourceTransaction, targetTransaction, 1);
        upFillManager.copyEntity(source, target, sourceTransaction, targetTransaction, 1);
        upFillManager.postCopy(source, target, sourceTransaction, targetTransaction, 1);
    }

    /**
     * Gives subclasses read access to the request settings and the preconditions and menu
     * controller cached on them.
     */
    protected final WorkItemCreateInfo getWorkItemCreateInfo() {
        return workItemCreateInfo;
    }

    /**
     * Produces a new collection shaped for the target transaction by running the input through the
     * upload data manager, and attaches preconditions to it before returning.
     */
    protected APDataCollection alignDataCollectionWithTargetTransaction(DataManager dataManager,
                                                                              APDataCollection input,
                                                                              Transaction targetTransaction,
                                                                              DatabaseResourceAgent databaseResourceAgent) throws WorkItemException {
        PerfObject perfObject =
                PerfObjectCollector.startNew(this.getClass().getName() +
                        ".alignDataCollectionWithTargetTransaction");
        try {
            // Captured before any processing, because the upload step produces an output whose
            // original document must be judged against the input.
            boolean hasOriginalDocument = input.hasOriginalDocument();

            //Establish preconditions for the input
            establishPreConditions(dataManager, input, targetTransaction, databaseResourceAgent);

            UploadDataManager uploadDataManager = createUploadDataManager(dataManager, input);

            log(Level.INFO, "Running target XML through upload data manager to " +
                    "align with target transaction id: ", targetTransaction.getId());
            APDataCollection output = uploadDataManager.create(targetTransaction);
            // When the input had no original document and the copy crosses work item types, the
            // output's original document is cleared as well.
            if(!hasOriginalDocument &&
                    !workItemCreateInfo.copyOperationInvolvesSameWorkItemType()) {
                output.setOriginalDocument(null, false);
            }

            //Re-establish pre-conditions for the output
            establishPreConditions(dataManager, output, targetTransaction, databaseResourceAgent);
            return output;
        } catch (APException apException) {
            throw new WorkItemException(apException);
        } catch (SQLException sqlException) {
            throw new WorkItemException(sqlException);
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Builds control data that marks the operation as an upload for the given transaction, with
     * the current user's login id and the input collection's name as the default collection; the
     * other data manager arguments are null.
     */
    protected DataManager createDataManager(APDataCollection input, Transaction targetTransaction) throws WorkItemException {
        ControlData controlData = new ControlData();
        controlData.put("USERID",
                workItemCreateInfo.getSecurityProfile().getSubject().getPrincipal().getLoginId());
        controlData.put("METHOD",
                "UPLOAD");
        controlData.put("DEFAULT_DATA_COLLECTION",
                input.getName());
        controlData.put("TRANSACTION_NAME",
                targetTransaction.getId());
        controlData.setTransaction(targetTransaction);
        return new DataManager(null, controlData, null,
                null);
    }

    /**
     * Prefers the target's related transaction; for example, a target with a related transaction
     * aligns against that related one, and a target without one aligns against itself.
     */
    protected Transaction getTransactionForTargetTransactionAlignment() {
        Transaction transaction = workItemCreateInfo.getTargetTransaction();
        Transaction relatedTransaction = transaction.getRelatedTransaction();
        return relatedTransaction != null ? relatedTransaction : transaction;
    }

    /**
     * Factory method so subclasses can supply a different upload data manager.
     */
    protected UploadDataManager createUploadDataManager(DataManager dataManager, APDataCollection apData) throws APException {
        return new UploadDataManager(dataManager, apData);
    }

    /**
     * Binds the collection to the data manager and registers the resulting preconditions in the
     * store, returning them to the caller.
     */
    protected PreConditions establishPreConditions(DataManager dataManager,
                                                   APDataCollection acordData,
                                                   Transaction transaction,
                                                   DatabaseResourceAgent databaseResourceAgent)
            throws SQLException, APException{
        PerfObject perfObject =
                PerfObjectCollector.startNew(this.getClass().getName() +
                        ".establishPreConditions");
        try {
            dataManager.getDataCollectionProcessor().setAPDataCollection(acordData);
            // The store is cleared on every call, including when preconditions processing is
            // unsupported; in that case the cached preconditions are returned without being
            // registered.
            PreConditionsStore.clearPreConditions();
            PreConditions preConditions = workItemCreateInfo.getPreConditions();
            if(!PreConditionsFactoryDispenser.supportsPreConditionsProcessing()) {
                return preConditions;
            }

            // The first call creates the preconditions and caches them on the create info, so
            // every later call in the same request reattaches that instance instead of creating a
            // new one.
            if (preConditions == null) {
                IPreConditionsFactory pcf = PreConditionsFactoryDispenser.getPreConditionsFactoryInstance();
                // Only same-transaction copies try to reuse preconditions held in the store for
                // the transaction version key; if none are found, the factory creates fresh ones.
                if(workItemCreateInfo.copyOperationInvolvesSameTransaction()) {
                    preConditions = PreConditionsStore.acquire(
                            transaction.getVersionKey(), acordData,
                            databaseResourceAgent.getConnection(true), false);
                }

                if(preConditions == null) {
                    preConditions = pcf.create(transaction.getVersionKey(), acordData, null);
                }
                // Control data and security profile are set only when the instance is created, so
                // a reattached instance keeps the control data from its first data manager.
                preConditions.setControlData(dataManager.getControlData());
                preConditions.setSecurityProfile(workItemCreateInfo.getSecurityProfile());
                workItemCreateInfo.setPreConditions(preConditions);
            } else {
                preConditions.attach(acordData, true);
            }
            PreConditionsStore.setPreConditions(preConditions);
            return preConditions;
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Identifies the source work item and transaction so that the menu controller saved for the
     * source can be looked up.
     */
    private ControlData createSourceTransactionBasedControlData() {
        ControlData sourceControlData = new ControlData();
        IWorkItem sourceWorkItem = workItemCreateInfo.getSourceWorkItem();
        sourceControlData.setWorkItem(sourceWorkItem);
        sourceControlData.put("WORKITEMID",
                sourceWorkItem.getWorkItemId().intValue());
        sourceControlData.put("TRANSACTION_NAME",
                workItemCreateInfo.getSourceTransaction().getId());
        sourceControlData.setTransaction(workItemCreateInfo.getSourceTransaction());
        return sourceControlData;
    }

    /**
     * Returns the menu controller cached on the create info, or builds one, copying menu state
     * from the source work item when possible, and caches it.
     */
    protected MenuController establishMenu(DataManager dataManager,
                                           Transaction transaction,
                                           DatabaseResourceAgent databaseResourceAgent)
            throws APException {
        PerfObject perfObject =
                PerfObjectCollector.startNew(this.getClass().getName() +
                        ".establishMenu");
        try {
            MenuController menuController = workItemCreateInfo.getMenuController();
            if (menuController == null) {

                // Only copies within the same transaction or the same LOB try to reuse the
                // source's menu; other copies and plain creation go straight to building from
                // scratch.
                if (workItemCreateInfo.copyOperationInvolvesSameTransaction() ||
                        workItemCreateInfo.copyOperationInvolvesdSameLOB()) {

                    //Try and fetch a menu controller from the database based
                    //on source work item id
                    try {
                        ControlData sourceControlData = 
                                createSourceTransactionBasedControlData();
                        // The lookup runs before the new controller is assigned, so when it throws
                        // because the source has none, menuController is still null and the
                        // scratch path below runs.
                        MenuController fromMenu = MenuController.getMenuController(sourceControlData, databaseResourceAgent);
                        menuController = new MenuController(databaseResourceAgent);
                        menuController.create(dataManager.getControlData());

                        if(workItemCreateInfo.copyOperationInvolvesSameTransaction()) {
                            //If copying within the same transaction, we can simply
                            //clone the MenuController blindly
                            MenuController.copyMenus(fromMenu, menuController, false);
                            log(Level.INFO, "Copying target menu directly from source work item");
                        } else {
                            //From the copy, we will only copy over the page status
                            //and the 'visited' status to the newly
                            //created MenuController
                            Menu sourceMenu = fromMenu.getMenu(sourceControlData);
                            // Source entries are matched to target entries by name; target entries
                            // with no source entry of that name keep their initial state.
                            Map<String, MenuEntry> sourceMenuMap =
                                    sourceMenu.getMenuMap();
                            Menu targetMenu = menuController.getMenu(
                                    dataManager.getControlData());
                            for(MenuEntry targetMenuEntry : targetMenu.getMenuEntries()) {
                                MenuEntry sourceMenuEntry = sourceMenuMap.get(
                                        targetMenuEntry.getName());
                                if(sourceMenuEntry != null) {
                                    menuController.setPageStatus(
                                            targetMenuEntry.getName(),
                                            sourceMenuEntry.getStatus());
                                    menuController.setVisited(
                                            targetMenuEntry.getName(),
                                            sourceMenuEntry.getPageVisitedStatus());
                                }
                            }
                            log(Level.INFO, "Copied relevant menu state from " +
                                   "source work item to target");
                        }
                    } catch (IllegalStateException menuNotFound) {
                        //Can't find a MenuController based on the source work item
                        //id.  Nothing to do here.
                        // if menuController is still null an attempt to construct it
                        // from the data contents of the source work item will still occur
                    }
                }

                // Reached when nothing was cached and either no source menu applied or its lookup
                // failed.
                if(menuController == null) {
                    log(Level.INFO, "Building target menu from scratch");
                    menuController = new MenuController(databaseResourceAgent);
                    menuController.create(dataManager.getControlData());
                    if(workItemCreateInfo.isCopyInvolved()) {
                        //Get the TransactionDataContainer and apply any default
                        //values to the target so that 'visited' flags can be
                        //accurately applied to the menu controller
                        TransactionDataContainer tdc = applyDefaults(dataManager, transaction);
                        Page [] pagesWithData = tdc.determinePagesWithData();
                        for(Page pageWithData : pagesWithData) {
                            // Every page that holds data gets the status value 1 and is marked
                            // "visited".
                            menuController.setPageStatus(pageWithData.getId(),
                                    1,
                                    "visited");
                        }
                        log(Level.INFO, "Setting up target menu's page visited flags based " +
                                "on data transferred from source work item");
                    }
                }
                // Cached so that later calls in this request return the same controller.
                workItemCreateInfo.setMenuController(menuController);
            }
            return menuController;
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Reads the transaction data once from the data manager's collection, applies default values
     * to the pages that hold data, and caches the container in a field.
     */
    protected TransactionDataContainer applyDefaults(DataManager dataManager,
                                                     Transaction transaction) throws APException {
        PerfObject perfObject =
                PerfObjectCollector.startNew(this.getClass().getName() + ".applyDefaults");
        try {
            // Once the container exists, later calls return it unchanged, even with a different
            // data manager or transaction.
            if(targetDataContainer == null) {
                TransactionDataReader tdr = TransactionDataReader.create(
                        transaction.getId(),
                        dataManager, dataManager.getAPDataCollection(),
                        3);
                targetDataContainer = tdr.read(transaction);
                log(Level.INFO, "Applying default values to target XML from " +
                        "target transaction id: ", transaction.getId());
                DefaultsDataManager defaultsDataManager =
                        new DefaultsDataManager(targetDataContainer,
                                targetDataContainer.determinePagesWithData());
                defaultsDataManager.apply();
            }
            return targetDataContainer;
        } finally {
            perfObject.stop();
        }
    }

    /**
     * After source data is transferred, work items may want to remove
     * certain data or perform similar final updates.
     *
     * <p>Currently, a work item may or may not want to remove encrypted
     * data elements or file attachment aggregates.  Subclasses wishing
     * to perform changes in this regard should override this method.
     *
     * <p>The number of updates performed against the newly created acordDataCollection
     * is returned by this method in the event that further action needs to be taken.
     *
     * @param acordDataCollection to potentially act upon.
     *
     * @return the number of updates completed against acordDataCollection.
     */
    protected int applyFinalUpdates(APDataCollection acordDataCollection) {
        // Sums the counts from both removers; it stays 0 when neither option is set. For example,
        // two attachments removed plus one encrypted element gives 3, which makes acquire reattach
        // preconditions.
        int numUpdates = 0;
        if(workItemCreateInfo.shouldRemoveFileAttachmentAggregates()) {
            // Removes aggregates named FileAttachmentInfo, and its return value counts toward the
            // total.
            AggregateRemover fileAttachmentRemover = new AggregateRemover("FileAttachmentInfo");
            numUpdates += fileAttachmentRemover.apply(acordDataCollection, null);            
        }
        
        if(workItemCreateInfo.shouldRemoveEncryptedData()) {
            numUpdates += EncryptedDataRemover.removeEncryptedData(acordDataCollection);
        }

        return numUpdates;
    }
}
