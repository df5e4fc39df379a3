package com.quatator.data;

import com.quatator.data.apdata.CollectionProcessor;
import com.quatator.data.corrections.CorrectiveActionAudit;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.data.corrections.TransactionCorrectionReportDBManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.Index;
import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.domXML.refintegrity.IReferentialIntegrityManager;
import com.quatator.domXML.refintegrity.ReferentialIntegrityManagerFactory;
import com.quatator.domXML.refintegrity.ReferentialIntegrityVariables;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.HiddenElement;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.RosterDisplayPageElement;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.APSession;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.widgets.SpecialFieldHelper;
import com.quatator.widgets.SpecialFieldHelperFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/*****************************************************************************
<h1> Generalizes the exchange of data between the servlet and database</h1>  

******************************************************************************/
public class DataManager {
    private static final String CLASSNAME = DataManager.class.getName();
	private static final Logger LOGGER = LoggingManager.getLogger(DataManager.class.getPackage().getName());

    private CollectionProcessor collectionProcessor;
    
    /**
     * Page - the current page being processed
     */
    private Page page;
    private final APSession apSession;

    private HTMLDataContainer htmlDataContainer;

    private final ControlData controlData;

    
    /*  Owner of this DataManager. When it is null, closing the managed database
     * 	resources also closes the connection. Its type is only known to be *Object*.
     */
    private Object controllingInstance;
    
    private SpecialDatabaseResourceAgent managedDatabaseResourceAgent;
    
    
    /**
     * Every close and commit is forwarded with the private owner token instead of the caller, so
     * any caller can commit or release this shared agent. The plain close keeps the connection
     * open while a controlling instance exists, and the forced close always drops it.
     */
    private static final class SpecialDatabaseResourceAgent extends DatabaseResourceAgent {
		private static final Object HIDDEN_DATABASE_RESOURCE_AGENT_OWNER = new Object();
		private final Object controllingInstance;
		
		public SpecialDatabaseResourceAgent(Object controllingInstance) {
			super(HIDDEN_DATABASE_RESOURCE_AGENT_OWNER);
			this.controllingInstance = controllingInstance;
		}

		@Override
		public void closeDatabaseResources(Object caller, boolean closeConnection) {
			super.closeDatabaseResources(HIDDEN_DATABASE_RESOURCE_AGENT_OWNER, closeConnection);
		}

		@Override
		public void closeDatabaseResources(Object caller) {
			// The connection is closed only when no controlling instance was known at
			// construction. Otherwise it stays open for the owner to reuse until
			// forceCloseDatabaseResources is called.
			closeDatabaseResources(HIDDEN_DATABASE_RESOURCE_AGENT_OWNER, controllingInstance == null);
		}
		
		public void forceCloseDatabaseResources() {
			super.closeDatabaseResources(HIDDEN_DATABASE_RESOURCE_AGENT_OWNER, true);		
		}
		
		@Override
		public boolean commit(Object caller) throws SQLException {
			return super.commit(HIDDEN_DATABASE_RESOURCE_AGENT_OWNER);
		}
    }
    
    //------------------------------------------------------------------------------------------------
    //	Constructor
    //------------------------------------------------------------------------------------------------
    /**
     * 	Constructor for DataManager
     *
     * 	@param apSession	A <code>APSession</code> value
     * 	@param controlData	A <code>ControlData</code> value
     * 	@param page		A <code>Page</code> value
     * 	@param htmlDataContainer       A <code>HTMLDataContainer</code> value which contains form data provided by the user
     */    
    public DataManager(APSession apSession, ControlData controlData, Page page, HTMLDataContainer htmlDataContainer) {
        this.apSession = apSession;
        this.controlData = controlData;
        // The manager registers itself in the control data before the collection processor is
        // built from that same control data.
        this.controlData.put("DATAMANAGER", this);
        this.page = page;
        this.htmlDataContainer = htmlDataContainer;
        // The name of the data collection is taken from the control data.
        String dataCollectionName = controlData.getStringValue("DEFAULT_DATA_COLLECTION");
        createCollectionProcessor(dataCollectionName);
    }
    /**
     * Sets the controlling instance of this DataManager.
     * 
     * @param controllingInstance may be null	
     */
    public void setControllingInstance(Object controllingInstance) {
    	this.controllingInstance = controllingInstance;
    }
    
