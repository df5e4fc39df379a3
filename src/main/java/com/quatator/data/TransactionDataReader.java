package com.quatator.data;

import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.factory.GenericFactory;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.ArrayHelper;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The data reader for a {@link com.quatator.trandef.Transaction}.
 */

public class TransactionDataReader {

    /** The instance of the {@code DataManager}. */
    protected DataManager dataManager;

    /** The instance of the {@code IndexManager}. */
    protected IndexManager indexManager;

    /** The instance of the {@code APDataCOllection}. */
    protected APDataCollection dataSource;

    /** The instance of the {@code ContolData}. */
    protected ControlData controlData;

    /** The flag that changes the way fields are initialized during the data read. */
    protected int dataManagerReadFlag;

    /** The id preserver for this data source, if it exists. */
    protected IIdAttributePreserver idPreserver;

    /**
     * A factory style method the instantiates the correct {@link com.quatator.data.TransactionDataReader} implementation. If the
     * transaction configuration contains entry under the attribute "transaction_data_reader_class_name" then that class is instantiated. Otherwise
     * this method will return an instance of {@link com.quatator.data.TransactionDataReader}.
     * 
     * @param transactionId
     * @param dataManager
     * @param dataSource
     * @param dataManagerReadFlag
     * @return a {@link com.quatator.data.TransactionDataReader} instance
     * @throws APException
     */
    public static TransactionDataReader create(String transactionId, DataManager dataManager, APDataCollection dataSource, int dataManagerReadFlag)
            throws APException {
        // Looks up the class under the transaction id plus ".transaction_data_reader_class_name",
        // for example "tx1.transaction_data_reader_class_name". TransactionDataReader itself is
        // the fallback.
        TransactionDataReader tdr = (TransactionDataReader) GenericFactory.create(transactionId + ".transaction_data_reader_class_name",
                TransactionDataReader.class.getName());
        // Only a non-null reader is initialized; a null result is returned as is.
        if (tdr != null) {
            tdr.initialize(dataManager, dataSource, dataManagerReadFlag);
        }

        return tdr;
    }

    /**
     * Initializes the data reader.
     * 
     * @param dataManager
     * @param dataSource
     * @param dataManagerReadFlag
     */
    public void initialize(DataManager dataManager, APDataCollection dataSource, int dataManagerReadFlag) {

        this.dataManager = dataManager;
        // dataManager is assigned first because the index manager and control data come from it.
        this.indexManager = this.dataManager.getIndexManager();
        this.controlData = this.dataManager.getControlData();
        this.dataManagerReadFlag = dataManagerReadFlag;
        this.dataSource = dataSource;
        // dataSource must not be null. A null preserver is allowed and makes setIdPreserverIndices
        // do nothing.
        idPreserver = this.dataSource.getIdPreserver();

    }

    /**
     * Setting the APDataCollection on the CollectionDataProcessor.
     */
    private void setAPDataCollectionOnCollectionProcessor(APDataCollection apData) {
        // Points the collection processor at this reader's source before every page read, since
        // the processor may hold another collection.
        this.dataManager.getDataCollectionProcessor().setAPDataCollection(apData);
    }

    /**
     * Reads data for a {@link com.quatator.trandef.Transaction} this method is identical to <code>read(transaction, false)</code>.
     * 
     * @param transaction a {@link com.quatator.trandef.Transaction}
     * @return a {@link com.quatator.data.containers.TransactionDataContainer}
     * @throws APException when an exceptional condition occurs.
     */
    public TransactionDataContainer read(Transaction transaction) throws APException {
        return read(transaction, false);

    }

    /**
     * Reads data for a {@link com.quatator.trandef.Transaction}. This method is a shortcut for
     * <code>read(transaction, pages, false)</code>.
     * 
     * @param transaction
     * @param pages
     * @return a {@link com.quatator.data.containers.TransactionDataContainer}
     * @throws APException when an exceptional condition occurs.
     */
    public TransactionDataContainer read(Transaction transaction, Page[] pages) throws APException {
        return read(transaction, pages, false);
    }

    /**
     * Reads data for a {@link com.quatator.trandef.Transaction}. All of the pages associated with the transaction are read.
     * 
     * @param transaction a {@link com.quatator.trandef.Transaction} to be read.
     * @param saveState a boolean indicating whether the current state should be stored and restored upon method termination.
     * @return a {@link com.quatator.data.containers.TransactionDataContainer}
     * @throws APException when an exceptional condition occurs.
     */
    public TransactionDataContainer read(Transaction transaction, boolean saveState) throws APException {
        Page[] pages = transaction.getAllPages();
        return read(transaction, pages, saveState);
    }

