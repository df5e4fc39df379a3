package com.quatator.servlets.base;

import com.quatator.logging.ExceptionLogger;
import com.quatator.security.http.SecureFileAttachmentInfo;
import com.quatator.security.http.SecureHttpRequest;
import com.quatator.security.http.SecureHttpRequestParser;
import com.quatator.shared.APException;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.text.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadException;

/**
 * This class is used in various servlets or other helper classes for all AP
 * applications.  This class derives information from HTTP request which will be
 * used to create or change model objects and process information.
 */
public class RequestHelper {

  private static final String COM_QUATATOR_SERVLETS_BASE_CMD_BASE_PROCESS_AUTO_SAVE = "com.quatator.servlets.base.CMDBaseProcessAutoSave";
  
  private static final String TRUE = Boolean.TRUE.toString();

  private static final String PROCESS = "Process";

  private static final String DISPLAY = "Display";

  private final HttpServletRequest request;

  private final boolean multiPartFormDataSituation;

  private final SecureFileAttachmentInfo secureFileAttachmentInfo;

  private boolean firstTimeParameterValue;

  private boolean firstTimeParameterSet;

  private boolean editParameterSet;

  private boolean deleteParameterSet;

  private boolean copyParameterSet;

  private boolean recoverParameterSet;

  private boolean viewParameterSet;

  private String transactionName;

  private String pageName;

  private String method;

  private String action;

  private String commandClassName;

  private static Map<String, String> setupSpecialRecongnizedActions() {
    final Map<String, String> specialActions = new HashMap<String, String>();
    specialActions.put("SaveToDefaults",
        "com.quatator.servlets.base.CMDBaseProcessSaveToDefaults");
    specialActions.put("ApplyDefaults",
        "com.quatator.servlets.base.CMDBaseProcessApplyDefaults");
    specialActions.put("ConvertToApplication",
        "com.quatator.servlets.base.CMDBaseProcessConvertToApplication");
    specialActions.put("DeleteDefaults",
        "com.quatator.servlets.base.CMDBaseProcessDeleteDefaults");
    specialActions.put("RenameDefaults",
        "com.quatator.servlets.base.CMDBaseProcessRenameDefaults");
    // These three actions all share one auto-save command class.
    specialActions.put("AutoSave", COM_QUATATOR_SERVLETS_BASE_CMD_BASE_PROCESS_AUTO_SAVE);
    specialActions.put("AutoSaveExit", COM_QUATATOR_SERVLETS_BASE_CMD_BASE_PROCESS_AUTO_SAVE);
    specialActions.put("AutoSaveSave", COM_QUATATOR_SERVLETS_BASE_CMD_BASE_PROCESS_AUTO_SAVE);    
    specialActions.put("WorkItemAssistant",
        "com.quatator.servlets.base.CMDBaseProcessWorkItemAssistant");
    specialActions.put("WorkItemLock",
        "com.quatator.servlets.base.CMDBaseProcessWorkItemLock");
    specialActions.put("Timeline",
        "com.quatator.servlets.base.CMDBaseProcessTimeline");
    specialActions.put("AccountUpload",
        "com.quatator.servlets.base.CMDBaseProcessAccountUpload");

    // Load the special action from property file. The key for the property
    // that we will use is SPECIAL_RECOGNIZED_ACTIONS
    final String SPECIAL_RECOGNIZED_ACTIONS = "SPECIAL_RECOGNIZED_ACTIONS";
    // This property is read only once, when the class is loaded. A later change has no effect
    // until the class is loaded again.
    String configuredspecialActions = AppProperties.getAppProperties()
        .getStringProperty(SPECIAL_RECOGNIZED_ACTIONS, "");
    if (null != configuredspecialActions && configuredspecialActions.length() > 0) {
      // The configured value is a semicolon separated list of pairs, each pair
      // being an action and its command class name separated by a comma, e.g.
      // myspecialAction1,ClassName1;mySpecialAction2,Classname2
      // Pairs whose action is not already known are added to the map.
      configuredspecialActions = configuredspecialActions.trim();
      // Only the whole value is trimmed, so spaces around a pair stay part of the action or class
      // name. "a,b,c" and "a," split into other than two parts and are ignored.
      final String[] actionPairs = configuredspecialActions.split(";");
      for (int i = 0; i < actionPairs.length; i++) {
        final String[] actionPair = actionPairs[i].split(",");
        // Configured pairs never replace a built-in action. For a repeated configured action, the
        // first pair wins.
        if (actionPair.length == 2 && !specialActions.containsKey(actionPair[0])) {
          specialActions.put(actionPair[0], actionPair[1]);
        }
      }
    }

    return specialActions;
  }