    public DatabaseResourceAgent getManagedDatabaseResourceAgent(boolean autoCommit) throws APException {
    	if(managedDatabaseResourceAgent == null) {
    		// The controlling instance is captured only when the agent is first created. A later
    		// setControllingInstance call does not change whether a plain close drops the
    		// connection.
    		managedDatabaseResourceAgent = new SpecialDatabaseResourceAgent(controllingInstance);
    	}
    	
    	try {
			// The same agent and connection are handed out across calls, so the requested
			// auto-commit mode is applied to the existing connection whenever it differs from the
			// current one.
			Connection connection = managedDatabaseResourceAgent.getConnection(autoCommit);
			boolean currentAutoCommitState = connection.getAutoCommit();
			if( currentAutoCommitState != autoCommit) { 
				connection.setAutoCommit(autoCommit);
			}
		} catch (SQLException sqlException) {
			throw new APException(sqlException);
		}
    	return managedDatabaseResourceAgent;
    }
    
    public void tearDown() {
    	if(managedDatabaseResourceAgent != null) {
    		// Always closes the connection, whatever controlling instance was recorded.
    		managedDatabaseResourceAgent.forceCloseDatabaseResources();
    	}
    }
    
    public void createCollectionProcessor(String dataCollectionName) {
        collectionProcessor = new CollectionProcessor(dataCollectionName, controlData, page);
        // Screen input is loaded only when both a container and a page are present. A load failure
        // surfaces as an unchecked IllegalStateException, because the constructor does not declare
        // APException.
        if (htmlDataContainer != null && page != null) {
            try {
                collectionProcessor.loadScreenInput(htmlDataContainer, false);
            } catch (APException e) {
                ExceptionLogger.log(e, this.getClass(), "createCollectionProcessor");
                throw new IllegalStateException("Unable to load screen input for collection processing", e);
            }
        }
    }
    
    public CollectionProcessor getDataCollectionProcessor() {
        return collectionProcessor;
    }
    
   
    //----------------------------------------------------------------------------------------------------
    //	executeDataStagingForModification() 
    //
    //  This method performs the data staging necessary to modify the XML document
    //	for the given data access type.
    //----------------------------------------------------------------------------------------------------
    public void executeDataStagingForModification(int dataAccessType) throws APException {
        collectionProcessor.executeDataStagingForModification(dataAccessType);
    }

	/**
	 *	executeDataStagingForModification()
	 * 
	 *	This method performs a data staging necessary to add a new data item to the XML
	 *	document.  
	 * @param dataAccessType DataAccessTypes
	 * @param applyMyDefault - If the code should use my default or not.
	 * @return - returns true if the my default was used; otherwise false.
	 * @throws APException
	 */	    
    public boolean executeDataStagingForModification(int dataAccessType, boolean applyMyDefault) throws APException {
    	// Returns whether the user's default was applied during staging.
    	return collectionProcessor.executeDataStagingForMyDefaultModification(dataAccessType, applyMyDefault);
    }
    
    /**
     *	executeDataStagingForRecover()
     * 
     *	This method performs a data staging necessary to recover a record that is removed from the system via a soft-delete. 
     *
     */	    
    public void executeDataStagingForRecover() throws APException {
        collectionProcessor.executeDataStagingForRecover();
    }
    
    public void executeDataStagingForDelete() throws APException {
        collectionProcessor.executeDataStagingForDelete();
    }
    
    public void executeDataStagingForRead() throws APException {
        collectionProcessor.executeDataStagingForRead();
    }
    
    public void executeUpdate(Connection dbConnection) throws APException {
        collectionProcessor.executeUpdate(dbConnection);
    }

    public void executeDelete(Connection dbConnection) throws APException {
        collectionProcessor.executeDelete(dbConnection);
    }
    
    /**
     * 	Will mark a record that is in a removed state (via a soft-delete) and mark it as active, allowing it to be search-able again.
     * 
     *  @param dbConnection
     * 
     */	  
    public void executeRecover(Connection dbConnection) throws APException {
        collectionProcessor.executeRecover(dbConnection);
    }
    
    public HTMLDataContainer executeReadForPage(Page page) throws APException {
        // Uses initialization flag 1 and reads without a caller-supplied connection.
        return executeReadForPage(page, IDataConstants.NORMAL_DISPLAY_INITIALIZATION);
    }

    public HTMLDataContainer executeReadForPage(Page pageIn, int initializationFlag) throws APException {
        return executeReadForPage(pageIn, initializationFlag, null);
    }
    
    /**
     *	executeReadForPage()
     * 
     * This method is used to read the data for the pageIn.
     *  @param pageIn
     *  @param initializationFlag
     * 	@param connection
     */
    public HTMLDataContainer executeReadForPage(Page pageIn, int initializationFlag, Connection connection) throws APException {
        // a clone of the pageIn is needed to ensure a deep search on its values, and examine each field
        setPage((Page)pageIn.clone()); // this call also sets the clone in the collection processor
        try {
        executeRead(connection, initializationFlag);
        
        List<BaseElement> allFields = page.getFields();
        
        HTMLDataContainer htmlData = new HTMLDataContainer();
        htmlData.setPage(page);
 
        for (final BaseElement baseElement : allFields) {
			if (baseElement.isExcluded()) {
				continue;
			}
            String id = baseElement.getId();
            if (StringUtilities.isEmpty(id)) {
                continue;
            }
            String value = baseElement.getValue();
            String defaultValue = baseElement.getDefaultValue();
            // Only hidden elements fall back to their default value when empty. Other elements
            // pass their empty value through unchanged, and null values are not placed in the
            // container.
            if (StringUtilities.isEmpty(value) && defaultValue != null &&
            		baseElement instanceof HiddenElement) {
                value = defaultValue;
            }
            if (value != null) {
                htmlData.setValue(baseElement.getId(), value, baseElement );
            }
        }
        
        return htmlData;
        } finally {
            setPage(pageIn); // set back to the original page, so not to disturb the original one 
        }
    }
    
