package com.quatator.domXML.web;

import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.IDCreator;
import com.quatator.database.TranManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.xml.JDOMFactory;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * This class provides methods to interact with the DUMB database (i.e., create, retrieve,
 * update, and delete) DOM XML streams.
 */
public class APDOMDBManager {
	
	protected static final DatabaseAgent DATABASEAGENT = DatabaseAgent.getDatabaseInstance();
    
	/**
	 * ${tableName} is filled in by the static block below. Parameter order is 1 work_item_id, 2
	 * xmlstring, 3 last_update_by, 4 last_update, and it must match
	 * prepareInsertStatementForAdditionalData.
	 */
	protected static final String INSERT_STATEMENT_TEMPLATE = DATABASEAGENT.normalizeSQLStatement(
        "insert into ${db_table_prefix}${tableName} " +
        "(work_item_id, xmlstring, last_update_by, last_update) values (?, ?, ?, ? )");
	
	/**
	 * Same as the plain insert, except that original_xmlstring takes position 4 and last_update
	 * moves to 5. prepareInsertStatementForAdditionalData shifts its timestamp index to match.
	 */
	protected static final String INSERT_STATEMENT_FOR_POLICY_CHANGE_TRANSACTIONS_TEMPLATE = DATABASEAGENT.normalizeSQLStatement(
			"insert into ${db_table_prefix}${tableName} " +
			"(work_item_id, xmlstring, last_update_by, original_xmlstring, last_update) values (?, ?, ?, ?, ? )");

	/**
	 * xmlstring is not set by this statement; updateExistingRecord writes the LOB first through
	 * updateLOB. Parameters are 1 user id, 2 timestamp, 3 work item id.
	 */
	protected static final String UPDATE_STATEMENT_TEMPLATE = DATABASEAGENT.normalizeSQLStatement(
        "update ${db_table_prefix}${tableName} set last_update_by=?, last_update=? where work_item_id = ?");

	protected static final String DELETE_STATEMENT_TEMPLATE = DATABASEAGENT.normalizeSQLStatement(
        "delete from ${db_table_prefix}${tableName} where work_item_id = ?");

	/**
	 * retrieveExistingRecord reads these columns by position: 1 xmlstring, 2 original_xmlstring, 3
	 * last_update. Reordering this select list breaks that.
	 */
	protected static final String SELECT_STATEMENT_TEMPLATE = DATABASEAGENT.normalizeSQLStatement(
        "select xmlstring, original_xmlstring, last_update from ${db_table_prefix}${tableName} where work_item_id = ?");
    
    private static final String XMLSTORE_INSERT_STATEMENT;
	private static final String XMLSTORE_INSERT_STATEMENT_FOR_POLICY_CHANGE_TRANSACTIONS;
    private static final String XMLSTORE_UPDATE_STATEMENT;
    private static final String XMLSTORE_DELETE_STATEMENT;
    private static final String XMLSTORE_SELECT_STATEMENT;
    private static final String TABLE_NAME  =   "xmlstore";

    private static final String INITIALIZE_FUNC_NAME = "initialize";

    private static final Class<?> THIS_CLASS = com.quatator.domXML.web.APDOMDBManager.class;        
    
    private static final String CLASS_NAME = THIS_CLASS.getName();

	private static final Logger LOGGER = LoggingManager.getLogger(THIS_CLASS.getPackage().getName());

    /**
     * Stays null when the property is unset or the class cannot be found. In both cases no monitor
     * is installed.
     */
    private static Class<?> customDBManagerMonitorClass;
    
    
    
