/*
 * Handles a work item assistant upload request. For the FileAttachmentAdd action, process builds a
 * FileAttachmentEntry from request parameters and the file at the FILEATTACHMENT_PATH control-data
 * path. It answers with a JSON status if the file is too large or fails isFileTypeValid, and
 * otherwise passes the entry to saveFileAttachment inside one DatabaseResourceAgent transaction.
 * saveFileAttachment stores the attachment, reads the work item and sends the add-attachment
 * e-mail, rolling back on any failure, and process commits only after it returns. getContentType
 * turns the request's content type into a short icon type through FILETYPEMAPPING, using the file
 * name to pick between jpg and jpeg or tif and tiff.
 */
package com.quatator.servlets.base;

import com.quatator.api.workitemassistant.pojo.FileAttachmentEntry;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.email.IEmailProvider;
import com.quatator.email.factory.EmailFactory;
import com.quatator.email.impl.EmailProvider;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.rest.StandardOutputter;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.rest.Status;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.workitemassistant.fileattachment.FileAttachmentManagerFactory;
import com.quatator.workitemassistant.fileattachment.IFileAttachmentManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.ws.rs.core.MediaType;

public class CMDBaseProcessWorkItemAssistant extends APCommandProcess {


    /**
     * Icon types that getContentType refines from the file name's ending, because the content type
     * alone does not separate jpg from jpeg or tif from tiff.
     */
    private static final String ZIP = "zip";
    private static final String XLSX = "xlsx";
    private static final String TIF = "tif";
    private static final String TIFF = "tiff";
    private static final String JPG = "jpg";
    private static final String JPEG = "jpeg";

    /**
     * Read once when the class loads. process rejects an entry whose byte size is strictly
     * greater, so a file of exactly 10240000 bytes passes under the default.
     */
    private static final int MAX_FILE_SIZE_ALLOWED = AppProperties.getAppProperties().getIntProperty("max_file_attachment_size", 10240000);

    /**
     * Mapping of content type to the file type
     */
    protected static final Map<String, String> FILETYPEMAPPING = getFileTypeMap();

    /**
     * Request parameter to delete a file from WI.
     */
    protected static final String FILE_DELETE = "deleteFile";

    /**
     * Permission to delete a file attached to WI.
     */
    protected static final String FILE_DELETE_PERMISSION = "canDeleteWorkItemAssistantAttachedFile";

