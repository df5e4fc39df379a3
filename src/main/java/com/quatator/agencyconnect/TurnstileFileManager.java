/*
 * Moves a file uploaded with a conversion request out of the turnstile_files transient table and
 * stores it against a work item, in either the fileAttachment or the work_item_assistant_file_att
 * table as chosen by the turnstile.file.tablename property. Control runs from
 * associateUploadFileWithWorkItem to one of the two create methods. Those call getFileAttachment,
 * which copies the stored blob into a uniquely named file in the attachment cache directory and
 * deletes the transient row. The insert step then writes a row holding a one-byte placeholder
 * image, streams the cache file into the LOB column and deletes the cache file. Every method
 * except readSnippetImage works on the caller's connection, so committing or rolling back is left
 * to the caller.
 */
package com.quatator.agencyconnect;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.RandomGUID;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.RequestHelper;
import com.quatator.shared.APException;
import com.quatator.shared.LoggableStackTrace;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.workitemassistant.WorkItemAssistantProvider;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitemassistant.WorkItemAssistant;
import com.quatator.workitemassistant.WorkItemAssistantSection;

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
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TurnstileFileManager {
    
    /**
     * Used as the source-class argument of every log call in this class.
     */
    private static final String CLASSNAME = TurnstileFileManager.class.getName();
    private static final Logger LOGGER = LoggingManager.getLogger(TurnstileFileManager.class.getPackage().getName());
    /**
     * Shared agent used for all LOB reads and writes below.
     */
    private static final DatabaseAgent DATABASEAGENT = DatabaseAgent.getDatabaseInstance();
    
    /**
     * last_update is filled by the database's current-time function, so only seven parameters are
     * bound; fileImage gets a placeholder here and the real bytes are written afterwards by
     * updateLOB keyed on file_id.
     */
    private static final String INSERT_FILE_ATTACHMENT_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement("INSERT INTO ${db_table_prefix}fileAttachment (file_id, work_item_id, fileName, " +
    		"documentType, contentType,fileImage, last_update_by, last_update) VALUES( ?, ?, ?, ?, ?, ?, ?, ${db_current_time_function})");
    
    /**
     * Removes the transient upload row once its content has been copied to the cache directory; it
     * runs even when the select matched no row.
     */
    private static final String DELETE_FILES_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement("delete from ${db_table_prefix}turnstile_files where file_uid = ?");
    
    /**
     * All twelve columns are bound, including creation_time, which is taken from the application
     * clock rather than a database function.
     */
    private static final String INSERT_WORKIEM_ASSISTANT_FILEATTACHMENT_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement("INSERT INTO ${db_table_prefix}work_item_assistant_file_att (wi_assistant_id, work_item_id, " +
    		"page_id, file_name, content_type, file_image, file_type, section_id, file_size, entered_by, entered_by_name, creation_time) " +
    		"VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    
	/**
	 * readSnippetImage keeps only the first row this query returns.
	 */
	private static final String READ_SNIPPET_IMAGE_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement("SELECT page_image FROM ${db_table_prefix}snippet_image " +
			"WHERE work_item_id = ? and file_name = ? and page_number = ?");

	/** the file cache directory */
	private static final File FILE_CACHE_DIRECTORY = RequestHelper.getFileAttachmentCacheDirectory();
	
	/**
	 * Column order matters: getFileAttachment reads file_image by index 3.
	 */
	private static final String SELECT_FILE_ATTACHMENT_STMT = DatabaseAgent.databaseNormalizeSQLStatement("select file_name, content_type, file_image, file_size from ${db_table_prefix}turnstile_files where file_uid= ?");
    
    
    /**
     * Recover document attached with the conversion request from transient storage and save in database as work item file
     * @param conn database connection
     * @param workItem the work item the file is attached to
     * @param fileUID String
     * @param stepData The AgencyConnectConversionStepData
     * @throws APException
     */
    protected void associateUploadFileWithWorkItem(Connection conn, Transaction transaction, AgencyConnectConversionStepData stepData, IWorkItem workItem, String fileUID) throws APException  {
        // Passes null for the snippet data collection.
        associateUploadFileWithWorkItem(conn, transaction, stepData, workItem, fileUID, null);
    }
    
    /**
     * Recover document attached with the conversion request from transient storage and save in database as work item file
     * @param conn database connection
     * @param workItem the work item the file is attached to
     * @param fileUID String
     * @param stepData The AgencyConnectConversionStepData
     * @param snippetsData The APDataCollection
     * @throws APException
     */
    protected void associateUploadFileWithWorkItem(Connection conn, Transaction transaction, AgencyConnectConversionStepData stepData, 
            IWorkItem workItem, String fileUID,
            APDataCollection snippetsData) throws APException  {
        
        LOGGER.logp(Level.INFO, CLASSNAME, "associateUploadFileWithWorkItem", "The associated file UID is:" + fileUID);
        // The LOB-specific key is tried first, e.g. a work item with LOB "AUTOP" looks up
        // "AUTOP.turnstile.file.document_type", and only if that is absent the global key; docType
        // can still end up null.
        String docType = AppProperties.getAppProperties().getStringProperty(workItem.getLOB() + ".turnstile.file.document_type", null);
        if (null == docType){
            docType = AppProperties.getAppProperties().getStringProperty("turnstile.file.document_type", null);
        }
        LOGGER.logp(Level.INFO, CLASSNAME, "associateUploadFileWithWorkItem", "document type=" + docType);
        
        // Matched case-insensitively; if the property is missing or names another table, neither
        // branch runs and the transient row is left untouched.
        String fileDestinationTable = AppProperties.getAppProperties().getStringProperty("turnstile.file.tablename", null);
        if ("work_item_assistant_file_att".equalsIgnoreCase(fileDestinationTable)){
            createWorkItemAssistantFile(conn, transaction, stepData, workItem, docType, fileUID, snippetsData);
        } else if("fileAttachment".equalsIgnoreCase(fileDestinationTable)){
            createWorkItemFileAttachment(conn, transaction, stepData, workItem, docType, fileUID, snippetsData);
        }
    }
    
    protected void createWorkItemAssistantFile(Connection conn, Transaction transaction, AgencyConnectConversionStepData stepData, 
            IWorkItem workItem, String docType, String fileUID,
            APDataCollection snippetsData) throws APException  {
        
        // Only the value "true" (any case) enables this path; otherwise the method returns before
        // the transient row is read or deleted.
        String workItemAssistantSupported = AppProperties.getAppProperties().getStringProperty("workitem_assistant_supported", null);
        if (!"true".equalsIgnoreCase(workItemAssistantSupported)){
            LOGGER.logp(Level.INFO, CLASSNAME, "addWorkItemAssistantFile", "WorkItem Assistant is not supported.");
            return;
        }
        
        ISecurityProfile securityProfile = stepData.getSecurityProfile(); 

        WorkItemAssistantProvider workItemAssistantProvider = transaction.getWorkItemAssistantProvider();
        // Only sections the user's profile is authorised for are searched, and the first one of
        // type fileAttachment is used.
        List<WorkItemAssistantSection> sections = workItemAssistantProvider.getAuthorizedSections(stepData.getSecurityProfile());
        
        String sectionId = null;
        if (null != sections){
            Iterator<WorkItemAssistantSection> i = sections.iterator();
            while (i.hasNext()){
                WorkItemAssistantSection section = i.next();
                if ("fileAttachment".equalsIgnoreCase(section.getType()) ){
                    sectionId = section.getId();
                    break;
                }
            }
        }
        
        // Without a matching section the method returns and the transient record stays in place.
        if (null == sectionId){
            LOGGER.logp(Level.INFO, CLASSNAME, "addWorkItemAssistantFile", "No WorkItemAssistant section is found." );
            return;
        }
        LOGGER.logp(Level.INFO, CLASSNAME, "addWorkItemAssistantFile", "sectionID is found:" + sectionId);
        
       
        WorkItemAssistant workitemAssistant = new WorkItemAssistant();
        workitemAssistant.setSectionId(sectionId);
        // The entered-by login id and full name come from the subject of the step's security
        // profile.
        workitemAssistant.setEnteredBy(securityProfile.getSubject().getLoginId());
        workitemAssistant.setEnteredByName(securityProfile.getSubject().getUserInfo().getFullName());
        
        workitemAssistant.setFileType(docType);
        workitemAssistant.setWorkItemId(workItem.getWorkItemId().intValue());
        
        // Besides returning the cache path, getFileAttachment fills file name, content type and
        // size on workitemAssistant and deletes the transient row; a null path means no row
        // matched.
        String filePath  = getFileAttachment(workitemAssistant, fileUID, conn);
        insertWorkItemAssistantFileAttachment(conn, workitemAssistant, filePath);
    }
    
    /**
     * Streams the stored page image into outputStream, writing nothing if no row matches. It uses
     * its own connection from DatabaseResourceAgent, and outputStream is left open for the caller.
     */
    public void readSnippetImage(OutputStream outputStream, int workitemId, String fileName, int pageNum) throws APException {
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        
        try {

            dra.getConnection(true);
            pstmt = dra.getPreparedStatement(READ_SNIPPET_IMAGE_STATEMENT);
            pstmt.setInt(1, workitemId);
            pstmt.setString(2, fileName);
            pstmt.setInt(3, pageNum);
            rs = pstmt.executeQuery();
            
            //Returning the first entry only: there should not be duplicates anyway
            if (rs.next()){
                // The LOB stream is closed by try-with-resources; data is copied in 8 KB chunks
                // until read returns 0 or -1.
                try (InputStream dbInputStream = DATABASEAGENT.getLOB(rs, 1, DatabaseAgent.LOB_BINARY)) {
                byte[] buffer = new byte[8192];
                int bytesRead = 0;
                while ((bytesRead = dbInputStream.read(buffer)) > 0)
                {
                    outputStream.write(buffer, 0, bytesRead);
                }
                }
            }
        } catch (SQLException | IOException ex ){
            LOGGER.logp(Level.SEVERE, CLASSNAME, "readSnippetImage", LoggableStackTrace.getStackTrace(ex));
            throw new APException(ex);
        } finally {
            // Runs on both success and failure, so the agent's database resources are released
            // either way.
            dra.closeDatabaseResources(this);
        }
    }
    
    /**
     * Writes in two steps: insert the row with a placeholder image, then stream the cache file
     * into file_image through updateLOB. The new id is allocated and set on workItemAssistant
     * before the null-path check, so an id is consumed even when nothing is inserted.
     */
    protected void insertWorkItemAssistantFileAttachment(Connection conn, WorkItemAssistant workItemAssistant, 
            String filePath) throws APException{

        PreparedStatement pstmt = null;
        File file = null;
        FileInputStream fileData = null;

        try {

            IDCreator idCreator = new IDCreator(conn);
            Id id = new Id(Integer.valueOf(idCreator.createId("WIAssistantFileAttachment").intValue()));
            workItemAssistant.setWorkItemAssistantId(id);
       
            if (filePath != null) {
                pstmt = conn.prepareStatement(INSERT_WORKIEM_ASSISTANT_FILEATTACHMENT_STATEMENT);
                pstmt.setInt(1, id.intValue());
                pstmt.setInt(2, workItemAssistant.getWorkItemId());
                pstmt.setString(3, workItemAssistant.getPageId());
                pstmt.setString(4, workItemAssistant.getFileName());
                pstmt.setString(5, workItemAssistant.getContentType());
                // One-byte placeholder so the row exists before updateLOB overwrites file_image.
                pstmt.setBytes(6, new byte[1]);
                pstmt.setString(7, workItemAssistant.getFileType());
                pstmt.setString(8, workItemAssistant.getSectionId());
                pstmt.setInt(9, workItemAssistant.getFileSize());
                pstmt.setString(10, workItemAssistant.getEnteredBy());
                pstmt.setString(11, workItemAssistant.getEnteredByName());
                pstmt.setTimestamp(12, new Timestamp(new APDate().getSQLDate().getTime()));
                pstmt.executeUpdate();
                // Existence is checked only after the insert; if the file is missing, the
                // APException leaves the placeholder row in the caller's transaction unless the
                // caller rolls back.
                file = new File(filePath);
                if (!file.exists()){
                    throw new APException("File attachment not available at path : " + filePath);
                }
                fileData = new FileInputStream(file);
                // The row is located by the id just inserted, through the wi_assistant_id key
                // column.
                DATABASEAGENT.updateLOB(conn, "work_item_assistant_file_att", "file_image", new DatabaseKey(id, "wi_assistant_id"), 
                        fileData, DatabaseAgent.LOB_BINARY, null);
            }
        } catch (SQLException | IOException ex) {
            LOGGER.logp(Level.SEVERE, CLASSNAME, "insertWorkItemAssistantFileAttachment", LoggableStackTrace.getStackTrace(ex));
            throw new APException(ex);
        }finally {
            DBCloseObjectMgr.closeStatement(pstmt);
            try{
                if ( fileData != null){
                    fileData.close();
                }
            } catch (IOException e){
                LOGGER.logp(Level.FINE, CLASSNAME, "insertWorkItemAssistantFileAttachment", e.getMessage());
            }
            
            // The cache file is removed whether or not the insert succeeded; a failed delete is
            // only logged at FINE.
            if(file != null && file.exists()){
                boolean success = file.delete();
                if (success == false){
                    LOGGER.logp(Level.FINE, CLASSNAME, "insertWorkItemAssistantFileAttachment", 
                            "Unable to remove file from temp cache " + file.getAbsolutePath());
                }
            }
        }
        
    }


    /**
     * Same two-step write, aimed at fileAttachment, plus a FileAttachmentInfo entry on the work
     * item's data collection. Here getFileAttachment runs first, so an id is allocated only when a
     * file was found.
     */
    private void createWorkItemFileAttachment(Connection conn, Transaction transaction, 
            AgencyConnectConversionStepData stepData, IWorkItem workItem, String docType, String fileUID,
            APDataCollection snippetsData) throws APException  {
        PreparedStatement pstmt = null;
        File file = null;
        FileInputStream fileData = null;
        ISecurityProfile securityProfile = stepData.getSecurityProfile();
        
        WorkItemAssistant workitemAssistant = new WorkItemAssistant();
        try {
            String filePath  = getFileAttachment(workitemAssistant, fileUID, conn);
            if (null != filePath){
                
                IDCreator idCreator = new IDCreator(conn);
                // Ids for this table come from the "FileAttachmentId" sequence, separate from the
                // assistant table's sequence.
                Id id = new Id(new Integer(idCreator.createId("FileAttachmentId").intValue()));
                
                
                pstmt = conn.prepareStatement(INSERT_FILE_ATTACHMENT_STATEMENT);
                pstmt.setInt(1, id.intValue());
                pstmt.setInt(2, workItem.getWorkItemId().intValue());
                pstmt.setString(3, workitemAssistant.getFileName());
                pstmt.setString(4, docType);
                pstmt.setString(5, workitemAssistant.getContentType());
                pstmt.setBytes(6, new byte[1]);
                // The last_update_by value comes from the subject login id in the step's security
                // profile.
                pstmt.setString(7, securityProfile.getSubject().getLoginId());
                pstmt.executeUpdate();
                
                if (filePath != null) {
                    file = new File(filePath);
                    if (!file.exists()){
                        throw new APException("File attachment not available at path : " + filePath);
                    }
                    fileData = new FileInputStream(file);
                    // Keyed on file_id, the id bound as the first insert parameter.
                    DATABASEAGENT.updateLOB(conn, "fileAttachment", "fileImage", new DatabaseKey(id, "file_id"), 
                            fileData, DatabaseAgent.LOB_BINARY, null);
                }
                
                //Add a FileAttachmentInfo entry for the new attachment to the work item's data
                APDOMDBManager domDBMgr = new APDOMDBManager(conn);
                APDataCollection apData = domDBMgr.get(workItem.getWorkItemId().intValue());
                // If the work item has no data collection, the attachment row is still kept but no
                // info entry is added.
                if (apData != null){
                    // The current count doubles as the next index, so the entry is appended: with
                    // 2 existing entries, the new fields go at index 2.
                    int count = apData .getCount("FileAttachmentInfo");
                    apData.setFieldValue("FileAttachmentInfo.AttachmentFilename", count, workitemAssistant.getFileName());
                    apData.setFieldValue("FileAttachmentInfo.AttachmentTypeCd", count, docType);
                    // Saves the updated data collection under the uploader's login id.
                    domDBMgr.persist(apData, securityProfile.getSubject().getLoginId());
                }
                
            }
        } catch (SQLException | IOException ex) {
            LOGGER.logp(Level.SEVERE, CLASSNAME, "createWorkItemFileAttachment", LoggableStackTrace.getStackTrace(ex));
            throw new APException(ex);
        } finally {
            DBCloseObjectMgr.closeStatement(pstmt);
            try{
                if ( fileData != null){
                    fileData.close();
                }
            } catch (IOException e){
                LOGGER.logp(Level.FINE, CLASSNAME, "createWorkItemFileAttachment", e.getMessage());
            }
            
            if(file != null && file.exists()){
                boolean success = file.delete();
                if (success == false){
                    LOGGER.logp(Level.FINE, CLASSNAME, "createWorkItemFileAttachment", 
                            "Unable to remove file from temp cache " + file.getAbsolutePath());
                }
            }
        }
        
    }

    /**
     * Copies each matching transient blob into a new file in the cache directory and returns its
     * absolute path, or null if no row matched. If several rows match, the path and metadata left
     * on woritemAssistant are those of the last row. The transient rows are deleted only after
     * every copy succeeds.
     */
    private String getFileAttachment(WorkItemAssistant woritemAssistant, String fileUID, Connection dbConnection) throws APException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String filePath = null;
        PreparedStatement pstmtDelete = null;
        
        try {
            pstmt = dbConnection.prepareStatement(SELECT_FILE_ATTACHMENT_STMT);
            pstmt.setString(1, fileUID);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                woritemAssistant.setFileName(rs.getString("file_name"));
                woritemAssistant.setContentType(rs.getString("content_type"));
                woritemAssistant.setFileSize(rs.getInt("file_size"));

                // The name is a random GUID followed by the last path segment of the uploaded
                // name, e.g. "dir/report.pdf" becomes GUID + "report.pdf"; a null file name
                // appends the text "null".
                File cacheFile = new File(FILE_CACHE_DIRECTORY, RandomGUID.generateGUID() + getBaseFileName(woritemAssistant.getFileName()));
                try (FileOutputStream fileOutstream = new FileOutputStream(cacheFile);
                        InputStream dbInputStream = DATABASEAGENT.getLOB(rs, 3, DatabaseAgent.LOB_BINARY)) {
                byte[] buffer = new byte[8192];
                int bytesRead = 0;
                while ((bytesRead = dbInputStream.read(buffer)) > 0)
                {
                    fileOutstream.write(buffer, 0, bytesRead);
                }

                fileOutstream.flush();
                }
                
                // Set only after the copy completes, so a failed copy never yields a path.
                filePath = cacheFile.getAbsolutePath();
            }
            
            //Then delete the transient file record
            pstmtDelete = dbConnection.prepareStatement(DELETE_FILES_STATEMENT);
            pstmtDelete.setString(1, fileUID);
            pstmtDelete.execute();
            
        } catch (SQLException ex) {
            LOGGER.logp(Level.SEVERE, CLASSNAME, "getFileAttachment", LoggableStackTrace.getStackTrace(ex));
            // SQL and I/O failures are logged with their stack trace and rethrown wrapped in
            // APException.
            throw APException.create(ex);
        } catch (IOException ioex) {
            LOGGER.logp(Level.SEVERE, CLASSNAME, "getFileAttachment", LoggableStackTrace.getStackTrace(ioex));
            throw APException.create(ioex);
        } finally {
            DBCloseObjectMgr.closeResultSet(rs);
            DBCloseObjectMgr.closeStatement(pstmt);
            if (null != pstmtDelete){
                DBCloseObjectMgr.closeStatement(pstmtDelete);
            }
        }

        return filePath;
    }

    private static String getBaseFileName(String fileName) {
        // Drops any directory part of the uploaded name; null passes through unchanged.
        return fileName == null ? null : new File(fileName).getName();
    }
}
