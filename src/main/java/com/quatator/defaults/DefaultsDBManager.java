package com.quatator.defaults;

import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.ArrayHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>DefaultsDBManager</code> class is responsible for providing
 * access to the persistence store for the DefaultsItem objects. If there is
 * another persistence store, then the methods within this class should be re-
 * implemented.
 * 
 * 
 */
public class DefaultsDBManager {
	private static final DatabaseAgent DATABASE_AGENT = DatabaseAgent.getDatabaseInstance();
	private static final String columns = "default_id, default_name, owner_type, owner_id, lob";
	private static final String INSERT_STATEMENT = DATABASE_AGENT
			.normalizeSQLStatement("insert into ${db_table_prefix}default_templates (default_id, default_name, owner_type, owner_id, lob) values (?, ?, ?, ?, ?)");

	private static final String SELECT_SINGLE_STATEMENT = DATABASE_AGENT
			.normalizeSQLStatement("select default_id, default_name, owner_type, owner_id, lob from ${db_table_prefix}default_templates where default_id = ?");

	private static final String SELECT_STATEMENT_LIST = DATABASE_AGENT
			.normalizeSQLStatement("select default_id, default_name, owner_type, owner_id, lob from ${db_table_prefix}default_templates");

	private static final String DELETE_STATEMENT = DATABASE_AGENT
			.normalizeSQLStatement("delete from ${db_table_prefix}default_templates where default_id = ?");

	protected static final String UPDATESTATEMENT = DATABASE_AGENT
			.normalizeSQLStatement("update ${db_table_prefix}default_templates set default_name=? where default_id = ?");

	/**
	 * Factory method to create an instance of the DefaultsDBManager.
	 * 
	 * @return The instance of the object.
	 * @throws APException
	 */
	public static DefaultsDBManager create() throws APException {
		return (DefaultsDBManager) GenericFactory.create("defaults_db_manager_class_name", DefaultsDBManager.class.getName());
	}

	/**
	 * Persist method that will merge a set of default values into existing
	 * values.
	 * 
	 * @param dbConnection
	 *            The CloseableConnection.
	 * @param defaultsItem
	 *            The DefaultsItem being saved.
	 * @param defaultsContext
	 *            A DefaultsContext object.
	 * @return The DefaultsItem that has been persisted.
	 * @throws SQLException
	 * @throws APException
	 */
	public DefaultsItem persist(Connection dbConnection, DefaultsItem defaultsItem, DefaultsContext defaultsContext) throws SQLException,
			APException {

		DefaultsItem existingItem = null;
		
		String defaultsItemName = defaultsItem.getDefaultsName();
		int defaultsItemId = defaultsItem.getDefaultsId();
		
		if (defaultsItemId != -1) {
			existingItem =  get(dbConnection, defaultsItemId);
		}else {
			existingItem =  get(dbConnection, defaultsContext, defaultsItemName);
		}

		// if not found, then persist as a new one
		if (existingItem == null) {
			return createNew(dbConnection, defaultsItem, defaultsContext);
		}

		// if found but with a different name, then rename the defaults item
		if (!defaultsItemName.equals(existingItem.getDefaultsName())) {
			renameDefaultsItem(dbConnection, defaultsItem, defaultsContext);
		}
	

		APDataCollection defaultsTemplate = defaultsItem.getDefaultsXMLStream();
		if (defaultsTemplate != null) {
			APDOMDBManager xmlStoreManager = new APDOMDBManager(dbConnection);
			defaultsTemplate.setId(existingItem.getDefaultsId());
			defaultsTemplate.setIsPersisted(true);
			defaultsTemplate.setDirtyFlag(true);
			xmlStoreManager.persist(defaultsTemplate, defaultsContext.getUserId(), 3);
		}

		return existingItem;
	}

	protected void renameDefaultsItem(Connection dbConnection, DefaultsItem defaultsItem, DefaultsContext defaultsContext) throws SQLException, APException {
		PreparedStatement pstmt = null;
		try {
			pstmt = dbConnection.prepareStatement(UPDATESTATEMENT);
			
			pstmt.setString(1, defaultsItem.getDefaultsName());
			pstmt.setInt(2, defaultsItem.getDefaultsId());
			pstmt.executeUpdate();

		} finally {
			DBCloseObjectMgr.closeStatement(pstmt);
		}	
	}