  /**
   * The property key of the configured special recognized actions.
   */
  public static final String SPECIAL_RECOGNIZED_ACTIONS = "SPECIAL_RECOGNIZED_ACTIONS";

  /**
   * The Map of special recognized actions.
   */
  private static final Map<String, String> SPECIAL_RECOGNIZED_ACTIONS_MAP = setupSpecialRecongnizedActions();

  /**
   * Returns true if the command is recognized.
   * 
   * @param action the action to be examined.
   * 
   * @return true if the command is recognized.
   */
  public static boolean isSpecialRecognizedAction(final String action) {
    return SPECIAL_RECOGNIZED_ACTIONS_MAP.containsKey(action);
  }

  /**
   * The trace string showing the current transaction, page and command
   */
  public String getTraceString() {
    // Before determineCommandClassName runs, the unset fields are appended as "null".
    final StringBuilder sb = new StringBuilder();
    sb.append(transactionName);
    sb.append("  ");
    sb.append(pageName);
    sb.append("  ");
    sb.append(method);
    sb.append("  ");
    sb.append(commandClassName);
    return sb.toString();
  }

  /**
   * The string showing current command
   */
  @Override
  public String toString() {
    return getTraceString();
  }

  /**
   * Constructor for the request helper.
   * 
   * @param request the current http servlet request.
   * @param multiPartFormDataSituation true when multi part form data in use.
   */
  public RequestHelper(final HttpServletRequest request, final boolean multiPartFormDataSituation) {
    super();
    this.request = request;
    this.multiPartFormDataSituation = multiPartFormDataSituation;
    try {
      // The request is parsed right away so that multi part form data and
      // file attachments are available from here on.
      SecureHttpRequestParser.parse(request, multiPartFormDataSituation);
      // Only the first attachment, index 0, is kept. Any further attachments are not reachable
      // through this helper.
      if (multiPartFormDataSituation && SecureFileAttachmentInfo.size(request) > 0) {
        this.secureFileAttachmentInfo = SecureFileAttachmentInfo.get(request, 0);
      } else {
        this.secureFileAttachmentInfo = null;
      }
    } catch (com.quatator.security.exception.SecurityException e) {
      // The parser's SecurityException is logged and rethrown unchecked, so the constructor
      // declares no checked exception.
      ExceptionLogger.log(e, RequestHelper.class, "<init>");
      throw new IllegalStateException(e);
    }

  }

  private boolean isMultiPartFormDataSituation() {
    return this.multiPartFormDataSituation;
  }

  private String getHTMLFileElementName() {
    if (secureFileAttachmentInfo != null) {
      return secureFileAttachmentInfo.getFieldName();
    }
    return null;
  }

  private boolean isFilePresent() {
    return secureFileAttachmentInfo != null;
  }

  /**
   * Gets the file name of an input HTML file element.
   * 
   * @return the file name of an input HTML file element.
   */
  public String getFileName() {
    if (secureFileAttachmentInfo != null) {
      return secureFileAttachmentInfo.getFileName();
    }
    return null;
  }

  /**
   * Gets the content type of an input HTML file element.
   * 
   * @return the content type of an input HTML file element.
   */
  public String getContentType() {
    if (isFilePresent()) {
      return secureFileAttachmentInfo.getContentType();
    }
    return null;
  }

  /**
   * Gets the command class name.
   * 
   * @return the command class name.
   */
  public String getCommandClassName() {
    return commandClassName;
  }

