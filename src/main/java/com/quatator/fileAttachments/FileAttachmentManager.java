/*
 * Stores files attached to work items as rows of the fileAttachment table and moves their bytes
 * between the database and streams or local files. Each database operation runs prepared SQL,
 * taken from a query map built once at class load, on the connection held by the instance, and
 * closes its own statements and result sets. insertFileAttachment writes a row with a placeholder
 * image and then streams a local file into it; getFileAttachment reads the image back into a
 * caller's stream. The roster field holds the list from the last loadFileAttachmentsRoster call,
 * and copyFileAttachments chains load, read and insert through it to duplicate one item's
 * attachments under another.
 */
package com.quatator.fileAttachments;

import com.quatator.cache.CacheDirectory;
import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.IDCreator;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.RequestHelper;
import com.quatator.shared.APException;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.model.IWorkItem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Provides a default implementation of a File Attachment Manager, which is used
 * to handle random files that have been attached to a work item.
 */
public class FileAttachmentManager implements IFileAttachmentManager
{
    private static final Logger LOGGER = LoggingManager.getLogger(FileAttachmentManager.class.getPackage().getName());
    
    /**
     * Keys into QUERY_MAP, passed to getNormalizedQuery; the file-key query is stored under a
     * literal key that getFileAttachmentKey repeats, so the two strings must stay identical.
     */
    private static final String DELETE_SQL_WITH_KEY = "DELETE_SQL_WITH_KEY";
    private static final String DELETE_SQL_WITH_FILE_NAME = "DELETE_SQL_WITH_FILE_NAME";
    private static final String SELECT_SQL_STATEMENT = "SELECT_SQL_STATEMENT";
    private static final String SELECT_FILEATTACHMENT_WITH_KEY = "SELECT_FILEATTACHMENT_WITH_KEY";
    private static final String SELECT_FILEATTACHMENT_WITH_FILE_NAME = "SELECT_FILEATTACHMENT_WITH_FILE_NAME";
    private static final String INSERT_SQL_STATEMENT = "INSERT_SQL_STATEMENT";
    
    private static final DatabaseAgent dbAgent = DatabaseAgent.getDatabaseInstance();

    /**
     * Built once during class initialization, so each SQL text is handed to
     * databaseNormalizeSQLStatement a single time instead of on every call.
     */
    private static final Map<String,String> QUERY_MAP = getQueryMap();
    
