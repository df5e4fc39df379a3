package com.quatator.servlets.fileAttachment;

import com.quatator.data.IndexManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.fileAttachments.FileAttachment;
import com.quatator.fileAttachments.FileAttachmentManagerFactory;
import com.quatator.fileAttachments.IFileAttachmentManager;
import com.quatator.id.Id;
import com.quatator.servlets.base.CMDBaseProcessRosterDelete;
import com.quatator.shared.APException;

import java.sql.Connection;

/**
 * This class is used to delete a file attachment from the data collection and
 * then from the database via a call a component to obtain the
 * file key.
 *
 */
public class CMDProcessfileAttachmentDelete extends CMDBaseProcessRosterDelete {

    private FileAttachment fileAttachment;

    /*
     *
     * (not java-doc)
     *
     * Collects the key and name of the current file attachment before it is deleted.
     */
    @Override
    public void executeCustomDataStaging(int dataAccessType) throws APException {
        APDataCollection apDataCollection = dataManager.getAPDataCollection();
        IndexManager indexMgr = dataManager.getIndexManager();
        int[] idArray = indexMgr.getCurrentIdArray("FileAttachmentInfo");

        String fileKey = apDataCollection.getFieldValue("FileAttachmentInfo.ItemIdInfo.SystemId", idArray, "");
        String fileName = apDataCollection.getFieldValue("FileAttachmentInfo.AttachmentFilename", idArray, "");

        this.fileAttachment = new FileAttachment();
        fileAttachment.setFileId(new Id(fileKey));
        fileAttachment.setFileName(fileName);
        fileAttachment.setWorkItemId(controlData.getWorkItemId());
    }

    /*
     *
     * (not java-doc)
     *
     * Deletes the staged file attachment from the database.
     */
    @Override
    public void executeCustomUpdateDataAccess(final int dataAccessType, final Connection dbConnection) throws APException {
        IFileAttachmentManager fileAttachmentManager = FileAttachmentManagerFactory.create(dbConnection);
        fileAttachmentManager.deleteFileAttachment(this.fileAttachment);

    }

}
