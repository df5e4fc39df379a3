/*
 * Shared keys, labels and numeric codes for the web layer, kept as interface fields so that
 * classes can read them by name or by implementing the interface. Most are string keys whose value
 * echoes their own name, and the int groups are small sets of codes compared by value. URLBuilder
 * reads several of them when it writes front-servlet query strings, so changing those values
 * changes the parameter names in generated links. Every field is public, static and final whether
 * or not the modifiers are written.
 */
package com.quatator.webshared;

public interface IWebsharedConstants
{
    String AP_CPPLobIndicators = "AP_CPPLobIndicators";
    
    /**
     * Codes for how a work item came to exist, one for uploaded and one for manual, compared by
     * value.
     */
    int UPLOADED_WORK_ITEM = 1;
    
    int MANUAL_WORK_ITEM = 2;
    
    String UPLOAD_SITUATION = "UPLOAD_SITUATION";
    
    String APSESSION = "APSESSION";
    
    String APSESSIONID = "APSESSIONID";
    
    String CONTROL_DATA = "CONTROL_DATA";
    
    String HTML_DATA_CONTAINER = "HTML_DATA_CONTAINER";
    
    String MESSAGES = "MESSAGES";
    
    String REDISPLAY_PAGE_WITH_ERRORS = "REDISPLAY_PAGE_WITH_ERRORS";
    
    String YES = "YES";
    
    String HTTP_SERVLET_REQUEST ="HTTP_SERVLET_REQUEST";

    String DATABASE_CONNECTION_TYPE = "DATABASE_CONNECTION_TYPE";
    
    /**
     * Codes for how a database connection is obtained, either by JNDI lookup or by direct JDBC.
     */
    int GET_CONNECTION_BY_JNDI 	= 1;
    
    int GET_CONNECTION_BY_JDBC 	= 2;

    /**
     * Boxed copies of the two connection codes, for maps or attributes that need an Integer rather
     * than an int.
     */
    Integer GET_CONNECTION_BY_JNDI_INTEGER 	= IWebsharedConstants.GET_CONNECTION_BY_JNDI;

    Integer GET_CONNECTION_BY_JDBC_INTEGER 	= IWebsharedConstants.GET_CONNECTION_BY_JDBC;
    
	String DEFAULT_DATA_COLLECTION 	= "DEFAULT_DATA_COLLECTION"; 
	
    String APDATACOLLECTION = "APDATACOLLECTION";
    
    String DATAMANAGER     			= "DATAMANAGER";
    
    String CURRENT_BASE_ELEMENT = "CURRENT_BASE_ELEMENT";
    
    String USERID = "USERID";
    
    String PASSWORD = "PASSWORD";
    
	String ROLEID 		= "ROLEID";

	String USERGROUPID 	= "USERGROUPID";    
    
    String CUSTOMFIELDS = "CUSTOMFIELDS";
    
    String WORKITEMID = "WORKITEMID";

    String WI_ASSISTANT_ID = "WI_ASSISTANT_ID";
    
    String WORKITEMTYPE = "WORKITEMTYPE";
    
    String RELATEDACCOUNT  = "RELATEDACCOUNT";

    /**
     * Mixed-case key, distinct from the upper-case WORKITEMID above, so the two must not be
     * swapped.
     */
    String WORKITEMID_KEYNAME       = "WorkItemId";
    
	/**
	 * Kinds of data access, numbered 1 to 7; the values must stay distinct because code compares
	 * them by number.
	 */
	int DATA_ACCESS_TYPE_INSERT 			= 1;
	
	int DATA_ACCESS_TYPE_UPDATE 			= 2;
	
	int DATA_ACCESS_TYPE_DELETE 			= 3;
	
	int DATA_ACCESS_TYPE_READ 				= 4;

	int DATA_ACCESS_NO_CHANGE				= 5;
	
	int DATA_ACCESS_TYPE_RECOVER 			= 6;
	
	int DATA_ACCESS_TYPE_SAVE_DEFAULTS 		= 7;
	
	String DATA_ACCESS_TYPE = "DATA_ACCESS_TYPE";	
	
