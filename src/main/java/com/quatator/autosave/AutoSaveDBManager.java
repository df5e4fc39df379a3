/*
 * Stores, reads and updates one autosave row per work item and transaction in the auto_save_store
 * table through a JDBC connection supplied by the caller. The five SQL statements are built once
 * at class load: the shared DatabaseAgent normalizes each template, and the static block then
 * substitutes the table name. Inserts and full updates run in two steps: a prepared statement sets
 * the scalar columns, then DatabaseAgent.updateLOB writes screen_data as a national-character LOB
 * keyed by a work item id. No method here calls commit, rollback or close on the connection, so
 * the caller controls the transaction; each method closes only the statements, result sets and
 * streams it opens.
 */
package com.quatator.autosave;

import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.webshared.ControlData;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Manages autosave database related methods.
 */
public class AutoSaveDBManager {

    private static final Class<?> THIS_CLASS = AutoSaveDBManager.class;
    private static final String CLASS_NAME = THIS_CLASS.getName();

    private static final Logger LOGGER = LoggingManager.getLogger(THIS_CLASS.getPackage().getName());

    /**
     * Must stay above the template fields: static initializers run in textual order, so the
     * normalizeSQLStatement calls below would otherwise see a null agent.
     */
    private static final DatabaseAgent DATABASE_AGENT = DatabaseAgent.getDatabaseInstance();

    /**
     * These final values are assigned in the static block, once the table name has been
     * substituted into the matching templates.
     */
    private static final String AUTOCOMPLETE_INSERT_STATEMENT;
    private static final String AUTOCOMPLETE_UPDATE_STATEMENT;
    private static final String AUTOSAVED_UPDATE_STATEMENT;
    private static final String AUTOCOMPLETE_DELETE_STATEMENT;
    private static final String AUTOCOMPLETE_SELECT_STATEMENT;

    /**
     * The eight placeholders must match the index++ binding sequence in insertNewRecord.
     */
    private static final String AUTOCOMPLETE_INSERT_STATEMENT_TEMPLATE = DATABASE_AGENT.normalizeSQLStatement("insert into ${db_table_prefix}${tableName} (work_item_id, transaction_id, page_id, screen_data, auto_saved, last_update_by, last_update, " +
		"url) values (?, ?, ?, ?, ?, ?, ?, ?)");
    /**
     * Five SET placeholders come first, then the two-part key work_item_id and transaction_id;
     * updateExistingRecord binds them in exactly this order.
     */
    private static final String AUTOCOMPLETE_UPDATE_STATEMENT_TEMPLATE = DATABASE_AGENT.normalizeSQLStatement("update ${db_table_prefix}${tableName} set last_update_by=?, last_update=?, url=?, auto_saved=?, page_id=? where work_item_id = ? and transaction_id=?");

	/**
	 * Uses the same key as the full update but leaves url untouched; auto_saved comes before
	 * last_update here, unlike in the other update statement.
	 */
	private static final String AUTOSAVED_UPDATE_STATEMENT_TEMPLATE = DATABASE_AGENT.normalizeSQLStatement("update ${db_table_prefix}${tableName} set last_update_by=?, auto_saved=?, last_update=?, page_id=? where work_item_id = ? and transaction_id=?");
    /**
     * getAutoSaveRecord reads columns 1 to 6 by position, so reordering this list changes which
     * setter receives which value.
     */
    private static final String AUTOCOMPLETE_SELECT_STATEMENT_TEMPLATE = DATABASE_AGENT.normalizeSQLStatement("select page_id, screen_data, auto_saved, last_update, last_update_by, url from ${db_table_prefix}"+
                "${tableName} where work_item_id = ? and transaction_id = ?");

    private static final String AUTOCOMPLETE_DELETE_STATEMENT_TEMPLATE = DATABASE_AGENT.normalizeSQLStatement("delete from ${db_table_prefix}${tableName} where work_item_id=? and transaction_id=?");
    private static final String MY_TABLE_NAME = "auto_save_store";

    static {
        // The single property tableName is substituted into each template via
        // checkForSubstitutions, with auto_save_store as its value.
        Properties tableNameProps = new Properties();
        tableNameProps.setProperty("tableName", MY_TABLE_NAME);
        AUTOCOMPLETE_INSERT_STATEMENT = AppProperties.checkForSubstitutions(AUTOCOMPLETE_INSERT_STATEMENT_TEMPLATE, tableNameProps);
        AUTOCOMPLETE_UPDATE_STATEMENT = AppProperties.checkForSubstitutions(AUTOCOMPLETE_UPDATE_STATEMENT_TEMPLATE, tableNameProps);
        AUTOCOMPLETE_DELETE_STATEMENT = AppProperties.checkForSubstitutions(AUTOCOMPLETE_DELETE_STATEMENT_TEMPLATE, tableNameProps);
        AUTOCOMPLETE_SELECT_STATEMENT = AppProperties.checkForSubstitutions(AUTOCOMPLETE_SELECT_STATEMENT_TEMPLATE, tableNameProps);
        AUTOSAVED_UPDATE_STATEMENT = AppProperties.checkForSubstitutions(AUTOSAVED_UPDATE_STATEMENT_TEMPLATE, tableNameProps);
    }

