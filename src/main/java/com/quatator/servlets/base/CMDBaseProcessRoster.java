/*
 * Handles a roster page submission. Unless the page is read-only, it either copies selected
 * entities from the work item's related account into this transaction or adds one roster entry
 * from the request fields, and then moves to the next page. Both paths run the same chain: data
 * staging, data bundle, connector processor, update data access and, in some cases, a roster
 * metadata reset. Each path stops at its first failure by redisplaying the page or showing the
 * error page. The account path reports a connector failure only through the
 * accountEntriesRedisplayed field, which process clears before the call and reads after it.
 * determineNextPage sends an "Add" click back to this page.
 */
package com.quatator.servlets.base;

import com.quatator.account.AccountLocationUtil;
import com.quatator.account.model.IAccount;
import com.quatator.connector.ConnectorProcessorFactory;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.constants.PageConstantsProvider;
import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.data.TransactionDataReader;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.Index;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.HiddenElement;
import com.quatator.id.Id;
import com.quatator.pagebuilder.IndexPageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * This is the default roster page.
 *
 */
public class CMDBaseProcessRoster extends APCommandProcess
{
    // Set when addEntitiesFromAccount has redisplayed this page after a connector failure.
    private boolean accountEntriesRedisplayed;

    /**
     *  processes roster page 
     */
    @Override
	public void process() throws ServletException, IOException
    {
         // A false result ends processing before any page or data work is done.
         if (!runInitialization())
            return;
        // get the RBC and PageDataCache for the current transaction
        initPage();
        
        // Starts true so that a read-only page skips all add logic and still goes on to the next
        // page.
        boolean success = true;
        if (!isReadOnly()) 
        {
            Map<String, String[]> requestParams = requestHelper.getRequestParameters();
            // Downfill values in the request name the account aggregates to copy. An empty list
            // means a plain roster add from the submitted fields.
            List<String> entityIdsFromAccount = AccountLocationUtil.extractDownfillValues(requestParams);
            try 
            {
                if (!entityIdsFromAccount.isEmpty()) 
                {
                	// This call returns no status, so navigation is skipped only when it has
                	// already redisplayed this page.
                	accountEntriesRedisplayed = false;
                	addEntitiesFromAccount(entityIdsFromAccount, requestParams);
                	success = !accountEntriesRedisplayed;
                }
                else
                {
                	// addRosterEntry returns false only after it has requested a redisplay or
                	// error page, so the navigation below must not also run.
                	success = addRosterEntry(requestParams);
                }
            }
            catch (APException apex)
            {
                // Only addEntitiesFromAccount can raise APException here, because addRosterEntry
                // catches its own.
                LOGGER.log (Level.SEVERE, "roster add caused exception ==> " + apex.getMessage(), apex);
                displayApplicationErrorPage(apex, null);
                return;
            }
        }

        // success is false only after a redisplay or error page has been requested, so navigation
        // is skipped to avoid a second response.
        if (success)
        {
            // update menu controller and set the current activity to index 0
            updateMenuController();
            // transfer control to the next page
            displayNextPage();
        }

    }
    