    /**
     * Action and button labels; several contain spaces or mixed case, so they must match the
     * submitted text exactly.
     */
    String SAVE = "Save";    
    
    String CANCEL = "Cancel";    
    
    String NEXT = "NEXT";       
    
    String SAVE_AND_EXIT = "Save and Exit";    	    
    
    String CONTINUE = "Continue";
    
    String ADD = "Add";
    
    String FINISH = "Finish";
    
    String CANCEL_CREATE = "CancelCreate";    
    
    String SUMMARY_UPDATE = "SummaryUpdate";
    
    String APPLY_DEFAULTS = "ApplyDefaults";
    
    String CONVERT_TO_APPLICATION = "ConvertToApplication";
    
    String SAVE_TO_DEFAULTS = "SaveToDefaults";
    
    String DELETE_DEFAULTS = "DeleteDefaults";
       
    String RENAME_DEFAULTS = "RenameDefaults";   
    
    String FAST_FORWARD = "FastForward";

    String AUTO_SAVE = "AutoSave";

	String AUTO_SAVE_EXIT = "AutoSaveExit";

	String AUTO_SAVE_SAVE = "AutoSaveSave";    

    String DEFAULTS_ITEM_ID = "DefaultsItemId";
    
    String DEFAULTS_ITEM_NAME = "DefaultsItemName";
    
	String SAVE_AND_EXIT_NEXT_PAGE = "SAVE_AND_EXIT_NEXT_PAGE";
    
	/**
	 * Literal placeholder text in ${...} form; the braces and dollar sign are part of the value.
	 */
	String INTEGRATION_APPLICATION_ROOT_MARKER = "${INTEGRATION_APPLICATION_ROOT}";
	
	String RETURN_TO_PAGE = "RETURN_TO_PAGE";

	String IS_NEW_WORKITEM = "IS_NEW_WORKITEM";

	String GUID_PARAMETER_NAME = "ConversionGUID";
	
	String IS_SAVE_OR_SAVE_EXIT = "IS_SAVE_OR_SAVE_EXIT";
	
	String BAD_FIELDS_LIST = "BAD_FIELDS_LIST";
	
	String POLICY_NUMBER_NAME = "POLICY_NUMBER";
	
	String LOB_NAME = "LOB";
	
	String TRANSACTION_EFFECTIVE_DATE_NAME = "TRANSACTION_EFFECTIVE_DATE";
	
	/**
	 * Transaction type names, followed by two sub-type names for CPP and MONO.
	 */
	String ENDORSEMENT_TRANSACTION_TYPE = "ENDORSEMENT";
	
	String RENEWAL_TRANSACTION_TYPE = "RENEWAL";
	
	String REISSUE_TRANSACTION_TYPE = "REISSUE";
	
	String NEW_BUSINESS_TRANSACTION_TYPE = "NEW_BUSINESS";
	
	String QUICK_QUOTE_TRANSACTION_TYPE = "QUICK_QUOTE";
	
	String INTERVIEW_TRANSACTION_TYPE = "INTERVIEW";

	String ACCOUNT_TRANSACTION_TYPE = "ACCOUNT";	
	
	String CLAIM_TRANSACTION_TYPE = "CLAIM";	
		
	String CPP_TRANSACTION_SUB_TYPE = "CPP";
	
	String MONO_TRANSACTION_SUB_TYPE = "MONO";
	
	String SAVED_ATTRIBUTE_NAME = "saved";

	String ACTION_CODE_ATTRIBUTE_NAME = "action_code";
	
	String PREVALIDATE_MODE_ON = "preValidatorModeOn";
	
	String FORCE_VIEW_ON_UPLOAD = "FORCE_VIEW_ON_UPLOAD";
	
	/**
	 * Boolean constants that shadow the names of the Boolean class fields inside any implementing
	 * class.
	 */
	Boolean FALSE = Boolean.FALSE;
	
	Boolean TRUE = Boolean.TRUE;
	
	String AMS_ID = "AMS_ID";
	
	String FIRST_TIME = "FIRST_TIME";
	