  /**
   * Parses and determines the command class name.
   * 
   * @throws IOException an IO exception.
   * @throws FileUploadException an File upload Exception caused by file upload.
   * @throws APException the APException
   */
  public void determineCommandClassName() throws IOException, FileUploadException, APException {
    // The order matters: determinePackagePrefix reads this.transactionName, and determineMethod
    // returns this.method unchanged once it is set.
    this.transactionName = determineTransactionName();

    this.pageName = determinePageName();

    this.method = determineMethod();

    this.action = determineAction();

    // The root value is joined to method and page with no separator, so it must end in the
    // class-name prefix. Root "com.example.CMD", method "Display", page "Drivers" and EDIT=true
    // give "com.example.CMDDisplayDriversEdit".
    final String rootCommandClassName = determinePackagePrefix();

    String pageIdentifier = this.pageName;

    // startsWith also matches ProcessEdit and ProcessCopy, so those methods are folded back to
    // plain Process when NEXT names a special action. The action then replaces the page name: root
    // "com.example.CMD", page "Policy", NEXT "AutoSave" gives "com.example.CMDProcessAutoSave".
    if (this.method.startsWith(PROCESS) && isRecognizedSpecialAction(action)) {
      // for special recognized action, we use action in the place of page name
      pageIdentifier = action;
      // for special recognized action, we use PROCESS as the method in global
      // helper
      method = PROCESS;
    }

    // try to recognize First Time parameter first
    final StringBuilder firstTimeBuffer = new StringBuilder();
    // The checks run in a fixed order and the first parameter present in the request ends the
    // chain. Presence decides, not value: EDIT=false stops the chain with an empty suffix, so
    // DELETE, COPY and the rest are never looked at and their flags keep their earlier values.
    this.firstTimeParameterSet = determineFirstTimeParameter(firstTimeBuffer);
    if (this.firstTimeParameterSet) {
      this.commandClassName = rootCommandClassName + method + pageIdentifier
          + firstTimeBuffer;
      return;
    }

    // then try to recognize Edit parameter
    final StringBuilder editBuffer = new StringBuilder();
    this.editParameterSet = determineEditParameter(editBuffer);
    if (this.editParameterSet) {
      this.commandClassName = rootCommandClassName + method + pageIdentifier
          + editBuffer;
      return;
    }

    // then try to recognize Delete parameter
    final StringBuilder deleteBuffer = new StringBuilder();
    this.deleteParameterSet = determineDeleteParameter(deleteBuffer);
    if (this.deleteParameterSet) {
      this.commandClassName = rootCommandClassName + method + pageIdentifier
          + deleteBuffer;
      return;
    }

    // then try to recognize Copy parameter
    final StringBuilder copyBuffer = new StringBuilder();
    this.copyParameterSet = determineCopyParameter(copyBuffer);
    if (this.copyParameterSet) {
      this.commandClassName = rootCommandClassName + method + pageIdentifier
          + copyBuffer;
      return;
    }

    // then try to recognize Recover parameter
    final StringBuilder recoverBuffer = new StringBuilder();
    this.recoverParameterSet = determineRecoverParameter(recoverBuffer);
    if (this.recoverParameterSet) {
      this.commandClassName = rootCommandClassName + method + pageIdentifier
          + recoverBuffer;
      return;
    }

    // then try to recognize view parameter
    final StringBuilder viewBuffer = new StringBuilder();
    this.viewParameterSet = determineViewParameter(viewBuffer);
    if (this.viewParameterSet) {
      this.commandClassName = rootCommandClassName + method + pageIdentifier
          + viewBuffer;
      return;
    }

    // the base command is finally determined
    this.commandClassName = rootCommandClassName + method + pageIdentifier;
  }


  /**
   * Parses the input multi part form data parameters and files.
   * 
   * @throws IOException an IO Exception caused by file upload.
   * @throws APException an APException 
   */
  public void parseMultiPartFormData() throws IOException, APException {
    // The request has been parsed in the constructor, so nothing is left to do here
    return;
  }

