package com.quatator.workitemassistant;

import com.quatator.api.workitemassistant.pojo.ActiveUserEntry;
import com.quatator.api.workitemassistant.pojo.CommentEntry;
import com.quatator.api.workitemassistant.pojo.FileAttachmentEntry;
import com.quatator.api.workitemassistant.pojo.WorkitemAssistantData;
import com.quatator.data.DataManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionList.Key;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;

import java.io.InputStream;
import java.util.List;

/**
 * Callers supply the DatabaseResourceAgent for the listing, active-user, save and audit
 * operations, so those calls run on the caller's connection. The others take only ids or an
 * ISecurityProfile and obtain their own resources. Deletes and updateFilename take the assistant
 * entry id as an int, while the audit methods take it as an Id. A file can be saved from an
 * InputStream or from a String through the two saveFileAttchment overloads.
 */
public interface IWorkitemAssistantOperationProvider {

    /**
     * Finds all file attachments by work item guid and transaction name.
     * @param dbAgent - DatabaseResourceAgent
     * @param workItemId - Work Item id
     * @param transactionName - String
     *            The transaction name
     * @return list of {@link FileAttachmentEntry}.
     * @throws APException checked exception thrown by method.
     */
    List<FileAttachmentEntry> listFileAttachments(DatabaseResourceAgent dbAgent, int workItemId, String transactionName) throws APException;

    /**
     * Finds all comments by work item guid
     * @param dbAgent - DatabaseResourceAgent
     * @param workitemId - Work Item GUID
     * @return list of {@link CommentEntry}.
     * @throws APException checked exception thrown by method.
     */
    List<CommentEntry> listComments(DatabaseResourceAgent dbAgent, int workitemId) throws APException;

    /**
     * Returns the active users for the given itemId
     * @param dbAgent database resource agent instance
     * @param workItemId get active users for the workitem id
     * @return List of active user
     * @throws APException thrown if operation fails to complete.
     */
    List<ActiveUserEntry> getActiveUsers(DatabaseResourceAgent dbAgent, int workItemId) throws APException;
    
    /**
     * This is used to get WorkitemAssistantData
     * @param workItemId - workItemId
     * @param transactionName - transactionName
     * @param sp - sp
     * @return WorkitemAssistantData 
     * @throws APException - relay exception
     */
    WorkitemAssistantData getWorkitemAssistant(int workItemId, String transactionName, ISecurityProfile sp) throws APException;
    
    /**
     * 
     * @param workItemId -workItemId
     * @param pageId -pageId
     * @param sectionId -sectionId
     * @param commentText -commentText
     * @param transactionName -transactionName
     * @param sp -sp
     * @throws APException - relay exception
     * This method add comments to workassistant
     */
    void addComment(int workItemId, String pageId, String sectionId, String commentText, String transactionName, ISecurityProfile sp)throws APException;
    
    /** 
     * @param dbAgent -dbAgent
     * @param fileAttachment -fileAttachment
     * @param inputFileData -inputFileData
     * @throws APException -relay exception
     * This method add attachments to workassistant
     */
    void saveFileAttchment(DatabaseResourceAgent dbAgent, FileAttachmentEntry fileAttachment, InputStream inputFileData) throws APException;
    
    /**
     * Saves a file attachment whose content is in the file at the given path.
     * @param dbAgent -dbAgent
     * @param fileAttachment -fileAttachment
     * @param filePath -file path
     * @throws APException -relay exception
     */
    void saveFileAttchment(DatabaseResourceAgent dbAgent, FileAttachmentEntry fileAttachment, String filePath) throws APException;
    
    /**
     * 
     * @param workItemAssistantId -workItemAssistantId
     * @param sp -sp
     * @throws APException - relay exception
     * This method deletes the attachments & comments.
     */
    void deleteFileAttachment(int workItemAssistantId, ISecurityProfile sp) throws APException;
    
    /**
     *
     * @param workItemAssistantId -workItemAssistantId
     * @param sp -sp
     * @throws APException - relay exception
     * This method deletes the comments.
     */
    void deleteComment(int workItemAssistantId, ISecurityProfile sp) throws APException;
    
    /**
     * This method updates the filename.
     * @param workItemAssistantId -workItemAssistantId
     * @param fileName - fileName to update
     * @throws APException - relay exception
     */
    void updateFilename(int workItemAssistantId, String fileName) throws APException;
    
    /**
     * This method will audit the deletion of comment
     * @param dbAgent -dbAgent
     * @param sp -sp
     * @param workItemId -workItemId
     * @throws APException - relay exception
     */
    void auditCommentDeletion(DatabaseResourceAgent dbAgent, ISecurityProfile sp, Id workItemId) throws APException;
    
    /**
     * This method will audit the deletion of file
     * @param dbAgent - DatabaseResourceAgent
     * @param sp -sp
     * @param workItemId -workItemId
     * @param description -description
     * @throws APException - relay exception
     */
    void auditFileDeletion(DatabaseResourceAgent dbAgent, ISecurityProfile sp, Id workItemId,
            String description) throws APException;
    
    /** Gets the file types.
     * 
     * @param optionListKeys A list of optionList keys
     * @param dataMgr the datamanager fetch the value for a key
     * @return fileOptionList file types as an OptionList
     * @throws APException checked exception is thrown by method.
     */
    OptionList getFileTypes(List<Key> optionListKeys, DataManager dataMgr) throws APException;
    
}