    static {
        String customDBManagerMonitorClassName=  null;
        try {
            AppProperties props = AppProperties.getAppProperties();

            customDBManagerMonitorClassName = props.getStringProperty("custom_dbmanager_monitor_class_name", null);

            if (customDBManagerMonitorClassName != null) {
                customDBManagerMonitorClass = Class.forName(customDBManagerMonitorClassName);
            } else {
                customDBManagerMonitorClass = null;
            }
        } catch (ClassNotFoundException exception) {
            // A missing monitor class is only logged, so class loading continues and the
            // statements below are still built.
            LOGGER.severe(CLASS_NAME + " unable to instantiate custom db manager monitor: '" + customDBManagerMonitorClassName + "' exception text: '" +
                    exception.getMessage() + "'");
            ExceptionLogger.log(exception, THIS_CLASS, "class initialization");
        }

        // Table name used for the substitutions below
        Properties tableNameProps = new Properties();
        tableNameProps.setProperty("tableName", TABLE_NAME);

        // Substitute the table name in the sql statements...
        XMLSTORE_INSERT_STATEMENT = AppProperties.checkForSubstitutions(INSERT_STATEMENT_TEMPLATE, tableNameProps);
        XMLSTORE_INSERT_STATEMENT_FOR_POLICY_CHANGE_TRANSACTIONS = AppProperties.checkForSubstitutions(
        		INSERT_STATEMENT_FOR_POLICY_CHANGE_TRANSACTIONS_TEMPLATE, tableNameProps);
        XMLSTORE_UPDATE_STATEMENT = AppProperties.checkForSubstitutions(UPDATE_STATEMENT_TEMPLATE, tableNameProps);
        XMLSTORE_DELETE_STATEMENT = AppProperties.checkForSubstitutions(DELETE_STATEMENT_TEMPLATE, tableNameProps);
        XMLSTORE_SELECT_STATEMENT = AppProperties.checkForSubstitutions(SELECT_STATEMENT_TEMPLATE, tableNameProps);
    }

    
    
    private ICustomDBManagerMonitor customDBManagerMonitor;
    private final String derivedClassName = getClass().getName();  
    // cached database connection
    private Connection dbConnection;

    private TranManager tranMgr;

    /**
     * Constructor:
     * Creates a database manager instance with default connection type: JNDI
     * 
     * @exception com.quatator.shared.APException APException
     */
    public APDOMDBManager() throws APException {
        // Connection type 1 selects a JNDI connection in initialize.
        this (1);
    }
    
    /**
     * Constructor:
     * Creates a database manager instance.
     * 
     * @param connectionType int
     * @exception com.quatator.shared.APException APException
     */
	public APDOMDBManager(final int connectionType) throws APException {
        initialize(connectionType);
    }
	
    /**
     * Constructor:
     * Create a database manager instance using the given database connection
     * 
     * @param dbConnection Connection
     * @exception com.quatator.shared.APException APException
     */
    public APDOMDBManager(final Connection dbConnection) throws APException {
		// saves the dbConnection instead of asking transmanager for a new one
        if(null != dbConnection) {
            // With a caller-supplied connection no TranManager is created. persist then never
            // changes auto-commit, commits or rolls back, and close never closes the connection,
            // so the caller owns it.
            this.dbConnection = dbConnection;
            installCustomDBManagerMonitor();
        } else {
            initialize(IWebsharedConstants.GET_CONNECTION_BY_JNDI);
        }
    }

    /**
     * Intializes this class, obtaining a database connection of the given type
     * (1 = JNDI, 2 = JDBC driver) from a TranManager.
     * 
     * @param connectionType int
     * @exception com.quatator.shared.APException APException
     */
    private void initialize( int connectionType )  throws APException {

		LOGGER.entering(CLASS_NAME, INITIALIZE_FUNC_NAME );
		
		// An existing TranManager is kept; a new one is made only on first use.
		if (null == this.tranMgr) {
			this.tranMgr = new TranManager();
		}

		switch (connectionType) {

		case IWebsharedConstants.GET_CONNECTION_BY_JNDI:

			this.dbConnection = this.tranMgr.getConnectionByJNDI();

			break;

		case IWebsharedConstants.GET_CONNECTION_BY_JDBC:

			this.dbConnection = this.tranMgr.getConnectionByJDBCDriver();

			break;

		default:

			// Only 1 (JNDI) and 2 (JDBC driver) are accepted. Any other value fails with an
			// unchecked exception, not APException.
			throw new IllegalArgumentException(
				"Invalid connection type argument passed to " + getClass().getName()
						+ "." + "initialize()");

		}

        installCustomDBManagerMonitor();

        LOGGER.exiting(CLASS_NAME, INITIALIZE_FUNC_NAME );
    }

	/**
	 * Creates an instance of the custom DB monitor class (derived from
	 * ICustomDBManagerMonitor) and assigns it to the APDOMDBManager to give it
	 * an opportunity to perform per-class actions
	 * 
	 * @throws com.quatator.shared.APException APException
	 */
    private void installCustomDBManagerMonitor() throws com.quatator.shared.APException {
		try {
			if (customDBManagerMonitorClass != null) {
				// Each manager gets its own monitor instance. The class needs an accessible
				// no-argument constructor and must implement ICustomDBManagerMonitor. Otherwise
				// the failure is wrapped in APException and construction fails.
				customDBManagerMonitor = (ICustomDBManagerMonitor)customDBManagerMonitorClass.newInstance();
			}
		} catch (Exception ex) {
			ExceptionLogger.log(ex, THIS_CLASS, "initCustomDBManagerMonitor");
			
            throw com.quatator.shared.APException.create( ex );
        }
    }
    