	/**
	 * Reads the related account through the account transaction's down-fill page. For each
	 * requested aggregate id, it copies that aggregate's down-fill values into a fresh copy of the
	 * request fields and stages it at its own target index. After all ids are staged, one
	 * connector run and one update cover them together. A connector failure sets
	 * accountEntriesRedisplayed and redisplays the page. Roster metadata is reset only if every
	 * required visible field got a value, and the database resources are closed in the outer
	 * finally on every exit.
	 */
	protected void addEntitiesFromAccount(List<String> acctAggregateIds, Map<String, String[]> requestParams)
			throws APException, ServletException, IOException {

		DatabaseResourceAgent dra = null;
		// Saved so the inner finally can restore this page's preconditions after the account's
		// preconditions have been acquired and used for reading.
		PreConditions savedPrecondition = PreConditionsStore.getPreConditions();

		this.htmlDataContainer = new HTMLDataContainer(requestParams, this.page);
		// cloneDC is the request-field template without this page's index field, so each copied
		// entity starts from the same values with no carried-over index.
		HTMLDataContainer cloneDC = new HTMLDataContainer(this.htmlDataContainer.getCopyOfFields(), this.page);
		cloneDC.remove(IndexManager.generateIndexFieldName(this.page.getDataSource()));
		getDataManager(true);
		// The same type is used to stage each entity, to build the bundle and to run the update.
		int dataAccessType = 1;

		try {
			dra = new DatabaseResourceAgent(this);
			ILOBWorkItem workItem = (ILOBWorkItem) this.controlData.getWorkItem();
			Id accountid = workItem.getRelatedAccountId();

			IWorkItemManager accountMgr = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
			// The account is read under the user's security profile and then given the data
			// collection loaded by its id.
			IAccount account = (IAccount) accountMgr.read(dra.getConnection(true), accountid, this.getSecurityProfile());

			APDOMDBManager domManager = new APDOMDBManager(dra.getConnection(true));
			APDataCollection accountData = domManager.get(accountid.intValue());
			account.setDataCollection(accountData);

			Page accountPage = null;
			AggregateDataContainer[] accountAggregateDC = null;
			try {
				ControlData accountCtrlData = new ControlData();
				accountCtrlData.setWorkItem(account);
				accountCtrlData.put("DEFAULT_DATA_COLLECTION", accountData.getName());
				Transaction accountTran = TransactionDefinitionManager.getTransaction("account");
				PreConditions accountPreconditions = PreConditionsStore.acquire(accountTran.getVersionKey(), accountData,
						dra.getConnection(true), false);
				accountPreconditions.setControlData(accountCtrlData);
				// The account page is the one this page names as its down-fill source. Its paths
				// map each down-fill field id to a location in the account data.
				accountPage = accountTran.getPage(this.page.getDownFillPageId());
				IndexManager indexManager = new IndexManager(account.getDataCollection().getName());
				DataManager accountDataMgr = new DataManager(this.apSession, accountCtrlData, accountPage, null);
				indexManager.setDataManager(accountDataMgr);
				TransactionDataReader accountTDR = TransactionDataReader.create(accountTran.getId(), accountDataMgr,
						accountData, 3);
				PageDataContainer accountPageDC = accountTDR.read(accountPage);
				accountAggregateDC = accountPageDC.getAggregateDataContainers();
			} finally {
				// Restores this page's preconditions even when reading the account throws.
				PreConditionsStore.setPreConditions(savedPrecondition);
			}
			// One flag covers all entities, so a single missing required value in any entity
			// suppresses the metadata reset at the end.
			boolean allRequiredFieldsDataSupplied = true;
			for (Iterator<String> it = acctAggregateIds.iterator(); it.hasNext();) {
				String sourceAggId = it.next();
				// Linear search for the account aggregate whose id attribute equals the requested
				// id.
				for (int ix = 0; ix < accountAggregateDC.length; ix++) {
					AggregateDataContainer aggregateDataContainer = accountAggregateDC[ix];
					HTMLDataContainer sourceDC = aggregateDataContainer.getHTMLDataContainer();
					BaseElement el = sourceDC.getAssociatedField(accountPage.getDataSource() + ".@id");
					if (!sourceAggId.equals(el.getValue())) {
						continue;
					}
					List<BaseElement> fields = this.page.getAllFields(true);
					// Each matched entity starts from a fresh copy of the template, so values from
					// an earlier entity don't carry over.
					this.htmlDataContainer = new HTMLDataContainer(cloneDC.getCopyOfFields(), this.page);
					for (BaseElement field : fields) {
						String fieldXpath = accountPage.getACORDPathForUniqueId(field.getDownFillFieldId());
						// A field takes the account value when it has a down-fill id and the
						// account holds a value at the mapped path. Otherwise, a required
						// non-hidden field marks the data incomplete, and any other field keeps
						// its request value.
						if (field.getDownFillFieldId() != null && sourceDC.getStringValue(fieldXpath, null) != null) {
							this.htmlDataContainer.setValue(field.getId(), sourceDC.getStringValue(fieldXpath));
						} else if (field.isRequiredFlag() && !(field instanceof HiddenElement)) {
							allRequiredFieldsDataSupplied = false;
						}
					}
					// Only the first aggregate with a matching id is used.
					break;
				}
				// The container is handed to the data manager before the target id array is
				// computed, so the index is recomputed and staged separately for each requested
				// entity.
				this.dataManager.setHTMLDataContainer(this.htmlDataContainer);
				getDataManager(true);
				int[] currentIndex = determineTargetIdArray();
				this.dataManager.getIndexManager().setCurrentIdArray(this.page.getDataSource(), currentIndex);
				executeDataStaging(dataAccessType, false);
			}
			// The bundle is built once, after every entity has been staged.
			initDataBundle(dataAccessType);
			IConnectorProcessor connectorProcessor = ConnectorProcessorFactory.create(this.page, this.dataBundle, false,
					false, true);
			boolean allStepsSucceeded = connectorProcessor.run();
			if (!allStepsSucceeded) {
				// Lets process know a page was already redisplayed, so it does not also navigate.
				accountEntriesRedisplayed = true;
				redisplayPageWithMessages();
				return;
			}
			executeUpdateDataAccess(dataAccessType);
			// The update has already run at this point; only the metadata reset depends on
			// complete required data.
			if (allRequiredFieldsDataSupplied) {
				executeRosterMetaDataReSetting();
			}
		} catch (SQLException ex) {
			throw new APException(ex);
		} finally {
			if (dra != null)
				dra.closeDatabaseResources(this);
		}
	}
	