    /**
     * Reads data for a {@link com.quatator.trandef.Transaction}.Reads data for an array of pages associated with the given
     * {@link com.quatator.trandef.Transaction}.
     * 
     * @param transaction a {@link com.quatator.trandef.Transaction} to be read.
     * @param pages
     * @param saveState A boolean indicating whether the current state should be stored and restored upon method termination.
     * @return a {@link com.quatator.data.containers.TransactionDataContainer}
     * @throws APException when an exceptional condition occurs.
     */
    public TransactionDataContainer read(Transaction transaction, Page[] pages, boolean saveState) throws APException {
        // pages must not be null; its length is only an upper bound on the list size.
        List<PageDataContainer> pageContainers = new ArrayList<PageDataContainer>(pages.length);

        // Each page gets the same saveState, so with true every page restores state on its own.
        for (int ix = 0; ix < pages.length; ix++) {
            // Read in the pages.
            PageDataContainer pdc = read(pages[ix], saveState);
            // Could be null if no data was read for a data entry page.
            if (pdc != null) {
                pageContainers.add(pdc);
            }
        }

        // The container gets every page, but only the non-null page results. The two arrays can
        // differ in length, and their positions need not line up.
        TransactionDataContainer tdc = new TransactionDataContainer(dataManager, dataSource, transaction, pages);
        PageDataContainer[] pdcs = ArrayHelper.copyToArray(pageContainers, PageDataContainer.class);
        tdc.setPageDataContainers(pdcs);
        return tdc;
    }

    /**
     * Reads data for a page. If called this method is the same as <code>read(page, false)</code>.
     * 
     * @param page a {@link com.quatator.pagebuilder.Page} to be read
     * @return a {@link com.quatator.data.containers.PageDataContainer}
     * @throws APException when an exceptional condition occurs.
     */
    public PageDataContainer read(Page page) throws APException {
        return read(page, false);
    }

    /**
     * Reads data for a page.
     * 
     * @param page - The page to be read.
     * @param saveState - A boolean indicating whether the current state should be stored and restored upon method termination.
     * @return the populted {@link com.quatator.data.containers.PageDataContainer}
     * @throws APException when an exceptional condition occurs.
     */
    public PageDataContainer read(Page page, boolean saveState) throws APException {

        // The page and index manager data could be considered a stack of information.
        // A safe way to get information is to request the current values. Reads should
        // typically be called with the original page and/or index manager restored.
        Page restorePage = null;
        IndexManager restoreIndexManager = null;

        // If the end user sets the saveState flag, store some information.
        if (saveState) {
            restorePage = dataManager.getPage();
            // The clone is taken before the read clears or moves the index manager, so the earlier
            // indexes can be put back.
            restoreIndexManager = (IndexManager) indexManager.clone();
        }

        // The finally block restores state both on return and when the read throws.
        try {

            // Setting the APDataCollection on the CollectionDataProcessor.
            setAPDataCollectionOnCollectionProcessor(dataSource);

            // Control data is set on the page before dispatch, because every branch below reads
            // through the page.
            page.setControlData(controlData);
            PageDataContainer pdc = null;

            // Roster is tested before data entry, so a page that is both is read as a roster.
            if (page.isRoster()) {
                pdc = readDataForRosterPage(page);
            } else if (page.isDataEntry()) {
                pdc = readDataForDataEntryPage(page);
            } else {
                // Any page that is neither roster nor data entry is treated as custom.
                pdc = readDataForCustomPage(page);
            }

            return pdc;
        }
        finally {
            if (saveState) {
                // restorePage can be null if the data manager had no page; the page is then left
                // as the read set it.
                if (restoreIndexManager != null) {
                    indexManager.reset(restoreIndexManager);
                }
                if (restorePage != null) {
                    dataManager.setPage(restorePage);
                }
            }
        }
    }

    /**
     * Reads data for a page by delegating to the data manager with the configured read flag.
     * 
     * @param page A Page to read data for.
     * @return Return a HTMLDataContainer for a page.
     * @throws APException if an exceptional situation occurs.
     */
    protected HTMLDataContainer readDataForPage(Page page) throws APException {
        // Uses the read flag given to initialize for every page this reader handles.
        return dataManager.executeReadForPage(page, dataManagerReadFlag);
    }

    /**
     * Sets the id preserver indexes for the current index context.
     * 
     * @param indexElementPath - The current repeating xml xpath, i.e PolicyData/AutoLineBusiness, if not at a repeating context then this should
     * be null which indicates the top level context.
     * @param index - The current index values that identify a given repeating object, pass in null to indicate a top level context.
     */
    protected void setIdPreserverIndices(String indexElementPath, int[] index) {
        if (idPreserver != null && idPreserver.requiresContext()) {
            // Context is cleared before the indices are set, and only for a preserver that
            // requires context.
            idPreserver.setContext(null);
            idPreserver.setIndices(indexElementPath, index, null);
        }
    }

    /**
     * Reads a data entry page.
     * 
     * @param page - An APPage object.
     * @return PageDataContainer - The PageDataContainer object that wraps the read HTMLDataContainer, or null if nothing was read.
     * @throws APException if an exceptional condition occurs.
     */
    protected PageDataContainer readDataForDataEntryPage(Page page) throws APException {
        // Clears the index manager so the page is read at the top level, matching the null context
        // given to the id preserver.
        indexManager.clear();
        setIdPreserverIndices(null, null);
        HTMLDataContainer htmlDataContainer = this.readDataForPage(page);
        if (htmlDataContainer != null) {
            return new PageDataContainer(htmlDataContainer.getPage(), htmlDataContainer);
        }
        else {
            // Null makes the transaction-level read leave this page out of its containers.
            return null;
        }
    }