    /**
     * Prepare the insert statement for additional data supplied by the derived Class 
     *  
     * @param workItemId int
     * @param userId String
     * @param dataCollection APDataCollection
     * @param pstmt PreparedStatement
     * @exception java.sql.SQLException SQLException
     */
    protected void prepareInsertStatementForAdditionalData(int workItemId, String userId, APDataCollection dataCollection, PreparedStatement pstmt) throws SQLException {
        
		Document doc = dataCollection.getDocument();
		// Only an empty root element is inserted; a root named Policy gives "<Policy/>". The full
		// document is streamed into the LOB afterwards by updateLOB.
		String docRootXML = "<" + doc.getRootElement().getName() + "/>";
		pstmt.setInt(1, workItemId);
		pstmt.setString(2, docRootXML);
		pstmt.setString(3, userId);

        APDate now = new APDate();
        // last_update is parameter 4 for the plain insert and 5 when original_xmlstring is
        // included. This test must agree with the statement chosen in insertNewRecord, which uses
        // the same hasOriginalDocument check.
        int lastUpdateTimeColumn = 4;

        if ( dataCollection.hasOriginalDocument() ){
        	pstmt.setString(4, docRootXML);        	
        	lastUpdateTimeColumn += 1;
        } 
        
		pstmt.setTimestamp(lastUpdateTimeColumn, now.getTimestamp());
		// The collection's persist time is the same value written to last_update.
		dataCollection.setPersistTime(now);
    }
    
    /**
     * Inserts a new record in DUMB
     *
     * @param workItemId  Work item id
     * @param userId      User making the change
     * @param dataCollection APDataCollection
     * @throws java.sql.SQLException SQLException
     * @throws com.quatator.shared.APException APException
     */
    private void insertNewRecord(int workItemId, String userId,  APDataCollection dataCollection ) 
            throws SQLException, APException, IOException {

		// Three steps on one connection. First a row with placeholder XML is inserted, then the
		// current document is streamed into xmlstring, then the original document, if present,
		// into original_xmlstring.
		final PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".insertNewRecord");

		InputStream inputStream = null;
		PreparedStatement pstmt = null;
		try {
			// 1) create new xmlstore record
			if (dataCollection.hasOriginalDocument()) {
				pstmt = this.dbConnection.prepareStatement(getInsertStatementIncludingOriginalDocument());
			} else {
				pstmt = this.dbConnection.prepareStatement(getInsertStatement());
			}
			prepareInsertStatementForAdditionalData(workItemId, userId, dataCollection, pstmt);
			// The row must exist before updateLOB, which locates it by the work item key.
			pstmt.executeUpdate();

			// 2) update xmlstring
			final DatabaseKey workItemKey = new DatabaseKey(workItemId);

			PerfObject lobPerfObject = PerfObjectCollector.startNew(DATABASEAGENT.getClass().getName() + ".updateLOB");
			inputStream = DatabaseAgent.stringToInputStream(dataCollection.getXMLDocument());
			DATABASEAGENT.updateLOB(this.dbConnection, getTableName(), "xmlstring", workItemKey, inputStream, DatabaseAgent.LOB_CHARACTER, null);
			inputStream.close();
			lobPerfObject.stop();
			// Nulled after closing so the finally block does not close it a second time. Only the
			// original-document stream is left for finally to close.
			inputStream = null;

			// 3) update original_xmlstring
			if (dataCollection.hasOriginalDocument()) {
				lobPerfObject.restart(DATABASEAGENT.getClass().getName() + ".updateLOB");
				// Whatever getXMLDocument yields in view 2 is what gets stored in
				// original_xmlstring. View 0 is restored in finally.
				dataCollection.changeViewType(APDataCollection.VIEW_ORIGINAL);
				inputStream = DatabaseAgent.stringToInputStream(dataCollection.getXMLDocument());
				DATABASEAGENT.updateLOB(this.dbConnection, getTableName(), "original_xmlstring", workItemKey, inputStream, DatabaseAgent.LOB_CHARACTER, null);
				lobPerfObject.stop();
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			// Runs on every path, so the caller never gets the collection back in view 2.
			dataCollection.changeViewType(APDataCollection.VIEW_CURRENT);
			DBCloseObjectMgr.closeStatement(pstmt);
			perfObject.stop();
		}
    }


