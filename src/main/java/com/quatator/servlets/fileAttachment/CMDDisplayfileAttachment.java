package com.quatator.servlets.fileAttachment;

import com.quatator.connector.MessageMap;
import com.quatator.data.IndexManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.fileAttachments.FileAttachment;
import com.quatator.fileAttachments.FileAttachmentManagerFactory;
import com.quatator.fileAttachments.IFileAttachmentManager;
import com.quatator.id.Id;
import com.quatator.servlets.base.APCommandDisplay;
import com.quatator.shared.APException;

import java.io.IOException;
import java.net.SocketException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;

/**
 * This class is used to display the file that has been attached to the record. The record is
 * identified by the current FileAttachmentInfo entry of the data collection. The content type of the file is set based on the stored attachment. The
 * content of the file is retrieved from the table and written to the response output stream.
 *
 *
 */
public class CMDDisplayfileAttachment extends APCommandDisplay {

    ServletOutputStream outputStream = null;

    @Override
    public void process() throws ServletException, IOException {

        if (!runInitialization()) {
            return;
        }

        initHTMLDataContainerWithRequestParameters();

        try {
            executeReadDataAccess();
        } catch (APException apex) {
            LOGGER.severe("process() call caused exception ==> " + apex.getMessage());
            response.reset();
            displayNextPage();
        } finally {
            if (null != outputStream) {
                try {
                    if (!response.isCommitted()) {
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (Exception ignoreIt) {
                }
            }
        }

    }

    /*
     * (non-Javadoc)
     * Reads the current file attachment from the database and writes it to the response.
     */
    @Override
    protected void executeCustomReadDataAccess(final Connection conn) throws APException {
        IFileAttachmentManager fileAttachmentManager = FileAttachmentManagerFactory.create(conn);

        APDataCollection apDataCollection = null;
        apDataCollection = this.dataManager.getAPDataCollection();
        IndexManager indexMgr = dataManager.getIndexManager();
        int[] idArray = indexMgr.getCurrentIdArray("FileAttachmentInfo");

        String fileName = apDataCollection.getElementText("FileAttachmentInfo.AttachmentFilename", idArray);
        String fileKey = apDataCollection.getFieldValue("FileAttachmentInfo.ItemIdInfo.SystemId", idArray, "");

        FileAttachment fileAttachment = new FileAttachment();
        fileAttachment.setFileId(new Id(fileKey));
        fileAttachment.setFileName(fileName);
        fileAttachment.setWorkItemId(controlData.getWorkItemId());

        response.setHeader("Expires", "0");
        response.setBufferSize(10485760);

        try {
            outputStream = response.getOutputStream();
            response.addHeader("Content-Disposition", "attachment; filename=\""
                    + String.valueOf(fileName).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            fileAttachmentManager.getFileAttachment(fileAttachment, controlData, outputStream);
            response.setContentType(fileAttachment.getContentType());
            response.setContentLength((int) fileAttachment.getFileSize());
        } catch (Exception e) {
            // no need to log socket exception or to raise an exception to the caller since additional processing would happen on the client side
            if (isSocketException(e)) {
                return;
            }
            MessageMap reqMessageMap = (MessageMap) request.getAttribute("MESSAGES");
            if (reqMessageMap == null) {
                reqMessageMap = new MessageMap();
            }
            reqMessageMap.addMessage("error", "File Attachment Manager", "Error reading file attachment :" + fileName,
					"Error reading file attachment :" + fileName + " ==> " + e.getMessage());
            request.setAttribute("MESSAGES", reqMessageMap);
            LOGGER.severe("Error reading the file attachment ==> " + e.getMessage());
            throw new APException(e);
        }

    }

    /*
     * (not java-doc)
     *
     * @see com.quatator.servlets.base.APCommandDisplay#determineNextPage()
     */
    @Override
    protected String determineNextPage() {
        return buildNextPageURL(this.page.getId());
    }

    /**
     * Checks whether any of the nested exceptions of the specified exception is of type SocketException
     * @param exception the exception whose causes are inspected
     * @return true if a SocketException is found among the causes
     */
    protected boolean isSocketException(Throwable exception) {
        // walk through the caused throwables
        for (Throwable cause = exception.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof SocketException) {
                return true;
            }
        }
        return false;
    }

}