    /**
     * Generates the map of contentype to file type.
     *
     * @return A map of content type to file icon type.
     */
    private static Map<String, String> getFileTypeMap() {
        // Keys are lowercase MIME subtypes and bare extensions, because getContentType looks up
        // whatever follows the last slash, or the whole lowercased string when there is none. For
        // example, both x-zip-compressed and zip give zip.
        Map<String, String> map = new HashMap<>();
        map.put("msword", "doc");
        map.put("vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        map.put("doc", "doc");
        map.put("docx", "docx");
        map.put("vnd.oasis.opendocument.spreadsheet", "xlsx");
        map.put("vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        map.put("vnd.ms-excel", "xls");
        map.put("xls", "xls");
        map.put("xlsx", "xlsx");
        map.put("plain", "txt");
        map.put("txt", "txt");
        map.put("zip", "zip");
        map.put("x-zip", "zip");
        map.put("x-zip-compressed", "zip");
        map.put("x-png", "png");
        map.put("png", "png");
        map.put("pdf", "pdf");
        map.put("jpg", "jpg");
        map.put("jpeg", "jpeg");
        map.put("pjpeg", "jpeg");
        map.put("gif", "gif");

        map.put("tiff", "tiff");
        map.put("tif", "tif");
        map.put("x-tiff", "tiff");
        map.put("x-tif", "tif");
        return map;
    }

    @Override
    public void process() throws ServletException, IOException {
        // Stops here when base initialization fails, before any parameter or session is read.
        if (!runInitialization()) {
            return;
        }
        String action = requestHelper.getParameterValueFromRequest("ACTION");
        String fileName = requestHelper.getFileName();
        ISecurityProfile securityProfile = SecurityProfileManager.get().acquire(request.getSession());
        // Stays null unless ACTION is FileAttachmentAdd, in which case it is filled and validated
        // before the save below.
        FileAttachmentEntry fileEntry = null;

        try {
        	// When adding a file, first validate and create the POJO
        	if ("FileAttachmentAdd".equals(action)) {
	            // Throws APException when no file exists at FILEATTACHMENT_PATH, which the catch
	            // below turns into a FILTER_ACCESS_ISSUE response.
	            fileEntry = createEntry(securityProfile);

	            // Validate File Size
	            if (fileEntry.getFileSize() > MAX_FILE_SIZE_ALLOWED) {
		            // The size check runs before the type check, so an oversized file of a
		            // rejected type reports FILE_SIZE_ISSUE. In either case nothing reaches the
		            // database.
		            StandardResponseEntity entry = StandardResponseEntity.create(Status.FILE_SIZE_ISSUE);

		            StandardOutputter outputter = new StandardOutputter(MediaType.APPLICATION_JSON_TYPE, response.getWriter(), entry);
		            outputter.render();

	                return;
	            }

	            // Validate File Type
	            if (!isFileTypeValid(getContentType(fileName))) {
	            	// The check receives the icon type from getContentType, such as jpg or other,
	            	// not the raw MIME type.
	            	StandardResponseEntity entry = StandardResponseEntity.create(Status.FILE_INVALID_ISSUE);

	            	StandardOutputter outputter = new StandardOutputter(MediaType.APPLICATION_JSON_TYPE, response.getWriter(), entry);
		            outputter.render();

	                return;
	            }
        	}
        } catch (APException e) {
        	// Returns before the DatabaseResourceAgent is created, so this path has no connection
        	// to close.
        	StandardResponseEntity entry = StandardResponseEntity.create(Status.FILTER_ACCESS_ISSUE, e);

        	StandardOutputter outputter = new StandardOutputter(MediaType.APPLICATION_JSON_TYPE, response.getWriter(), entry);
            outputter.render();

            return;
        }

        // Save the file and render response
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            // saveFileAttachment already rolls back and wraps any failure, so commit is reached
            // only when the insert, the work item read and the e-mail have all succeeded.
            saveFileAttachment(dra, fileEntry, securityProfile);
            dra.commit(this);
            StandardOutputter outputter = new StandardOutputter(MediaType.APPLICATION_JSON_TYPE, response.getWriter());
            outputter.render();
        } catch (APException | SQLException apex) {
            ExceptionLogger.log(apex, CMDBaseProcessWorkItemAssistant.class, "process");
            StandardResponseEntity entry = StandardResponseEntity.create(Status.FILTER_ACCESS_ISSUE, apex);

            StandardOutputter outputter = new StandardOutputter(MediaType.APPLICATION_JSON_TYPE, response.getWriter(), entry);
            outputter.render();
        } finally {
            if (dra != null) { dra.closeDatabaseResources(this); }
        }
    }

    /**
     * Constructs the FileAttachmentEntry entity
     *
     * @param securityProfile
     * @return FileAttachmentEntry
     * @throws APException
     */
    private FileAttachmentEntry createEntry(ISecurityProfile securityProfile) throws APException {
        // These values come straight from the request. Only WORKITEMID is converted, and
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric value, which
        // is not an APException.
        String workItemId = requestHelper.getParameterValueFromRequest("WORKITEMID");
        String pageId = requestHelper.getParameterValueFromRequest("PAGE_NAME");
        String sectionId = requestHelper.getParameterValueFromRequest("SECTION");

        FileAttachmentEntry fileEntry = new FileAttachmentEntry();
        fileEntry.setEnteredBy(securityProfile.getSubject().getLoginId());
        fileEntry.setEnteredByName(securityProfile.getSubject().getUserInfo().getFullName());
        fileEntry.setPageId(pageId);
        fileEntry.setSectionId(sectionId);
        fileEntry.setWorkItemId(Integer.parseInt(workItemId));
        fileEntry.setFileName(requestHelper.getFileName());
        // process calls getContentType with the same file name and request content type, so both
        // calls give the same icon type.
        fileEntry.setContentType(getContentType(requestHelper.getFileName()));
        fileEntry.setTransactionName(requestHelper.getParameterValueFromRequest("TRANSACTION_NAME"));

        String fileType = requestHelper.getParameterValueFromRequest("FILE_TYPE");
        fileEntry.setFileType(fileType);

        // Only the existence and length of the file at this path are used here. saveFileAttachment
        // later passes the same path to insertFileAttachment.
        String filePath = controlData.getStringValue("FILEATTACHMENT_PATH");
        File file = new File(filePath);

        if (!file.exists()) {
            throw new APException("File attachment not available at path : " + filePath);
        }
        // Length in bytes, capped at Integer.MAX_VALUE, which process compares with MAX_FILE_SIZE_ALLOWED.
        fileEntry.setFileSize((int)Math.min(file.length(), Integer.MAX_VALUE));
        return fileEntry;
    }
    
    /**
     * Gives the file icon type derived from the request content type
     *
     * @param fileName
     * @return the file icon type
     */
    protected String getContentType(String fileName) {
        String normalizedFileName = fileName;
        String fileIcon = null;
        // Only the request's content type chooses the icon. The file name matters only for the
        // image types below.
        String contentType = requestHelper.getContentType();
        if (null != contentType) {
            // the return is quite likely 'application/'xxxx or it is "text/" or "image/".
            contentType = contentType.toLowerCase();
            // For example, image/PJPEG becomes pjpeg after the slash, which the map turns into
            // jpeg. A value with no slash, or with the slash at position 0, is looked up whole.
            int index = contentType.lastIndexOf('/');
            if (index > 0) {
                contentType = contentType.substring(index + 1);
            }
            fileIcon = FILETYPEMAPPING.get(contentType);

            // Peek into the file name to determine the type
            if (JPG.equalsIgnoreCase(fileIcon) || JPEG.equalsIgnoreCase(fileIcon) || TIFF.equalsIgnoreCase(fileIcon)
                || TIF.equalsIgnoreCase(fileIcon)) {
                // A request typed image/jpeg for photo.JPG first maps to jpeg, then the lowercased
                // name ending in jpg makes it jpg. A name with neither ending keeps the mapped
                // value.
                normalizedFileName = normalizedFileName.toLowerCase();
                if (normalizedFileName.endsWith(JPEG)) {
                    fileIcon = JPEG;
                } else if (normalizedFileName.endsWith(JPG)) {
                    fileIcon = JPG;
                } else if (normalizedFileName.endsWith(TIFF)) {
                    fileIcon = TIFF;
                } else if (normalizedFileName.endsWith(TIF)) {
                    fileIcon = TIF;
                }
            }
        }
        // Unknown subtypes and a missing content type both give other, so the method never returns
        // null.
        if (null == fileIcon) {
            fileIcon = "other";
        }
        return (fileIcon);
    }

    /**
     * Validates the file type
     *
     * @param contentType
     * @return valid or not
     */
    protected boolean isFileTypeValid(String contentType) {
        // Override it in implementing projects if file types are to be restricted to specific ones
        return true;
    }

    /**
     * Saves the file attachment and sends the notification e-mail.
     *
     * @param dra
     * @param fileEntry
     * @param securityProfile
     * @throws APException
     */
    protected void saveFileAttachment(DatabaseResourceAgent dra, FileAttachmentEntry fileEntry, ISecurityProfile securityProfile)
        throws APException {
        String funcName = "saveFileAttachment";
        PerfObject perfObject = PerfObjectCollector.startNew(funcName);
        try {
            // Save File
            String filePath = controlData.getStringValue("FILEATTACHMENT_PATH");
            // The manager is created on dra, so the rollback below and the commit in process
            // decide whether the insert is kept.
            IFileAttachmentManager workItemAssistantManager = FileAttachmentManagerFactory.create(dra);
            workItemAssistantManager.insertFileAttachment(fileEntry, filePath);

            // Send Email
            IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
            // Reads the work item by the entry's id with the caller's security profile. This is
            // the item passed to the e-mail.
            IWorkItem workItem = workItemManager.read(dra.getConnection(true), new Id(fileEntry.getWorkItemId()), securityProfile);
            IEmailProvider emailProvider = EmailFactory.get().createEmailProvider();
            // Only the EmailProvider implementation receives the security profile; other providers
            // are used as created.
            if (emailProvider instanceof EmailProvider) {
                ((EmailProvider)emailProvider).initialize(securityProfile);
            }

            // Notify about the added attachment
            emailProvider.sendAddFileAttachmentMessage(workItem,
                TransactionDefinitionManager.getTransaction(fileEntry.getTransactionName()),
                fileEntry.getSectionId());

        } catch (Exception apEx) {
            // Any exception, including a failed e-mail after a successful insert, rolls back the
            // whole transaction. It is then rethrown as an APException with a localized message,
            // with the original kept as its cause.
            ExceptionLogger.log(apEx, getClass(), funcName);
            dra.rollback(this);
            IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
            throw new APException(rb.getString("workitemAssistant.fileattachment.error"), apEx);
        } finally {
            perfObject.stop();
        }
    }
}