    /**
     * Belongs to the caller; methods here only create statements on it and never close it.
     */
    private Connection dbConnection;
    /**
     * Read only by updateExistingRecord, where it supplies the work item id used as the LOB key.
     */
    private ControlData controlData;

    /**
     * Placeholder written to screen_data on insert; the real screen text is written afterwards
     * through updateLOB.
     */
    private static final String EMPTY_DATA = "empty";

	/**
	 * Both references are stored without checks; a null connection surfaces only on the first
	 * prepareStatement call, as a NullPointerException.
	 */
	public AutoSaveDBManager(Connection dbConnection, ControlData controlData) throws APException {
		this.dbConnection = dbConnection;
		this.controlData = controlData;
	}

    private static String getInsertStatement() {
		return AUTOCOMPLETE_INSERT_STATEMENT;
	}

    private static String getUpdateStatement() {
		return AUTOCOMPLETE_UPDATE_STATEMENT;
    }

    private static String getAutoSavedUpdateStatement() {
		return AUTOSAVED_UPDATE_STATEMENT;
	}

    private static String getDeleteStatement() {
		return AUTOCOMPLETE_DELETE_STATEMENT;
	}

    private static String getSelectStatement() {
		return AUTOCOMPLETE_SELECT_STATEMENT;
	}

    /**
     * Inserts a new autosave record with placeholder screen data and then stores
     * the actual screen data as a LOB.
     *
     * @param autoSave the Object containing the new data
     * @throws SQLException
     * @throws APException
     * @throws IOException
     */
    public void insertNewRecord(AutoSave autoSave) throws SQLException, APException, IOException {
    	LOGGER.entering(CLASS_NAME, "insertNewRecord");
        PreparedStatement pstmt = null;
        InputStream lobStream = null;

        try {
            // Insert into the table
            pstmt = dbConnection.prepareStatement(getInsertStatement());

            // Binding follows the insert column list: work_item_id, transaction_id, page_id,
            // screen_data, auto_saved, last_update_by, last_update, url.
            int index = 1;
            pstmt.setInt(index++, autoSave.getWorkItemId());
            pstmt.setString(index++, autoSave.getTransactionId());
            pstmt.setString(index++, autoSave.getPageId());
            pstmt.setString(index++, EMPTY_DATA);
            pstmt.setInt(index++, autoSave.getAutoSaved());
            pstmt.setString(index++, autoSave.getLastUpdateBy());
            // The APDate is converted through the millisecond value of its SQL date; a null
            // getLastUpdate() throws here, before executeUpdate runs.
            pstmt.setTimestamp(index++, new Timestamp(autoSave.getLastUpdate().getSQLDate().getTime()));
            pstmt.setString(index++, autoSave.getUrl());

            pstmt.executeUpdate();

			// Update the screen data
			DatabaseKey workItemKey = new DatabaseKey(autoSave.getWorkItemId());
			// Runs after the insert so that the row the LOB write targets already exists; that
			// write is keyed by work item id alone.
			lobStream = DatabaseAgent.stringToInputStream(autoSave.getScreenData());
			DATABASE_AGENT.updateLOB(dbConnection, MY_TABLE_NAME, "screen_data",
			        workItemKey, lobStream,
					DatabaseAgent.LOB_NATIONAL_CHARACTER, null);
        } finally {
            // The stream is still null if the failure came before the LOB step, so the check
            // avoids closing a stream that was never opened.
            if (lobStream != null) {
                lobStream.close();
            }
            /*
             * close prepared statement
             */
            DBCloseObjectMgr.closeStatement(pstmt);
        }
    	LOGGER.exiting(CLASS_NAME, "insertNewRecord");
    }

