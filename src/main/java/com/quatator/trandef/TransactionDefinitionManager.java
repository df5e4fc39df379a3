package com.quatator.trandef;

import com.quatator.domXML.widgets.LOBCode;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.product.EntityType;
import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.trandef.provider.TransactionDefinitionProviderFactory;
import com.quatator.trandef.provider.builtin.BehaviorResourceProvider;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.XMLUtilities;
import com.quatator.utils.text.StringUtilities;
import com.quatator.version.VersionNumber;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This class reads the Transaction Definition Files and Page Definition Files and
 * builds a collection of Transaction objects. It also provides a static API to retrieve the Transaction objects
 * and helper methods for those objects.
 * <p>
 * The {@link #init()} method must be called before the static API is used.
 */
public class TransactionDefinitionManager implements IResourceDestroyer {

     /**
     * Right Arrow representing a resource mapping
     */
    private static final String RIGHT_ARROW = " ==> ";

    //Logger instance for this class
    private static final Logger LOGGER = LoggingManager.getLogger(TransactionDefinitionManager.class.getPackage().getName());

    /**
     * Flag indicating whether we should write the transaction definitions file to disk (for debugging purposes)
     */
    private static final boolean PRINT_TRANSACTION_DEFINITION_FILE = AppProperties.getAppProperties()
        .getTrueFalseBooleanProperty("print_transaction_definition_file",false);

    private static final String TRANSACTION_DUMP_DIRECTORY = AppProperties.getAppProperties().getStringProperty(
        "transaction_definition_file_dump_directory", null);

    private static final String NO_TRANSACTION_MAPPED_ERROR_MSG =
        "No transaction definition specified for transaction requested.";

    /**
     * Container object used to store the collection of Transaction objects.
     */
    private static TransactionDefinitionRepository repository = null;

    /**
     * Flag indicating to lookup transaction information when needed, the default is to use the cache data.
     */
    private static boolean dynamicMode = false;


    /**
     * Constructor for the TransactionDefinitionManager.
     * Registers this class with the ApplicationShutdownOfficer
     */
    public TransactionDefinitionManager() {
        // Registering in the constructor ties shutdown to every instance, and release drops the
        // shared static repository for all callers.
        ApplicationShutdownOfficer shutdownOfficer = ApplicationShutdownOfficer.getApplicationShutdownOfficer();
        shutdownOfficer.register(this);
    }

    /**
     * A convenience method for finding the specific typed Resource Provider.
     *
     * @return the BehaviorResourceProvider for this component.
     */
    public static BehaviorResourceProvider getBehaviorResourceProvider() {
        return (BehaviorResourceProvider) ResourceProvider.getResourceProvider(ResourceType.DTR_BEHAVIOR);
    }

    /**
     * A convenience method for finding the specific typed Resource Provider.
     *
     * @return the PageLibraryResourceProvider for this component.
     */
    public static PageLibraryResourceProvider getPageLibraryResourceProvider() {
        return (PageLibraryResourceProvider) ResourceProvider.getResourceProvider(ResourceType.PAGE_LIBRARY);
    }

    /**
     * A convenience method for finding the specific typed Resource Provider.
     *
     * @return the TDFResourceProvider for this component.
     */
    public static TDFResourceProvider getTDFResourceProvider() {
        return (TDFResourceProvider) ResourceProvider.getResourceProvider(ResourceType.TDF);
    }

    /**
     * Reads the definition files. This method must be called before any other APIs are called.
     *
     * @throws APException wraps other underlying exceptions
     */
    public void init() throws APException {

        // This instance method only delegates to static setup, so all instances share one
        // repository and one mode flag.
        install();

    }

    /**
     * performs the initialization for the singleton scope
     * @throws APException  wraps other underlying exceptions
     */
    private static void install() throws APException {

        // Take note if PRINT_TRANSACTION_DEFINITION_FILE  is set to true then the configuration 
        // property transaction_definition_file_dump_directory  has to be set.
        if (PRINT_TRANSACTION_DEFINITION_FILE
            && (TRANSACTION_DUMP_DIRECTORY == null || TRANSACTION_DUMP_DIRECTORY.equals("default"))) {
            // Dump file names are built by plain concatenation of this directory and the
            // transaction id, so the "default" value is rejected before anything is written.
            throw new IllegalArgumentException(
                "configuration property  transaction_definition_file_dump_directory  is not set correctly.");
        }

        // determine if we are dynamic or not.
        dynamicMode = ResourceRepository.getRepository().supportsHotReloads();
        LOGGER.info("TransactionDefinitionManager mode is ==> " + printDynamicModeFlag());

        // In cache mode the repository is built once here. In dynamic mode nothing is loaded now,
        // and each lookup calls setUpCache, so the first lookup pays the load cost.
        if (!dynamicMode) {
            setUpCache();
        }

    }

    /**
     * Builds the cache, or rebuilds it if any of its underlying resources are stale.
     * @return the transaction definition repository
     * @throws APException wraps other underlying exceptions
     */
    private static synchronized TransactionDefinitionRepository setUpCache() throws APException {

        // On the first call there is nothing to compare staleness against, so an empty repository
        // is created and a full load follows.
        if (repository == null) {
            repository = new TransactionDefinitionRepository();
        } else {
            // Only perform the reset of the cache if anything that it might rely on has been updated since cache initialization
            ResourceRepository resourceRepository = ResourceRepository.getRepository();
            // Resources are checked in the order TDF, page library, behavior. The first stale one
            // skips the remaining checks.
            boolean isStale = resourceRepository.isStale(getTDFResourceProvider());

            if (!isStale) {
                isStale = resourceRepository.isStale(getPageLibraryResourceProvider());
            }

            if (!isStale) {
                isStale = resourceRepository.isStale(getBehaviorResourceProvider());
                if (isStale) {
                    // The provider factory is released here only when the behavior resource is the
                    // stale one. A stale TDF or page library rebuilds transactions without this
                    // release.
                    TransactionDefinitionProviderFactory.get().release();
                }
            }
            if (!isStale) {
                // A cache that is not stale is reused as is, so a dynamic-mode lookup normally
                // costs three staleness checks.
                return repository; // Nothing to do - just return.
            }
        }

        // If any of the repository entry underlying files have been updated since startup
        // then we have to recreate the Transaction Definition Repository
        
        // Clear the Transaction Map
        repository.clear();

        // Read in the transaction definitions files
        initializeTransactionMap();
        return repository;     
    }




    /**
     * Adds the transaction to the repository.
     * @param transaction the transaction to add
     */
    private static void addTransaction(Transaction transaction) {
        // The transaction is only queued here. repository.commit() still has to run before an
        // UNKNOWN version can resolve to it.
        repository.add(transaction);
    }

    /**
     * This method gets a specific page definition from the page library.
     *
     * @return Document the page definition.
     * @param  pageLibraryEntityKey key of the page in the page library
     * @throws ResourceException if no page definition was found
     */
    public static Document getPageDefinition(ResourceEntityKey pageLibraryEntityKey) throws ResourceException {

        // Get the page definition from the Page library cache
        PageLibraryResourceProvider pageLibraryResourceProvider = getPageLibraryResourceProvider();
        Document pageDefinition = pageLibraryResourceProvider.getXMLResource(pageLibraryEntityKey);

        // A missing library entry fails the whole TDF load through importPage rather than
        // importing an empty page.
        if (pageDefinition == null) {
            throw new ResourceException(" The page definition requested ==> " 
                                        + pageLibraryEntityKey + " is NOT in the Page Library provider.");
        }

        return pageDefinition;
    }

    /**
     * Gets a page of the given transaction.
     *
     * @param  transactionName
     * @param  pageName
     * @return the Page this returns the actual instance of the Page document.
     */
    public static Page getPage(String transactionName, String pageName) {

        Transaction transaction = getTransaction(transactionName);
        // getTransaction throws IllegalArgumentException for an unknown name, so transaction is
        // not null here. The same holds for the other single-name helpers below.
        return transaction.getPage(pageName);
    }

    /**
     * Gets a page of the given transaction for edit display.
     * @param  transactionName
     * @param  pageName
     * @return the page for edit display
     */
    public static Page getPageForEditDisplay(String transactionName, String pageName) {

        Transaction transaction = getTransaction(transactionName);
        return transaction.getPageForEditDisplay(pageName);
    }

    /**
     * gets the menu information
     * @param transactionName to look up
     * @return MenuDefinitionMetaData
     */
    public static MenuDefinitionMetaData getMenuInformation(String transactionName) {
        Transaction transaction = getTransaction(transactionName);
        return transaction.getMenuInformation();
    }

    /**
     * Get the type of page for a pagename within a transaction.
     *
     * @param  transactionName
     * @param  pageName
     * @return A keyword representing the page identity.
     */
    public static String getPageType(String transactionName, String pageName) {

        // Get the transaction and return the setting from the map of meta data.
        Transaction transaction = getTransaction(transactionName);
        // Page type and subtype come from the same per-page meta data, under the keys "type" and
        // "subtype".
        return transaction.getPageMetaInfo(pageName, "type");
    }

    /**
     * Get the subtype of page for a pagename within a transaction.
     * 
     * @param  transactionName
     * @param  pageName
     * @return A keyword representing the page identity.
     */
    public static String getPageSubType(String transactionName, String pageName) {

        // Get the transaction and return the setting from the map of meta data.
        Transaction transaction = getTransaction(transactionName);
        return transaction.getPageMetaInfo(pageName, "subtype");
    }

    /**
     * Get the latest version of a Transaction by its ID.
     *
     * @param  transactionName the transaction name
     * @see #getTransaction(String, VersionNumber)
     * @return Transaction Object represents the transaction definition file.
     */
    public static Transaction getTransaction(String transactionName) {
        // VersionNumber.UNKNOWN asks for the latest version. The repository resolves it through
        // the latest versions recorded at its last commit.
        return getTransaction(transactionName, VersionNumber.UNKNOWN);
    }

    /**
     * Gets the transaction instance associated with the transaction name and associated version number.
     *
     * @param  transactionName The name if the transaction to retrieve.
     * @param version VersionNumber of the artifact.
     * @return the transaction; an IllegalArgumentException is thrown if it is not found.
     */
    public static Transaction getTransaction(String transactionName, VersionNumber version) {
        // The timer label includes the transaction name so each name is measured separately. The
        // finally block stops the timer even when the lookup throws.
        PerfObject perfObject = PerfObjectCollector.startNew(TransactionDefinitionManager.class.getName()
            + ".getTransaction('" + transactionName + "')");
        try {
            return internalGetTransaction(transactionName, version, true);
        } finally {
            perfObject.stop();
        }
    }

    /**
     * check the work item context for the transaction 
     * 
     * @param transactionName to match with workcontext
     * @param version to match in work context
     * @return via work item context.
     */
    private static Transaction checkWorkItemContext(String transactionName, VersionNumber version) {
        // The context transaction wins only on an exact match of id and version. An UNKNOWN
        // request is compared as is, not resolved to the latest version first, so it usually falls
        // through to the repository.
        if (WorkItemContextStore.isPresent()) {
            WorkItemContext workItemContext = WorkItemContextStore.get();
            if (workItemContext != null) {
                Transaction transactionInContext = workItemContext.getTransaction();
                if (transactionInContext != null && transactionInContext.getId().equals(transactionName)
                    && transactionInContext.getVersion().equals(version)) {
                    return transactionInContext;
                }
            }
        }
        return null;
    }

    /**
     * Generate The message
     * @param transactionName to match
     * @param version to match
     * @return the message
     */
    private static String generateTransactionNotFoundMessage(String transactionName, VersionNumber version) {
        // This also logs at SEVERE, so every not-found path is logged even when the caller catches
        // the exception.
        String errMsg = NO_TRANSACTION_MAPPED_ERROR_MSG + " ==> " + transactionName + " for version" + " ==> " + version;
        LOGGER.severe(errMsg);
        return errMsg;
    }

    /**
     * Check the transaction repository for the transaction
     * @param transactionName to match
     * @param version to match
     * @param throwExceptionIfTransactionNotAvailable throw the exception
     * @return via repository
     */
    private static synchronized Transaction checkRepository(String transactionName, VersionNumber version,
        boolean throwExceptionIfTransactionNotAvailable) {
        Transaction transaction = null;

        // With throwing disabled both checks fall through, and the method returns whatever get
        // yields, possibly null.
        if (!repository.contains(transactionName, version) && throwExceptionIfTransactionNotAvailable) {
            throw new IllegalArgumentException(generateTransactionNotFoundMessage(transactionName, version));
        }
        transaction = repository.get(transactionName, version);
        if (transaction == null && throwExceptionIfTransactionNotAvailable) {

            throw new IllegalArgumentException(generateTransactionNotFoundMessage(transactionName, version));
        }
        return transaction;
    }
    
    /**
     * Get a Transaction by the ID for the transaction.
     * 
     * The work item context is checked first, then the repository. In dynamic mode the
     * repository is rebuilt first if any of its underlying resources are stale.
     * 
     * @param transactionName name is case sensitive.
     * @param version The version number to use or unknown if the latest version of the transaction should be used.
     * @param throwExceptionIfTransactionNotAvailable true if an exception should be thrown if the transaction is not found, otherwise false to silently return null if it is not found.
     * 
     * @return Transaction this is represents the transaction definition file.
     */
    private static Transaction internalGetTransaction(String transactionName, VersionNumber version,
        boolean throwExceptionIfTransactionNotAvailable) {

        Transaction transaction = null;

        try {
            // The staleness check runs before the work item context check, so stale resources are
            // reloaded even when the context supplies the transaction.
            if (dynamicMode) {
                // we have to make sure that the transaction map has been
                // updated if the page library has changed. This is only
                // available in the dynamic mode.
                setUpCache(); 
            }
            // check if the work item context has the transaction
            transaction = checkWorkItemContext(transactionName, version);
            if (transaction == null) {
                transaction = checkRepository(transactionName, version, throwExceptionIfTransactionNotAvailable);
            }    
         
            return transaction;
        } catch (APException apex) {
            ExceptionLogger.log(apex, TransactionDefinitionManager.class, "internalGetTransaction");
            // A failed rebuild is rethrown unchecked. Callers that asked for no exception, such as
            // isAvailable, still get this one instead of null.
            throw new IllegalStateException(generateTransactionNotFoundMessage(transactionName, version), apex);
        } 
       
    }

    /**
     * Prints the mode of the TransactionDefinitionManager
     *
     * @return a string describing the dynamic mode.
     */
    private static String printDynamicModeFlag() {
        return dynamicMode ? "dynamic" : "cache";
    }

    /**
     * Initializes the Transaction Definition Map
     * This map represents the underlying TDFs mapped object representation of the Transaction obtained from the TDF.
     *
     * @throws APException basic exception handling is done in the method.
     */
    private static void initializeTransactionMap() throws APException {

        String id;
        Document definitionDocument;
        Document definitionDocumentClone;

        Map<ResourceEntityKey, XMLCompiledResourceEntity> transactionDefinitions = getTDFResourceProvider().getCompiledResourceEntities();

        for (Map.Entry<ResourceEntityKey, XMLCompiledResourceEntity> entry : transactionDefinitions.entrySet()) {

            // The key string is used here for dump file names and in import error messages.
            id = entry.getKey().asString();
            definitionDocument = entry.getValue().getDocument();

            /* Do not work on the actual Document - take a clone, so that we do not mess up the the Document
            that is held inside ResourceEntity data structure by ResourceProvider. */
            definitionDocumentClone = definitionDocument.clone();

            // dump the original definition for debugging
            String fileName = null;
            // Dumps are written as <dir><id>_originalUnmodifiedFile.xml and
            // <dir><id>_processedFile.xml with no separator added. For example, dir "/tmp/dump/"
            // and id "abc" give "/tmp/dump/abc_processedFile.xml", so the directory value must end
            // with a separator.
            if (PRINT_TRANSACTION_DEFINITION_FILE) {
                fileName = TRANSACTION_DUMP_DIRECTORY + id + "_originalUnmodifiedFile.xml";
                XMLUtilities.writeDocumentToFile(fileName, definitionDocumentClone);
            }

            // Imports are resolved in place under the clone's root, so both the processed dump and
            // the Transaction see page elements instead of importPage.
            Element rootElement = definitionDocumentClone.getRootElement();

            /*  Replace the imported pages with their page library content.
             */
            Map<String, ResourceEntityKey> pageLibraryLogicalIds = resolveImports(rootElement, id, entry.getValue().getResource(), null);

             //dump the processed definition for debugging
            if (PRINT_TRANSACTION_DEFINITION_FILE) {
                fileName = TRANSACTION_DUMP_DIRECTORY + id + "_processedFile.xml";
                XMLUtilities.writeDocumentToFile(fileName, definitionDocumentClone);

             
            }
            // Build the transaction object and add it to our cache of Transactions.
            addTransactionToMap(definitionDocumentClone, pageLibraryLogicalIds, entry.getValue().getResource());
        }

        // This must run after every TDF is queued, because it records the latest version per id
        // and the tran type registry. A ResourceException or APException from any TDF skips this
        // commit.
        repository.commit();
    }

    /**
     * Creates the transaction and adds it to the transaction map.
     *
     * @param  definitionDocument this takes the pre processed transaction definition file.
     * @param  pageLibraryLogicalIds map containing the page-id as the key with the corresponding page library id
     * @param underlyingResource our source transaction resource
     * @throws APException is thrown if duplicate unique ids are found or the transaction cannot be built
     */
    private static void addTransactionToMap(Document definitionDocument,
                                            Map<String, ResourceEntityKey> pageLibraryLogicalIds,
                                            Resource underlyingResource)
        throws APException 
    {

        // Build transaction.
        Transaction transaction = new Transaction(definitionDocument, pageLibraryLogicalIds, underlyingResource);

        // The provider is looked up by the id, LOB and version of the built Transaction. A null
        // provider is accepted and skips the duplicate check.
        TransactionDefinitionProvider tdp = getTransactionDefinitionProvider(transaction.getId(),
            transaction.getLob(), transaction.getVersion());

        // associate the provider with the transaction
        transaction.setTransactionDefinitionProvider(tdp);

        if (tdp != null) {
            // Count and report all precondition field names that occur more than once
            Map<String, Integer> nonUniqueIds = transaction.getNonUniqueIds();
            // Get list of precondition fields - which should have unique names
            // across the enitire transaction definition file
            Set<String> preConditionFieldNames = tdp.getPreConditionFieldNames();
            StringBuilder duplicateUniqueIdErrors = new StringBuilder();

            int numberOfDuplicateUniqueIds = 0;
            // Only precondition field names are checked; other repeated ids are tolerated. For
            // example, a precondition field counted 3 times adds one error line and raises the
            // count by 1.
            for (String preConditionFieldName : preConditionFieldNames) {
                Integer numberOfDupes = nonUniqueIds.get(preConditionFieldName);
                if (numberOfDupes != null && numberOfDupes > 1) {
                    duplicateUniqueIdErrors.append(String.format(
                        "Unique id '%s' appears %d times in transaction with id: '%s'",
                        preConditionFieldName, numberOfDupes, transaction.getId()));
                    duplicateUniqueIdErrors.append(AppProperties.LINE_BREAK);
                    ++numberOfDuplicateUniqueIds;
                }
            }

            // Throw exception if duplicates were found
            if (numberOfDuplicateUniqueIds > 0) {
                LOGGER.severe(String.format("Found %d ambiguous unique ids in transaction '%s'",
                    numberOfDuplicateUniqueIds, transaction.getId()));
                LOGGER.severe(duplicateUniqueIdErrors.toString());
                // All duplicates are reported together before failing. The exception aborts the
                // load loop, so this TDF and all later ones are not added.
                throw new APException(duplicateUniqueIdErrors.toString());
            }
        }

        addTransaction(transaction);
    }

    /**
     * Resolves all &lt;importPage&gt; statements by replacing them
     * with the contents of the page from the page library.
     *
     * @param rootElement the document root of the TDF
     * @param transactionId ID of the transaction in the TDF
     * @param tdfResource actual TDF resource for which the the page library mapping will be created
     * @param parentProduct (optional) product which derives from another product.
     * @return {@link Map} containing the mapping of the pages in the TDF to the associated page library resource
     * @throws ResourceException
     */
    private static Map<String, ResourceEntityKey> resolveImports(Element rootElement, String transactionId, Resource tdfResource, Product parentProduct) throws ResourceException {

        Map<String, ResourceEntityKey> pageLibraryIdMap;
        // JDOM2 getChildren returns the live child list, so importPage replaces elements inside
        // the document itself. The size read once stays valid because each replacement keeps the
        // list length.
        List<Element> pageElements = rootElement.getChildren();
        int elementCount = pageElements.size();
        String pageElementName;
        Element pageElementMetaData;

        pageLibraryIdMap = new HashMap<>();

        /* build the version artifact map from the transaction resource */
        Map<String, VersionNumber> artifactVersionMap = Transaction.buildArtifactVersionMap(tdfResource, parentProduct);

        for (int ix = 0; ix < elementCount; ix++) {
            pageElementMetaData = pageElements.get(ix);
            pageElementName = pageElementMetaData.getName();

            // Only page, description and importPage are allowed as direct children; any other
            // element rejects the whole TDF.
            if ("page".equals(pageElementName) || "description".equals(pageElementName)) {
                /*
                 * nothing to resolve for these
                 */
            } else if ("importPage".equals(pageElementName)) {
                // pageId and pageTitle are optional overrides. An absent attribute gives null, and
                // the library value is kept.
                String importPageId = pageElementMetaData.getAttributeValue("pageId");
                String importPageTitle = pageElementMetaData.getAttributeValue("pageTitle");
                importPage(pageElements, pageElementMetaData, importPageId, importPageTitle, pageLibraryIdMap, artifactVersionMap);
            } else {
                throw new ResourceException("Unsupported element named ==> "
                                            + pageElementName
                                            + " found in definition file ==> " 
                                            + transactionId );
            }

       
        }
        return pageLibraryIdMap;
    }

    /**
     * Imports the page into the TDF resource.
     * @param pageElements TDF page elements
     * @param pageElementMetaData import page element
     * @param importPageId user TDF page ID
     * @param importPageTitle user TDF page title
     * @param pageLibraryIdMap mapping between the page ID and the associated page library resource
     * @param artifactVersionMap artifact version mapping within the TDF context
     * @throws ResourceException
     */
    private static void importPage(List<Element> pageElements, Element pageElementMetaData, String importPageId, String importPageTitle, Map<String, ResourceEntityKey> pageLibraryIdMap, Map<String, VersionNumber> artifactVersionMap) throws ResourceException {

        Element importedPageElement;
        // The position is taken before the swap so the imported page lands where the importPage
        // was, keeping page order.
        int indexOf = pageElements.indexOf(pageElementMetaData);

        String pageId = pageElementMetaData.getAttributeValue("id");

        // The id attribute becomes a key with "." as part separator. The version mapped for its
        // first part is inserted at position 1, directly after that part.
        ResourceEntityKey pageLibraryEntityKey = new ResourceEntityKey(pageId, ".");
        pageLibraryEntityKey.setEntityType(EntityType.PAGE_LIBRARY);

        pageLibraryEntityKey.insertPart(artifactVersionMap.get(pageLibraryEntityKey.getPart(0)), 1);
        Document doc = getPageDefinition(pageLibraryEntityKey);
        // The library root is cloned because a JDOM element that already has a parent cannot be
        // added under another. This also leaves the cached library document unchanged.
        importedPageElement = doc.getRootElement().clone();

        /* Replace id and title if overridden */
        if (importPageId != null) {
            importedPageElement.setAttribute("id", importPageId);
        }
        if (importPageTitle != null) {
            importedPageElement.setAttribute("title", importPageTitle);
        }

        /* Replace <importPage> element with the <page> element */
        pageElements.remove(indexOf);
        pageElements.add(indexOf, importedPageElement);

        // The key is the final id after any pageId override. A later page with the same id
        // replaces the earlier mapping.
        pageLibraryIdMap.put(importedPageElement.getAttributeValue("id"), pageLibraryEntityKey);
    }

    /**
     * Used to obtain the transaction definition provider associated with the Transaction.
     * Returns null if no Transaction Definition Provider exists for the
     * Transaction's id.
     *
     * @param transactionId ID of the transaction in the TDF.
     * @param lob LOB associated with the TDF.
     * @param version User supplied version number override.
     * @return An object representing the provider implementation to be used for the given Transaction
     * @throws APException cascading exceptions are wrapped in the APException.
     */
    public static TransactionDefinitionProvider getTransactionDefinitionProvider(String transactionId, String lob, VersionNumber version)
        throws APException 
    {
        return TransactionDefinitionProviderFactory.get().getTransactionDefinitionProvider(transactionId, lob, version);
    }

    /**
     * Get subtype information for a given transaction.
     *
     * @param  transactionName
     * @return Keyword identifying the sub type of the transaction definition.
     */
    public static String getSubType(String transactionName) {
        Transaction transaction = getTransaction(transactionName);
        return transaction.getSubType();
    }

    /**
     * Get type information for a given transaction.
     *
     * @param  transactionName
     * @return Keyword identifying the type of the transaction definition.
     */
    public static String getType(String transactionName) {
        Transaction transaction = getTransaction(transactionName);
        return transaction.getType();
    }

    /**
     * Queries all of the transactions.
     *
     * @return The transactions defined and loaded to the map.
     * @throws APException if the cache cannot be built
     */
    public static Transaction[] getAllTransactions() throws APException {
        // Make sure to build the cache if we are in dynamic lookup mode
        TransactionDefinitionRepository tranRepository = repository; // make a local reference to avoid concurrency
        // The local copy is what gets returned in cache mode. In dynamic mode it is replaced by
        // the repository that setUpCache rebuilt or reused.
        if (dynamicMode) {
            tranRepository = setUpCache();
        }
        return tranRepository.getAllTransactions();
    }

    /**
     * Queries all of the transactions.
     *
     * @param pageLibraryId entity key string
     * @return The transactions defined and loaded to the map which use the requested page library.
     * @throws APException if the cache cannot be built
     */
    public static List<Transaction> getAllTransactionsUsingPageLibrary(String pageLibraryId) throws APException {
        List<Transaction> transactionUsingPageLibrary = new ArrayList<Transaction>();
        for (Transaction transaction : getAllTransactions()) {
            if (transaction.referencesPageLibrary(pageLibraryId)) {
                transactionUsingPageLibrary.add(transaction);
            }
        }
        return transactionUsingPageLibrary;
    }

    /**
     * Release anything loaded at initialization or as the application runs.
     * Called on a shutdown of the application container
     *
     * @throws APException if the repository cannot be released
     */
    public void release() throws APException {
        shutdown();
    }

    /**
     * Releases and drops the repository.
     *
     * @throws APException if the repository cannot be released
     */
    private static void shutdown() throws APException {
        if (repository != null) {
            repository.release();
        }
        // With the field null, the next setUpCache creates a fresh repository instead of reusing
        // the released one.
        repository = null;


    }

    
    /**
     * Check to see if the transaction Definition is available.
     *
     * @param transactionName The Id of the Transaction to check.
     * @param version The version number of the transaction artifact to check.
     * 
     * @return boolean if it exists.
     */
    public static boolean isAvailable(String transactionName, VersionNumber version) {

        boolean flag = true;
        // Passing false turns a missing transaction into null rather than an exception. A failed
        // rebuild still throws.
        Transaction transaction = internalGetTransaction(transactionName, version, false);
        if (transaction == null) {
            flag = false;
        }
        return flag;
    }

    /**
     * Gets all LOBs for all transactions.
     * @return the set of LOBs
     * @throws APException if there is an exception getting underlying transaction
     */
    public static Set<LOBCode> getAllLOBs() throws APException {
        
        Set<LOBCode> lobs = new HashSet<LOBCode>();
        for (Transaction transaction : getAllTransactions()) {
            // Transactions sharing a LOB code collapse into one entry, according to LOBCode
            // equality.
            lobs.add(transaction.getLobCode());
        }
        
        return lobs;
        
    }

    /**
     * The Class TransactionLOBTypeComparator.
     * 
     * This class compares two transactions based on lob and then on tran Type within a lob.
     */
    private static final class TransactionLOBTypeComparator 
        implements Comparator<Transaction>, Serializable 
    {
        private static final long serialVersionUID = 5433386946682318187L;
        
        private final Map<String,Integer> lobSortRules = new HashMap<String, Integer>();
        

        /**
         * Instantiates a new transaction lob comparator.
         * 
         * @param products products as an array 
         */
        private TransactionLOBTypeComparator(Product[] products) {
    
            // Ranks start at 1 in array order, so earlier products sort first. A product type
            // listed twice keeps its later rank.
            int sequence = 1;
            for (Product product:products) {
                lobSortRules.put(product.getType(), sequence++);
            }
        }
        

        /**
         * Compares the specified transactions by lob, then by tran type in descending order.
         *
         * @param transaction1 transaction 1
         * @param transaction2 transaction 2
         * @return int indicating collation of the transactions.
         */
        @Override
        public int compare(Transaction transaction1, Transaction transaction2) {
            int diff = 0;
             
            // compare lobs first, according to the sort rules, if defined...

            if (lobSortRules.isEmpty()) {
                // With no products given, LOBs are ordered alphabetically by their description.
                String sortKey1 = (transaction1.getLobCode().getDescription());
                String sortKey2 = (transaction2.getLobCode().getDescription());
                diff = sortKey1.compareTo(sortKey2);
            } else {
                // Ranks are stored by product type but looked up by LOB code, so the two must use
                // the same values.
                int transactionLob1 = lobSortRules.get(transaction1.getLobCode().getCode());
                int transactionLob2 = lobSortRules.get(transaction2.getLobCode().getCode());
                // Ranks are small positive ints, so this subtraction cannot overflow.
                diff = transactionLob1 - transactionLob2;
            }

            // then compare the tran types ...
            if (diff == 0) {
                // The arguments are swapped so that types within one LOB sort descending, for
                // example "renew" before "new".
                diff = transaction2.getType().compareTo(transaction1.getType());
            }

            return diff;
        }       
    }


    /**
     * Gets a list of type <code>Transaction</code> filtered based on the passed in criteria.
     * One can pass in a empty <code>products</code> array to remove any filtering on LOB.
     *
     * @param onlyAllowTransactionsThatSupportEmptyWorkItems flag indicating if only transactions that can create empty workItems should be loaded.
     * @param products An array of Products defined in the Definitions file
     * @return list of <code>Transaction</code>s to be used to display a list of transactions for the user to select.
     * @throws APException if the transactions or products cannot be loaded
     */
    public static List<Transaction> getTransactions(boolean onlyAllowTransactionsThatSupportEmptyWorkItems, 
                                                    Product... products) 
        throws APException 
    {
        List<Transaction > transactions = new ArrayList<Transaction>();
        Transaction[] allTransactions = getAllTransactions();
        
        // create filtered list of transactions...
        List<Product> productsToSelect = ArrayHelper.copyToList(products, 0, new ArrayList<Product>());
        if (productsToSelect.isEmpty()) {
            Product[] allProducts = ProductDefinitionsManager.get().getProducts();
            for (Product product:allProducts) {
                productsToSelect.add(product);
            }
        }
        
        for (Transaction transaction : allTransactions) {
            
            String lobCode = transaction.getLob();
            
            if (!StringUtilities.isEmpty(lobCode)) {
                
                for (Product product : productsToSelect) {                  
                    
                    // When the caller named no products, the "ACCOUNT" type is skipped. Shared
                    // products are always skipped. Transactions with an empty LOB are never
                    // listed.
                    if (( products.length!=0 || !"ACCOUNT".equals(product.getType())) && !product.isShared()) {
                        if (lobCode.equals(product.getType())) {
                            
                            if (onlyAllowTransactionsThatSupportEmptyWorkItems) {
                                if (transaction.supportsEmptyInitialWorkItems()) {
                                    transactions.add(transaction);
                                }
                            } else {
                                transactions.add(transaction);
                            }
                            
                        }

                    }       

                }
            }            
        }
        
        // The comparator gets the caller's array, not the filled-in list, so a call without
        // products sorts LOBs by description.
        Collections.sort(transactions, new TransactionLOBTypeComparator(products));
        return transactions;
        
    }


    /**
     * Gets the registered tran types for a LOB.
     *
     * @param lobCode get the tran types based on a LOBCode
     * @return the registered tran types for the LOB
     */
    public static Set<String> getRegisteredTranTypes(LOBCode lobCode) {
        // This returns null for a LOB with no registered tran types.
        return currentRepository().getRegisteredTranTypes(lobCode);
    }

    /**
     * Gets the repository, building or rebuilding it first in dynamic mode.
     *
     * @return the transaction definition repository
     */
    private static TransactionDefinitionRepository currentRepository() {
        if (!dynamicMode) {
            return repository;
        }
        try {
            return setUpCache();
        } catch (APException apex) {
            ExceptionLogger.log(apex, TransactionDefinitionManager.class, "currentRepository");
            throw new IllegalStateException(apex.getMessage(), apex);
        }
    }


    /**
     * Gets the transaction for transaction type and lobCode.
     *
     * @param lobCode To get the transaction
     * @param transactionType To get the transaction
     * @return the transaction, or null if none matches
     */
    public static Transaction getTransaction(LOBCode lobCode, String transactionType) {
        Transaction transactionByLOBAndType = null;
        // In dynamic mode the repository is built or rebuilt first. This returns the first match in
        // repository iteration order.
        for (Transaction transaction : currentRepository().getAllTransactions()) {
            if (transaction.getLobCode().equals(lobCode) && transaction.getType().equals(transactionType)) {
                transactionByLOBAndType = transaction;
                break;
            }
        }
        return transactionByLOBAndType;
    }

    
}