    /**
     * Determines the id array locating the entity added by the roster add page.
     * Uses the index page element when it yields an index state, otherwise
     * appends the next index to the roster data source.
     * @return the target id array, or null when the data source has no repeating level
     */
    private int[] determineTargetIdArray() throws APException
    {
        IndexManager indexManager = dataManager.getIndexManager();
        APDataCollection target = dataManager.getAPDataCollection();
        // Clears earlier index state so derivation and the current id array start fresh for this
        // entity.
        indexManager.clear();

        // assure index needs are derived if necessary
        dataManager.getControlData().setFlag("DEFER_INDEX_MANAGEMENT_DERIVATION", false);

        // An index page element takes precedence. The count-based path below runs only when the
        // element is absent or its derived index has no state.
        if(page.hasIndexPageElement())
        {
            IndexPageElement indexPageElement = page.getIndexPageElement();

            Index index = indexManager.derive(indexPageElement, IWebsharedConstants.DATA_ACCESS_TYPE_INSERT);

            // Derivation is deferred again right after it runs, whether or not it produced a
            // usable index.
            dataManager.getControlData().setFlag("DEFER_INDEX_MANAGEMENT_DERIVATION", true);

            if(Index.hasIndexState(index))
            {
                return index.getIdArray();
            }
        }

        // Determines the appropriate id array (indicating the correct location) for
        // an operation that modifies the data collection when in roster mode.

        String rosterDataSource = page.getDataSource();
        ElementPathExpression rosterDataSourceXPath = new ElementPathExpression(rosterDataSource);
        IdIterator idIterator = new IdIterator(rosterDataSourceXPath, target.getName());

        int numberOfRepeatingLevels = idIterator.numberOfRepeatingLevels();

        // if none, no targetIdArray needed
        if(numberOfRepeatingLevels == 0)
        {
            // A data source with no repeating level needs no position, so null is returned and no
            // current id array is set.
            return null;
        }

        // Using above, get final repeating level and appropriate count information to assign
        // final repeating level the appropriate next index.
        int[] targetIdArray = IndexManager.appendToIdArray(null,
                target.getCount(rosterDataSource));

        // The current count itself is appended as the last index. For example, with 3 entries
        // already present, 3 is appended, and that array is recorded as current for the data
        // source.
        indexManager.setCurrentIdArray(rosterDataSource,
                targetIdArray);

        return targetIdArray;
    }

