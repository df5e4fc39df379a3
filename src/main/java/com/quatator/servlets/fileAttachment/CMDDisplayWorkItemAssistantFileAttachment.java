package com.quatator.servlets.fileAttachment;

import com.quatator.api.workitemassistant.pojo.FileAttachmentEntry;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.workitemassistant.fileattachment.FileAttachmentManagerFactory;
import com.quatator.workitemassistant.fileattachment.IFileAttachmentManager;

import java.io.IOException;
import java.net.SocketException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;

/**
 * This class is used to display the file that has been attached to the record. The record ID must be
 * sent in the request (request parameter 'WI_ASSISTANT_ID'). The content type of the file is set based on the content type field in the table. The
 * content of the file is retrieved from the table and written to the response output stream.
 *
 *
 */
public class CMDDisplayWorkItemAssistantFileAttachment extends APCommand {

    ServletOutputStream outputStream = null;

    @Override
    public void process() throws ServletException, IOException {

        // Verify existing session.
        if (!verifyExistingSession()) {
            return;
        }

        try {
            retrieveFileImage();
        } catch (APException apex) {
            LOGGER.severe("process() call caused exception ==> " + apex.getMessage());
            response.reset();
            displayApplicationErrorPage(apex, null);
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

    /**
     * This method retrieves the file attachment from the data base and writes it to the response.
     * @exception APException
     */
    private void retrieveFileImage() throws APException {

        final String funcName = "executeCustomReadDataAccess";

        // read the attachment that was previously stored
        final String workItemAssistantId = requestHelper.getParameterValueFromRequest("WI_ASSISTANT_ID");

        response.setHeader("Expires", "0");
        int maxFileSize = AppProperties.getAppProperties().getIntProperty("max_file_attachment_size", 10240000);
        response.setBufferSize(maxFileSize);

        PerfObject perfObject = PerfObjectCollector.startNew(funcName);

        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            FileAttachmentEntry workitemAssistant = new FileAttachmentEntry();
            IFileAttachmentManager workItemAssistantManager = FileAttachmentManagerFactory.create(dra);

            //Get the output stream and write to web browser
            outputStream = response.getOutputStream();
            long fileLength = workItemAssistantManager.getFileAttachment(Integer.parseInt(workItemAssistantId), outputStream, workitemAssistant);

            String contentType = workitemAssistant.getContentType();
            String fileName = workitemAssistant.getFileName();

            //Set Response headers
            if ("xls".equalsIgnoreCase(contentType) || "xlsx".equalsIgnoreCase(contentType)) {
                //remove spaces from file name in header

                response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replaceAll("[\\s]", "_") + "\"");
            } else {
                response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
                response.setContentType(contentType);
            }
            response.setDateHeader("Expires", 0);
            response.setContentLength((int) fileLength);

        } catch (Exception e) {
            // no need to log socket exception or to raise an exception to the caller since additional processing would happen on client side
            if (isSocketException(e)) {
                return;
            }

            LOGGER.severe("Error reading the file attachment ==> " + e.getMessage());
            throw new APException(e);
        } finally {
            dra.closeDatabaseResources(this);
            perfObject.stop();
        }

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
