/*
 * Reads and writes transaction correction reports across two tables: one set row per report keyed
 * by work item id, and ordered detail rows, one per corrective action audit, keyed by correction
 * set id. When a report has a source data snapshot, the snapshot is stored as XML through
 * APDOMDBManager and its id becomes the correction set id, which is how the snapshot is found
 * again on read. Writing runs persistSetLevelData and then inserts the details; reading walks the
 * set rows, loads each snapshot, then queries that set's details. Previous and adjusted values can
 * be encrypted per row, with a stored flag telling the reader to decrypt.
 */
package com.quatator.data.corrections;

import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.shared.APException;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.APDate;
import com.quatator.utils.ArrayHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TransactionCorrectionReportDBManager {
    protected final static DatabaseAgent DATABASE_AGENT = DatabaseAgent.getDatabaseInstance();
    //BEGIN_CODE_GEN
    private static final String DETAIL_TABLE_COLUMNS = "correction_set_id, sequence_no, corrected_page_entity_key, previous_value, adjusted_value, roster_path, field_label, " +
    "related_validation_err_msg, data_adjustor_class_name, validation_category, correction_element_xml, corrective_action_applied_flag, correction_message, encrypted, secured_from_display";
    /**
     * Split on commas only, so every name after the first keeps its leading space; it is passed
     * with the table name to safeSetString for each bound detail string.
     */
    private static final String[] DETAIL_TABLE_COLUMNS_ARRAY = DETAIL_TABLE_COLUMNS.split(",");

    /**
     * The last column is never bound: the insert fills it from the database current time function,
     * and getList reads it back as the report's creation time.
     */
    private static final String CORRECTION_SET_TABLE_COLUMNS = "work_item_id, correction_set_id, last_update_by, defaults_template_name_used, last_update";

    /**
     * Ordering by sequence_no returns audits in the order persist numbered them.
     */
    private static final String SELECT_DETAILS_STATEMENT = DATABASE_AGENT.normalizeSQLStatement(
        "select " + DETAIL_TABLE_COLUMNS + " from ${db_table_prefix}correction_detail where correction_set_id = ? order by sequence_no");

    /**
     * The fifteen placeholders follow DETAIL_TABLE_COLUMNS in order, and createFromResultSet reads
     * by the same positions, so adding or moving a column means changing the indexes in both
     * methods.
     */
    private static final String INSERT_DETAILS_STATEMENT = DATABASE_AGENT.normalizeSQLStatement(
            "insert into ${db_table_prefix}correction_detail (" + DETAIL_TABLE_COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");

    private static final String SELECT_SET_STATEMENT = DATABASE_AGENT.normalizeSQLStatement(
            "select " + CORRECTION_SET_TABLE_COLUMNS + " from ${db_table_prefix}correction_set where work_item_id = ?");

    private static final String INSERT_SET_STATEMENT = DATABASE_AGENT.normalizeSQLStatement(
            "insert into ${db_table_prefix}correction_set (" + CORRECTION_SET_TABLE_COLUMNS + ") values (?, ?, ?, ?, ${db_current_time_function})");
    //END_CODE_GEN

    private static final String DETAILS_TABLE_NAME = "correction_detail";

    /** Optional selector to allow multiple collections to be stored in the database. */
    protected String dataCollectionName;

    /**
     * Factory method to return a DB manager for the default data collection.
     *
     * @return new database manager specific to the current data collection
     *
     * @throws APException
     */
    public static TransactionCorrectionReportDBManager create()
        throws APException {
        // Passes null as the collection name, which getCorrectionSetXML later forwards to the XML
        // store.
        return create( null );
    }

    /**
     * Factory method to return a DBManager for the specific data collection.
     *
     * @param dataCollectionName
     *            name of the data collection for which the DB manager should be
     *            returned
     *
     * @return new database manager specific to the specified data collection
     *
     * @throws APException
     */
    public static TransactionCorrectionReportDBManager create(String dataCollectionName)
        throws APException {
        TransactionCorrectionReportDBManager tcrDBManager = null;
        // The instance comes from GenericFactory given the key tcr_db_manager_class_name and this
        // class's name; the cast means whatever it yields must be this class or a subclass, and
        // such a subclass can override the protected methods here.
        tcrDBManager = (TransactionCorrectionReportDBManager) GenericFactory.create("tcr_db_manager_class_name", TransactionCorrectionReportDBManager.class.getName());
        tcrDBManager.dataCollectionName = dataCollectionName;
        return tcrDBManager;
    }

    /**
     * Maps one detail row into an audit by the same 1-based positions the insert uses; columns 1
     * and 2 (set id and sequence number) are not read because the caller already holds the set.
     */
    protected CorrectiveActionAudit createFromResultSet(ResultSet rs) throws SQLException {
        CorrectiveActionAudit caa = new CorrectiveActionAudit();
        caa.setCorrectedPageEntityKey(new CompoundKey(rs.getString(3), "/"));
        String previousValue = rs.getString(4);
        String adjustedValue = rs.getString(5);

        // The encrypted flag in column 14 is read before the values are stored, so exactly the
        // rows persist wrote encrypted get decrypted; any value other than 1 is treated as plain
        // text.
        boolean encrypted = rs.getShort(14) == 1;
        if (encrypted) {
        	previousValue = EncryptionHelper.get().decrypt(previousValue);
        	adjustedValue = EncryptionHelper.get().decrypt(adjustedValue);
        }

        caa.setPreviousValue(previousValue);
        caa.setAdjustedValue(adjustedValue);
        caa.setRosterPath(rs.getString(6));
        caa.setEntityLabel(rs.getString(7));
        caa.setValidationMessageText(rs.getString(8));
        caa.setClassNameOfCorrector(rs.getString(9));
        caa.setValidationCategory(rs.getInt(10));
        caa.setCorrectionElementXML(rs.getString(11));
        caa.setCorrectiveActionAppliedFlag(rs.getInt(12));
        caa.setCorrectionMessage(rs.getString(13));
        caa.setEncryptAtRest(encrypted);
        caa.setSecureFromDisplay(rs.getShort(15) == 1);
        return caa;
    }



    /**
     * Loads the snapshot stored under the correction set id, using the same constant 4 that
     * createCorrectionSetIdAndPersistCorrectionSetXML passes when storing, plus this manager's
     * collection name. Any APException is swallowed and null returned, so a set without a loadable
     * snapshot yields a report without source data.
     */
    protected APDataCollection getCorrectionSetXML(Connection dbConnection, int workItemId, int correctionSetId) throws APException {
        APDOMDBManager xmlStoreManager = new APDOMDBManager(dbConnection);
        APDataCollection dataCollection = null;
        try {
            dataCollection = xmlStoreManager.get(correctionSetId, 4,
               dataCollectionName);
        }
        catch (APException throwAwayOnPurpose) {
            // Do nothing
        }
        return dataCollection;
    }

    /**
     * Look up all the transaction corrections report for the given work item id.
     */
    public TransactionCorrectionReport[] getList(Connection dbConnection, int workItemId) throws APException {
        PreparedStatement setStatement = null;
        ResultSet rs = null;
        List<TransactionCorrectionReport> correctionReports = new ArrayList<TransactionCorrectionReport>();
        // Auto-commit is switched off for the reads only if it was on, and the finally block
        // switches it back on only in that case; a failure there is logged rather than thrown, so
        // it cannot replace an exception already in flight.
        boolean autoCommitOn = false;
        try {
            autoCommitOn = dbConnection.getAutoCommit();
            if (autoCommitOn) {
                dbConnection.setAutoCommit(false);
            }

            setStatement = dbConnection.prepareStatement(SELECT_SET_STATEMENT);
            setStatement.setInt(1, workItemId);

            rs = setStatement.executeQuery();

            // One report per set row; each row costs a snapshot lookup and a separate detail
            // query, so N sets mean one set query plus N detail queries.
            while (rs.next()) {
                TransactionCorrectionReport tcr = new TransactionCorrectionReport();
                // The report is added before it is filled; if a later step throws, the whole call
                // fails and the list is discarded, so partly filled reports are never returned.
                correctionReports.add(tcr);
                int correctionSetId = rs.getInt(2);
                String userId = rs.getString(3);
                String prototypeName = rs.getString(4);
                Timestamp ts = rs.getTimestamp(5);
                APDate createTime = new APDate(ts);
                tcr.setUserId(userId);
                tcr.setCreationTime(createTime);
                tcr.setCorrectionSetId(correctionSetId);
                tcr.setDefaultsTemplateNameUsed(prototypeName);
                APDataCollection dataSource = getCorrectionSetXML(dbConnection, workItemId, correctionSetId);
                tcr.setSourceData(dataSource);
                PreparedStatement detailpstmt = null;
                ResultSet detailrs = null;
                try {
                    detailpstmt = dbConnection.prepareStatement(SELECT_DETAILS_STATEMENT);
                    detailpstmt.setInt(1,correctionSetId);
                    detailrs = detailpstmt.executeQuery();
                    while (detailrs.next()) {
                        CorrectiveActionAudit caa = createFromResultSet(detailrs);
                        tcr.addCorrectiveActionAudit(caa);
                    }
                }
               finally {
                    // Each set's detail cursor and statement are closed before the next set row is
                    // read, keeping at most one detail statement open.
                    DBCloseObjectMgr.closeResultSet(detailrs);
                    DBCloseObjectMgr.closeStatement(detailpstmt);
                }
            }
        }
        catch (SQLException ex) {
            // SQL failures are logged and rethrown wrapped as APException; the finally block still
            // closes the set cursor and statement.
            ExceptionLogger.log(ex, TransactionCorrectionReportDBManager.class, "getList");
            throw APException.create(ex);
        }
        finally {
            DBCloseObjectMgr.closeResultSet(rs);
            DBCloseObjectMgr.closeStatement(setStatement);
            if (autoCommitOn) {
                try {
                    dbConnection.setAutoCommit(true);
                }
                catch (SQLException ex) {
                    ExceptionLogger.log(ex, TransactionCorrectionReportDBManager.class, "getList");
                }
            }
        }

        return ArrayHelper.copyToArray(correctionReports, TransactionCorrectionReport.class);
    }

    /**
     * Generate a correction set Id
     */
    protected int createCorrectionSetIdAndPersistCorrectionSetXML(Connection dbConnection, int workItemId, APDataCollection snapShot,
            String userId) throws APException {
        // With a snapshot, its XML is stored first and its id becomes the correction set id that
        // getCorrectionSetXML later looks up; without one, an id comes from generateWorkItemId and
        // no XML is stored under it.
        APDOMDBManager xmlStoreManager = new APDOMDBManager(dbConnection);
        int correctionSetId = -1;
        if (snapShot != null) {
            xmlStoreManager.persist(snapShot, userId, 4);
            correctionSetId = snapShot.getId();
        }
        else {
            correctionSetId = xmlStoreManager.generateWorkItemId();
        }
        return correctionSetId;
    }

    /**
     * Persists the correction set row and returns its correction set id.
     *
     * @param dbConnection
     * @param workItemId
     * @param transactionCorrectionReport
     * @throws APException
     * @throws SQLException
     */
    private int persistSetLevelData(Connection dbConnection, int workItemId, TransactionCorrectionReport transactionCorrectionReport) throws APException, SQLException {
        APDataCollection snapShot = transactionCorrectionReport.getSourceData();
        int correctionSetId = createCorrectionSetIdAndPersistCorrectionSetXML(dbConnection, workItemId, snapShot, transactionCorrectionReport.getUserId());
        // The id is written back to the report before the set row insert, so the caller's report
        // carries the new id even if that insert then fails.
        transactionCorrectionReport.setCorrectionSetId(correctionSetId);
        PreparedStatement pstmt = null;
        try {
            pstmt = dbConnection.prepareStatement(INSERT_SET_STATEMENT);
            pstmt.setInt(1, workItemId);
            pstmt.setInt(2, correctionSetId);
            pstmt.setString(3, transactionCorrectionReport.getUserId());
            pstmt.setString(4, transactionCorrectionReport.getDefaultsTemplateNameUsed());
            pstmt.executeUpdate();
        }
        finally {
            DBCloseObjectMgr.closeStatement(pstmt);
        } // finally
        return correctionSetId;
    }


    /**
     * Persists the transactions correction report to the database.
     *
     * @param dbConnection the database connection to use when storing the report.
     * @param workItemId the work item id to use when persisting this transaction correction report.
     * @param transactionCorrectionReport the transaction correction report to persist.
     *
     * @throws SQLException
     * @throws APException
     */
    public void persist(Connection dbConnection, int workItemId, TransactionCorrectionReport transactionCorrectionReport) throws SQLException, APException {
        // The set row is written first to obtain the correction set id, and all detail inserts
        // then reuse one prepared statement. Nothing here commits or rolls back, so the caller's
        // connection decides whether a failed detail insert leaves the set row behind.
        PreparedStatement pstmt = null;
        try {
            int correctionSetId = persistSetLevelData(dbConnection, workItemId, transactionCorrectionReport);
            pstmt = dbConnection.prepareStatement(INSERT_DETAILS_STATEMENT);
            // Bound once outside the loop: JDBC keeps a parameter's value across executions until
            // it is changed, so every detail row shares this set id.
            pstmt.setInt(1, correctionSetId);
            // Rows are numbered in audit order; for example, three audits get 1, 2 and 3.
            int sequenceNo = 1;
            CorrectiveActionAudit[] caas = transactionCorrectionReport.getCorrectiveActionAudits();
            for (int ix = 0; ix < caas.length; ix++) {
                CorrectiveActionAudit caa = caas[ix];
                pstmt.setInt(2, sequenceNo);
                sequenceNo++;
                DATABASE_AGENT.safeSetString(DETAILS_TABLE_NAME, DETAIL_TABLE_COLUMNS_ARRAY, pstmt, 3, caa.getCorrectedPageEntityKey().toString());
                String previousValue = caa.getPreviousValue();
                String adjustedValue = caa.getAdjustedValue();
                // Both values are encrypted under the same flag that goes into column 14, which is
                // what createFromResultSet checks before decrypting.
                if (caa.shouldEncryptAtRest()) {
                	previousValue = EncryptionHelper.get().encrypt(previousValue);
                	adjustedValue = EncryptionHelper.get().encrypt(adjustedValue);
                }
                DATABASE_AGENT.safeSetString(DETAILS_TABLE_NAME, DETAIL_TABLE_COLUMNS_ARRAY, pstmt, 4, previousValue);
                DATABASE_AGENT.safeSetString(DETAILS_TABLE_NAME, DETAIL_TABLE_COLUMNS_ARRAY, pstmt, 5, adjustedValue);
                DATABASE_AGENT.safeSetString(DETAILS_TABLE_NAME, DETAIL_TABLE_COLUMNS_ARRAY, pstmt, 6, caa.getRosterPath());
                DATABASE_AGENT.safeSetString(DETAILS_TABLE_NAME, DETAIL_TABLE_COLUMNS_ARRAY, pstmt, 7, caa.getEntityLabel());
                DATABASE_AGENT.safeSetString(DETAILS_TABLE_NAME, DETAIL_TABLE_COLUMNS_ARRAY, pstmt, 8, caa.getValidationMessageText());
                DATABASE_AGENT.safeSetString(DETAILS_TABLE_NAME, DETAIL_TABLE_COLUMNS_ARRAY, pstmt, 9, caa.getClassNameOfCorrector());
                pstmt.setInt(10, caa.getValidationCategory());
                DATABASE_AGENT.safeSetString(DETAILS_TABLE_NAME, DETAIL_TABLE_COLUMNS_ARRAY, pstmt, 11, caa.getCorrectionElementXML());
                pstmt.setInt(12, caa.getCorrectiveActionAppliedFlag());
                DATABASE_AGENT.safeSetString(DETAILS_TABLE_NAME, DETAIL_TABLE_COLUMNS_ARRAY, pstmt, 13, caa.getCorrectionMessage());
                if (caa.shouldEncryptAtRest()) {
                    pstmt.setShort(14, (short)1);
                }
                else {
                    pstmt.setShort(14, (short)0);
                }
                if (caa.shouldSecureFromDisplay()) {
                    pstmt.setShort(15, (short)1);
                }
                else {
                    pstmt.setShort(15, (short)0);
                }
                pstmt.executeUpdate();
            } // for
        }
        finally {
            DBCloseObjectMgr.closeStatement(pstmt);
        } // finally
    }
}
