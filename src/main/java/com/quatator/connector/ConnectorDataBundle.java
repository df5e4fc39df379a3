package com.quatator.connector;

import com.quatator.data.DataManager;
import com.quatator.data.apdata.CollectionProcessor;
import com.quatator.domXML.APDataCollection;
import com.quatator.pagebuilder.Page;
import com.quatator.security.http.SecureFileAttachmentInfo;
import com.quatator.servlets.base.APCommand;
import com.quatator.servlets.base.RequestHelper;
import com.quatator.webshared.APSession;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * String-keyed bag of request objects for connectors. The getters cast what is stored, so putting
 * a value of the wrong type under a key makes that getter throw ClassCastException.
 */
public class ConnectorDataBundle extends HashMap<String, Object> {

	private static final long serialVersionUID = 4875539301916535012L;

	private static final String APCOMMAND = "APCOMMAND";
	private static final String METHOD = "METHOD";
	private static final String EDIT = "EDIT";
	private static final String COPY = "COPY";
	private static final String RECOVER = "RECOVER";
	private static final String DELETE = "DELETE";
	private static final String UPLOAD = "UPLOAD";
	private static final String CONNECTOR_SCOPE_FILTER = "CONNECTOR_SCOPE_FILTER";
	/** Outbound attachment storage */
	public static final String ATTACHMENTS = "ATTACHMENTS";

	public ConnectorDataBundle() {
		super();
	}

	/**
	 * This is a shallow copy: both bundles share the same stored objects, including the bad-field
	 * and attachment lists.
	 */
	public ConnectorDataBundle(ConnectorDataBundle src) {
		super(src);
	}
	
	public ConnectorDataBundle(APCommand apCommand, int dataAccessType) {
		super();
		initialize(apCommand, dataAccessType);
	}

	/**
	 * The keys written here must match the literals the getters read. Mode flags are stored as
	 * strings so that parseBoolean can read them.
	 */
	public void initialize(APCommand apCommand, int dataAccessType) {
		DataManager dataManager = apCommand.getDataManager();
		CollectionProcessor collectionProcessor = dataManager.getDataCollectionProcessor();
		put("APDATACOLLECTION", collectionProcessor.getAPDataCollection());
		put("APSESSION", apCommand.getSession());
		put("CONTROL_DATA", apCommand.getControlData());
		put("HTML_DATA_CONTAINER", apCommand.getHTMLDataContainer());
		put("HTTP_SERVLET_REQUEST", apCommand.getRequest());
		put("PAGE", apCommand.getPage());
		put("DATA_ACCESS_TYPE", dataAccessType);
		put("APCOMMAND", apCommand);
		RequestHelper requestHelper = apCommand.getRequestHelper();
		String method = requestHelper.getParameterValueFromRequest("METHOD");
		// FIRST_TIME is stored in its string form, because isFirstTime casts the value to String.
		String firstTime = apCommand.getControlData().getFlag("FIRST_TIME", false).toString();
		String edit = requestHelper.getParameterValueFromRequest("EDIT");
		String copy = requestHelper.getParameterValueFromRequest("COPY");
		String recover = requestHelper.getParameterValueFromRequest("RECOVER");
		String delete = requestHelper.getParameterValueFromRequest("DELETE");
		put("METHOD", method);
		put("FIRST_TIME", firstTime);
		put("EDIT", edit);
		put("COPY", copy);
		put("RECOVER", recover);
		put("DELETE", delete);
		// This replaces any attachment list already present, so calling initialize again discards
		// earlier attachments.
		put(ATTACHMENTS, new ArrayList<SecureFileAttachmentInfo>());
	}

	public APCommand getAPCommand() {
		return (APCommand)get(APCOMMAND);
	}

	public DataManager getDataManager() {
		APCommand apCommand = getAPCommand();
		return apCommand.getDataManager();
	}

	public APDataCollection getDataCollection() {
		return (APDataCollection)get("APDATACOLLECTION");
	}

	public ControlData getControlData() {
		return (ControlData)get("CONTROL_DATA");
	}

	public APSession getSession() {
		return (APSession)get("APSESSION");
	}

	public HttpServletRequest getRequest() {
		return (HttpServletRequest)get("HTTP_SERVLET_REQUEST");
	}

	public HTMLDataContainer getHTMLDataContainer() {
		return (HTMLDataContainer)get("HTML_DATA_CONTAINER");
	}