    /**
     * Reads a roster page. We pass in the Roster's RosterPageElement so we get low level access to records that are associated with the Roster
     * page, we can exclude records, etc.
     * 
     * @param page - A roster page.
     * @return PageDataContainer - The PageDataContainer object that contains a reference to the RosterPageElement and related
     * AggregateDataContainer instances, one per read roster row.
     * @throws APException if an exceptional condition occurs.
     */
    @SuppressWarnings("unchecked")
    protected PageDataContainer readDataForRosterPage(Page page) throws APException {

        // We get the rosterPage's RosterPageElement, probably should check to make sure its not null.
        RosterPageElement rosterPageElement = (RosterPageElement) page.getFirstPageElementByType((RosterPageElement.class).getName());

        // Get the Roster's source value ( ex. OurPolicies/PAS.PolicyData[]/PAS.AutoLineBusiness).
        String rosterDataSource = page.getDataSource();

        // Get the reader (default or custom reader) for this roster, pass the rosterPageElement, a data collection name and
        // the data collection; no index manager is passed.
        IRosterReader rosterReader = RosterReaderFactory.create(rosterPageElement, dataSource.getName(), dataSource, null);

        // Get the ElementXPath for the rosterDataSource.
        ElementPathExpression rosterDataSourceXPath = new ElementPathExpression(rosterDataSource);

        // Get the IdIterator for the rosterDataSourceXPath so we can iterate through the current repeating collection.
        IdIterator idIterator = new IdIterator(rosterDataSourceXPath, dataSource.getName());

        // Get the transaction for the page.
        Transaction tran = page.getOwningTransaction();

        // Get the 1 and only one edit page for this roster page.
        Page rosterEditPage = tran.getPageForEditDisplay(page.getId());

        // Set the ControlData on the RosterEditPage because the ControlData is not typically set at this point.
        rosterEditPage.setControlData(controlData);

        // Used to keep track of individual roster's pages PageDataContainers.
        List<AggregateDataContainer> listOfAggregateDataContainers = new LinkedList<AggregateDataContainer>();

        int idArray[];

        // We are ready to start the while loop using the IdIterator.
        while ((idArray = idIterator.findNext(dataSource)) != null) {

            // Update the id preserver's checkpoint state if it exists.
            setIdPreserverIndices(rosterDataSource, idArray);

            // Lets the roster reader exclude records.
            if (rosterReader.meetsFilterCriterion(idArray)) {

                // Update the IndexManager's knowledge.
                indexManager.setCurrentIdArray(rosterDataSource, idArray);

                // Figuring out the xpath for repeating node (collection).
                String rosterIndexPath = indexManager.buildXPathExpression(rosterDataSource, idArray);

                // Based on the current index we have moved to, we are ready to read the roster page.
                HTMLDataContainer htmlDataContainer = this.readDataForPage(rosterEditPage);
                // The htmlDataContainer could be null.
                if (htmlDataContainer != null) {
                    // Takes the id array back from the index manager rather than using idArray
                    // directly.
                    AggregateDataContainer adc = new AggregateDataContainer(htmlDataContainer, indexManager.getCurrentIdArray(rosterDataSource),
                            rosterIndexPath);

                    // Ids whose read returns null get no container, so there can be fewer
                    // containers than ids that passed the filter.
                    listOfAggregateDataContainers.add(adc);
                }

            } // End of if statement.
        } // End of while statement.

        // The repeating-level count is taken after the loop. With no ids, the list of containers
        // is empty.
        return new PageDataContainer(rosterPageElement, rosterDataSource, rosterEditPage, idIterator.numberOfRepeatingLevels(),
                ArrayHelper.copyToArray(listOfAggregateDataContainers, AggregateDataContainer.class));

    } // End of method.

    /**
     * Reads data for a custom page, which can be anything. The page's data is not read; only an empty HTMLDataContainer
     * referencing the page is created.
     * 
     * @param page - Any type of page.
     * @return PageDataContainer - The PageDataContainer object that contains a reference to the page and to
     * HTMLDataContainer.
     * @throws APException if an exceptional condition occurs.
     */
    protected PageDataContainer readDataForCustomPage(Page page) throws APException {

        // We instantiate the HTMLDataContainer and set the page, we do NOT read the data at this time.
        HTMLDataContainer htmlDataContainer = new HTMLDataContainer();
        htmlDataContainer.setPage(page);
        // Resets the id preserver to the top-level context, but unlike a data entry page the index
        // manager is not cleared.
        setIdPreserverIndices(null, null);
        return new PageDataContainer(htmlDataContainer.getPage(), htmlDataContainer);

    }

} // end of class.