    /**
     *	executeRead()
     * 
     * This method is used to read the data for the current page
     * @param dbConnection
     */
    public void executeRead(Connection dbConnection) throws APException {
        // Uses initialization flag 1.
        executeRead(dbConnection, 1);
    }
    
    /**
     *	executeRead() - Execute a data staging for a read.
     * 
     * This method is used to read the data for the current page
     * @param dbConnection
     * @param initializationFlag
     */
    public void executeRead(Connection dbConnection, int initializationFlag) throws APException {
        APDataCollection data = collectionProcessor.getAPDataCollection(dbConnection);
        SpecialFieldHelper[] specialFieldHelpers = SpecialFieldHelperFactory.create(page, this, data, htmlDataContainer);

        // Read the elements on the page.
        boolean onRosterDisplay = false;
		// The loop runs over a copy of the content list, so changes the page makes to its content
		// during the read do not disturb the iteration.
		List<BasePageElement> contents = new ArrayList<BasePageElement>(page.getPageContent());
        for (final BasePageElement basePageElement : contents) {
        	// Do normal processing of the data entry page.
            if (basePageElement.isDataEntryType()) {
            	standardRead(basePageElement, dbConnection, initializationFlag);
            } 
            
            // Do special processing for roster entry.
            if (basePageElement.isRosterType() && initializationFlag != IDataConstants.DATA_VALUES_ONLY_INITIALIZATION) {
                rosterRead((RosterPageElement) basePageElement, dbConnection);	// this will cause index data to be written to DOM
                // The flag is set but the loop continues, because a page can hold several roster
                // elements.
                onRosterDisplay = true; // keep going because there might be other roster elements (e.g. a list and an add link) on the page that we haven't seen yet.
            }
        }

        // Now read the dynamic fields which exist on a page. They are skipped when a roster
        // was displayed, unless the initialization flag is 3.
        IIdAttributePreserver idPreserver = data.getIdPreserver();
        if (specialFieldHelpers != null
                && (!onRosterDisplay || initializationFlag == IDataConstants.DATA_VALUES_ONLY_INITIALIZATION)) {
        	for (SpecialFieldHelper sfh : specialFieldHelpers) {
                // Each helper's context reaches the id preserver only while its display fields are
                // being set.
                sfh.activateTransmissionOfContextToIdPreserver(true);
                sfh.setSpecialDisplayFields(this.page, initializationFlag);
                sfh.activateTransmissionOfContextToIdPreserver(false);
        	}
        }
        // The preserver context is cleared even when no helper ran, so no helper context outlives
        // this read.
        if (idPreserver != null) {
            idPreserver.setContext(null);
        }
        
        collectionProcessor.setRosterEntrySavedAttributeValueOnControlData();
    }
    