    /**
     * Updates existing autosave record
     *
     * @param autoSave the Object containing the new data
     * @throws SQLException
     * @throws APException
     * @throws IOException
     */
    public void updateExistingRecord(AutoSave autoSave) throws SQLException,
            APException, IOException {
        int workItemId = controlData.getWorkItemId();

        InputStream lobStream = null;
        PreparedStatement pstmt = null;

        try {
            // Binding follows the update template: last_update_by, last_update, url, auto_saved,
            // page_id, then the key work_item_id and transaction_id.
            pstmt = dbConnection.prepareStatement(getUpdateStatement());
            int index = 1;
            pstmt.setString(index++, autoSave.getLastUpdateBy());
            pstmt.setTimestamp(index++, new Timestamp(autoSave.getLastUpdate()
                    .getSQLDate().getTime()));
            pstmt.setString(index++, autoSave.getUrl());
            pstmt.setInt(index++, autoSave.getAutoSaved());
            pstmt.setString(index++, autoSave.getPageId());
            pstmt.setInt(index++, autoSave.getWorkItemId());
            pstmt.setString(index++, autoSave.getTransactionId());

            // The returned row count is ignored, so matching zero rows raises no error and the LOB
            // write below still runs.
            pstmt.executeUpdate();

            lobStream = DatabaseAgent.stringToInputStream(autoSave
                    .getScreenData());

            // screen_data is rewritten in full from the AutoSave's current screen text.
            DATABASE_AGENT.updateLOB(dbConnection, MY_TABLE_NAME,
                    "screen_data", new DatabaseKey(workItemId), lobStream,
                    DatabaseAgent.LOB_NATIONAL_CHARACTER,
                    null);
        } finally {
            if (lobStream != null) {
                lobStream.close();
            }
            DBCloseObjectMgr.closeStatement(pstmt);
        }
    }

    /**
     * Retrieves the autosave related data for the activity
     *
     * @param workItemId Id of the workitem
     * @param transactionId Transaction Id
     * @return Returns the Object containing the autosave data
     * @throws SQLException
     * @throws IOException
     */
    public AutoSave getAutoSaveRecord(int workItemId,
            String transactionId) throws SQLException, IOException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        InputStream inputStream = null;
        // Stays null when no row matches, and that null is what callers receive for a missing
        // record.
        AutoSave autoSave = null;
        try {

            pstmt = dbConnection.prepareStatement(getSelectStatement());
            pstmt.setInt(1, workItemId);
            pstmt.setString(2, transactionId);

            rs = pstmt.executeQuery();

            // Only the first row is read; any further rows for the same key are ignored.
            if (rs.next()) {
                autoSave = new AutoSave(workItemId);
                autoSave.setTransactionId(transactionId);
                autoSave.setPageId(rs.getString(1));

                // Column 2 is screen_data, read as a national-character LOB and then decoded from
                // UTF-8 into a String.
                inputStream = DATABASE_AGENT.getLOB(rs, 2, DatabaseAgent.LOB_NATIONAL_CHARACTER);

		String screenData = DatabaseAgent.streamToString(inputStream, "UTF-8");
		autoSave.setScreenData(screenData);

                int autoSaved = rs.getInt(3);
                autoSave.setAutoSaved(autoSaved);

                // A null last_update column gives the AutoSave a null last update instead of
                // failing.
                Timestamp lastUpdated = rs.getTimestamp(4);
                APDate apLastUpdated = null;
                if (lastUpdated != null) {
                    apLastUpdated = new APDate(lastUpdated);
                }
                autoSave.setLastUpdate(apLastUpdated);

                autoSave.setLastUpdateBy(rs.getString(5));
                autoSave.setUrl(rs.getString(6));

                inputStream.close();
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            DBCloseObjectMgr.closeResultSet(rs);
            DBCloseObjectMgr.closeStatement(pstmt);
        }

        return autoSave;
    }

    /**
     * Updates the autosaved flag
     *
     * @param workItemId Id of the Workitem to update
     * @param userId the updating user
     * @param autoSaved autosaved flag value
     * @param lastUpdate time of update
     * @param transactionId Transaction related with the record
     * @param pageId Page related with the record
     */
    public void updateAutoSavedFlag(int workItemId, String userId,
            int autoSaved, APDate lastUpdate, String transactionId,
            String pageId) throws APException {
        PreparedStatement pstmt = null;

        try {
            // Binding follows the autosaved template: user, flag, timestamp, page id, then the key
            // work_item_id and transaction_id.
            pstmt = dbConnection.prepareStatement(getAutoSavedUpdateStatement());

            int index = 1;
            pstmt.setString(index++, userId);
            pstmt.setInt(index++, autoSaved);
            pstmt.setTimestamp(index++, new Timestamp(lastUpdate.getSQLDate().getTime()));
            pstmt.setString(index++, pageId);
            pstmt.setInt(index++, workItemId);
            pstmt.setString(index++, transactionId);

            pstmt.executeUpdate();
        }catch (SQLException sqlEx) {
            ExceptionLogger.log(sqlEx, THIS_CLASS, "updateAutoSavedFlag");
            throw APException.create(sqlEx);
    	}finally {
            DBCloseObjectMgr.closeStatement(pstmt);
        }
    }
}