	/**
	 * Updates an existing record in DUMB DB
	 * 
	 * @param userId
	 *            String
	 * @param dataCollection
	 *            APDataCollection
	 * @param updateOriginalDoc
	 *            boolean
	 * @throws java.sql.SQLException SQLException
	 * @throws com.quatator.shared.APException APException
	 */
	private void updateExistingRecord(String userId, APDataCollection dataCollection, boolean updateOriginalDoc)
			throws SQLException, APException, IOException {

		// An unchanged collection is not written: no LOB write, no last_update change, and its
		// persist time stays as it was.
		if (!dataCollection.isDirty()) {
			return;
		}

		final PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".updateExistingRecord");

		final int workItemId = dataCollection.getId();
		InputStream inputStream = null;
		PreparedStatement pstmt = null;
		String lobColumnName = "xmlstring";

		try {
			// first, update the xmlstore table with the document
			// this must be done before the actual update statements
			// so that the LOB data is in the proper updated state

			PerfObject lobPerfObject = PerfObjectCollector.startNew(DATABASEAGENT.getClass().getName()
					+ ".updateLOB");

			// Each call writes exactly one LOB column: original_xmlstring when updateOriginalDoc
			// is true, xmlstring otherwise.
			if (updateOriginalDoc) {

				// nothing to update without an original document
				if (!dataCollection.hasOriginalDocument()) {
					// Returns silently; neither the LOB nor the row's user and timestamp are
					// touched.
					return;
				}
				lobColumnName = "original_xmlstring";
				try {
					dataCollection.changeViewType(APDataCollection.VIEW_ORIGINAL);
					inputStream = DatabaseAgent.stringToInputStream(dataCollection.getXMLDocument());
				} finally {
					// View 0 is restored as soon as the text is read, before the database write,
					// so a failing write cannot leave the collection in view 2.
					dataCollection.changeViewType(APDataCollection.VIEW_CURRENT);
				}
			} else {
				inputStream = DatabaseAgent.stringToInputStream(dataCollection.getXMLDocument());
			}

			DATABASEAGENT.updateLOB(this.dbConnection, getTableName(), lobColumnName, new DatabaseKey(workItemId),
					inputStream, DatabaseAgent.LOB_CHARACTER, null);
			lobPerfObject.stop();

			// Create and execute update statement on the database
			pstmt = this.dbConnection.prepareStatement(getUpdateStatement());
			// This runs for either LOB column, so an original-document update also changes
			// last_update_by and last_update.
			prepareUpdateStatementForAdditionalData(pstmt, workItemId, userId, dataCollection);
			pstmt.executeUpdate();

		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			DBCloseObjectMgr.closeStatement(pstmt);
			perfObject.stop();
		}
	}

    private void updateExistingRecord(String userId, APDataCollection dataCollection)
            throws SQLException, APException, IOException {

    	updateExistingRecord(userId, dataCollection, false);
    }
    
    /**
     * Prepare the update statement for additional data supplied by the derived Class 
     *  
     * @param pstmt PreparedStatement
     * @param workItemId int
     * @param userId String
     * @param dataCollection APDataCollection
     * @exception java.sql.SQLException SQLException
     */
    protected void prepareUpdateStatementForAdditionalData(PreparedStatement pstmt, int workItemId, String userId, APDataCollection dataCollection) throws SQLException {
        // Indexes follow UPDATE_STATEMENT_TEMPLATE. An override of getUpdateStatement with a
        // different column list must override this method too.
        pstmt.setString( 1, userId );
        APDate now = new APDate();
        pstmt.setTimestamp( 2, now.getTimestamp() );
        pstmt.setInt( 3, workItemId );
        dataCollection.setPersistTime(now);
    }

    /**
     * Deletes an existing record in DUMB
     *
     * @param workItemId int
     * @throws java.sql.SQLException SQLException
     */
    private void deleteExistingRecord( int workItemId ) throws SQLException 
    {
        PreparedStatement pstmt = null;
        try{
            pstmt = this.dbConnection.prepareStatement( getDeleteStatement() );
            pstmt.setInt( 1, workItemId );
            // A work item id with no matching row deletes nothing and raises no error, because the
            // update count is ignored.
            pstmt.executeUpdate();
        } finally{
            DBCloseObjectMgr.closeStatement( pstmt );
        }
    } 

    /**
     * Retrieves existing record from DUMB
     *
     * @param workItemId    Work item id
     * @param domainType    The derived type of the data collection
     * @param rootName		The root element of the derived dataCollection
     * @return the data collection retrieved from the database, or null if not found
     * @exception java.sql.SQLException SQLException
     * @exception org.jdom2.JDOMException JDOMException
     * @exception java.io.IOException IOException
     * @exception com.quatator.shared.APException APException
     */
	private APDataCollection retrieveExistingRecord(int workItemId, int domainType, String rootName) throws SQLException, JDOMException, IOException, APException {

		final PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".retrieveExistingRecord");

		APDataCollection dataCollection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		InputStream xmlInputStream = null;
		SAXBuilder saxBuilder = null;

		try {
			pstmt = this.dbConnection.prepareStatement(getSelectStatement());
			pstmt.setInt(1, workItemId);

			PerfObject lobPerfObject = PerfObjectCollector.startNew(pstmt.getClass().getName() + ".executeQuery");
			rs = pstmt.executeQuery();
			lobPerfObject.stop();

			// No row gives a null return. Only the first row is read.
			if (rs.next()) {
				// Read XMLSTRING from database and create APDataCollection object.
				lobPerfObject.restart(DATABASEAGENT.getClass().getName() + ".getLOB");
				xmlInputStream = DATABASEAGENT.getLOB(rs, 1, DatabaseAgent.LOB_CHARACTER);
				lobPerfObject.stop();

				Document doc;
				// The builder is reserved from JDOMFactory and handed back in finally. It is
				// reused below for the original document.
				saxBuilder = JDOMFactory.get().reserveSAXBuilder();
				lobPerfObject.restart(saxBuilder.getClass().getName() + ".build");
				doc = saxBuilder.build(xmlInputStream);
				lobPerfObject.stop();

				final Element root = doc.getRootElement();

				if (rootName == null) {
					// default to the root element name of the stored document
					rootName = root.getName();
				}

				dataCollection = new APDataCollection(rootName, doc);
				dataCollection.setId(workItemId);
				dataCollection.setIsPersisted(true);

				// Read ORIGINAL_XMLSTRING from database and attach it as the original document
				xmlInputStream.close();

				// The xmlstring stream was closed just above because this variable is reused. A
				// null stream here is taken as no original document.
				lobPerfObject.restart(DATABASEAGENT.getClass().getName() + ".getLOB");
				xmlInputStream = DATABASEAGENT.getLOB(rs, 2, DatabaseAgent.LOB_CHARACTER);
				lobPerfObject.stop();

				if (xmlInputStream != null) {
					lobPerfObject.restart(saxBuilder.getClass().getName() + ".build");
					doc = saxBuilder.build(xmlInputStream);
					lobPerfObject.stop();

					dataCollection.setOriginalDocument(doc);
				}

				// Called after both documents are attached and while the result set is still open,
				// so overrides can read further columns from it.
				retrieveAdditionalData(rs, workItemId, dataCollection, domainType);

				Timestamp lastUpdated = rs.getTimestamp(3);
				APDate apLastUpdated = null;

				// A null last_update falls back to the current time.
				if (lastUpdated != null) {
					apLastUpdated = new APDate(lastUpdated);
				} else {
					apLastUpdated = new APDate();
				}

				dataCollection.setPersistTime(apLastUpdated);

				// Runs last, after the persist time is set. An exception from onLoad makes the
				// whole get fail.
				if (customDBManagerMonitor != null) {
					customDBManagerMonitor.onLoad(dataCollection, this.dbConnection, apLastUpdated, domainType);
				}
			}
		} finally {
			JDOMFactory.get().unreserveSAXBuilder(saxBuilder);
			if (xmlInputStream != null) {
				xmlInputStream.close();
			}
			DBCloseObjectMgr.closeResultSet( rs );
			DBCloseObjectMgr.closeStatement( pstmt );
			perfObject.stop();
		}
		return dataCollection;
	}
    
    /**
     * Retrieve additional data supplied by the derived Class
     * 
     * @param resultSet ResultSet
     * @param workItemId int
     * @param dataCollection APDataCollection
	 * @param domainType int
     * @exception java.sql.SQLException SQLException
     */
	protected void retrieveAdditionalData(ResultSet resultSet, int workItemId, APDataCollection dataCollection, int domainType) throws SQLException  { /* default method*/ }

    /**
     * Generate a workitem id. 
     *
     * @return workItem id
     * @exception com.quatator.shared.APException APException
     */
    public Integer generateWorkItemId() 
            throws com.quatator.shared.APException 
    {
            
        // Uses this manager's connection. When called from persist, it runs after auto-commit has
        // been turned off.
        IDCreator idCreator = new IDCreator( dbConnection );
        return idCreator.createId("WorkItemId").intValue();
    }

	/**
	 * Persist the xml document and any derived extended properties with the given user id and derived class type
	 * Determines whether to insert/update is based on the persisted flag within the APDataCollection abstraction
	 * 
	 * @param dataCollection the data collection containing the xml document and extended properties
	 * @param userId the user id performing the operation
	 * @param domainType the derived class of the APDataCollection being persisted (workitem, corrections, policy preconditions) 
	 * @exception com.quatator.shared.APException APException thrown if the method cannot perform the desired operation
	 */
	public void persist(APDataCollection dataCollection, String userId, int domainType) throws com.quatator.shared.APException {

		// Starts false so the finally block leaves auto-commit alone if reading it fails.
		boolean isAutoCommit = false;

		try {
        try {

            isAutoCommit = this.dbConnection.getAutoCommit();

            //Turn off auto commit if Transaction Management is on
            if ( null != this.tranMgr && isAutoCommit ){
                this.dbConnection.setAutoCommit( false );
            }

            // onSave runs before the insert or update, on the same connection. With tranMgr set,
            // its writes share the transaction and its failure rolls back the whole save. Its code
            // comes from getIsPersisted, not isPersisted, so an override of isPersisted does not
            // change it.
            if (customDBManagerMonitor != null) {
				// 2 = update, 1 = create
				int dataAccessTypeCode = dataCollection.getIsPersisted() ? 2 : 1;
				customDBManagerMonitor.onSave(dataAccessTypeCode, dataCollection, this.dbConnection, userId, domainType);
			}

            if( !isPersisted( dataCollection )){

                int workItemId = dataCollection.getId();

                // If the  workItemId is -1, a new workItemId will be 
                // generated by DUMB,
                // note this can only be done once, I.E. if the workItemId is 
                // not -1 we assume it is a valid workItemId
				if( -1 == workItemId ){
					workItemId = generateWorkItemId();
					dataCollection.setId( workItemId );
				}
               
				insertNewRecord( workItemId , userId, dataCollection);
                // Set only after the insert has succeeded.
                dataCollection.setIsPersisted( true );
            }
            else{
           	 	updateExistingRecord( userId, dataCollection);           	 
            }

			if (null != this.tranMgr){
                // The database commit comes before dataCollection.commit, so the collection is
                // committed only once the rows are.
                this.dbConnection.commit();
                dataCollection.commit();
            }

        } catch ( Exception ex ) {
            if (null != this.tranMgr ) {
                try {
                    this.dbConnection.rollback();
                } catch( java.sql.SQLException sqlException ) {

                    // a failed rollback is only logged

                    ExceptionLogger.log( sqlException, THIS_CLASS, "persist" );

                } finally {
                	// Runs even when the database rollback fails.
                	dataCollection.rollback(); 
                }
            }

            ExceptionLogger.log( ex, THIS_CLASS, "persist" );
			
            throw com.quatator.shared.APException.create( ex );
        }
        finally {
            // Auto-commit is restored only if it was on and this method turned it off.
            if( null != this.tranMgr && isAutoCommit) {
                this.dbConnection.setAutoCommit(isAutoCommit);
            }

        }
		} catch ( SQLException sqlException ) {
			// Reached when restoring auto-commit in the finally block throws.
			ExceptionLogger.log( sqlException, THIS_CLASS, "persist" );
			throw com.quatator.shared.APException.create( sqlException );
		}
    }

	/**
	 * Returns whether the data collection has records persisted in the database or not
	 * the base behavior uses the isPersisted abstraction value to decide, some derived
	 * classes have additional information required to decide whether it is an update at the DOM level
	 * 
	 * @param dataCollection the data collection to check for insert/update
	 * @return boolean determination on whether the data collection is an update
	 */
	protected boolean isPersisted(com.quatator.domXML.APDataCollection dataCollection) {
		return dataCollection.getIsPersisted();
	}
	
    /** 
     * Persist a dataCollection with a specified user id.
     * Determines whether to insert/update is based on internal variable 
     * isPersisted
     * @param dataCollection APDataCollection
     * @param userId String
     * @exception com.quatator.shared.APException APException
     */
    public void persist( APDataCollection dataCollection, String userId ) throws com.quatator.shared.APException 
    {
    	this.persist(dataCollection, userId, ICustomDBManagerMonitor.DOMAIN_TYPE_ENTITY_WORKITEM);
    	
    }                

    /**
     * Delete a DUMB xml document
     * 
     * @param  dataCollection APDataCollection
     * @exception com.quatator.shared.APException APException
     */
    public void delete( APDataCollection dataCollection ) throws com.quatator.shared.APException
    {
        try {
            int workItemId = dataCollection.getId();
            // No commit or rollback is issued on the connection here; the delete takes effect
            // under the connection's own commit mode. The id is kept, so a later persist inserts
            // again under the same id.
            deleteExistingRecord(workItemId);
            dataCollection.setIsPersisted(false );
            if( null != this.tranMgr) dataCollection.commit();

        } catch ( Exception ex ) {
            if( null != this.tranMgr ) 
            	dataCollection.rollback();
            ExceptionLogger.log( ex, THIS_CLASS, "delete" );
            throw com.quatator.shared.APException.create( ex );
        }
    }

	/**
	 * Returns the data collection of the associated DUMB workItem
	 * 
	 * @param workItemId
	 *            int the DUMB workItem id of the data collection to return
	 * @param domainType
	 *            int the derived class of the APDataCollection to return (workItem, corrections, policy preconditions) 
	 * @param rootName
	 *            String the value of the root tag of the derived dataCollection *
	 * @return APDataCollection the instance of the data collection with the given derived type
	 * @exception com.quatator.shared.APException APException
	 */
	public APDataCollection get(int workItemId, int domainType, String rootName) throws com.quatator.shared.APException{
        
    	APDataCollection dataCollection = null;
		try {
			dataCollection = retrieveExistingRecord(workItemId, domainType, rootName);
		} catch (Exception ex) {
			ExceptionLogger.log(ex, THIS_CLASS, "get");
			throw com.quatator.shared.APException.create(ex);
		}
		
		return dataCollection;
	}

	/**
	 * Retrieves a DUMB work item and its extended meta date from the database.
	 * 
	 * @param workItemId
	 *            int the DUMB workItem id of the data collection to return
	 * @param domainType
	 *            int the intended data type of the return value 
	 *            Can use DOMAIN_TYPE_UNKNOWN
	 *            workItem, corrections, policy preconditions) 
	 * @return APDataCollection the instance of the data collection with the given derived type
	 * @exception com.quatator.shared.APException APException
	 */
	public APDataCollection get(int workItemId, int domainType) throws com.quatator.shared.APException  {
		return get (workItemId, domainType, null);
	}
	
	/**
	 * Returns the data collection of the associated DUMB workItem
	 * 
	 * @param workItemId
	 *            int the DUMB workItem id of the data collection to return
	 * @return APDataCollection the instance of the data collection
	 * @exception com.quatator.shared.APException APException
	 */
	public APDataCollection get(int workItemId) throws com.quatator.shared.APException  {
		return get (workItemId, ICustomDBManagerMonitor.DOMAIN_TYPE_ENTITY_WORKITEM);
    }

	/**
	 * Returns the data collection of the associated DUMB workItem
	 * 
	 * @param workItemId
	 *            int the DUMB workItem id of the data collection to return
	 * @param rootTagName
	 *            String the value of the root tag of the derived dataCollection
	 * @return APDataCollection the instance of the data collection
	 * @exception com.quatator.shared.APException APException
	 */
	public APDataCollection get(int workItemId, String rootTagName) throws com.quatator.shared.APException  {
		return get (workItemId, ICustomDBManagerMonitor.DOMAIN_TYPE_ENTITY_WORKITEM, rootTagName);
	}

    /**
     * Determines if a work item exists as a document in the DUMB store
     * 
     * @param workItemId int
     * @param rootTagName String
     * @return boolean True if stored
	 * @exception com.quatator.shared.APException APException
     */
	public boolean isAvailable(int workItemId, String rootTagName) throws com.quatator.shared.APException {

		// Loads and parses the full stored documents just to test existence. DOMAIN_TYPE_UNKNOWN
		// is what onLoad and retrieveAdditionalData receive.
		APDataCollection existingRecord = get(workItemId, ICustomDBManagerMonitor.DOMAIN_TYPE_UNKNOWN,rootTagName);
		return null != existingRecord;
    }

    /**
     * Determines if a work item exists in the DUMB store
     * 
     * @param workItemId int
     * @return boolean True if stored
	 * @exception com.quatator.shared.APException APException
     */
    public boolean isAvailable(int workItemId) throws com.quatator.shared.APException
    {
    	return isAvailable(workItemId, null);    	
    }
    
    /**
     * Closes the database connection if it was not closed explicitly.
     * 
     * @throws java.lang.Throwable Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        // If the connection was still open, closeConnection logs at SEVERE, marking a manager that
        // was never closed explicitly.
        closeConnection(true);
        super.finalize();
    }
    
    /**
     * Explicitly close the database connection.
     * 
     * @exception com.quatator.shared.APException APException
     */
    public void close() throws com.quatator.shared.APException {
        closeConnection(false);
    }
 
    /**
      * Close the database connection
      */
	private void closeConnection(boolean finalizer) throws com.quatator.shared.APException
	{
		try
		{
			// A caller-supplied connection (no TranManager) is never closed here. After the first
			// close both fields are null, so later calls do nothing.
			if (null != this.tranMgr)
			{
				//Close the Database connection only if it is not already closed
				if (!this.dbConnection.isClosed())
				{
					// The connection is closed through its TranManager rather than directly.
					this.tranMgr.closeConnection();
					if (finalizer)
					{
						LOGGER.log(Level.SEVERE, "GC is collecting this connection");
					}
				}
				this.dbConnection = null;
				this.tranMgr = null;
			}
		}
		catch ( SQLException sqlException )
		{
			ExceptionLogger.log( sqlException, THIS_CLASS, "close" );
			throw com.quatator.shared.APException.create( sqlException );
		}
	}

	/**
	 * A method to abstract the name of the DUMB store table used to store the XML Document
	 * @return tableName
	 */
	protected String getTableName() {
        // Overriding only the table name redirects updateLOB but not the SQL statements, which
        // were built for "xmlstore". The statement getters must be overridden as well.
        return TABLE_NAME;
    }	

	/**
	 * A method to abstract the load processing performed by derived instances of this class
	 * @return an SQL statement to insert the DUMB record
	 */
	protected String getInsertStatement() {
        return XMLSTORE_INSERT_STATEMENT;
    }	

	/**
	 * A method to abstract the load processing performed by derived instances of this class
	 * @return an SQL statement to insert the DUMB record including the original document
	 */
	protected String getInsertStatementIncludingOriginalDocument() {
		return XMLSTORE_INSERT_STATEMENT_FOR_POLICY_CHANGE_TRANSACTIONS;
	}

	/**
	 * A method to abstract the update processing performed by derived instances of this class
	 * @return an SQL statement to update the DUMB record 
	 */
	protected String getUpdateStatement() {
	    return XMLSTORE_UPDATE_STATEMENT;
	}
	
	/**
	 * A method to abstract the delete processing performed by derived instances of this class
	 * @return an SQL statement to delete the DUMB record
	 */
	protected String getDeleteStatement() 
	{
	    return XMLSTORE_DELETE_STATEMENT;
	}

	/**
	 * A method to abstract the selection processing performed by derived instances of this class
	 * @return an SQL statement to select the DUMB record
	 */
	protected String getSelectStatement() 	{
	    return XMLSTORE_SELECT_STATEMENT;
	}

	/**
	 * Updates the orgiginal document archive for the associated data collection
	 * @param dataCollection the data collection containing the original document archive reference
	 * @param userId the user id performing the operation
	 * @exception com.quatator.shared.APException APException 
	 */
	public void updateOriginalDoc(APDataCollection dataCollection,
			String userId) throws com.quatator.shared.APException {

		try {
			// Does nothing when the collection is not dirty or has no original document. An
			// APException from the update passes through unwrapped.
			updateExistingRecord(userId, dataCollection, true);
		} catch (SQLException | IOException exception) {
			ExceptionLogger.log(exception, THIS_CLASS, "updateOriginalDoc");
			throw com.quatator.shared.APException.create(exception);
		}
		
	}
	
 }