    /**
     *	standardRead()
     * 
     *	This method retrieves information from the XML document (either using a local variable or
     *	the DB connection, depending on how much info is saved in a local variable).  This method 
     *	coordinates error checking for the read.
     */	  
    private void standardRead(BasePageElement pageElement, Connection dbConnection, int initializationFlag) throws APException {
		List<BaseElement> contents = pageElement.getContent();
        int size = contents.size();
        List<Bucket> buckets = new ArrayList<Bucket>(size);
        APDataCollection apData = collectionProcessor.getAPDataCollection(dbConnection);
        String dataCollectionName = null;
        if (apData != null) {
            dataCollectionName = apData.getName();
        }
        for (BaseElement baseEl : contents) {
            String name = baseEl.getElementName();
            // Elements whose names are not valid field element names for this data collection take
            // no part in the read.
            if (!FieldElementName.isValidFieldElementName(name, dataCollectionName)) {
                continue;
            }
            String elementName = baseEl.getElementName();
            Bucket bucket = new Bucket(elementName, baseEl.getUniqueId(), baseEl);
            buckets.add(bucket);
        }
        size = buckets.size();
        // When no field qualifies, this returns before the processor read and before any
        // correction lookup.
        if (size == 0) return;
        collectionProcessor.processRead(buckets, dbConnection, initializationFlag);
        boolean inCopyMode = false;
        if (page != null) {
            inCopyMode = page.isPageActionCopy();
        }
        
        TransactionCorrectionReportDBManager tcrDBM = TransactionCorrectionReportDBManager.create();
        int workItemId = this.controlData.getWorkItemId();
		CorrectiveActionAudit[] car = null;
		// Corrections are looked up only when no connection was supplied. With a caller's
		// connection, car stays null and no pre-corrected values are set. The temporary agent uses
		// auto-commit and is always released in the finally block, even when the lookup fails.
		if (null == dbConnection) {
			DatabaseResourceAgent dra = null;
			dra = new DatabaseResourceAgent(this);
			try {
				dbConnection = dra.getConnection(true);
				TransactionCorrectionReport[] tcr = tcrDBM.getList(dbConnection, workItemId);
				// Only the first correction report returned for the work item is consulted. An
				// empty list leaves car null.
				if (tcr.length > 0) {
					car = tcr[0].getCorrectiveActionAudits();
				}
			} catch (SQLException e) {
				LOGGER.log(Level.SEVERE, "Unable to get corrections from the database.", e);
				throw new APException("Unable to get corrections from the database.",e);
			} finally {
				if (dra != null) {
					dra.closeDatabaseResources(this);
				}
			}
		}
		for (Bucket bucket : buckets) {
            BaseElement baseEl = (BaseElement) bucket.getOValue();
            // if we are in copy mode, and the field element should not be copied from the copied policy, skip the copy process.
            if (inCopyMode && !baseEl.shouldCopyOnCopyAction()) {
                continue;
            }
            CompoundKey fieldElKey = baseEl.getFieldElementKey();
            
            // determine if this is the element that was subject to a correction
            // if so, then set the pre-corrected value so it displays correctly
            if (car != null && fieldElKey != null) {
				// The first audit that reports this field as corrected ends the search, whether or
				// not its value is applied.
				for (CorrectiveActionAudit audit : car) {	
					if (audit.isCorrected(fieldElKey)) {
						// A roster-scoped correction applies only to the row whose indices equal
						// the field's current id array. If either index array is unavailable,
						// nothing is set, but the search still stops.
						if (audit.getRosterPath() != null) {
							int[] auditIndices = 
								IndexManager.parseIndicesFromElementPath(
									new ElementPathExpression(audit.getRosterPath()));
							int[] currentIndices = getIndexManager().getCurrentIdArray(baseEl.getId());
							if (auditIndices != null && currentIndices != null) {
								Index auditIndex = new Index(baseEl.getId(), auditIndices);
								Index currentIndex = new Index(baseEl.getId(), currentIndices);
								if (auditIndex.equals(currentIndex)) {
									baseEl.setPreCorrectedValue(audit.getPreviousValue());
								}
							}
							break;
						}
						baseEl.setPreCorrectedValue(audit.getPreviousValue());
						break;
					}
				}
            }

            baseEl.setValue(bucket.getSValue());

			// In copy mode the original value is not taken from the read, so copied values are not
			// treated as unchanged from the source.
			if (!inCopyMode) {
				baseEl.setOriginalValue(bucket.getOriginalValue());
			}
		}
	}   

    //----------------------------------------------------------------------------------------------------
    //	rosterRead () 
    //
    //	This method performs a data read in the specific case of a Roster page.  It necessitates processing 
    //  using a special set of index values which are generated by the standard data manipulator (providing
    //	the data to be read for each field, organized into rows which will be displayed in a roster list).
    //----------------------------------------------------------------------------------------------------   
    private void rosterRead(RosterPageElement rosterPageElement, Connection dbConnection) throws APException {
    	PerfObject perfObject = PerfObjectCollector.startNew(CLASSNAME + ".rosterRead");
    	try {

    		String pageName = page.getId();
    		// The page's data source takes precedence. The element's own source is consulted only
    		// for display rosters.
    		String rosterSource = page.getDataSource();
    		if (rosterSource == null && rosterPageElement instanceof RosterDisplayPageElement) {
    			rosterSource = rosterPageElement.getSource();
    		}
    		String dataCollectionName = null;
    		// Without a source, no rows and no empty-row container are added to the roster.
    		if (rosterSource == null) {
    			LOGGER.warning ("Roster page has no 'source' attribute.  Processing bypassed. Page: " 
    					+ pageName);
    			return;
    		}

    		APDataCollection data = collectionProcessor.getAPDataCollection(dbConnection);
    		if (data != null) {
    			dataCollectionName = data.getName();
    		}

    		FieldElementName fieldElementName = new FieldElementName(rosterSource, dataCollectionName);
    		Row templateRow = rosterPageElement.createTemplateRow(dataCollectionName);

    		List<Row> dataRows = collectionProcessor.processRosterRead(rosterSource, rosterPageElement, templateRow, dbConnection);
    		int size = dataRows.size();

    		// An empty result adds a single empty-row container labelled with the legend and
    		// leaves the entry count unset.
    		if (size == 0) {
    			rosterPageElement.addEmptyRosterRowContainer(rosterPageElement.getLegend());
    			return;
    		} 

    		int realizedEntriesAdded = 0;
    		int workItemId = controlData.getWorkItemId();
    		for (int ix = 0; ix < size; ix++) {
    			Row rowOut = dataRows.get(ix);
    			List<Bucket> buckets = rowOut.getColumns();
    			List<String> htmlData = new ArrayList<String>( buckets.size() );
    			for (Bucket bucket : buckets) {
    				htmlData.add(bucket.getSValue());
    			}
    			boolean rowNeedsVisiting = rowOut.getNeedsVisitingFlag();
    			boolean isRelatedToADeletedRow = rowOut.isRelatedToADeletedRow();
    			// The entry count is the sum of what addRowContainer reports, which need not equal
    			// the number of rows read.
    			realizedEntriesAdded += rosterPageElement.addRowContainer(workItemId, fieldElementName.getUnqualifiedFieldElementName(), rowOut.path, htmlData, rowNeedsVisiting, isRelatedToADeletedRow, rowOut.getActionCode());
    		}
    		rosterPageElement.setNumEntries(realizedEntriesAdded);
    	}
    	finally {
    		// Timing stops on every exit, including the early returns.
    		perfObject.stop();
    	}
    }


    
    /**
     * Prepares the current page for redisplay.
     */
    public void processRedisplay() throws APException {
        processPageForRedisplay();
    }
    