	String FIRST_TIME_EXPLICITY_SET_FROM_REQUEST = "FIRST_TIME_EXPLICITY_SET_FROM_REQUEST";
	
	String PRECONDITIONS_UPDATED_FLAG = "PRECONDITIONS_UPDATED_FLAG";
	
	String IS_DATA_AVAILABLE = "IS_DATA_AVAILABLE";
	
	/**
	 * Read from the system property once, when the interface is initialized, so the value depends
	 * on the running platform, for example "\n" or "\r\n".
	 */
	String LINE_BREAK = System.getProperty("line.separator");
	
	String TAB = "\t";
	
	String APPLYING_DEFAULTS_ACTIVE = "APPLYING_DEFAULTS_ACTIVE";
	
	/**
	 * The explicit modifiers here and below change nothing, since interface fields are implicitly
	 * public static final.
	 */
	public static final String TRANSACTION_VALIDATION_REPORT = "TRANSACTION_VALIDATION_REPORT";
	
	public static final String TRANSACTION_CORRECTION_REPORT = "TRANSACTION_CORRECTION_REPORT";
	
	public static final String DEFAULTS_CONTEXT = "DEFAULTS_CONTEXT";
	
	public static final String FAST_FORWARD_TO = "FAST_FORWARD_TO";
	
	public static final String FIRST_TIME_DISPLAY = "FIRST_TIME_DISPLAY";
	
	public static final String IS_IN_IPDTR_CALL = "IS_IN_IPDTR_CALL";	
	
	public static final String LAST_ACTION = "LAST_ACTION";
	
	public static final String FROMLIGHTBOX = "FROMLIGHTBOX";
	
	public static final String LAST_ACTION_MESSAGE = "LAST_ACTION_MESSAGE";
	
	public static final String SUPPORTS_FIELDHELPER_TABBING = "SUPPORTS_FIELDHELPER_TABBING";
	
	/**
	 * Sent as a query parameter by URLBuilder.buildURLforMenuHyperLink with the value true on a
	 * first visit.
	 */
	public static final String TRANSACTIONSTARTPOINT = "TRANSACTIONSTARTPOINT";

	public static final String CONNECTORS_RAN = "CONNECTORS_RAN";
	
	public static final String CONNECTORS_STOPPED = "CONNECTORS_STOPPED";
	
	public static final String CONNECTORS_ABORTED_DUE_TO_ERROR = "CONNECTORS_ABORTED_DUE_TO_ERROR";
	
	public static final String IN_ROSTER_DISPLAY_MODE = "IN_ROSTER_DISPLAY_MODE";
	
	public static final String IN_DISPLAY_MODE = "IN_DISPLAY_MODE";		

	public static final String HASH = "HASH";
	
	public static final String WORKITEM = "WORKITEM";
	
	/**
	 * Lower-case keys in this group name settings, not session attributes, and their text must
	 * match the setting names.
	 */
	public static final String AUTO_SAVE_INTERVAL = "auto_save_interval";
	
	public static final String USE_AUTO_SAVE_ON_SAVE = "use_auto_save_on_save";
	
	public static final String AUTO_SAVE_SUPPORTED = "auto_save_supported";
	
    String FILEATTACHMENT_KEYNAME = "FileAttachmentId";
	
	public static final String FILEATTACHMENT_PATH = "FILEATTACHMENT_PATH";

	public static final String FILE_ATTACHMENT_CACHE_DIRECTORY = "fileattachment_cache_directory";
	
	public static final String WORKITEM_ASSISTANTS_FILE_ATTACHMENT_ADD = "FileAttachmentAdd";
	
	public static final String COMMENT_ADD = "addComment";
	
	public static final String LIST_WORKITEM_ASSISTANTS= "getWorkItemAssistants";
	
	public static final String UPDATE_WORKITEM_ASSISTANTS= "updateWorkItemAssistant";
	
    String WORKITEM_ASSISTANT_COMMENTS_KEYNAME = "WIAssistantComments";
    
    String WORKITEM_ASSISTANT_FILE_ATTACHMENT_KEYNAME = "WIAssistantFileAttachment";
	