	/**
	 * Persist method that will always create a new defaults.
	 * 
	 * @param dbConnection
	 *            The CloseableConnection.
	 * @param defaultsItem
	 *            The DefaultsItem being persisted.
	 * @param defaultsContext
	 *            The DefaultsContext.
	 * @return The persisted DefaultsItem.
	 * @throws SQLException
	 * @throws APException
	 */
	public DefaultsItem createNew(Connection dbConnection, DefaultsItem defaultsItem, DefaultsContext defaultsContext) throws SQLException,
			APException {

		// persist the defaults value to the xmlStore db
		APDOMDBManager xmlStoreManager = new APDOMDBManager(dbConnection);

		APDataCollection defaultsTemplate = defaultsItem.getDefaultsXMLStream();
		xmlStoreManager.persist(defaultsTemplate, defaultsContext.getUserId(), 3);

		defaultsItem.setDefaultsId(defaultsTemplate.getId());
		if (defaultsItem.getOwnerType() == DefaultsItem.OWNER_TYPE_UNKNOWN) {
			defaultsItem.setOwnerType(DefaultsItem.OWNER_TYPE_USER);
			defaultsItem.setOwnerId(defaultsContext.getUserId());
		}

		if (defaultsItem.getLob() == null) {
			defaultsItem.setLob(defaultsContext.getTransaction().getLob());
		}

		// persist defaults information to the database table
		PreparedStatement pstmt = null;

		try {

			pstmt = dbConnection.prepareStatement(INSERT_STATEMENT);

			pstmt.setInt(1, defaultsItem.getDefaultsId());
			pstmt.setString(2, defaultsItem.getDefaultsName());
			pstmt.setInt(3, defaultsItem.getOwnerType());
			pstmt.setString(4, defaultsItem.getOwnerId());
			pstmt.setString(5, defaultsItem.getLob());
			pstmt.executeUpdate();

		} finally {
			DBCloseObjectMgr.closeStatement(pstmt);
		}

		return defaultsItem;
	}

	/**
	 * Helper method to create an DefaultsItem object from a ResultSet.
	 * 
	 * @param resultSet
	 *            The resultSet to retrieve data from.
	 * @param defaultsTemplate
	 *            The APDataCollection to be assigned to the DefaultsItem
	 * @return The DefaultItem object
	 * @throws APException
	 * @throws SQLException
	 */
	protected DefaultsItem createFromResultSet(ResultSet resultSet, APDataCollection defaultsTemplate) throws APException, SQLException {
		DefaultsItem item = DefaultsItem.create();

		item.setDefaultsId(resultSet.getInt(1));
		item.setDefaultsName(resultSet.getString(2));
		item.setOwnerType(resultSet.getInt(3));
		item.setOwnerId(resultSet.getString(4));
		item.setLob(resultSet.getString(5));

		item.setDefaultsXMLStream(defaultsTemplate);

		return item;
	}