    /**
     *	processPageForRedisplay()
     * 
     *	This method moves values from the HTML data container onto the page's fields
     *	and rebuilds the roster and index data of the page.
     */	    
    private void processPageForRedisplay() throws APException {
        List<BasePageElement> contents = page.getPageContent();
        boolean onRosterDisplay = false;
        for (BasePageElement element : contents) {
            if (element.isDataEntryType()) {
                redisplayRead(element);
            } else if (element.isRosterType()) {
                onRosterDisplay = true;
                // For "redisplay" of a roster, we create the indices from scratch
                IndexManager indexManager = this.getIndexManager();
                // For redisplay, the roster is rebuilt on an emptied index manager with no
                // connection. The saved clone is then restored so the rebuilt index entries do not
                // replace the current ones.
                IndexManager save = (IndexManager)indexManager.clone();
                indexManager.clear();
                rosterRead((RosterPageElement)element, null);
                // Now that we are done, restore what we had
                indexManager.reset(save);
            }
        }
        // After a roster redisplay, if the last index entry has fewer than two repeating levels, a
        // dynamic index field is added. Its id array is built from the current element count of
        // that path. A failure here is only logged, so the redisplay still completes.
        if (onRosterDisplay) {
            IndexManager indexManager = this.getIndexManager();
            Index lastEntry = indexManager.getLastEntry();
            if (Index.hasIndexState(lastEntry)) {
                int numberOfRepeatingLevels = indexManager.getNumberOfRepeatingLevels(lastEntry.getElementPath());
                if (numberOfRepeatingLevels < 2) {
                    int[] addIdArray;
                    try {
                        int count = getAPDataCollection().getCount(lastEntry.getElementPath());
                        String indexFieldName = IndexManager.generateIndexFieldName(lastEntry.getElementPath());
                        addIdArray = IndexManager.appendToIdArray(null, count);
                        String stringBasedAddIdArray = indexManager.buildXPathExpression(lastEntry.getElementPath(), addIdArray);
                        IndexManager.addDynamicIndexField(indexFieldName, stringBasedAddIdArray, null, page);
                    } catch (APException apEx) {
                        LOGGER.log(Level.SEVERE, apEx.getMessage(), apEx);
                    }
                }
            }
        } else {
            // Without a roster on the page, submitted parameters whose names start with "INDEX"
            // are carried back onto the page as dynamic index fields. Only the first value of each
            // parameter is used.
            Iterator<Map.Entry<String,String[]>> htmlDataContainerIt = htmlDataContainer.getValuesIterator();
            while(htmlDataContainerIt.hasNext()) {
                Map.Entry<String,String[]> entry = htmlDataContainerIt.next();
                String paramName = entry.getKey();
                String[] values = entry.getValue();
                if (paramName.indexOf("INDEX") == 0) {
                    IndexManager.addDynamicIndexField(paramName, values[0], null, page);
                }
            }
        }
    }

