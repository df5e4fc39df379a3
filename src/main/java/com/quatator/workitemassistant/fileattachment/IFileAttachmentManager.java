package com.quatator.workitemassistant.fileattachment;

import com.quatator.api.workitemassistant.pojo.FileAttachmentEntry;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.workitem.model.IWorkItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

/**
 * FileAttachmentManager API
 * 
 *
 */
public interface IFileAttachmentManager {
	
	/**
	 * Inserts File Attachement in agencyportal
	 * 
	 * @param fileAttachmentEntry
	 * @param filePath
	 * @throws APException
	 */
	void insertFileAttachment(FileAttachmentEntry fileAttachmentEntry, String filePath) throws APException;

    /**
     * Retrieves File Attachment from Database for the given ID
     * 
     * @param wiAssistantId
     * @param outputStream
     * @param fileAttachmentEntry
     * @return
     * @throws APException
     */
    long getFileAttachment(int wiAssistantId, OutputStream outputStream, FileAttachmentEntry fileAttachmentEntry)
            throws APException;

    /**
     * Retrieves List of File Attachments given for the work
     * item
     * 
     * @param workItemId
     * @param pageId
     * @param transactionName
     * @param sectionId
     * @return
     * @throws APException
     */
    List<FileAttachmentEntry> getWorkItemAssistants(int workItemId, String pageId, String transactionName, String sectionId) throws APException;

    /**
     * Deletes the File Attachment from the given wiAssistantId
     * 
     * @param wiAssistantId
     * @throws APException
     */
    void deleteFileAttachment(int wiAssistantId) throws APException;

    /**
     * Copies File Attachments from sourceWorkItem to targetWorkItem
     * 
     * @param sourceWorkItem
     * @param targetWorkItem
     * @param securityProfile
     * @throws APException
     */
    void copyFileAttachments(IWorkItem sourceWorkItem, IWorkItem targetWorkItem, ISecurityProfile securityProfile)
            throws APException;


    /**
     * saveAttachment into database
     * @param fileEntry
     * @param fileInput
     * @throws APException
     */
    void saveAttachment(FileAttachmentEntry fileEntry, InputStream fileInput) throws APException; 

   

    /**
     * Update File Attachment name.
     * @param entryId
     * @param fileNamme
     * @throws APException
     */
  void updateFileName(int entryId, String fileNamme) throws APException;
  
  /**
   * @param wiAssistantId
   * @return
   * @throws SQLException 
   */
  FileAttachmentEntry getFileAttachmentEntry(int wiAssistantId) throws SQLException;

}