	/**
	 * Retrieve a <code>DefaultsItem</code> object by its unique identifier.
	 * 
	 * @param dbConnection
	 *            The CloseableConnection.
	 * @param defaultsId
	 *            The unique identifier of the DefaultItem object to be
	 *            retrieved.
	 * @return The DefaultsItem object (Or null if not found).
	 * @throws SQLException
	 * @throws APException
	 */
	public DefaultsItem get(Connection dbConnection, int defaultsId) throws SQLException, APException {

		// Turn auto-commit on for this call; the original setting is
		// restored afterwards.
		boolean autoCommit = dbConnection.getAutoCommit();

		if (autoCommit == false) {
			dbConnection.setAutoCommit(true);
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		DefaultsItem defaultsItem = null;
		try {
			APDOMDBManager xmlStoreManager = new APDOMDBManager(dbConnection);
			APDataCollection defaultsTemplate = xmlStoreManager.get(defaultsId, 3);

			pstmt = dbConnection.prepareStatement(SELECT_SINGLE_STATEMENT);
			pstmt.setInt(1, defaultsId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				defaultsItem = createFromResultSet(rs, defaultsTemplate);
			}
		} finally {
			DBCloseObjectMgr.closeResultSet(rs);
			DBCloseObjectMgr.closeStatement(pstmt);
			if (autoCommit == false) {
				dbConnection.setAutoCommit(false);
			}
		}

		return defaultsItem;
	}

	/**
	 * Retrieve the first defaults item with the given name that matches the
	 * default where clause of the defaults context.
	 * @param dbConnection
	 * @param defaultsContext
	 * @param defaultsItemName
	 * @return The matching DefaultsItem, or null if none was found.
	 * @throws SQLException
	 * @throws APException
	 */
	public DefaultsItem get(Connection dbConnection, DefaultsContext defaultsContext, String defaultsItemName) throws SQLException, APException {
		String whereClause = getSelectDefaultsListWhereClause(dbConnection, defaultsContext);		
		defaultsItemName = defaultsItemName.replaceAll("'", "''");		
		
		whereClause += " AND default_name ='" +  defaultsItemName + "'";
		DefaultsItem[] defaultsItems = getList(dbConnection, defaultsContext, false, whereClause, false);
		if (defaultsItems.length > 0) {
			return defaultsItems[0];
		}
		return null;
	}
	
	/**
	 * Retrieve an array of all <code>DefaultsItem</code> objects filtered by
	 * the specified where clause.
	 * 
	 * @param dbConnection
	 *            The CloseableConnection.
	 * @param defaultsContext
	 *            The Defaults Context.
	 * @param retrieveXMLStream
	 *            true indicates that the entire default template XML stream
	 *            will be retrieved.
	 * @param theWhereClause
	 *            An optional where clause to filter the list against. If an use
	 *            the useDefaultWhereClause to false and the filter criteria
	 *            will not be applied.
	 * @param useDefaultWhereClause
	 *            true to calculate the proper where clause using the defaults
	 *            Context. false if the value passed in via the theWhereClause
	 *            parameter is to be used; null indicates no where clause is to
	 *            be applied to the query.
	 * @return The array of DefaultsItem objects.
	 * @throws SQLException
	 * @throws APException
	 */
	public DefaultsItem[] getList(Connection dbConnection, DefaultsContext defaultsContext, boolean retrieveXMLStream, String theWhereClause, boolean useDefaultWhereClause) throws SQLException, APException {

		// Turn auto-commit on for this call; the original setting is
		// restored afterwards.
		boolean autoCommit = dbConnection.getAutoCommit();

		if (autoCommit == false) {
			dbConnection.setAutoCommit(true);
		}

		StringBuffer selectStatement = new StringBuffer(SELECT_STATEMENT_LIST);
		String whereClause = theWhereClause;

		// if they are asking for a default where clause, and not supplying
		// one, then get it.
		if (whereClause == null && useDefaultWhereClause) {
			whereClause = getSelectDefaultsListWhereClause(dbConnection, defaultsContext);
		}

		if (whereClause != null) {
			selectStatement.append(whereClause);
		}

		selectStatement.append(getSelectDefaultsListOrderByClause(dbConnection, defaultsContext));

		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		List<DefaultsItem> defaultsTemplateList = new ArrayList<DefaultsItem>();

		try {
			pstmt = dbConnection.prepareStatement(selectStatement.toString());
			resultSet = pstmt.executeQuery();
			while (resultSet.next()) {
				APDataCollection defaultsTemplate = null;
				if (retrieveXMLStream) {
					int defaultId = resultSet.getInt(1);
					APDOMDBManager xmlStoreManager = new APDOMDBManager(dbConnection);
					defaultsTemplate = xmlStoreManager.get(defaultId, 3);
				}
				DefaultsItem defaultsItem = createFromResultSet(resultSet, defaultsTemplate);
				defaultsTemplateList.add(defaultsItem);
			}
		} finally {
			DBCloseObjectMgr.closeResultSet(resultSet);
			DBCloseObjectMgr.closeStatement(pstmt);
			if (autoCommit == false) {
				dbConnection.setAutoCommit(false);
			}
		}

		return ArrayHelper.copyToArray(defaultsTemplateList, DefaultsItem.class);
	}

	/** getList
	 * Retrieve an array of all <code>DefaultsItem</code> objects filtered by
	 * the specified where clause, using a connection obtained from a
	 * DatabaseResourceAgent.
	 * 
	 * @param defaultsContext
	 *            The Defaults Context.
	 * @param retrieveXMLStream
	 *            true indicates that the entire default template XML stream
	 *            will be retrieved.
	 * @param theWhereClause
	 *            An optional where clause to filter the list against. If an use
	 *            the useDefaultWhereClause to false and the filter criteria
	 *            will not be applied.
	 * @param useDefaultWhereClause
	 *            true to calculate the proper where clause using the defaults
	 *            Context. false if the value passed in via the theWhereClause
	 *            parameter is to be used; null indicates no where clause is to
	 *            be applied to the query.
	 * @return The array of DefaultsItem objects; null if retrieval failed.
	 */
	public DefaultsItem[] getList(final DefaultsContext defaultsContext, final boolean retrieveXMLStream, final String theWhereClause,
			final boolean useDefaultWhereClause) {
		final String funcName = "getList";

		final DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		DefaultsItem[] defaultsItems = null;
				
		try {
			defaultsItems = getList(dra.getConnection(true), defaultsContext, retrieveXMLStream, theWhereClause, useDefaultWhereClause);
		} catch (APException | SQLException ex) {
			ExceptionLogger.log(ex, getClass(), funcName);
		} finally {
			dra.closeDatabaseResources(this);
		}

		return defaultsItems;
	}

	/**
	 * Calculate the appropriate SQL to define the WHERE criteria when querying
	 * DefaultsItem objects.
	 * 
	 * @param dbConnection
	 *            The CloseableConnection.
	 * @param defaultsContext
	 *            Defaults Context.
	 * @return The WHERE clause
	 */
	public String getSelectDefaultsListWhereClause(Connection dbConnection, DefaultsContext defaultsContext) {
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(" where owner_id = '");
		whereClause.append(defaultsContext.getUserId());
		whereClause.append("' AND lob = '");
		whereClause.append(defaultsContext.getTransaction().getLob());
		whereClause.append("'");
		return whereClause.toString();
	}

	/**
	 * Calculate the appropriate SQL to define the ORDER BY clause when querying
	 * DefaultsItem objects.
	 * 
	 * @param dbConnection
	 *            The CloseableConnection.
	 * @param defaultsContext
	 *            Defaults Context
	 * @return The ORDER BY clause
	 */
	public String getSelectDefaultsListOrderByClause(Connection dbConnection, DefaultsContext defaultsContext) {
		return " order by default_name ";
	}

	/**
	 * Delete the defaults template and related XML document from the data store.
	 * 
	 * @param dbConnection
	 *            The CloseableConnection.
	 * @param defaultsItem
	 *            The defaults template to be deleted.
	 * @throws SQLException
	 * @throws APException
	 */
	public void deleteDefaultTemplate(Connection dbConnection, DefaultsItem defaultsItem) throws SQLException, APException {
		// Delete defaults item and document from the database.
		APDOMDBManager xmlStoreManager = new APDOMDBManager(dbConnection);

		DefaultsItem retrievedDefaultsItem = get(dbConnection, defaultsItem.getDefaultsId());
		if (retrievedDefaultsItem == null) {
			throw new APException("Unable to delete defaults item with id: " + defaultsItem.getDefaultsId());
		}

		defaultsItem.setDefaultsName(retrievedDefaultsItem.getDefaultsName());
		APDataCollection defaultsTemplate = retrievedDefaultsItem.getDefaultsXMLStream();
		defaultsTemplate.setId(defaultsItem.getDefaultsId());

		xmlStoreManager.delete(defaultsTemplate);

		PreparedStatement pstmt = null;

		try {
			pstmt = dbConnection.prepareStatement(DELETE_STATEMENT);
			pstmt.setInt(1, defaultsItem.getDefaultsId());
			pstmt.executeUpdate();
		} finally {
			DBCloseObjectMgr.closeStatement(pstmt);
		}
	}

}