    /**
     *	redisplayRead()
     * 
     *	This method retrieves the value (if available) from the HTMLDataContainer and sets it.  It is
     *	used only to display values and does not make use of the DB connection or XML document.
     *  If a value is not present in the HTML data container, the field's default value is established.
     *  The original value is restored from the container when it is present there.
     */
    private void redisplayRead(BasePageElement pageElement) {
        List<BaseElement> contents = pageElement.getContent();
        for (BaseElement baseEl : contents) {
            String name = baseEl.getElementName();
            String htmlCurrentValue = htmlDataContainer.getStringValue(name, null);
            // The value is always overwritten from the container. A missing value is set as null
            // first and then replaced by the field's default.
            baseEl.setValue(htmlCurrentValue);
            if (htmlCurrentValue == null) {
                collectionProcessor.establishDefaultValue(baseEl);
            }
            // The original value round-trips through a control parameter keyed by the element's
            // unique id, and is restored only when that parameter was submitted.
            String ovName = "_CONTROL_.OV." + baseEl.getUniqueId();
            if (htmlDataContainer.contains(ovName)) {
                baseEl.setOriginalValue(htmlDataContainer.getStringValue(ovName));
            }
        }
    }

    public void commit() {
    	// The data collection is committed before the preconditions.
    	collectionProcessor.commit();
    	PreConditions preConditions = getPreConditions();
    	if(preConditions != null) {
    		preConditions.commit();
    	}
    }

    /**
     * The data collection is always rolled back. The preconditions are rolled back only when
     * forced.
     */
    public void rollback(boolean forceRollbackPreConditions) {
    	collectionProcessor.rollback();
    	if ( forceRollbackPreConditions ) {
    		PreConditions preConditions = getPreConditions();
    		if(preConditions != null) {
    			preConditions.rollback();
    		}
    	}
    }

    /**
     * Discards any changes made to the in-memory XML document since the initial creation
     * or since the last commit() or rollback() method call.
     *
     */

    public void rollback() {
    	rollback(true);
    }
    /**
     * Get reference to the object (APDataCollection) that contains the entire collection 
     * of data in memory.
     *
     * @return APDataCollection
     */
    public com.quatator.domXML.APDataCollection getAPDataCollection() throws APException {
    	// Reads without a caller-supplied connection.
    	return this.getAPDataCollection(null);
    }

    /**
     * Get reference to the object (APDataCollection) that contains the entire collection 
     * of data in memory.
     *  @param connection
     * @return APDataCollection
     */
    public com.quatator.domXML.APDataCollection getAPDataCollection(Connection connection) throws APException {
        // The collection is refreshed through getFromDisk on every call before it is returned.
        collectionProcessor.getFromDisk(connection);
        return collectionProcessor.getAPDataCollection();
    }
    
    /**
     * 	Access to the current id data for this page.
     *
     * 	@return IndexManager
     */   
    public IndexManager getIndexManager() {
    	return collectionProcessor.getIndexManager();
    }
     /**
     * Get controlDataObj
     *
     * @return ControlData
     */
    public ControlData getControlData() {
        return controlData;
    }

    /**
     * getPage 
     *
     * @return pageObj
     */
    public Page getPage() {
        return page;
    }

    /**
     * set the associated page for the DataManager.
     *
     * @param page
     */
    public void setPage(Page page) {
        this.page = page;
        // The page must not be null. It receives this manager's control data and is handed to the
        // collection processor, so both see the same page.
        this.page.setControlData(controlData);
        collectionProcessor.setPage(this.page);
    }
    
    /**
     * 	Retrieves the roster's "saved" attribute for a facet in the APDataCollection
     * 	Note: those facets need to allow attributes! (For example by wrapping them with
     * 		<ATTRIBUTE_WRAPPER/> in the trandef)
     *
     * 	@return boolean
     */
    public final boolean getSavedAttribute(APDataCollection apData,
												String dataSource,
												int[] idArray) {
    	String savedAttributeValue = 
    		apData.getAttributeText(dataSource, idArray, page.getSavedAttributeName());
    	// A missing or unrecognised attribute value is read as false.
    	return AppProperties.determineTrueFalseValue(savedAttributeValue, false);
    }

	/**
	 * 	Indicates whether the roster's "saved" attribute is present for a roster entry in the APDataCollection
	 * 	Note: those facets need to allow attributes. (For example by wrapping them with
	 * 		<ATTRIBUTE_WRAPPER/> in the trandef)
	 *  @param dataSource
	 *  @param idArray
	 * 	@return boolean
	 */
	public final boolean isSavedAttributePresent (APDataCollection apData,
												String dataSource,
												int[] idArray) {
		String savedAttributeValue =
			apData.getAttributeText(dataSource, idArray, page.getSavedAttributeName());
		// Presence means any non-empty value, so an attribute holding "false" still counts as
		// present.
		return !BaseValidator.checkIsEmpty(savedAttributeValue);
	}   
	