    private static Map<String,String> getQueryMap() {
    
        Map<String,String> queries = new HashMap<>();
        
        // The fileImage parameter receives a one-byte placeholder here; the real content is
        // written afterwards by updateLOB, and last_update comes from the database's current-time
        // function rather than a bound value.
        queries.put(INSERT_SQL_STATEMENT, DatabaseAgent.databaseNormalizeSQLStatement("INSERT INTO ${db_table_prefix}fileAttachment (file_id, "
                + "work_item_id, fileName, documentType, contentType,fileImage, last_update_by, last_update) "
                + "VALUES( ?, ?, ?, ?, ?, ?, ?, ${db_current_time_function})"));

        queries.put(SELECT_FILEATTACHMENT_WITH_FILE_NAME, DatabaseAgent.databaseNormalizeSQLStatement("SELECT documentType, contentType, "
                + "fileImage FROM ${db_table_prefix}fileAttachment WHERE work_item_id = ? and fileName = ? "));

        queries.put(SELECT_FILEATTACHMENT_WITH_KEY, DatabaseAgent.databaseNormalizeSQLStatement("SELECT documentType, contentType, "
                + "fileImage FROM ${db_table_prefix}fileAttachment WHERE file_id = ? "));

        // Rows come back in ascending file_id order, which copyFileAttachments keeps when it
        // re-inserts attachments under the target item.
        queries.put(SELECT_SQL_STATEMENT, DatabaseAgent.databaseNormalizeSQLStatement("SELECT file_id, fileName, documentType "
                + "FROM ${db_table_prefix}fileAttachment WHERE work_item_id = ? ORDER BY file_id ASC"));

        queries.put("SELECT_FILE_KEY_STATEMENT", DatabaseAgent.databaseNormalizeSQLStatement("SELECT file_id FROM ${db_table_prefix}fileAttachment WHERE work_item_id = ? and fileName = ? "));

        queries.put(DELETE_SQL_WITH_FILE_NAME, DatabaseAgent.databaseNormalizeSQLStatement("DELETE FROM ${db_table_prefix}fileAttachment WHERE work_item_id = ? and fileName = ? "));

        // Deleting by key or by work item plus name mirrors the two select forms;
        // getFileAttachment and deleteFileAttachment choose between them by the same test.
        queries.put(DELETE_SQL_WITH_KEY, DatabaseAgent.databaseNormalizeSQLStatement("DELETE FROM ${db_table_prefix}fileAttachment WHERE file_id = ? "));
        
        return queries;
    }
    /**
     * A specific file filter subclass.
     */
    public static final class AttachFileFilter implements FileFilter {
        /**
         * Exact bare file names that accept admits; setFileNames must be called before the filter
         * is used, since accept dereferences this set.
         */
        private Set<String>  fileNames;
        @Override
        public boolean accept(File file) {
            // Only the last path component is compared, so a file in any directory matches if its
            // bare name is in the set.
            String fileName = file.getName();
            return fileNames.contains(fileName);
        }
        public void setFileNames(Set<String> fileNames) {
            this.fileNames = fileNames;
        }
    }
    
    /**
     * Bound to fileImage on insert so the row exists before updateLOB replaces the image; a row
     * inserted without FILEATTACHMENT_PATH keeps this single byte.
     */
    private static final byte[] INITIAL_BYTE_STREAM = new byte[1];
    
    /** Database connection provided by the invoking context. */
    private Connection dbConnection;
    
    /** the array list of file attachments. */
    private List<FileAttachment> roster;

    /**
     * FileAttachmentManager constructor
     * @param dbConnection - connection with which to query db.
     */
    public FileAttachmentManager(Connection dbConnection) {
        this.dbConnection = dbConnection;
    }

    public void setDBConnection(Connection dbConnection) {
        this.dbConnection = dbConnection;
    }
    
    /**
     * Returns null for a name not in QUERY_MAP; protected so a subclass can substitute its own SQL
     * for any key.
     */
    protected String getNormalizedQuery(String queryName) {
        return QUERY_MAP.get(queryName);
    }