	public static final String MAX_FILE_ATTACHMENT_SIZE = "max_file_attachment_size";
    
	public static final String WORKITEM_ASSISTANT = "WorkItemAssistant";
	
	public static final String WORKITEM_LOCK = "WorkItemLock";
	
	public static final String WORKITEM_ASSISTANT_SUPPORTED = "workitem_assistant_supported";
	
	public static final String CLIENT_UPDATE_INTERVAL = "client_update_interval";

	public static final String CLIENT_UPDATE_MAX_TIMEOUT = "client_update_timeout";
	
	public static final String WORK_ITEM_ASSISTANT_DISPLAY ="work_item_assistant_display";

	String WORK_ITEM_ASSISTANT_JSON = "work_item_assistant_json";
	
	String USER_TRACKER = "userTracker";

	String REQUEST_HELPER = "requestHelper";

	String TRANSACTION_VALIDATION_TRACKING_RECORD= "tv_tracking_record";
	
	String FILTER_XML = "FILTER_XML";
	
	/**
	 * Numeric ids of code lists, spaced by hundreds; they are plain ints with no ordering rule
	 * among them.
	 */
	public static final int TRANSACTION_TYPE_CODE_LIST_ID = 100;
	
	public static final int LOB_TYPE_CODE_LIST_ID = 200;
	
	public static final int AUDIT_CODE_LIST_ID = 300;
	
	String PORTAL_CONTEXT_URL = "my_portal_app";

	
	/**
	 * The name is used exactly as written; its value "Timeline" is the text that counts.
	 */
	public static final String TIEMLINE_COMMAND = "Timeline";
	
	String TURNSTILE_ERROR_MESSAGE = "Turnstile_Error";
	
	/**
	 * URLBuilder writes this as the parameter name carrying the method, for example
	 * METHOD=Display.
	 */
	String METHOD = "METHOD";
	
	String UPLOAD = "UPLOAD";
	
	String DEFER_INDEX_MANAGEMENT_DERIVATION = "DEFER_INDEX_MANAGEMENT_DERIVATION";
	
	String DATA_CHANGED = "DATA_CHANGED";
	
	String WORKITEM_STATUS_CHANGED="WORKITEM_STATUS_CHANGED";
	
	String ACCOUNT_UPLOAD = "AccountUpload";
	
	String UPLOAD_ACCOUNT_INFO = "AccountUploadInfo";

	/**
	 * Default cache location: the parent is the current working directory and the subdirectory
	 * name is appended to it.
	 */
	String DEFAULT_CACHE_PARENT_PATH = "./";
	
	String DEFAULT_CACHE_DIRECTORY = "fileattachment_cache";
	
	String IGNORE_INDEX_STATE = "IGNORE_INDEX_STATE";
	
	String VERSION = "version";
	
	String LAUNCH_WORK_ITEM_URI = "LaunchWorkItem";
	
	String DISPLAY_REPORTS_URI = "DisplayReports";

	/**
	 * URLBuilder.buildFrontServletURL starts each URL with this value, optionally preceded by a
	 * slash.
	 */
	String FRONT_SERVLET_URI = "FrontServlet";

	String WORK_ITEM_SERVLET_URI = "WorkItemServlet";

	String WORK_ITEM_ACTION_URI = "WorkItemAction";
	
	String DISPLAY_WORK_IN_PROGRESS_URI = "DisplayWorkInProgress";
	
	String DISPLAY_WORK_IN_PROGRESS_AS_JSON_URI = "DisplayWorkInProgressAsJSON";

	public static final String TRANSACTION_TYPE_ENDORSE_TRANSACTION_ID = "EndorseTransactionId";
	
	public static final String WORKITEMCREATORINFO  = "WORKITEMCREATORINFO";
	
	/**
	 * The value starts with a space, and that space counts in any comparison or concatenation.
	 */
	String DOWNFILL_VALIDATION = " dfval";
	
	public static final String APPLY_MY_DEFAULT_TO_INITAL_EXCLUDE_PAGE_AND_FIELDS = "apply_my_default_to_initial_exclude_pages_and_fields";
	
}
