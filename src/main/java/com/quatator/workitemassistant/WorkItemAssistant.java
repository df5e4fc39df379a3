package com.quatator.workitemassistant;

import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.utils.APDate;
import com.quatator.utils.text.HtmlTransliterator;
import com.quatator.webshared.URLBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class takes care of the individual entries within the WorkItem assistant section.
 *
 */
public class WorkItemAssistant {

    /**
     * commentClass.
     */
    private static String COMMENT_STYLE_CLASS = "commentClass";
    /**
     * fileAttachmentClass.
     */
    private static String FILE_ATTACHMENT_STYLE_CLASS = "fileAttachmentClass";
    /**
     * The WorkItem Id.
     */
    private int workItemId;
    /**
     * The filename
     */
    private String fileName;
    /**
     * The file type
     */
    private String fileType;

    private String contentType;
    /**
     * String pageId;
     */
    private String pageId;
    /**
     * sectionId;
     */
    private String sectionId;
    /**
     * The WorkItem Assistant Id.
     */
    private Id workItemAssistantId;
    /**
     * entered by userid
     */
    private String enteredBy;
    /**
     * comment
     */
    private String comment;
    /**
     * timestamp
     */
    private String timestamp;

    private String enteredByName;

    private String transactionName;

    /** fileDisplayURL **/
    private String fileDisplayURL;

    /** fileSize **/
    private int fileSize;

    /** fileTypeDisplay **/
    private String fileTypeDisplay;

    /** activeUser **/
    private String activeUser;

    /**
     * constructs the fully formed file download URL.
     */
    public void setFileDisplayURL(){
        // Reads workItemAssistantId, workItemId and transactionName as they are now, so set those
        // first. A null workItemAssistantId throws NullPointerException. Later changes to those
        // fields do not rebuild the URL.
        Map<String,Object> extraParameters = new HashMap<>();
        extraParameters.put("WI_ASSISTANT_ID", workItemAssistantId.toString());
        this.fileDisplayURL = URLBuilder.buildFrontServletURL(workItemId,"WorkItemAssistantFileAttachment", null, transactionName, "Display", false, extraParameters);
    }

    /** Get file display URL.
     *
     * @return String fileDisplayURL
     */
    public String getFileDisplayURL(){
        // Null until setFileDisplayURL() has been called.
        return this.fileDisplayURL;
    }

    /**
     * Get the class to use for the display thread.
     * @return String
     */
    public String getDisplayClass(){
        // Any non-null comment, even an empty one, marks the entry as a comment. File attachment
        // entries are recognised only by a null comment.
        if (this.comment != null){
            return COMMENT_STYLE_CLASS;
        }
        return FILE_ATTACHMENT_STYLE_CLASS;
    }

    /**
     * Get timestamp
     * @return String timestamp
     */
    public String getTimestamp(){
        return timestamp;
    }

    public String getEnteredByName() {
        return enteredByName;
    }

    public void setEnteredByName(String enteredByName) {
        this.enteredByName = enteredByName;
    }

    /**
     * @param workItemId new WorkItem id
     */
    public void setWorkItemId(int workItemId){
        this.workItemId = workItemId;
    }

    /**
     * @return WorkItem id value
     */
    public int getWorkItemId(){
        return this.workItemId;
    }

    /**
     * @return file Name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets fileName
     * @param fileName -fileName
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @param fileType the fileType to set
     */
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * @return the fileType
     */
    public String getFileType() {
        return fileType;
    }

    /**
     * @param sectionId the sectionId to set
     */
    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    /**
     * @return the sectionId
     */
    public String getSectionId() {
        return sectionId;
    }

    /**
     * @return the pageId
     */
    public String getPageId() {
        return pageId;
    }

    /**
     * @param pageId the pageId to set
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * @param id new workItemAssistantId id
     */
    public void setWorkItemAssistantId(Id id){
        this.workItemAssistantId = id;
    }

    /**
     * @return the WorkItem Assistant Id for this entry
     */
    public Id getWorkItemAssistantId(){
        return this.workItemAssistantId;
    }

    public String getId() {
        // Throws NullPointerException if no workItemAssistantId has been set.
        return workItemAssistantId.toString();
    }

    /**
     * returns the entered by user id
     * @return the entered by user id
     */
    public String getEnteredBy() {
        return enteredBy;
    }

    /**
     * Sets the entered by user id
     * @param enteredBy The entered by user Id.
     */
    public void setEnteredBy(String enteredBy) {
        this.enteredBy = enteredBy;
    }

    /**
     * Returns the comment
     * @return comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * Returns the encoded version of the comment
     * @return comment
     */
    public String getDisplayComment() {
        // HTML-encoded for display; getComment() still returns the raw text.
        return HtmlTransliterator.encode(comment);
    }

    /**
     * Sets the comment
     * @param comment The comment
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Sets the time stamp value
     * @param apDate - timestamp
     */
    public void setTimestamp(APDate apDate) {
        // Stored as a localized string at the moment of the call, not as a date, so the display
        // form is fixed here.
        this.timestamp= apDate.getLocalizedDateTime();
    }

    /**
     * Returns the contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Sets the content type
     * @param contentType The content type
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Returns the transactionName
     */
    public String getTransactionName() {
        return transactionName;
    }

    /**
     * Sets the transaction name
     * @param transactionName The transaction name
     */
    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }

    public void setFileSize(int size) {
        this.fileSize = size;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getFileTypeDisplay() {
    	return fileTypeDisplay;
    }

    public void setFileTypeDisplay(String fileTypeDisplay) {
        this.fileTypeDisplay = fileTypeDisplay;
    }

    @Override
    public String toString()
    {
        // The string form is the JSON produced by getJSONObject().
        return getJSONObject().toString();
    }

    /**
     * returns WorkItem as {@link JSONObject}
     * @return workItem json object
     */
    public JSONObject getJSONObject()
    {
        JSONObject jsonOutput = new JSONObject();

        try{
            jsonOutput.put("fileTypeDisplay", getFileTypeDisplay());
            jsonOutput.put("fileSize", getFileSize());
            // Holds null unless setFileDisplayURL() ran before this call.
            jsonOutput.put("fileDisplayURL", getFileDisplayURL());
            jsonOutput.put("transactionName", getTransactionName());
            jsonOutput.put("enteredByName", getEnteredByName());
            jsonOutput.put("timestamp", getTimestamp());
            jsonOutput.put("sectionId", getSectionId());
            jsonOutput.put("comment", getComment());
            jsonOutput.put("enteredBy", getEnteredBy());
            // Needs workItemAssistantId set. The resulting NullPointerException is not a
            // JSONException, so the catch below does not stop it.
            jsonOutput.put("workItemAssistantId", getWorkItemAssistantId().intValue());
            jsonOutput.put("pageId", getPageId());
            jsonOutput.put("contentType", getContentType());
            jsonOutput.put("fileType", getFileType());
            jsonOutput.put("fileName", getFileName());
            jsonOutput.put("workItemId", getWorkItemId());
        }
        catch(JSONException e)
        {
            // On a JSONException the object is returned with only the keys added before the
            // failure.
            ExceptionLogger.log(e, WorkItemAssistant.class, "toJSONString");
        }
        return jsonOutput;
    }

    public String getActiveUser(){
    	return activeUser;
    }

    public void setActiveUser(String activeUser){
		this.activeUser = activeUser;
    }

}