    /**
     * Returns the last name component of the given file name.
     * @param fileName the file name.
     * @return the last name component, or null if fileName is null.
     */
    private static String baseName(String fileName) {
        // Strips any directory part, e.g. "docs/report.pdf" becomes "report.pdf", so the cache
        // file name built in copyFileAttachments carries no separator from the stored name.
        return fileName == null ? null : new File(fileName).getName();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @seecom.quatator.fileAttachments.IFileAttachmentManager#insertFileAttachment(com.
     * quatator.fileAttachments.FileAttachment,
     * com.quatator.webshared.ControlData)
     */
    @Override
    public void insertFileAttachment(FileAttachment fileAttachment,
        ControlData controlData) throws APException {
        PreparedStatement pstmt = null;
        String updatedBy = controlData.getStringValue("USERID");
        
        File file = null;
        FileInputStream fileData = null;

        try {
            // A new id comes from the "FileAttachmentId" sequence on the same connection, and is
            // written into fileAttachment only after the insert succeeds.
            IDCreator idCreator = new IDCreator(dbConnection);
            Id id = new Id(Integer.valueOf(idCreator.createId("FileAttachmentId").intValue()));

            pstmt = dbConnection.prepareStatement(getNormalizedQuery(INSERT_SQL_STATEMENT));
            pstmt.setInt(1, id.intValue());
            pstmt.setInt(2, fileAttachment.getWorkItemId());
            pstmt.setString(3, fileAttachment.getFileName());
            pstmt.setString(4, fileAttachment.getDocumentType());
            pstmt.setString(5, fileAttachment.getContentType());
            pstmt.setBytes(6, INITIAL_BYTE_STREAM);
            pstmt.setString(7, updatedBy);

            // The row must exist before updateLOB, which locates it by its file_id key.
            pstmt.executeUpdate();
            fileAttachment.setFileId(id);

            // Without a path the method stops after the placeholder row; with a path that does not
            // exist it throws, leaving the row already inserted in place.
            String filePath = controlData.getStringValue("FILEATTACHMENT_PATH");

            if (filePath != null) {
                file = new File(filePath);
                if (!file.exists()) {
                    throw new APException("File attachment not available at path : " + filePath);
                }

                fileData = new FileInputStream(file);

                // Streams the file into the fileImage column of the row keyed by file_id,
                // replacing the placeholder byte.
                dbAgent.updateLOB(dbConnection, "fileAttachment", "fileImage", new DatabaseKey(
                    fileAttachment.getFileId(), "file_id"), fileData, DatabaseAgent.LOB_BINARY,
                    null);
            }

        } catch (SQLException | IOException ex) {
            ExceptionLogger.log(ex, getClass(), "insertFileAttachment");
            // Both SQL and file errors are logged and rethrown wrapped in APException.
            throw new APException(ex);
        } finally {
            DBCloseObjectMgr.closeStatement(pstmt);

            try {
                if (fileData != null) {
                    fileData.close();
                }
            } catch (IOException e) {//NOPMD
            }
            
            // The given file is deleted whatever the outcome, including after a failure, so
            // callers must pass a file they no longer need; a failed delete only logs a warning.
            if (file != null && file.exists() && !file.delete()) {
                LOGGER.warning(String.format(
                    "Unable to delete temporary file attachment file: %s", file.toString()));
            }
        }
    }
    
    /**
     * Gets the file attachment specified in the fileAttachment argument
     * and writes the resulting file attachment to the output stream.
     * @param fileAttachment the file attachment. If <code>fileAttachment.fileId</code> is not
     * valid, then its work item id and file name are used to find the attachment.
     * @param controlData the control data.
     * @param attachmentOutputStream - the output stream to write into
     */
    @Override
    public void getFileAttachment(FileAttachment fileAttachment,
        ControlData controlData, OutputStream attachmentOutputStream) throws APException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            // A non-null id whose text is non-empty selects by key; otherwise the work item id and
            // file name select the row.
            if (fileAttachment.getFileId() != null
                && fileAttachment.getFileId().toString().length() > 0) {
                pstmt = dbConnection.prepareStatement(getNormalizedQuery(SELECT_FILEATTACHMENT_WITH_KEY));
                pstmt.setInt(1, fileAttachment.getFileId().intValue());
            } else {
                pstmt = dbConnection.prepareStatement(getNormalizedQuery(SELECT_FILEATTACHMENT_WITH_FILE_NAME));
                pstmt.setInt(1, fileAttachment.getWorkItemId());
                pstmt.setString(2, fileAttachment.getFileName());
            }

            rs = pstmt.executeQuery();

