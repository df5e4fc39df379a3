package com.quatator.fileAttachments;

import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.model.IWorkItem;

import java.io.OutputStream;
import java.util.List;

/**
 * Interface for managing file attachments.
 */
public interface IFileAttachmentManager
{
    /**
     * Inserts a new file attachment into the file attachment table.
     * @param fileAttachment the file attachment to insert.
     * @param controlData the control data.  The following properties are
     * recognized:
     * <br><table border=1>
     * <tr><td>Property Name</td><td>Means</td></tr>
     * <tr><td>USERID</td><td>The user recorded as the last updater.</td></tr>
     * <tr><td>FILEATTACHMENT_PATH</td><td>The path of the FIS that represents the file attachment.</td></tr>
     * </table>
     * @throws APException
     */
    void insertFileAttachment(FileAttachment   fileAttachment,
                                                          ControlData    controlData) throws APException;

    
    /**
     * Gets the file attachment represented by the fileAttachment parameter
     * and writes the output to the provided output stream.
     * @param fileAttachment - the file attachment. If <code>fileAttachment.fileId</code> is not
     * valid, then its work item id and file name are used to find the attachment.
     * @param controlData - the control data.
     * @param attachmentOutputStream - the output stream to write into
     * @throws APException
     */
    void getFileAttachment(FileAttachment fileAttachment,
                                                       ControlData    controlData,
                                                       OutputStream attachmentOutputStream) throws APException;

    /**
     * Removes a file attachment from the file attachment table.
     * @param fileAttachment the file attachment to remove.
     * @throws APException
     */
    void deleteFileAttachment(FileAttachment fileAttachment) throws APException;
    
    /**
     * Obtains a list of file attachments associated with the current work item id.
     * @param controlData the control data, the need to contain the following property
     * <br><table border=1>
     * <tr><td>Property Name</td><td>Means</td></tr>
     * <tr><td>WORKITEMID</td><td>The work item associated with this attachment.</td></tr>
     * </table>
     * @throws APException
     */
    void loadFileAttachmentsRoster(ControlData controlData) throws APException;
    
    /**
     * Get the roster of file attachments.
     * @return the roster of file attachments.
     */
    List<FileAttachment> getFileAttachmentRoster();
    
    /**
     * Gets file attachment key for a given fileName.
     * @param workItemId - the work item id.
     * @param fileName - the filename to search for.
     * @return - the key or -1 if not found.
     * @throws APException
     */
    int getFileAttachmentKey(int workItemId, String fileName) throws APException;
    
    /**
     * Copy file attachments from the source work item to the target work item.
     * @param sourceWorkItem the source work item.
     * @param targetWorkItem the target work item.
     * @throws APException
     */
    void copyFileAttachments(IWorkItem  sourceWorkItem,
                                                         IWorkItem  targetWorkItem,
                                                         ISecurityProfile securityProfile) throws APException;
    
}
