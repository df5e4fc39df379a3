/*
 * Stores, lists, streams, renames, deletes and copies work item assistant file attachments kept as
 * rows of the work_item_assistant_file_att table, with the file content in a binary LOB column.
 * Both insert paths first write the row with a one-byte file_image, then stream the real content
 * into that column through the database agent, keyed by a fresh wi_assistant_id, and only then
 * commit. Reads either return entries or write the stored content to a caller's stream. Copying
 * ties these together: it lists the source's attachments, writes each one to a cache file, and
 * re-inserts it under the target work item through insertFileAttachment.
 */
package com.quatator.workitemassistant.fileattachment;

import com.quatator.api.workitemassistant.pojo.FileAttachmentEntry;
import com.quatator.cache.CacheDirectory;
import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.RequestHelper;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.URLBuilder;
import com.quatator.workitem.model.IWorkItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * FileAttachmentManager provides implementation to insert File Attachment into
 * the database.
 */
public class FileAttachmentManager implements IFileAttachmentManager {

    private static final Logger		LOGGER						= LoggingManager.getLogger(FileAttachmentManager.class.getPackage().getName());
    private static final String		ERROR_RESOURCE				= "workitemAssistant.retrieve.error";
    private static final String		INSERT_FILE_ATTACHMENT		= "insertFileAttachment";
    private static final DatabaseAgent	DATABASE_AGENT			= DatabaseAgent.getDatabaseInstance();
    /**
     * Placeholder order is id, work item id, page id, name, content type, image, file type,
     * section id, size, entered by, entered by name, creation time; setStatement and
     * saveAttachment bind by these positions.
     */
    private static final String INSERT_FILE_ATTACHMENT_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement(
            "INSERT INTO ${db_table_prefix}work_item_assistant_file_att "
            		+ "(wi_assistant_id, work_item_id, page_id, file_name, content_type, "
            		+ "file_image, file_type, section_id, file_size, entered_by, entered_by_name, creation_time) "
            		+ "VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

    private static final String SELECT_FILE_ATTACHMENT_BY_ID = DatabaseAgent.databaseNormalizeSQLStatement(
    		"SELECT  file_name, content_type, file_type, file_size, file_image "
    		+ "FROM ${db_table_prefix}work_item_assistant_file_att "
    		+ "WHERE wi_assistant_id = ? ");
    /**
     * Newest first. getWorkItemAssistants reads columns 1 to 9 by position, so the select order
     * must stay as written.
     */
    private static final String SELECT_FILE_ATTACHMENT = DatabaseAgent
			.databaseNormalizeSQLStatement("SELECT  wi_assistant_id, page_id, file_name, file_type, entered_by, creation_time, entered_by_name, file_size, content_type, section_id "
					+ " FROM ${db_table_prefix}work_item_assistant_file_att WHERE work_item_id  = ? and section_id = ? ORDER BY creation_time DESC");
    /**
     * Same columns and order without the section filter; getWorkItemAssistants uses it when
     * sectionId is null, and it has only one placeholder.
     */
    private static final String SELECT_ALL_FILE_ATTACHMENT = DatabaseAgent
			.databaseNormalizeSQLStatement("SELECT  wi_assistant_id, page_id, file_name, file_type, entered_by, creation_time, entered_by_name, file_size, content_type, section_id "
					+ " FROM ${db_table_prefix}work_item_assistant_file_att WHERE work_item_id  = ? ORDER BY creation_time DESC");
    private static final String		SELECT_STATEMENT_ENTRY_BYID	= DatabaseAgent
																		.databaseNormalizeSQLStatement("select work_item_id, file_name, file_type"+
																								" from ${db_table_prefix}work_item_assistant_file_att "+
																								" where wi_assistant_id=?");
    private static final String		DELETE_FILE					= DatabaseAgent
																		.databaseNormalizeSQLStatement("DELETE FROM ${db_table_prefix}work_item_assistant_file_att WHERE wi_assistant_id = ? ");
    private static final String		UPDATE_FILE_NAME			= DatabaseAgent
			.databaseNormalizeSQLStatement("UPDATE  ${db_table_prefix}work_item_assistant_file_att set file_name = ? WHERE wi_assistant_id = ? ");

    /**
     * Both inserts write this single-byte array as file_image so the row exists before updateLOB
     * replaces the column with the actual content.
     */
    private static final byte[]		INITIAL_BYTE_STREAM			= new byte[1];

    /**
     * Supplies the connection for every query and the commit after inserts; a constructor sets it
     * once.
     */
    private DatabaseResourceAgent dbRa = null;

    /**
     * Constructor accepting DatabaseResourceAgent
     *
     * @param dra
     *            DatabaseResourceAgent
     */
    public FileAttachmentManager(DatabaseResourceAgent dra) {
        this.dbRa = dra;
    }

    /**
     * Constructor accepting Connection object
     *
     * @param connection
     */
    public FileAttachmentManager(Connection connection) {
        this.dbRa = new DatabaseResourceAgent(connection);
    }

    /**
     * @param fileAttachmentEntry
     * @param filePath
     * @throws APException
     *
     */
    @Override
	public void insertFileAttachment(FileAttachmentEntry fileAttachmentEntry, String filePath) throws APException {

        PreparedStatement pstmt = null;
        // The path is resolved before any database work, so an empty path or a missing file fails
        // with APException before an id is drawn or a row is written.
        File file = getFile(filePath);
        FileInputStream fileData = null;
        try {
            Connection dbConnection = this.dbRa.getConnection(false);
            IDCreator idCreator = new IDCreator(dbConnection);
            // One new id from the named sequence serves as both the row key and the key updateLOB
            // uses to find that row.
            Id id = new Id(Integer.valueOf(idCreator.createId("WIAssistantFileAttachment").intValue()));
            pstmt = dbConnection.prepareStatement(INSERT_FILE_ATTACHMENT_STATEMENT);
            pstmt.setInt(1, id.intValue());
            setStatement(pstmt, fileAttachmentEntry);
            // The row must already exist, because updateLOB locates it by wi_assistant_id to write
            // the content.
            pstmt.executeUpdate();
            fileData = new FileInputStream(file);
            DATABASE_AGENT.updateLOB(dbConnection, "work_item_assistant_file_att", "file_image",new DatabaseKey(id,
                    "wi_assistant_id"), fileData, DatabaseAgent.LOB_BINARY, null);

            // Insert paths take the connection with false and commit explicitly, after the LOB
            // write, so the row and its content are committed together.
            this.dbRa.commit(this);
            // The source file is removed only after a successful commit; a failed delete is logged
            // and not raised.
            if (!file.delete()) {
                LOGGER.info("file not deleted:" + filePath);
            }
        } catch (SQLException | IOException | SecurityException e) {
            ExceptionLogger.log(e, this.getClass(), INSERT_FILE_ATTACHMENT);
            IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
            // Each of the three failure types is wrapped in an APException with the localized
            // error text; no commit is reached on this path.
            throw new APException(rb.getString(ERROR_RESOURCE), e);
        } finally {
            DBCloseObjectMgr.closeStatement(pstmt);
            try {
                if (fileData != null) {
                    fileData.close();
                }
            } catch (IOException e) {
                ExceptionLogger.log(e, this.getClass(), INSERT_FILE_ATTACHMENT);
            }
        }
    }

    private File getFile(String path) throws APException{
    	if (StringUtilities.isEmpty(path)) {
    		throw new APException("Missing file attachement path");
    	}
    	File file =  new File(path);
    	if (!file.exists()) {
    		throw new APException("File attachment not available at path : " + path);
    	}
    	return file;

	}

    /**
     * Set the prepared statement with the required parameters for the File
     * Attachment table.
     *
     *
     * @param pstmt
     * @param fileAttachmentEntry
     * @throws SQLException
     */
    private void setStatement(PreparedStatement pstmt, FileAttachmentEntry fileAttachmentEntry) throws SQLException {

		// Parameter 1, the id, is bound by the caller before this method runs; this method fills
		// parameters 2 to 12.
		pstmt.setInt(2, fileAttachmentEntry.getWorkItemId());
		pstmt.setString(3, fileAttachmentEntry.getPageId());
		pstmt.setString(4, fileAttachmentEntry.getFileName());
		pstmt.setString(5, fileAttachmentEntry.getContentType());
		pstmt.setBytes(6, INITIAL_BYTE_STREAM);
		pstmt.setString(7, fileAttachmentEntry.getFileType());
		pstmt.setString(8, fileAttachmentEntry.getSectionId());
		pstmt.setInt(9, fileAttachmentEntry.getFileSize());
		pstmt.setString(10, fileAttachmentEntry.getEnteredBy());
		pstmt.setString(11, fileAttachmentEntry.getEnteredByName());
		// The creation time is the current time taken from APDate, not a value from the entry.
		pstmt.setTimestamp(12, new Timestamp((new APDate()).getSQLDate().getTime()));
	}

    /**
     * This API save attachment entry to db.
     *
     * @param fileEntry
     * @param fileInput
     * @throws APException
     */
    @Override
	public void saveAttachment(FileAttachmentEntry fileEntry, InputStream fileInput) throws APException {
        PreparedStatement pstmt = null;
        try {
            Connection dbConnection = this.dbRa.getConnection(false);
            IDCreator idCreator = new IDCreator(dbConnection);
            Id id = new Id(Integer.valueOf(idCreator.createId("WIAssistantFileAttachment").intValue()));

			// With a null stream nothing is written and no error is raised, although an id has
			// already been drawn. The stream is never closed here; the caller keeps ownership of
			// it.
			if (fileInput != null) {
				pstmt = dbConnection.prepareStatement(INSERT_FILE_ATTACHMENT_STATEMENT);
				pstmt.setInt(1, id.intValue());
				pstmt.setInt(2, fileEntry.getWorkItemId());
				pstmt.setString(3, fileEntry.getPageId());
				pstmt.setString(4, fileEntry.getFileName());
				pstmt.setString(5, fileEntry.getContentType());
				pstmt.setBytes(6, INITIAL_BYTE_STREAM);
				pstmt.setString(7, fileEntry.getFileType());
				pstmt.setString(8, fileEntry.getSectionId());
				pstmt.setInt(9, fileEntry.getFileSize());
				pstmt.setString(10, fileEntry.getEnteredBy());
				pstmt.setString(11, fileEntry.getEnteredByName());
				pstmt.setTimestamp(12, new Timestamp((new APDate()).getSQLDate().getTime()));
				pstmt.executeUpdate();
				DATABASE_AGENT.updateLOB(dbConnection, "work_item_assistant_file_att", "file_image",
						new DatabaseKey(id, "wi_assistant_id"), fileInput, DatabaseAgent.LOB_BINARY, null);

				this.dbRa.commit(this);
			}
        } catch (SQLException | IOException ex) {
            ExceptionLogger.log(ex, this.getClass(), "saveAttachment");
            throw new APException(ex);
        } finally {
            DBCloseObjectMgr.closeStatement(pstmt);
        }

    }
    /**
     * @param wiAssistantId
     * @param outputStream
     * @param fileAttachmentEntry
     * @return
     * @throws APException
     */
    @Override
	public long getFileAttachment(int wiAssistantId, OutputStream outputStream,
            FileAttachmentEntry fileAttachmentEntry) throws APException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = this.dbRa.getConnection(true).prepareStatement(SELECT_FILE_ATTACHMENT_BY_ID);

            pstmt.setInt(1, wiAssistantId);
            rs = pstmt.executeQuery();
            // The total adds up over every matching row; with no row the result is 0 and the entry
            // is left unchanged.
            long totalLength = 0;
            while (rs.next()) {

                // The entry is optional; when it is given it receives the stored name, types and
                // raw byte size from file_size.
                if (null != fileAttachmentEntry) {
                    fileAttachmentEntry.setFileName(rs.getString(1));
                    fileAttachmentEntry.setContentType(rs.getString(2));
                    fileAttachmentEntry.setFileType(rs.getString(3));
                    fileAttachmentEntry.setFileSize(rs.getInt(4));
                }
				InputStream dbInputStream = DATABASE_AGENT.getLOB(rs, 5, DatabaseAgent.LOB_BINARY);
                byte[] buffer = new byte[8192];
                int bytesRead = 0;

                try {
                    // The content is copied in 8192-byte chunks until read returns 0 or -1; for
                    // example, 20000 bytes arrive as 8192, 8192 and 3616, for a total of 20000.
                    while ((bytesRead = dbInputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalLength += bytesRead;
                    }
                } finally {
                    // The LOB stream is closed for each row even if a write fails; the output
                    // stream belongs to the caller and is not closed here.
                    dbInputStream.close();
                }
            }
            return totalLength;
        } catch (SQLException | IOException ex) {
            ExceptionLogger.log(ex, this.getClass(), "getFileAttachment");
            throw APException.create(ex);
        } finally {
            DBCloseObjectMgr.closeResultSet(rs);
            DBCloseObjectMgr.closeStatement(pstmt);
        }

    }