	/**
	 * 	Sets the roster's "saved" attribute for a facet in the APDataCollection
	 * 	Note: those facets need to allow attributes! (For example by wrapping them with
	 * 		<ATTRIBUTE_WRAPPER/> in the trandef)
	 */
	public final void setSavedAttribute(APDataCollection apData,
												String dataSource,
												int[] idArray, boolean saved) {
    	String savedAttributeValue = Boolean.toString(saved);
    	apData.setAttributeText(dataSource,idArray,page.getSavedAttributeName(),savedAttributeValue);
    }

    /**
     * 	Removes the roster's "saved" attribute for a facet in the APDataCollection
     * 	Note: those facets need to allow attributes! (For example by wrapping them with
     * 		<ATTRIBUTE_WRAPPER/> in the trandef)
     *
     * 	@param pageToResetOrNull An Page object whose roster saved attribute is to be reset, or null to reset the current page's SavedAttributeName
     */
    public final void removeSavedAttribute(APDataCollection apData,
    										String dataSource,
    										int[] idArray, Page pageToResetOrNull) {
    	// A null page falls back to the current page's saved attribute name.
    	if (pageToResetOrNull == null) {
    		pageToResetOrNull = this.page;
    	}
    	apData.deleteAttribute(dataSource,idArray,pageToResetOrNull.getSavedAttributeName());
    }

 	/**
 	 * For each roster page referenced in the list, remove the saved attribute from all roster 
 	 * entries in the accompanying data facet that are visible using the roster 
 	 * page's filter.
 	 * 
 	 * @param rosterPages A list of pages that are to be invalidated; pages that are not rosters are skipped
 	 * @throws APException
 	 */
	public final void invalidateRosterEntries(List<Page> rosterPages) throws APException {
	    APDataCollection apDataCollection = this.getAPDataCollection();
		for (Page rosterPage : rosterPages) {
			// Pages that are not rosters are skipped without error.
			if (!rosterPage.isRoster()) continue;
			
			IRosterReader rosterReader = this.createRosterReader(rosterPage);
			
			ElementPathExpression rosterAggregatePath = new ElementPathExpression(rosterPage.getDataSource());
			IdIterator it = new IdIterator(rosterAggregatePath, apDataCollection.getName());
			
			int[] idArrayForXPath = null;
	        while ((idArrayForXPath = it.findNext(apDataCollection)) != null) {
	            // Only entries visible through the roster's filter lose the saved attribute.
	            // Filtered-out entries keep it.
	            if (!rosterReader.meetsFilterCriterion(idArrayForXPath)) continue;
	            // The path is reduced to its element hierarchy, because the entry's position is
	            // supplied by the id array instead.
	            this.removeSavedAttribute(apDataCollection, rosterAggregatePath.getExpressionWithOnlyElementHierarchy(), idArrayForXPath, rosterPage);
	    	}
		}
	}

	/**
	 * Get reference to the preConditions object
	 * 
	 * @return PreConditions
	 */
	public PreConditions getPreConditions() {
    	return PreConditionsStore.getPreConditions();	
	}
	
    /**
     * Get reference to the session object
     * 
     * @return APSession
     */
    public APSession getSession() {
    	return apSession;	
    }
    
    /**
     * Get the object which contains HTML Data 
     * 
     * @return HtmlDataContainer
     */
    public HTMLDataContainer getHTMLDataContainer() {    	
    	return htmlDataContainer;
    }

    /**
     * Set the object which contains HTML Data 
     */
    public void setHTMLDataContainer(HTMLDataContainer htmlDataContainer) {
        this.htmlDataContainer = htmlDataContainer;
    }
    
    /**
     * @return An implementation of the ISecurityProfile interface; may be null if security constraints are not defined
     */
    public ISecurityProfile getSecurityProfile() {
    	if (apSession != null) {
    		// The session's profile takes precedence over the one from the preconditions.
    		return apSession.getSecurityProfile();
    	}
    	PreConditions pc = getPreConditions();
    	if (pc != null) {
    		return pc.getSecurityProfile();
    	}
		return null;
    }
    