            // Each matching row is appended to the same stream; if several match, the type fields
            // and size describe the last one while the stream holds them all. If none match,
            // nothing is written and fileAttachment is left unchanged.
            while (rs.next()) {
                String documentType = rs.getString(1);
                String contentType = rs.getString(2);
                
                InputStream dbInputStream = dbAgent.getLOB(rs, 3, DatabaseAgent.LOB_BINARY);
                // Counts bytes as they are copied, so the size set below equals what was written;
                // for example, reads of 8192, 8192 and 3616 bytes give 20000, and the
                // end-of-stream -1 stops the loop.
                long totalLength = 0;
                byte[] buffer = new byte[8192];
                int bytesRead = 0;
                try {
                    while ((bytesRead = dbInputStream.read(buffer))>0) {
                        attachmentOutputStream.write(buffer, 0, bytesRead);
                        totalLength += bytesRead;
                    }
                } finally {
                    // Closing the LOB stream here keeps it from outliving its row even when
                    // writing to the caller's stream fails.
                    dbInputStream.close();
                }

                fileAttachment.setDocumentType(documentType);
                fileAttachment.setContentType(contentType);
                fileAttachment.setFileSize(totalLength);
            }
        } catch (SQLException | IOException ex) {
            ExceptionLogger.log(ex, getClass(), "getFileAttachment");
            throw new APException(ex);
        } finally {
            DBCloseObjectMgr.closeResultSet(rs);
            DBCloseObjectMgr.closeStatement(pstmt);
        }
    }
    

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.quatator.fileAttachments.IFileAttachmentManager#deleteFileAttachment(com.
     * quatator.fileAttachments.FileAttachment)
     */
    @Override
    public void deleteFileAttachment(FileAttachment fileAttachment) throws APException {
        PreparedStatement pstmt = null;

        try {
            // Same key-versus-name choice as getFileAttachment; the name form removes every row of
            // that work item with that file name.
            if (fileAttachment.getFileId() != null && fileAttachment.getFileId().toString().length() > 0) {
                pstmt = dbConnection.prepareStatement(getNormalizedQuery(DELETE_SQL_WITH_KEY));
                pstmt.setInt(1, fileAttachment.getFileId().intValue());
            } else {
                pstmt = dbConnection.prepareStatement(getNormalizedQuery(DELETE_SQL_WITH_FILE_NAME));
                pstmt.setInt(1, fileAttachment.getWorkItemId());
                pstmt.setString(2, fileAttachment.getFileName());
            }
            
            // The update count is not checked, so deleting a row that does not exist is not an
            // error.
            pstmt.executeUpdate();

        } catch (SQLException ex) {
            ExceptionLogger.log(ex, getClass(), "deleteFileAttachment");
            throw APException.create(ex);
        } finally {
            DBCloseObjectMgr.closeStatement(pstmt);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.quatator.fileAttachments.IFileAttachmentManager#loadFileAttachmentsRoster(com
     * .quatator.webshared.ControlData)
     */
    @Override
    public void loadFileAttachmentsRoster(ControlData controlData) throws APException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // WORKITEMID must be present in controlData; it selects whose attachments are listed.
        int workItemId = controlData.getIntValue("WORKITEMID");

        // The list is replaced before the query, so after a SQL failure the roster is empty rather
        // than the previous item's list.
        roster = new ArrayList<>();

        try {
            pstmt = dbConnection.prepareStatement(getNormalizedQuery(SELECT_SQL_STATEMENT));
            pstmt.setInt(1, workItemId);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Id fileId = new Id(rs.getLong(1));
                String fileName = rs.getString(2);
                String documentType = rs.getString(3);

                FileAttachment fileAttachment = new FileAttachment();
                fileAttachment.setFileId(fileId);
                fileAttachment.setFileName(fileName);
                fileAttachment.setDocumentType(documentType);
                roster.add(fileAttachment);
            }
        } catch (SQLException ex) {
            ExceptionLogger.log(ex, getClass(), "loadFileAttachmentsRoster");
            throw APException.create(ex);
        } finally {
            DBCloseObjectMgr.closeResultSet(rs);
            DBCloseObjectMgr.closeStatement(pstmt);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.fileAttachments.IFileAttachmentManager#getFileAttachmentRoster()
     */
    @Override
    public List<FileAttachment> getFileAttachmentRoster() {
        // Returns the list from the last loadFileAttachmentsRoster call, or null if none has run
        // on this instance.
        return roster;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.quatator.fileAttachments.IFileAttachmentManager#getFileAttachmentKey(int,
     * java.lang.String)
     */
    @Override
    public int getFileAttachmentKey(int workItemId, String fileName) throws APException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Stays -1 when no row matches; only the first row is used when several do.
        int fileKey = -1;

        try {

            pstmt = dbConnection.prepareStatement(getNormalizedQuery("SELECT_FILE_KEY_STATEMENT"));
            pstmt.setInt(1, workItemId);
            pstmt.setString(2, fileName);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                fileKey = rs.getInt(1);
            }

        } catch (SQLException ex) {
            ExceptionLogger.log(ex, getClass(), "getFileAttachment");
            throw APException.create(ex);
        } finally {
            DBCloseObjectMgr.closeResultSet(rs);
            DBCloseObjectMgr.closeStatement(pstmt);
        }

        return fileKey;
    }

        
    /**
     * Order matters: each roster entry still holds the source file_id when getFileAttachment reads
     * it by key, and insertFileAttachment then overwrites that id with the new one, so afterwards
     * the roster describes the copies, not the originals.
     */
    @Override
    public void copyFileAttachments(IWorkItem sourceWorkItem, IWorkItem targetWorkItem, ISecurityProfile securityProfile) 
       throws APException {
        
        // create and initialize the control data object.
        ControlData controlData = new ControlData();
        controlData.setWorkItem(sourceWorkItem);
        // USERID becomes last_update_by on each inserted copy.
        controlData.put("USERID", securityProfile.getSubject().getLoginId());
        controlData.put("WORKITEMID", sourceWorkItem.getWorkItemId().intValue());
        
        // load the file attachment roster for the source work item.
        loadFileAttachmentsRoster(controlData);
        
        // modify the control data to reflect the target work item.
        controlData.setWorkItem(targetWorkItem);
        // The inserted rows take their work item id from setWorkItemId on each attachment below,
        // not from this entry.
        controlData.put("WORKITEMID", targetWorkItem.getWorkItemId().intValue());
        
        Set<String>          fileNames = new HashSet<>();
        
        for (FileAttachment fileAttachment : roster) {
            fileAttachment.setWorkItemId(targetWorkItem.getWorkItemId().intValue());
            OutputStream   out = null;
            try {
                // Cache file name, e.g. target 42 and stored name "docs/a.pdf" give
                // "COPY_42a.pdf"; the name is also recorded for the final cleanup.
                String filePath = "COPY_" + targetWorkItem.getWorkItemId().toString() + baseName(fileAttachment.getFileName());
                fileNames.add(filePath);
                File f = new File(RequestHelper.getFileAttachmentCacheDirectory(), filePath);
                out = new FileOutputStream(f);
                // The image is copied into the cache file, and its absolute path is then put in
                // FILEATTACHMENT_PATH, which the insert below reads and each later iteration
                // overwrites.
                getFileAttachment(fileAttachment, controlData, out);
                out.flush();
                
                // indicate the path of the file to be inserted into the db.
                controlData.put("FILEATTACHMENT_PATH", f.getAbsolutePath());
            } catch (IOException ioex) {
                throw new APException(ioex);
            }
            finally {
                try {
                    // The stream is closed before the insert so the file's full contents are on
                    // disk when insertFileAttachment opens and then deletes it.
                    if (out != null) out.close();
                } catch (IOException ignore) {
                    // ignore
                }
            }
            // Outside the try, so an APException from the insert propagates directly and
            // attachments already copied stay inserted.
            insertFileAttachment(fileAttachment, controlData);
        }
        // delete serviced files locally.
       AttachFileFilter   filter = new AttachFileFilter();
       // insertFileAttachment already deletes each spooled file; this clear removes any COPY_ file
       // named above that is still present, e.g. where that deletion failed, and is not reached if
       // an exception left the loop early.
       filter.setFileNames(fileNames);
       
       CacheDirectory directory = CacheDirectory.acquire(RequestHelper.getFileAttachmentCacheDirectory(),
            2L);
       directory.clear(filter);
    }
}