    /**
     *  adds a roster entry
     */
    protected boolean addRosterEntry(Map<String, String[]> iMap)throws ServletException, IOException
    {
        // Timing covers the whole add. It is stopped only on the successful path at the end.
        PerfObject perfObject = PerfObjectCollector.startNew (derivedClassName + ".addRosterEntry");
        htmlDataContainer = new HTMLDataContainer(iMap, page);

        // Runs on the freshly built request container, before the data access type is chosen and
        // staging uses it.
        executeCustomInitHTMLDataContainer();

        // determine the data access type
        int dataAccessType = 1;
        
        try
        {
            // Any of these five buttons selects type 5, SummaryUpdate selects type 2, and any
            // other submission keeps type 1.
            if (isButtonPressed("Continue")
                || isButtonPressed("FastForward")
                || isButtonPressed("Save and Exit")
                || isButtonPressed("Finish")
                || isButtonPressed("Save"))
            {
                dataAccessType = 5;
            }
            else if (isButtonPressed("SummaryUpdate"))
            {
                dataAccessType = 2;
            }

            // execute the DataStaging function
            executeDataStaging(dataAccessType);
        }
        catch (APException apex)
        {
            LOGGER.log (Level.SEVERE, "executeDataStaging call caused exception ==> " + apex.getMessage(), apex);
            displayApplicationErrorPage(apex, null);
            return false;    
        }

        // instantiates DataBundle with appropriate information
        initDataBundle(dataAccessType);

        // For type 5, index state is cleared and the request is flagged to ignore it before the
        // connector runs.
        if (dataAccessType == 5)
        {
            getDataManager().getIndexManager().clear();
            request.setAttribute("IGNORE_INDEX_STATE", Boolean.TRUE);
        }

        try
        {
            IConnectorProcessor connectorProcessor = ConnectorProcessorFactory.create(page, dataBundle, false, false, true);
            boolean allStepsSucceeded = connectorProcessor.run();
            if (!allStepsSucceeded)
            {
                redisplayPageWithMessages();
                // Returns false so process skips navigation after the redisplay.
                return false;
            }
        }
        catch (APException apex)
        {
            LOGGER.log (Level.SEVERE, "Connector Process engine call caused exception ==> " + apex.getMessage(), apex);
            displayApplicationErrorPage(apex, null);
            return false;
        }

        // execute update data access to the database
        try
        {
            executeUpdateDataAccess(dataAccessType);
        }
        catch (APException apex)
        {
            LOGGER.log (Level.SEVERE, "executeUpdateDataAccess call caused exception ==> " + apex.getMessage(), apex);
            displayApplicationErrorPage(apex, null);
            return false;    
        }

        // reset the roster meta data after an add
        if (dataAccessType == 1)
        {
            try
            {
                executeRosterMetaDataReSetting();
            }
            catch (APException apex)
            {
                LOGGER.log (Level.SEVERE, "executeRosterMetaDataSetting call caused exception ==> " + apex.getMessage(), apex);
                displayApplicationErrorPage(apex, null);
                return false;    
            }
        }

        perfObject.stop();

        return true;
    }

    /**
     *  Determine the next page
     *  The pages that support the roster model handle selection of which page will be the next page, based upon the button
     *  click from the roster page.
     */
    @Override
	public String determineNextPage()
    {
        String nextPage = null;

        // NEXT carries the clicked action. A missing value is treated as a navigation violation,
        // "Add" redisplays this page, and anything else uses the base class's choice.
        String parmValue = requestHelper.getParameterValueFromRequest("NEXT");

        if (parmValue == null)
        {
            // navigation violation new next page
            nextPage = PageConstantsProvider.getNavigationErrorPage();

            return nextPage;
        }

        // during the roster add page process any function that causes the request to
        // return to the page should simply redisplay the page.for example. add... mark...
        if (parmValue.equals("Add"))
            nextPage = buildCurrentPageURL();
        else
            nextPage = super.determineNextPage();
        return nextPage;
    }
}
