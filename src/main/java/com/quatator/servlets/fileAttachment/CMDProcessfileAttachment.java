package com.quatator.servlets.fileAttachment;

import com.quatator.domXML.APDataCollection;
import com.quatator.fileAttachments.FileAttachment;
import com.quatator.fileAttachments.FileAttachmentManagerFactory;
import com.quatator.fileAttachments.IFileAttachmentManager;
import com.quatator.servlets.base.CMDBaseProcessRoster;
import com.quatator.shared.APException;

import java.sql.Connection;

/**
 * This class is used to add a file attachment to the data collection and then
 * call a component to store the attached file to the database and retrieve the
 * file key. The file key is then stored into the data collection.
 *
 *
 */
public class CMDProcessfileAttachment extends CMDBaseProcessRoster {

    /*
     *
     * (not java-doc)
     *
     * @see
     * com.quatator.servlets.base.CMDBaseProcessRoster#executeCustomUpdateDataAccess(int,
     * java.sql.Connection)
     */
    @Override
    public void executeCustomUpdateDataAccess(int dataAccessType, Connection dbConnection) throws APException {
        if (dataAccessType == 4 || dataAccessType == 5) {
            return;
        }

        IFileAttachmentManager fileAttachmentManager = FileAttachmentManagerFactory.create(dbConnection);

        // create a filelist for attachment insertion
        FileAttachment fileAttachment = new FileAttachment();

        fileAttachment.setWorkItemId(controlData.getIntValue("WORKITEMID"));

        String fieldValue = requestHelper.getFileName();
        fileAttachment.setFileName(fieldValue);

        fieldValue = requestHelper.getContentType();
        fileAttachment.setContentType(fieldValue);

        fieldValue = htmlDataContainer.getStringValue("FileAttachmentInfo.AttachmentTypeCd");
        fileAttachment.setDocumentType(fieldValue);

        fileAttachmentManager.insertFileAttachment(fileAttachment, controlData);

        // store the file attachment data into htmlData.
        APDataCollection apData = dataManager.getAPDataCollection();
        int[] idArray = dataManager.getIndexManager().getCurrentIdArray(page.getDataSource());
        fieldValue = String.valueOf(fileAttachment.getFileId());
        apData.setFieldValue("FileAttachmentInfo.ItemIdInfo.SystemId", idArray, fieldValue);

        // update any file attachments that are using the 'Filename' method of saving attachments to the database
        fixOldFileAttachmentAggregates(fileAttachmentManager, apData, fileAttachment.getWorkItemId());
    }

    /**
     * Checks for file attachment records that are using the old method of identifying file attachments in sapphire xml data files (i.e. 'Filename' based).
     * If an old record is found it is converted to a newer format ('dbkey' based).
     * 
     * @param fileAttachmentManager manages the name of the implemented attachment resource.
     * @param apData the transaction xml data to be processed.
     * @param workItemId work item ID.
     * @exception APException if an unexpected error occurs that prevents this RDA from continuing.
     */
    protected void fixOldFileAttachmentAggregates(IFileAttachmentManager fileAttachmentManager, APDataCollection apData, int workItemId) throws APException {
        // update any old-style file attachment records
        int cnt = apData.getCount("FileAttachmentInfo");
        for (int ix = 0; ix < cnt + 0; ix++) {
            String fileId = apData.getFieldValue("FileAttachmentInfo.ItemIdInfo.SystemId", ix, "");
            if (fileId.length() == 0) {
                // key not defined - this is an 'older' sapphire transaction record. Get the database key based on file name.
                String fileName = apData.getFieldValue("FileAttachmentInfo.AttachmentFilename", ix, "");
                int dbKey = fileAttachmentManager.getFileAttachmentKey(workItemId, fileName);
                if (dbKey < 0) {
                    throw new APException("Unable to update old file attachment record with filekey for workitem = " + workItemId + " and fileName = " + fileName);
                }
                // now set the key value to a field in the data collection
                apData.setFieldValue("FileAttachmentInfo.ItemIdInfo.SystemId", ix, String.valueOf(dbKey));
            }
        }
    }

}