    public void maintainReferentialIntegrity(int dataAccessType) throws APException {
        // Obtain the apData document and the current id
        IndexManager indexManager = getIndexManager();
        Index currentIndex = indexManager.getLastEntry();

        APDataCollection dataCollection = getAPDataCollection();
        
        Aggregate currentPosition = null;
        if (Index.hasIndexState(currentIndex) && dataAccessType != 3) {
            // The current position is captured as an aggregate before the rules run, because
            // applying them can change where that element sits. This step is skipped when there is
            // no index state or when dataAccessType is 3.
            currentPosition = Aggregate.get(dataCollection, currentIndex.getElementPath(), currentIndex.getIdArray());
        }

        // Apply the referential integrity rules
        ReferentialIntegrityVariables variables = new ReferentialIntegrityVariables();
        variables.addLOBCode(dataCollection.getLobCode());
        variables.addDataManager(this);
        variables.addDataAccessType(dataAccessType);
        variables.addAPDataCollection(dataCollection);
        
        IReferentialIntegrityManager referentialIntegrityManager = ReferentialIntegrityManagerFactory.create(variables);
        if (referentialIntegrityManager != null) {
            referentialIntegrityManager.apply(dataCollection);
            // Restore the current idArray from the position before maintaining referential integrity
            if (currentPosition != null) {
                Index resolvedIndex = currentPosition.computeIndex(dataCollection);
                if (resolvedIndex != null && !resolvedIndex.equals(currentIndex)) {
                    indexManager.setCurrentIdArray(resolvedIndex);
                }
            }
        }
    }
    /**
     * Creates a RosterReader instance from the specified page, or from the current page
     * if the specified page is null.
     * 
     * @throws IllegalStateException if the page has no roster page element
     * @throws APException 
     */
	public IRosterReader createRosterReader(Page page) throws APException {
		Page workPage = page;
		// A null page falls back to the current page. That page must hold a roster page element,
		// or an exception is thrown.
		if (workPage == null)
			workPage = this.page;
		RosterPageElement rosterPageElement = workPage.getRosterPageElement();
		if (rosterPageElement == null)
			throw new IllegalStateException("Roster page element could not be found on this page or this page is not a roster");
		APDataCollection apDataCollection = this.getAPDataCollection();
		return RosterReaderFactory.create(rosterPageElement, apDataCollection.getName(), apDataCollection, this.getIndexManager());
	}
	   
    /**
     * 	Retrieves the "action code" attribute (e.g., the value of the underwriterAction attribute
     *	on a row in a roster from process action screen) for a facet in the APDataCollection.
     * 	Note: those facets need to allow attributes! (For example by wrapping them with
     * 		<ATTRIBUTE_WRAPPER/> in the trandef)
     *	@param apData A collection document container the reference to the data to retrieve.
     *	@param dataSourceWithoutIndicies A data source reference that does not include any indices.
     *	@param idArray An id array if the data source references repeating elements.
     *	@param defaultValueIfNotPresent The action code value to return if the data source 
     *		does not indicate that there is anything saved.
     *	@return The action code attribute on the referenced element.
     */
    public final int getActionCodeAttribute(APDataCollection apData, String dataSourceWithoutIndicies, int[] idArray, int defaultValueIfNotPresent) {
    	String actionCodeAttributeValue = 
    		apData.getAttributeText(dataSourceWithoutIndicies, idArray, page.getActionCodeAttributeName());
    	// Only a missing attribute yields the default. Any other text must parse as an int, or
    	// NumberFormatException is thrown.
    	if (actionCodeAttributeValue == null) {
    		return defaultValueIfNotPresent;
    	}
    	return Integer.parseInt(actionCodeAttributeValue);
    }
    
    /**
     * 	Sets the "action code" attribute (e.g., the underwriterAction attribute on a row in a 
     * 		roster from process action screen) for a facet in the APDataCollection
     * 	Note: those facets need to allow attributes! (For example by wrapping them with
     * 		<ATTRIBUTE_WRAPPER/> in the trandef)
     *	@param apData A collection document container the reference to the data to retrieve.
     *	@param dataSourceWithoutIndicies A data source reference that does not include any indices.
     *	@param idArray An id array if the data source references repeating elements.
     *	@param actionCode The value to set the action code to on the specified element.
     */
	public final void setActionCodeAttribute(APDataCollection apData, String dataSourceWithoutIndicies,
			int[] idArray, int actionCode) {
    	String actionCodeAttributeValue = Integer.toString(actionCode);
    	apData.setAttributeText(dataSourceWithoutIndicies, idArray, page.getActionCodeAttributeName(), actionCodeAttributeValue);
	}

    /**
     * 	Removes the roster's "action code" attribute for a facet in the APDataCollection
     * 	Note: those facets need to allow attributes! (For example by wrapping them with
     * 		<ATTRIBUTE_WRAPPER/> in the trandef)
     *	@param apData A collection document container the reference to the data to retrieve.
     *	@param dataSourceWithoutIndicies A data source reference that does not include any indices.
     *	@param idArray An id array if the data source references repeating elements.
     * 	@param pageToResetOrNull An Page object whose roster action code attribute is to be removed, or 
     * 		null to use the current page's action code attribute name.
     */
 	public final void removeActionCodeAttribute(APDataCollection apData, String dataSourceWithoutIndicies,
 		int[] idArray, Page pageToResetOrNull) {
    	Page workPage = pageToResetOrNull;
		// A null page falls back to the current page's action code attribute name.
		if (workPage == null)
			workPage = this.page;
		apData.deleteAttribute(dataSourceWithoutIndicies, idArray, workPage.getActionCodeAttributeName());
    }
}