    /**
     * @param workItemId
     * @param pageId
     * @param transactionName
     * @param sectionId
     * @return
     * @throws APException
     */
    @Override
	public List<FileAttachmentEntry> getWorkItemAssistants(int workItemId, String pageId, String transactionName, String sectionId)
            throws APException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<FileAttachmentEntry> workItemAssistants = new ArrayList<>();
        // A null sectionId selects the unfiltered query, and parameter 2 is then left unbound
        // because that query has only one placeholder.
        String query = SELECT_FILE_ATTACHMENT;
        if (null == sectionId) {
        	query = SELECT_ALL_FILE_ATTACHMENT;
        }
        try {
            pstmt = this.dbRa.getConnection(true).prepareStatement(query);
            pstmt.setInt(1, workItemId);
            if (null != sectionId){
               pstmt.setString(2, sectionId);
            }
            rs = pstmt.executeQuery();

            while (rs.next()) {
				FileAttachmentEntry entry = new FileAttachmentEntry();

				// The integer key becomes the entry id as a string; copyFileAttachments parses it
				// back with Integer.parseInt.
				entry.setId(Integer.toString(rs.getInt(1)));
				entry.setWorkItemId(workItemId);
				entry.setPageId(rs.getString(2));
				entry.setFileName(rs.getString(3));
				entry.setFileType(rs.getString(4));
				entry.setEnteredBy(rs.getString(5));
				Timestamp createdTime = rs.getTimestamp(6);
				entry.setTimestamp(new APDate(createdTime).getLocalizedDateTime());
				entry.setEnteredByName(rs.getString(7));
				// Integer division turns bytes into kilobytes: 5000 gives 4, and 1023 gives 0.
				entry.setFileSize(rs.getInt(8) / 1024);
				entry.setContentType(rs.getString(9));
				entry.setTransactionName(transactionName);
				entry.setSectionId(rs.getString("section_id"));

				// The display URL passes this entry's id as WI_ASSISTANT_ID to the
				// WorkItemAssistantFileAttachment servlet with the Display action.
				Map<String, Object> extraParameters = new HashMap<>();
				extraParameters.put("WI_ASSISTANT_ID", entry.getId().toString());
				String fileDisplayURL = URLBuilder.buildFrontServletURL(entry.getWorkItemId(),
						"WorkItemAssistantFileAttachment", null, transactionName,
						"Display", false, extraParameters);
				entry.setFileDisplayURL(fileDisplayURL);

				workItemAssistants.add(entry);
			}
            return workItemAssistants;
        } catch (SQLException ex) {
            ExceptionLogger.log(ex, this.getClass(), "getWorkItemAssistants");
            throw APException.create(ex);
        } finally {
            DBCloseObjectMgr.closeResultSet(rs);
            DBCloseObjectMgr.closeStatement(pstmt);
        }
    }

    /**
     * @param wiAssistantId
     * @throws APException
     */
    @Override
	public void deleteFileAttachment(int wiAssistantId) throws APException {

        PreparedStatement pstmt = null;
        try {
            // Read, delete and update paths take the connection with true and make no commit call.
            // An unknown id removes nothing and raises no error.
            pstmt = this.dbRa.getConnection(true).prepareStatement(DELETE_FILE);

            pstmt.setInt(1, wiAssistantId);
            pstmt.execute();
        } catch (SQLException ex) {
            ExceptionLogger.log(ex, this.getClass(), "deleteFileAttachment");
            throw APException.create(ex);
        } finally {
            DBCloseObjectMgr.closeStatement(pstmt);
        }
    }

    /**
     * This api copy attachment file from source work item to target work item.
     *
     * @param sourceWorkItem
     * @param targetWorkItem
     * @param securityProfile
     * @throws APException
     */
    @Override
	public void copyFileAttachments(IWorkItem sourceWorkItem, IWorkItem targetWorkItem,
            ISecurityProfile securityProfile) throws APException {
        // This lists every section of the source, newest first; transactionName is passed as null,
        // so the listed entries carry a null transaction name.
        List<FileAttachmentEntry> fileAttachments = getWorkItemAssistants(sourceWorkItem.getWorkItemId().intValue(), null, null, null);
        Set<String> fileNames = new HashSet<>();
        for (FileAttachmentEntry fileAttachment : fileAttachments) {
            OutputStream out = null;

            // The entry is retargeted in place, so the later insert writes it under the target
            // work item.
            fileAttachment.setWorkItemId(targetWorkItem.getWorkItemId().intValue());
            String absFilePath = "";
            try {
                String filePath = copyFileName(fileAttachment.getFileName());
                File file = new File(RequestHelper.getFileAttachmentCacheDirectory(), filePath);
                absFilePath = file.getAbsolutePath();
                out = new FileOutputStream(file);
                // Besides writing the file, this call overwrites the entry's name, types and size
                // from the stored row, replacing the kilobyte size set by the listing, so the copy
                // keeps the original byte count.
                getFileAttachment(Integer.parseInt(fileAttachment.getId()), out, fileAttachment);
                out.flush();
                fileNames.add(filePath);
            } catch (IOException ioex) {
                ExceptionLogger.log(ioex, this.getClass(), "copyFileAttachments");
                throw APException.create(ioex);
            } finally {
				try {
					if (out != null) {
						// The stream is closed before insertFileAttachment reads the file back.
						out.close();
					}
				} catch (IOException e) {
					ExceptionLogger.log(e, this.getClass(), "copyFileAttachments");
				}
            }
            // The insert runs inside the loop, so each cache file is read, and deleted on success,
            // before the next one is written; two attachments with the same base name use the same
            // path one after the other.
            insertFileAttachment(fileAttachment, absFilePath);
        }

        // Every copied cache name is handed to the filter, and the cache directory is cleared
        // through it after all inserts have finished.
        com.quatator.fileAttachments.FileAttachmentManager.AttachFileFilter filter = new com.quatator.fileAttachments.FileAttachmentManager.AttachFileFilter();
        filter.setFileNames(fileNames);
        CacheDirectory cacheDirectory = CacheDirectory.acquire(RequestHelper.getFileAttachmentCacheDirectory(),
                2L);
        cacheDirectory.clear(filter);
    }

    private static String copyFileName(String fileName) {
        // Directory parts are stripped, so "docs/a.pdf" becomes "COPY_a.pdf"; a null name gives
        // "COPY_null" through string concatenation.
        String baseName = fileName == null ? null : new File(fileName).getName();
        return "COPY_" + baseName;
    }

    /**
     * This changes only file_name of the row with the given id and makes no commit call.
     */
    @Override
	public void updateFileName(int entryId, String fileNamme) throws APException {
        PreparedStatement pstmt = null;
        try {
            pstmt = this.dbRa.getConnection(true).prepareStatement(UPDATE_FILE_NAME);
            pstmt.setString(1, fileNamme);
            pstmt.setInt(2, entryId);
            pstmt.execute();
        } catch (SQLException ex) {
            ExceptionLogger.log(ex, this.getClass(), "deleteFileAttachment");
            throw APException.create(ex);
        } finally {
            DBCloseObjectMgr.closeStatement(pstmt);
        }

    }

    /**
     * A SQLException propagates unwrapped. When no row matches, an empty entry is returned;
     * otherwise only the first row's work item id, name and type are filled in.
     */
    @Override
	public FileAttachmentEntry getFileAttachmentEntry(int wiAssistantId) throws SQLException {
    		FileAttachmentEntry entry = new FileAttachmentEntry();
    		PreparedStatement pstmt = null;
            pstmt = this.dbRa.getPreparedStatement(SELECT_STATEMENT_ENTRY_BYID);

    	    pstmt.setLong(1, wiAssistantId);
    	    ResultSet rs = null;
    	
    	       try {
    	           rs = pstmt.executeQuery();
    	           if (rs.next()) {
    	        	   entry.setWorkItemId(rs.getInt(1));
    	        	   entry.setFileName(rs.getString(2));
    	        	   entry.setFileType(rs.getString(3));
    	           }
    	       } finally {
    	         DBCloseObjectMgr.closeResultSet(rs);
    	        }
    	        return entry;
    }
}