  /**
   * Determines the Java package prefix that where the base command class is defined.
   * 
   * @return Java package prefix for base commands.
   * @throws APException an APException thrown if there is a missing property.
   */
  private String determinePackagePrefix() throws APException {
    // determine the root package name by retrieving the property with
    // name of "transactionName.root_command_class_name"
    // from the property file.

    final String ROOT_COMMAND_CLASS_NAME = "root_command_class_name";
    // The transaction name is not checked as an identifier because it only forms this property
    // key. "myTran" looks up "myTran.root_command_class_name".
    final String rootCommandClassNameKey = transactionName + "." + ROOT_COMMAND_CLASS_NAME;

    final String rootCommandClassName = AppProperties.getAppProperties().getStringProperty(
        rootCommandClassNameKey, null);

    if (StringUtilities.isEmpty(rootCommandClassName)) {
      throw new APException(
          "Property with name: '"
              + rootCommandClassNameKey
              + "' is missing from application property file. "
              + " The property should be in the form of ==> "
              + " transaction name." + ROOT_COMMAND_CLASS_NAME + " ");
    }
    return rootCommandClassName;
  }

  /**
   * Determines the name of the current transaction.
   * 
   * @return the name of the current transaction.
   * @throws APException an APException thrown if the transaction name is missing.
   */
  private String determineTransactionName() throws APException {
    // determine the transaction name
    final String TRANSACTION_NAME = "TRANSACTION_NAME";
    // The field is assigned here as well as by the caller. An empty TRANSACTION_NAME fails just
    // like a missing one.
    this.transactionName = getParameterValueFromRequest(TRANSACTION_NAME);
    if (StringUtilities.isEmpty(this.transactionName)) {
      throw new APException("Request parameter " + TRANSACTION_NAME
          + " was not found in the http request.");
    }
    return transactionName;
  }

  /**
   * Determines the page name to be displayed or processed.
   * 
   * @return the page name to be displayed or processed.
   * @throws APException if the page name can't be determined from the request 
   */
  private String determinePageName() throws APException {
    // determine the page name
    final String PAGE_NAME = "PAGE_NAME";
    final String thePageName = getParameterValueFromRequest(PAGE_NAME);
    if (StringUtilities.isEmpty(thePageName)) {
      throw new APException("Request parameter " + PAGE_NAME + " was not found in the http request.");
    }
    // The page name becomes part of a class name. Rejecting anything that is not a Java identifier
    // keeps dots and other characters out of that name.
    if (!isJavaIdentifier(thePageName)) {
      throw new APException("Request parameter " + PAGE_NAME + " has an invalid value.");
    }
    return thePageName;
  }

  /**
   * Determines the method (such as Process or Display) of the request.
   * 
   * @return the method of the request.
   * @throws APException if the method can't be determined from the request
   */
  private String determineMethod() throws APException {
    // A method already set by setMethod or by an earlier determineCommandClassName call wins over
    // the METHOD parameter and skips the redisplay check below.
    if (this.method != null) {
      return this.method;
    }
    
    // determine the METHOD name, e.g. "Process" or "Display"
    final String METHOD = "METHOD";
    String methodName = getParameterValueFromRequest(METHOD);

    if (methodName == null) {
      throw new APException("Request parameter " + METHOD
          + " was not found in the http request.");
    }

    if (!isJavaIdentifier(methodName)) {
      throw new APException("Request parameter " + METHOD + " has an invalid value.");
    }

    // check if displayPage error flag is set for the current page. If this
    // flag is
    // set and method = Process, we will return Display
    if (methodName.equals(PROCESS)
        || methodName.equals("ProcessEdit")
        || methodName.equals("ProcessCopy")) {

      final String reDisplayPage = (String) this.request
          .getAttribute("REDISPLAY_PAGE_WITH_ERRORS");

      // Only Process, ProcessEdit and ProcessCopy are turned into Display, and only when the
      // attribute is exactly "YES". Later checks that test for Process then no longer match.
      if (reDisplayPage != null && reDisplayPage.equals("YES")) {
        methodName = DISPLAY;
      }
    }

    return methodName;
  }

