package com.quatator.agencyconnect;

import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.TranManager;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Manages the transient memory for dealing with uploaded data.
 *
 */
public class UploadManager {

    private static final String WORK_ITEM_SELECT_QUERY = DatabaseAgent.databaseNormalizeSQLStatement("SELECT * FROM ${db_table_prefix}upload WHERE work_item_id = ?");
    private static final String GUID_SELECT_QUERY = DatabaseAgent.databaseNormalizeSQLStatement("SELECT * FROM ${db_table_prefix}upload WHERE guid = ?");
    /**
     * The values are positional: guid, work_item_id, current time, AMS org, name, version.
     * readUploadRecord reads the same columns by index 1, 2, 4, 5, 6, so both depend on this
     * column order of the upload table.
     */
    private static final String UPLOAD_INSERT_SQL = DatabaseAgent.databaseNormalizeSQLStatement("INSERT INTO ${db_table_prefix}upload values(?, ?, ${db_current_time_function}, ?, ?, ?)");

    private int workItemId;
    private String guid;
    private AgencyManagementSystemId amsId;
    private boolean isUploadSituation = false;
    
    /**
     * Constructor.
     */
    public UploadManager() {
    }
    
    /**
     * Constructor.
     * 
     * @param workItemId int
     * @throws APException Exception
     */
    public UploadManager(int workItemId) throws APException {
        // When no record matches, workItemId stays 0, guid and amsId stay null, and
        // isUploadSituation stays false.
        getUpload(workItemId);
    }

    /**
     * Constructor.
     * 
     * @param guidIn
     * @throws APException
     */
    public UploadManager(String guidIn) throws APException {
        guid = guidIn;

        // A null guid skips the lookup, so the instance reports no upload situation.
        if (guid != null) {
            getUpload(guid);
        }
    }

    public UploadManager(HttpServletRequest request, 
            HttpServletResponse response) throws APException {
        // The guid comes from the request parameter ConversionGUID; when that parameter is absent,
        // no lookup is made.
        guid = request.getParameter("ConversionGUID");

        if (guid != null) {
            getUpload(guid);
        }
    }

    /**
     * Is this an upload?
     * 
     * @return true/false
     */
    public boolean isUploadSituation() {
        return isUploadSituation;
    }

    /**
     * @return The work item id.
     */
    public Integer getWorkItemId() {
        // Autoboxed from an int, so this is never null; it is 0 when no record was read.
        return workItemId;
    }

    /**
     * Reads the upload record of the given work item.
     * @param workItemIdIn The work item id.
     */
    private void getUpload(int workItemIdIn) throws APException {
        getUploadRecord(WORK_ITEM_SELECT_QUERY, null, workItemIdIn);
    }

    /**
     * Reads the upload record of the given guid.
     * @param guidIn The transient handle where the data from the 3rd party application is stored.
     */
    private void getUpload(String guidIn) throws APException {
        // The -1 is never bound, because a non-null guid selects the string parameter.
        getUploadRecord(GUID_SELECT_QUERY, guidIn, -1);
    }

    private void getUploadRecord(String query, String guid, int workItemId) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(UploadManager.class.getName() + ".getUploadRecord");
        TranManager tranManager = new TranManager();
        // Uses its own connection from JNDI, which is closed in finally even when the read fails.
        Connection conn = tranManager.getConnectionByJNDI();
        try {
            readUploadRecord(conn, query, guid, workItemId);
        } finally {
            tranManager.closeConnection();
            perfObject.stop();
        }
    }

    /**
     * @param connection The database connection.
     * @param query The database query executed to read the transaction.
     * @param guid The guid of the upload transaction
     * @param workItemId The work item id, used when guid is null
     * @return true if the previous parameters resolve to an upload transaction.
     * @throws APException if the situation record cannot be read for some reason.
     */
    private boolean readUploadRecord(Connection connection, String query, String guid, int workItemId) throws APException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = connection.prepareStatement(query);
            // Which parameter is bound depends only on guid being non-null, so the query passed in
            // must match that choice.
            if (guid != null ) {
                pstmt.setString(1, guid);
            }
            else {
                pstmt.setInt(1, workItemId);
            }
            rs = pstmt.executeQuery();

            // the query should only return one record at most
            if (rs.next()) {
                // A later call on the same instance that finds no row resets these values.
                isUploadSituation = true;
                // Overwrites the guid field with the stored value, including when the lookup was
                // by work item id.
                this.guid = rs.getString(1);
                this.workItemId = rs.getInt(2);
                amsId = new AgencyManagementSystemId();
                amsId.setAmsOrg(rs.getString(4));
                amsId.setAmsName(rs.getString(5));
                amsId.setAmsVersion(rs.getString(6));
            } else {
                isUploadSituation = false;
                this.guid = guid;
                this.workItemId = 0;
                amsId = null;
            }
            return isUploadSituation;

        } catch (SQLException sqlex) {
            ExceptionLogger.log(sqlex, getClass(), "readUploadRecord");
            throw APException.create(sqlex);
        } finally {
            DBCloseObjectMgr.closeResultSet(rs);
            DBCloseObjectMgr.closeStatement(pstmt);
        }
    }

    /**
     * Uses the caller's connection and does not close it.
     */
    public boolean readUploadRecord(Connection connection, int workItemId) throws APException {
        return readUploadRecord(connection, WORK_ITEM_SELECT_QUERY, null, workItemId);
    }

    /**
     * Inserts an upload record into the upload table.
     *
     * @param conn The database connection.
     * @param importDataBundle The import bundle.
     * @throws SQLException
     */
    public static void insertUploadRecord(Connection conn, ImportDataBundle importDataBundle) throws SQLException {
        insertUploadRecord(conn, new Id(importDataBundle.getId()), importDataBundle.getGuid(), importDataBundle.getAmsId());
    }

    public static void insertUploadRecord(Connection conn, Id workItemId, String guid, AgencyManagementSystemId amsId) throws SQLException {
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(UPLOAD_INSERT_SQL);
            pstmt.setString(1, guid);
            pstmt.setInt(2, workItemId.intValue());
            // A null amsId stores NULL in all three AMS columns. Reading such a record back yields
            // an AgencyManagementSystemId whose fields are null, not a null amsId.
            if ( amsId != null ) {
                pstmt.setString(3, amsId.getAmsOrg());
                pstmt.setString(4, amsId.getAmsName());
                pstmt.setString(5, amsId.getAmsVersion());
            } else {
                pstmt.setNull(3, Types.VARCHAR);
                pstmt.setNull(4, Types.VARCHAR);
                pstmt.setNull(5, Types.VARCHAR);
            }
            pstmt.executeUpdate();
        } finally {
            // Only the statement is closed here; committing and closing conn are left to the
            // caller.
            DBCloseObjectMgr.closeStatement(pstmt);
        }
    }

    public AgencyManagementSystemId getAgencyManagementSystemId() {
        return amsId;
    }

    public String getGuid() {
        return guid;
    }
}