	public Page getPage() {
		return (Page)get("PAGE");
	}

	public String getMethod() {
		return (String)get(METHOD);
	}

	/**
	 * A missing key reads as false. Only a case-insensitive "true" reads as true. A non-String
	 * value under the key throws ClassCastException.
	 */
	private boolean parseBoolean(String key) {
		String firstTime = (String)get(key);
		if (firstTime == null) {
			return false;
		}
		return Boolean.parseBoolean(firstTime);
	}

	public boolean isFirstTime() {
		return parseBoolean("FIRST_TIME");
	}

	/**
	 * Returns true if the transaction has been invoked as a copy
	 * 
	 * @return true if the invocation was a copy mode invocation, otherwise
	 * 	false
	 */
	public boolean isCopyMode() {
		return parseBoolean(COPY);
	}

	/**
	 * Returns true if the transaction has been invoked as an edit
	 * 
	 * @return true if the invocation was an edit mode invocation, otherwise
	 * 	false 
	 */
	public boolean isEditMode() {
		return parseBoolean(EDIT);
	}

	/**
	 * Returns true if the transaction has been invoked as a delete
	 * 
	 * @return true if the invocation was a delete mode invocation, otherwise
	 * 	false 
	 */
	public boolean isDeleteMode() {
		return parseBoolean(DELETE);
	}

	public boolean isRecoverMode() {
		return parseBoolean(RECOVER);
	}

	/**
	 * Returns true if the upload flag is set in this bundle.
	 * 
	 * @return true if the upload flag is set to true, otherwise false
	 */
	public boolean isUploadWriterMode() {
		// initialize never sets UPLOAD, so this is false unless a caller stores the string "true".
		return parseBoolean(UPLOAD);
	}

	/**
	 * When no list is stored, a fresh one is returned. It is kept only if addIfNotThere is true,
	 * so adding to a list from getBadFields() alone is lost.
	 */
	public List<String> getBadFields(boolean addIfNotThere) {
		List<String> badFields = (List<String>)get("BAD_FIELDS_LIST");
		if (badFields == null) {
			badFields = new ArrayList<String>();
			if (addIfNotThere) {
				updateBadFields(badFields);   
			}
		}
		return badFields;
	}

	public List<String> getBadFields() {
		return getBadFields(false);
	}

	public boolean hasBadFields() {
		List<String> badFields = getBadFields(false);
		return !badFields.isEmpty();
	}

	/**
	 * The list is stored on first use. Duplicate ids are not filtered.
	 */
	public List<String> addBadField(String fieldId) {
		List<String> badFields = getBadFields(true);
		badFields.add(fieldId);
		return badFields;
	}

	public void updateBadFields(List<String> badFields) {
		this.put("BAD_FIELDS_LIST", badFields);
	}

	public Integer getDataAccessType() {
		return (Integer)get("DATA_ACCESS_TYPE");
	}

	/**
	 * Establishes a filter that limits connector processing to the connectors whose scope permits processing
	 *
	 * @param filter a ConnectorScope object.
	 */
	public void setConnectorScopeFilter(ConnectorScope filter) {
	    this.put(CONNECTOR_SCOPE_FILTER, (Object)filter);
	}

	/**
	 * Falls back to defaultFilter when no filter has been set.
	 */
	public ConnectorScope getConnectorScopeFilter(ConnectorScope defaultFilter) {
	    ConnectorScope filter = (ConnectorScope)this.get(CONNECTOR_SCOPE_FILTER);
	    if (filter != null) {
	        return filter;
	    }
	    return defaultFilter;
	}

	/**
	 * Adds an attachment to the list of outbound attachments.
	 * 
	 * @param attachment the attachment to add
	 */
	public void addAttachment(SecureFileAttachmentInfo attachment) {
	    // The list is created on demand so that bundles built without initialize can still collect
	    // attachments.
	    List<SecureFileAttachmentInfo> attachments = (List<SecureFileAttachmentInfo>)this.get(ATTACHMENTS);
	    if (attachments == null) {
	        attachments = new ArrayList<SecureFileAttachmentInfo>();
	        this.put(ATTACHMENTS, attachments);
	    }
	    attachments.add(attachment);
	}

	/**
	 * Returns null if initialize was not called and nothing has been added yet.
	 */
	public List<SecureFileAttachmentInfo> getAttachments() {
        return (List<SecureFileAttachmentInfo>)this.get(ATTACHMENTS);
	}

}