  /**
   * Checks whether a value may form part of a Java class name.
   * 
   * @param value the value to be examined.
   * @return true when the value is a Java identifier.
   */
  private static boolean isJavaIdentifier(final String value) {
    // Null and empty values are rejected here as well, which is what catches an empty METHOD in
    // determineMethod.
    if (value == null || value.length() == 0 || !Character.isJavaIdentifierStart(value.charAt(0))) {
      return false;
    }
    for (int i = 1; i < value.length(); i++) {
      if (!Character.isJavaIdentifierPart(value.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks to see if it is the first time the request has been made to this command. 
   * 
   * @return true when it is the first time the request has been made to this command.
   */
  private boolean determineFirstTimeParameter(final StringBuilder firstTimeStringBuilder) {
    final String FIRST_TIME = "FIRST_TIME";

    final String firstTime = getParameterValueFromRequest(FIRST_TIME);

    // FIRST_TIME is compared without regard to case, while EDIT, VIEW, COPY, DELETE and RECOVER
    // must equal "true" exactly. For those, "TRUE" counts as present but adds no suffix.
    this.firstTimeParameterValue = Boolean.TRUE.toString().equalsIgnoreCase(firstTime);

    if (firstTime != null && this.firstTimeParameterValue) {
      firstTimeStringBuilder.append("FirstTime");
    }

    // The result is true whenever the parameter is present, even when its value is false.
    // FIRST_TIME=false still ends the chain in determineCommandClassName with no suffix.
    return firstTime != null;
  }

  /**
   * Determine a parameter value from the request.
   * 
   * @return true when the request parameter was found
   */
  private boolean determineParameter(final StringBuilder stringBuilder,
      final String requestParamKey, final String stringBuilderValue) {

    final String requestParamValue = getParameterValueFromRequest(requestParamKey);

    if (requestParamValue != null) {
      // The suffix is added only for the exact value "true". Any other value still counts as the
      // parameter being found.
      stringBuilder.append(requestParamValue.equals(TRUE) ? stringBuilderValue : "");
      return true;
    } else {
      // When a roster page is redisplayed with errors, the page action stored
      // in the request attributes stands in for the missing parameter.
      final String reDisplayPage = (String) this.request
          .getAttribute("REDISPLAY_PAGE_WITH_ERRORS");
      final String pageType = (String) this.request.getAttribute("PAGE_TYPE");
      final String pageAction = (String) this.request.getAttribute("PAGE_ACTION");

      if (EqualityChecker.areEqual(reDisplayPage, "YES", pageType, "ROSTER", pageAction,
          requestParamKey)) {
        stringBuilder.append(stringBuilderValue);
        return true;
      }
    }

    return false;
  }

  /**
   * Checks to see if this request has a request to edit the page. 
   * 
   * @return true when the edit parameter was found.
   */
  private boolean determineEditParameter(final StringBuilder editStringBuilder) {
    return determineParameter(editStringBuilder, "EDIT",
        "Edit");
  }
  
  /**
   * Checks to see if this request has a request to view the page. 
   * 
   * @return true when the view parameter was found.
   */
  private boolean determineViewParameter(final StringBuilder editStringBuilder) {
    return determineParameter(editStringBuilder, "VIEW",
        "View");
  }

  /**
   * Checks to see if this request has a request to delete the page. 
   * 
   * @return true when the request is a request to delete the page. 
   */
  private boolean determineDeleteParameter(final StringBuilder deleteParameterBuffer) {
    final String DELETE = "DELETE";

    String delete = getParameterValueFromRequest(DELETE);

    if (delete != null) {
      if (!delete.equals(TRUE)) {
        delete = "";
      } else {
        delete = "Delete";
        final String resetDeleteParameter = (String) request.getAttribute("RESET_DELETE_PARAMETER");
        // The attribute only has to be present, whatever its value. The suffix is blanked, but the
        // method still returns true, so deleteParameterSet is set and the roster delete command
        // can still be chosen.
        if (resetDeleteParameter != null) {
          delete = "";
        }
      }
      deleteParameterBuffer.append(delete);
      return true;
    }

    return false;
  }

  /**
   * Checks to see if this request has a request to copy the page. 
   * 
   * @param copyStringBuilder a string builder
   * @return true when the copy parameter was found.
   */
  private boolean determineCopyParameter(final StringBuilder copyStringBuilder) {
    return determineParameter(copyStringBuilder, "COPY",
        "Copy");
  }

  /**
   * Checks if this request state includes a recover flag.
   * 
   * @return true when the recover flag has been set in the request state
   */
  private boolean determineRecoverParameter(final StringBuilder recoverParameterBuffer) {
    final String RECOVER = "RECOVER";

    String recover = getParameterValueFromRequest(RECOVER);

    if (recover != null) {
      if (!recover.equals(TRUE)) {
        recover = "";
      } else {
        recover = "Recover";
        final String resetRecoverParameter = (String) request.getAttribute("RESET_RECOVER_PARAMETER");
        // The attribute only has to be present, whatever its value. The suffix is blanked, but
        // recoverParameterSet is still set to true.
        if (resetRecoverParameter != null) {
          recover = "";
        }
      }
      recoverParameterBuffer.append(recover);
      return true;
    }

    return false;
  }

  /**
   * Gets the value of an HTTP Servlet request parameter.
   * 
   * @param parameter the HTTP Servlet request parameter.
   * @return the value of the HTTP Servlet request parameter.
   */
  public String getParameterValueFromRequest(final String parameter) {
    // FILEATTACHMENT_PATH is always taken from the attachment and never from the request
    // parameters. It is null when no file came with the request.
    if ("FILEATTACHMENT_PATH".equals(parameter)) {
      return secureFileAttachmentInfo != null ? secureFileAttachmentInfo.getFileAttachmentPath()
          : null;
    }
    return request.getParameter(parameter);
  }

  /**
   * Gets the HTML field names and parameter values from the HTTP servlet request. If the
   * HTTP servlet request is multi part form data, the file name of the input HTML file
   * element will also be wrapped in a map reference.
   * 
   * @return a map of the HTML field names and parameter values from the HTTP servlet
   *         request.
   */
  public Map<String, String[]> getRequestParameters() {
    // The parameter map is copied so the put below does not touch the request's own map. The value
    // arrays are still shared with it.
    Map<String,String[]> params = new HashMap<String,String[]>(request.getParameterMap());
    if (isMultiPartFormDataSituation() && isFilePresent()) {
      final String htmlFieldName = getHTMLFileElementName();
      final String htmlFieldValue = getFileName();

      final String[] values = new String[1];
      values[0] = htmlFieldValue;

      // The file field's entry replaces any parameter of the same name. Its only value is the
      // uploaded file name.
      params.put(htmlFieldName, values);
    }

    return params;
  }

  /**
   * Gets the action that is being requested for the page.
   * 
   * @return the action that is being requested for the page.
   */
  public String determineAction() {
    // This is null when NEXT is absent. The special-action lookups accept null and report no
    // match.
    return getParameterValueFromRequest("NEXT");
  }

  /**
   * Determines and sets the base AP command class name.
   */
  public void determineBaseAPCommandClassName() {
    // Set the default command class name
    this.commandClassName = null;
    // This method reads pageName, method and the parameter flags, so determineCommandClassName
    // must have run first. These page names are checked before the method. PDFForm is only reached
    // when the method is not Process.
    if (this.pageName.equals("launchPASRequest")) {
      this.commandClassName = "com.quatator.servlets.base.CMDBaseLaunchPASRequest";
    } else if (this.pageName.equals("WorkItemAssistantFileAttachment")) {
      this.commandClassName = "com.quatator.servlets.fileAttachment.CMDDisplayWorkItemAssistantFileAttachment";
    } else if (this.method.equals(PROCESS)) {
      // When NEXT is not a special action this yields null, and the choice falls through to the
      // page type checks.
      this.commandClassName = getBaseCommandForRecognizedSpecialAction(this.action);
    } else if (this.pageName.equals("PDFForm")) {
      this.commandClassName = "com.quatator.servlets.base.CMDBaseDisplayPDFForm";
    }

    if (this.commandClassName != null) {
      return;
    }

    final String pageType = TransactionDefinitionManager.getPageType(this.transactionName,
        this.pageName);

    // A dataEntry page whose method is neither Display nor Process matches no later branch and
    // ends in the exception.
    if (pageType.equals("dataEntry")) {
      if (this.firstTimeParameterSet && this.firstTimeParameterValue
          && this.method.equals(DISPLAY)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseDisplayFTDE";
        return;
      } else if (this.method.equals(DISPLAY)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseDisplayDataEntry";
        return;
      } else if (this.method.equals(PROCESS)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseProcessDataEntry";
        return;
      }
    }

    if (pageType.equals("roster")) {
      // File attachment pages are checked first. If determineFileAttachmentPageCommand matches
      // nothing, the method still returns here and leaves the name null, without the exception
      // below.
      if (isFileAttachmentPage()) {
        this.commandClassName = determineFileAttachmentPageCommand();
        return;
      } else if (this.editParameterSet && this.method.equals(DISPLAY)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseDisplayRosterEdit";
        return;
      } else if (this.viewParameterSet && this.method.equals(DISPLAY)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseDisplayRosterView";
        return;
      } else if (this.deleteParameterSet && this.method.equals(PROCESS)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseProcessRosterDelete";
        return;
      } else if (this.recoverParameterSet && this.method.equals(PROCESS)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseProcessRosterRecover";
        return;
      } else if (this.copyParameterSet && this.method.equals(DISPLAY)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseDisplayRosterCopy";
        return;
      } else if (EqualityChecker.areEqual("ProcessEdit", this.method)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseProcessRosterEdit";
        return;
      } else if (EqualityChecker.areEqual("ProcessCopy", this.method)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseProcessRosterCopy";
        return;
      } else if (this.method.equals(DISPLAY)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseDisplayRoster";
        return;
      } else if (this.method.equals(PROCESS)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseProcessRoster";
        return;
      }
    }

    if (pageType.equals("page")) {
      if (this.method.equals(DISPLAY)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseDisplayPage";
        return;
      } else if (this.method.equals(PROCESS)) {
        this.commandClassName = "com.quatator.servlets.base.CMDBaseProcessPage";
        return;
      }
    }
    // Throw an exception if a valid command class name could not be
    // established.
    throw new IllegalArgumentException(
        "Could not determine base command to instantiate to service the request using the following information ==> "
            + " pageType ==> "
            + pageType
            + " transactionName ==> "
            + this.transactionName
            + " pageName ==> "
            + this.pageName
            + "."
            + "         Valid values for pageType in the transaction defintion"
            + " file are 'page', 'roster', and 'dataEntry'.  The values of "
            + " 'questionnaire' should be changed to 'dataEntry' and a value of "
            + " 'pageDisplay' should be changed to 'page'. ");

  }

  private boolean isFileAttachmentPage() {
    final String pageSubtype = TransactionDefinitionManager.getPageSubType(this.transactionName,
        this.pageName);

    if (pageSubtype != null && pageSubtype.equals("file")) {
      return true;
    }
    return false;
  }

  private String determineFileAttachmentPageCommand() {
    // DisplayViewFile is matched before the Display check. A null method would fail at the equals
    // calls below.
    if ("DisplayViewFile".equals(this.method)) {
      return "com.quatator.servlets.fileAttachment.CMDDisplayfileAttachment";
    } else if (this.method.equals(DISPLAY)) {
      return "com.quatator.servlets.base.CMDBaseDisplayRoster";
    } else if (this.deleteParameterSet && this.method.equals(PROCESS)) {
      return "com.quatator.servlets.fileAttachment.CMDProcessfileAttachmentDelete";
    } else if (this.method.equals(PROCESS)) {
      return "com.quatator.servlets.fileAttachment.CMDProcessfileAttachment";
    }
    return null;
  }

  private static String getBaseCommandForRecognizedSpecialAction(final String action) {
    if (action != null) {
      return SPECIAL_RECOGNIZED_ACTIONS_MAP.get(action);
    }
    return null;
  }

  private static boolean isRecognizedSpecialAction(final String action) {
    return getBaseCommandForRecognizedSpecialAction(action) != null;
  }

  /**
   * Sets the method name.
   * 
   * @param method the method name.
   */
  public void setMethod(final String method) {

    this.method = method;
  }

  /**
   * Retrieves the transaction id being used by the request helper.
   * 
   * @return a valid transaction id.
   */
  public String getTransactionId() {
    return this.transactionName;
  }

  /**
   * Retrieves the page Name from the request helper.
   * 
   * @return the page Name from the request helper.
   */
  public String getPageName() {
    return this.pageName;
  }
  
  /**
   * Get the location on disk of the temporary file attachment directory 
   * @return the location of the actual temporary directory containing cached
   * file attachment
   */
  public static File getFileAttachmentCacheDirectory() {
    return SecureHttpRequest.getCacheDirectoryInfo();
  }
}
