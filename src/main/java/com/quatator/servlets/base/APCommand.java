package com.quatator.servlets.base;

import com.quatator.account.AccountManagementFeature;
import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.model.IAccount;
import com.quatator.agencyconnect.AgencyManagementSystemId;
import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.ConnectorProcessorFactory;
import com.quatator.connector.ConnectorScope;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.connector.MessageMap;
import com.quatator.connector.ResultPreValidationDisplayPriority;
import com.quatator.connector.model.Connectors;
import com.quatator.constants.PageConstantsProvider;
import com.quatator.data.DataManager;
import com.quatator.data.IDataConstants;
import com.quatator.data.IRosterReader;
import com.quatator.data.IndexManager;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.DataContainer;
import com.quatator.database.TranManager;
import com.quatator.database.locking.RecordLockStatus;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Index;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.id.Id;
import com.quatator.integration.ApplicationIntegrator;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.IMenuConstants;
import com.quatator.menu.Menu;
import com.quatator.menu.MenuController;
import com.quatator.pagebuilder.IPageFilter;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.PageMerger;
import com.quatator.preconditions.BasicDataCleanupPageFilter;
import com.quatator.preconditions.DataCleanupProcessor;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsAgent;
import com.quatator.security.exception.InvalidHashException;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.shared.LoggableStackTrace;
import com.quatator.shared.utils.ProgressBarUtilFactory;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.TransactionValidationDatabaseManager;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.TransactionValidationReportPageMapper;
import com.quatator.trandef.validation.TransactionValidationTrackingRecord;
import com.quatator.trandef.validation.ValidationResults;
import com.quatator.utils.AppProperties;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.APSession;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataChecker;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.webshared.InvalidSessionException;
import com.quatator.webshared.URLBuilder;
import com.quatator.workflow.IWorkflowManager;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItem;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemCreator;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A stateful command that initiates all prerequisite activities that make it possible to display a
 * page and process user input on it. Each processing step is invoked, one after another, by the
 * concrete command classes.
 * 
 */
public abstract class APCommand implements Cloneable {

    protected static final String FAILED_EXCEPTION_TEXT = " failed. Exception text: '";

    protected static final Logger LOGGER = LoggingManager.getLogger(APCommand.class.getPackage().getName());

    private static final String CLASS_NAME = APCommand.class.getName();

    /**
     * Default next page to display when the user exits out of account management. We allow
     * override in properties.
     */
    private static final String DEFAULT_ACCOUNT_EXIT_PAGE = URLBuilder.buildURL("/DisplayWorkInProgress", URLBuilder
                    .parm("WORKITEMID", "${ACCOUNTID}"), URLBuilder.parm("action", "Open"), URLBuilder.parm(
                                    "WorkListType", "AccountItemsView"));

    /**
     * Default exit page when the users cancel out of the creation of a new account. We allow
     * override in properties.
     */
    private static final String CANCEL_CREATE_ACCOUNT_EXIT_PAGE = URLBuilder.buildURL(
                    "/DisplayWorkInProgress", URLBuilder.parm("WorkListType", "AccountsView"));

    /**
     * This field is declared without an initializer and before saveAndExitNextPage, so the value
     * that loadCustomSaveAndExitPage sets during class initialization is kept. An explicit
     * initializer on a declaration placed after saveAndExitNextPage would run later and reset it
     * to false.
     */
    private static boolean bridgeToPeerApplicationOnSaveAndExit;

    /**
     * Computed once, during class initialization, so property changes take effect only when the
     * class is loaded again. The loader uses LOGGER and DEFAULT_ACCOUNT_EXIT_PAGE, which are
     * initialized earlier in textual order. Declaring this field above them would make the loader
     * read them before they are set.
     */
    private static String saveAndExitNextPage = loadCustomSaveAndExitPage();

    private static final boolean PRINT_REQUEST_PARAMETERS_TO_SYSTEM_OUT = loadPrintRequestParametersToSystemOut();

    /**
     * Read once, at class initialization.
     */
    private static boolean loadPrintRequestParametersToSystemOut() {
        boolean printRequestParameters = false;

        printRequestParameters = AppProperties.getAppProperties().getBooleanProperty(
                        "print_request_parameters_to_system_out");

        LOGGER.info("print_request_parameters_to_system_out: '" + printRequestParameters + "'");

        return printRequestParameters;
    }

    // APBase data
    protected ServletContext context;
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected APSession apSession;

    // transient variables for a single Action
    // or else redisplay situations
    protected ControlData controlData;
    protected ControlData parentsControlData;
    protected DataManager dataManager;
    protected HTMLDataChecker htmlDataChecker;
    protected HTMLDataContainer htmlDataContainer;
    protected MenuController menuController;
    protected Menu menu;

    protected Page page;
    protected ConnectorDataBundle dataBundle;
    protected RequestHelper requestHelper;

    // end of transient stuff

    protected final String derivedClassName = getClass().getName();

    protected PreConditionsAgent preConditionsAgent;

    private DataCleanupProcessor dataCleanupProcessor;

    private TransactionValidationReport transactionValidationReport;

    /**
     * Once set to true it stays true for this instance unless setRedirectNextPage resets it.
     */
    private boolean redirectNextPage = false;

    /**
     * Default constructor
     */
    protected APCommand() {
    }

    protected void setRequestHelper(RequestHelper requestHelper) {
        this.requestHelper = requestHelper;
    }

    /**
     * All APCommand classes must implement a process method with this signature.
     * 
     * @throws ServletException
     * @throws IOException
     */
    public abstract void process() throws ServletException, IOException;

    /**
     * Determines from the application properties the next page to be displayed during the saving
     * and exit of a workitem.
     * 
     * @return the save and exit next page
     */
    private static String loadCustomSaveAndExitPage() {

        String mySaveAndExitNextPage = null;
        String saveAndExitProperty = "SAVE_AND_EXIT_NEXT_PAGE";

        // With account management on, the account exit page property wins, defaulting to the
        // workspace URL with its ${ACCOUNTID} placeholder. Only an empty result falls back to
        // SAVE_AND_EXIT_NEXT_PAGE.
        if (AccountManagementFeature.get().isOn()) {
            mySaveAndExitNextPage = AppProperties.getAppProperties().getStringProperty(
                            "application.account_management_exit_next_page", DEFAULT_ACCOUNT_EXIT_PAGE);

        }

        if (StringUtilities.isEmpty(mySaveAndExitNextPage)) {
            mySaveAndExitNextPage = AppProperties.getAppProperties().getStringProperty(saveAndExitProperty,
                            "/DisplayLogonForm");
        }

        String peerApplicationRoot = ApplicationIntegrator.getApplicationRoot();

        // A page whose text contains the peer application root is reached by direct redirect on
        // save and exit.
        if ((peerApplicationRoot != null) && (mySaveAndExitNextPage.indexOf(peerApplicationRoot) != -1)) {
            bridgeToPeerApplicationOnSaveAndExit = true;
        }
        LOGGER.info("Save and exit next page for application: '" + mySaveAndExitNextPage + "'");

        return mySaveAndExitNextPage;
    }

    /**
     * Initializes the servlet context, request, and response into member variables.
     * 
     * @param contextIn
     * @param requestIn
     * @param responseIn
     */
    public void init(ServletContext contextIn, HttpServletRequest requestIn, HttpServletResponse responseIn) {

        // retrieve the context and establish a logging context prior to other possible error conditions
        context = contextIn;
        request = requestIn;
        response = responseIn;

        APSession.retrieveExistingSession(requestIn);
        LoggingContext loggingContext = new LoggingContext(request, response);
        LoggingContextStore.setLoggingContext(loggingContext);
        // The peer session is pinged only outside integration mode and when a partner exists.
        // Failures are logged so the request still proceeds.
        if (!ApplicationIntegrator.isApplicationIntegrationMode(request)
                        && ApplicationIntegrator.hasIntegrationPartner()) {

            try {
                PerfObject perfObject = PerfObjectCollector.startNew("ApplicationIntegrator.pingSession");
                ApplicationIntegrator.pingSession(context, request, response);
                perfObject.stop();
            } catch (APException apEx) {
                LOGGER.log(Level.SEVERE, "Problem pinging other application", apEx);
            }
        }

    }

    /**
     * Get pre-condition information. Pre-conditions calculate and set the exposed states of all
     * critical elements within the system.
     * 
     * @return The pre-conditions associated with the chronology of states associated with the
     *         current work item.
     */
    public PreConditions getPreConditions() {
        return getPreConditions(null);
    }

    /**
     * Get pre-condition information. Pre-conditions calculate and set the exposed states of all
     * critical elements within the system.
     * 
     * @param connection
     *            a database connection, if required
     * @return The pre-conditions associated with the chronology of states associated with the
     *         current work item.
     */
    protected PreConditions getPreConditions(Connection connection) {

        // mark the flow for performance metric collection
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".getPreConditions");

        try {

            // The agent is built once per command instance. A connection passed on a later call is
            // ignored.
            if (preConditionsAgent == null) {

                // Roster display commands never load index state. A request attribute
                // IGNORE_INDEX_STATE, which must be a Boolean, also turns it off.
                boolean loadIndexState = !(this instanceof CMDBaseDisplayRoster);

                if (loadIndexState) {

                    Boolean ignoreIndexState = (Boolean) request.getAttribute("IGNORE_INDEX_STATE");
                    if ((ignoreIndexState != null) && ignoreIndexState) {
                        loadIndexState = false;
                    }
                }

                preConditionsAgent = new PreConditionsAgent(controlData, request, apSession, connection,
                                requestHelper, loadIndexState);

                // Pre-conditions are not initialized when the page is redisplayed with errors.
                if (!redisplayPageWithErrors()) {
                    preConditionsAgent.initPreConditions();
                }
            }

            return preConditionsAgent.getPreConditions();
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Initialize the page instance for the current command, setting reference information within
     * it, that signal its location in the page definitions of the transaction.
     */
    public void initPage() {

        final String funcName = "initPage";

        // mark time for measuring performance
        PerfObject perfObject = PerfObjectCollector.startNew(new StringBuilder().append(derivedClassName).append(".")
                        .append(funcName).toString());

        try {

            String tranName = controlData.getStringValue("TRANSACTION_NAME");
            String pageName = controlData.getStringValue("PAGE_NAME");
            getPreConditions();

            if (!isFirstTimeDisplay()) {
                // Only the side effects of getMenuController are used here: it may take the
                // parent's controller into the field and may clear the cached menu. Its return
                // value is dropped.
                getMenuController(null);
            }

            Transaction transaction = TransactionDefinitionManager.getTransaction(tranName);

            page = transaction.getPage(pageName, true);

            IWorkItem workItem = controlData.getWorkItem();

            // Committed account work items get the account action buttons, with the read-only
            // variant when the page is read-only or locked by another user.
            if (AccountManagementFeature.get().isOn()) {
                if ((null != workItem)
                                && workItem.getWorkItemType().equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE)
                                && workItem.getCommitFlag()) {

                    if (isReadOnly()) {
                        page.setButtonPageElement("ACCOUNT_ACTIONS_VIEW_READ_ONLY");
                    } else {
                        page.setButtonPageElement("ACCOUNT_ACTIONS_EDIT");
                    }

                }
            }

            page.setControlData(controlData);

            // A page already on the data manager is not replaced.
            if ((dataManager != null) && (dataManager.getPage() == null)) {
                dataManager.setPage(page);
            }
        }
        // will perform recording of performance.
        finally {
            perfObject.stop();
        }
    }

    /**
     * set the header in the Http Servlet response object for text/html; character set=UTF-8 content
     * type. Also sets various fields that prevent the browser from caching the response. These
     * settings affect only the Http response headers and not the rendered HTML page.
     */
    public void setHTTPResponseFields() {
        APBaseServlet.setHTTPResponseFields(response);
    }

    /**
     * set the header in the Http Servlet response object for the specified content type. Also sets
     * various fields that prevent the browser from caching the response. These settings affect only
     * the Http response headers and not the rendered HTML page.
     * 
     * @param contentType
     *            the content type
     */
    public void setHTTPResponseFields(String contentType) {

        APBaseServlet.setHTTPResponseFields(response, contentType);
    }

    /**
     * set the header in the Http Servlet response object for the specified content type and
     * character set. Also sets various fields that prevent the browser from caching the response.
     * These settings affect only the Http response headers and not the rendered HTML page.
     * 
     * @param contentType
     *            the content type
     * @param characterEncoding
     *            the character encoding
     */
    public void setHTTPResponseFields(String contentType, String characterEncoding) {

        APBaseServlet.setHTTPResponseFields(response, contentType, characterEncoding);
    }

    /**
     * @param ex
     *            an exception type
     * @param urllink
     *            a link to present in the error page, if applicable
     * @throws ServletException
     *             if encountered
     * @throws IOException
     *             if encountered
     */
    public void displayApplicationErrorPage(Exception ex, String urllink) throws ServletException, IOException {

        APBaseServlet.displayApplicationErrorPage(context, request, response, ex, urllink);
    }

    /**
     * @throws APException
     */
    protected final void getExistingSession() throws APException {

        // Mark time prior the start of the action invoked.
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".getExistingSession");

        try {
            apSession = APSession.getExistingSession(request);
        } finally {
            // Will retain performance measurement data.
            perfObject.stop();
        }
    }

    /**
     * @return a flag indicating whether or not the existing session was successfully obtained
     * @throws ServletException
     *             if encountered
     * @throws IOException
     *             if encountered
     */
    protected boolean verifyExistingSession() throws ServletException, IOException {

        try {
            getExistingSession();

            if (needToCleanSession()) {
                apSession.cleanupSessionValues();
            }

            apSession.printSessionAttributes();
        } catch (APException apex) {
            ExceptionLogger.log(apex, getClass(), "verifyExistingSession");
            displayApplicationErrorPage(apex, PageConstantsProvider.getLoginPage());
            return false;
        }

        return true;
    }

    /**
     * @throws APException
     */
    public final void createNewSession() throws APException {

        apSession = APSession.createNewSession(request);
    }

    public void printRequestParameters() {
        if (!PRINT_REQUEST_PARAMETERS_TO_SYSTEM_OUT) {
            return;
        }
        APBaseServlet.printRequestParameters(request);
    }

    public void logDoPostEntry(String traceString) {

        LOGGER.fine(traceString + ".doPost()");
    }

    /**
     * 
     * @return true, allowing additional tracking data to continue
     */
    public boolean isAdditionalTrackingDataValid() {
        return true;
    }

    public final void loadHashValueOntoRequest() {
        // take newly calculated hash and load onto the request
        request.setAttribute("HASH", htmlDataChecker.getHashCode());
    }

    /**
     * 
     * @return a flag indicating whether or not a hash value is present on the request
     */
    public boolean isHashValueOnRequest() {
        // 0 doubles as the "no hash" marker, so a validated hash value of 0 reads as absent.
        return getHashValueFromRequest() != 0;
    }

    /**
     * 
     * @return the hash value from the request
     */
    public int getHashValueFromRequest() {
        // retrieve request hash code, if available
        String hashValue = requestHelper.getParameterValueFromRequest("HASH");
        // Blank means absent. A present but invalid value throws IllegalArgumentException.
        if (StringUtilities.isEmptyOnTrim(hashValue)) {
            return 0;
        }
        try {
            return HTMLDataChecker.validateHashValue(hashValue);
        } catch (InvalidHashException invalidHashException) {
            throw new IllegalArgumentException(invalidHashException);
        }

    }

    /**
     * @return a flag indicating whether this is a redisplay situation
     */
    public boolean redisplayPageWithErrors() {

        return APBaseServlet.redisplayPageWithErrors(request);
    }

    /**
     * Checks to see if we are in a data apply mode
     * 
     * @return true if we are applying default data, false otherwise
     */
    public boolean currentlyApplyingDefaults() {
        Boolean currentlyApplyingDefaults = (Boolean) request.getAttribute("APPLYING_DEFAULTS_ACTIVE");
        if (currentlyApplyingDefaults != null) {
            return (boolean) currentlyApplyingDefaults;
        }
        return false;
    }

    /**
     * @return boolean
     */
    public boolean processedASpecialAction() {

        String lastAction = (String) request.getAttribute("LAST_ACTION");

        if (lastAction != null) {
            return RequestHelper.isSpecialRecognizedAction(lastAction);
        }

        return false;
    }

    /**
     * @param buttonName
     *            the button name to check for
     * @return boolean the value of the action request parameter
     */
    public boolean isButtonPressed(String buttonName) {
        String parmValue = requestHelper.determineAction();
        if ((parmValue != null) && parmValue.equals(buttonName)) {
            return true;
        }
        return false;
    }

    /**
     * @throws ServletException
     *             if encountered
     * @throws IOException
     *             if encountered
     */
    protected void redisplayPageWithMessages() throws ServletException, IOException {
        setHTTPResponseFields();

        RequestDispatcher dispatcher = context.getRequestDispatcher("/FrontServlet");
        dispatcher.forward(request, response);
    }

    /**
     * @throws ServletException
     *             if encountered
     * @throws IOException
     *             if encountered
     */
    protected void displayNextPage() throws ServletException, IOException {
        displayNextPage(false);
    }

    /**
     * @param redirect
     *            a flag indicating the next page should be redirected to instead of dispatched
     * @throws ServletException
     *             if encountered
     * @throws IOException
     *             if encountered
     */
    protected void displayNextPage(boolean redirect) throws ServletException, IOException {

        setHTTPResponseFields();

        String nextPage = determineNextPage();
        // A null next page means nothing is forwarded or redirected. determineSaveAndExitNextPage
        // returns null after it has already sent its own redirect to a peer application.
        if (nextPage != null) {

            // Mark the execution point time stamp.
            PerfObjectCollector.startNew(derivedClassName + ".displayNextPage");

            // determineNextPage has already run and may have set redirectNextPage (Save and Exit,
            // account exits, Continue on a record locked by another user), so this test must stay
            // after it. On redirect the context path is prefixed because next-page URLs are
            // context-relative; a forward takes them as they are.
            if (redirect || redirectNextPage) {

                StringBuilder relativePath = new StringBuilder();
                relativePath.append(request.getContextPath());
                relativePath.append(nextPage);

                LOGGER.fine("Redirect Relative URL : " + relativePath.toString());

                response.sendRedirect(relativePath.toString());
            } else {
                RequestDispatcher dispatcher = context.getRequestDispatcher(nextPage);
                dispatcher.forward(request, response);
            }

        }
    }

    /**
     * Determine the rightmost page to fast forward the user to.
     * 
     * @param transactionValidationReport
     *            the status of input for the transaction at the time of save/save and exit
     * @return the page that is the most forward in the chronology of the menu events, but still
     *         errorless.
     */
    protected String determineFastForwardPoint(TransactionValidationReport transactionValidationReport) {
        Transaction transaction = transactionValidationReport.getSourceDataContainer().getTransaction();
        // Null when the transaction does not support fast forward. Otherwise it is the first page
        // with issues in menu order, or the summary page when the report is clean or lists no
        // pages.
        if (!transaction.supportsFastForward()) {
            return null;
        }

        String summaryPageId = transaction.getSummaryPageId();
        if (!transactionValidationReport.isClean()) {
            // first page with issues relative to menu item order of appearance on the screen
            Page[] pages = transactionValidationReport.getPagesWithIssues();
            if (pages.length > 0) {
                return pages[0].getId();

            }
        }

        return summaryPageId;
    }

    /**
     * @param pageId
     *            the page id
     * @return the url for the next page
     */
    protected String buildNextPageURL(String pageId) {
        return buildNextPageURL(pageId, page.getOwningTransaction().getId());
    }

    /**
     * @param pageId
     *            the page id
     * @param tranId
     *            the transaction id
     * @return the url for the next page
     */
    protected String buildNextPageURL(String pageId, String tranId) {
        int workItemId = controlData.getWorkItemId();
        return URLBuilder.buildFrontServletURL(workItemId, pageId, null, tranId, "Display", true);
    }

    /**
     * @return the current page url
     */
    protected String buildCurrentPageURL() {
        return buildNextPageURL(page.getId());
    }

    /**
     * @return the URL string for a next page
     */
    protected String buildContinuePageURL() {
        String nextPage = null;
        String nextPageId = page.getNextPage();

        // A page naming itself as its next page falls back to the transaction's first page.
        if (EqualityChecker.areEqual(page.getId(), nextPageId)) {
            // a page pointing to itself falls back to the transaction's first page
            nextPageId = null;
        }

        // An account work item with no next page leaves through the account-management exit page.
        if (AccountManagementFeature.get().isOn() && (nextPageId == null)
                        && controlData.getWorkItem().getWorkItemType().equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE)) {

            nextPage = determineAccountManagementExitNextPage();

        } else {
            if (nextPageId == null) {
                Transaction tran = page.getOwningTransaction();
                nextPageId = tran.getFirstPageName();
            }

            nextPage = buildNextPageURL(nextPageId);
        }

        return nextPage;
    }

    /**
     * @return the next page url
     */
    protected String determineNextPage() {
        String nextPage = null;

        String parmValue = requestHelper.determineAction();

        // With no action, the page's next page is used as-is. Unlike Continue, a page naming
        // itself is not replaced by the first page.
        if (parmValue == null) {
            // default case, no action given

            nextPage = buildNextPageURL(page.getNextPage());
            return nextPage;
        }

        // re-display the current page

        if (parmValue.equals("Save")) {
            nextPage = buildCurrentPageURL();
            return nextPage;
        }

        if (parmValue.equals("Finish")) {
            Transaction tran = page.getOwningTransaction();

            nextPage = buildNextPageURL(tran.getSummaryPageId());
            return nextPage;
        }

        IWorkItem workItem = controlData.getWorkItem();

        // Save and Exit clears the work item context held by WorkItemContextStore and forces a
        // redirect for the next page.
        if (parmValue.equals("Save and Exit")) {

            WorkItemContextStore.clearWorkItemContext();
            redirectNextPage = true;

            if (AccountManagementFeature.get().isOn()
                            && workItem.getWorkItemType().equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE)) {
                // handle the logic for managed accounts
                nextPage = determineAccountManagementExitNextPage();
            }

            else {
                // handle the logic for a general workitem
                nextPage = determineSaveAndExitNextPage();
            }

            return nextPage;

        }

        // Cancel and CancelCreate are recognized only when account management is on. Otherwise
        // they fall through to the navigation error page.
        if (AccountManagementFeature.get().isOn() && parmValue.equals("Cancel")) {
            nextPage = determineAccountManagementExitNextPage();
            return nextPage;
        }

        if (AccountManagementFeature.get().isOn() && parmValue.equals("CancelCreate")) {
            nextPage = AppProperties.getAppProperties().getStringProperty(
                            "application.account_management_cancel_create_page", CANCEL_CREATE_ACCOUNT_EXIT_PAGE);
            return nextPage;
        }

        if (parmValue.equals("Continue")) {

            String nextPageId = page.getNextPage();

            RecordLockStatus rls = controlData.getLockStatus();

            String summaryPageId = page.getOwningTransaction().getSummaryPageId();

            // Continue on a record locked by another user, toward a page not yet visited that is
            // not the summary, is handled as Save and Exit with a forced redirect.
            if (rls == RecordLockStatus.LOCKED_BY_OTHER_USER && (nextPageId != null)
                            && !menuController.hasPageBeenVisited(nextPageId)
                            && !nextPageId.equals(summaryPageId)) {
                // Save & Exit
                setRedirectNextPage(true);
                return determineSaveAndExitNextPage();
            }

            if (EqualityChecker.areEqual(page.getId(), nextPageId)) {
                // a page pointing to itself falls back to the transaction's first page
                nextPageId = null;
            }

            // Unlike buildContinuePageURL, any account work item exits to the account page here,
            // even when the page has a next page.
            if (AccountManagementFeature.get().isOn()
                            && controlData.getWorkItem().getWorkItemType().equals(
                                            WorkItemType.ACCOUNT_WORK_ITEM_TYPE)) {

                nextPage = determineAccountManagementExitNextPage();

            } else {
                if (nextPageId == null) {
                    Transaction tran = page.getOwningTransaction();
                    nextPageId = tran.getFirstPageName();
                }

                nextPage = buildNextPageURL(nextPageId);
            }

            return nextPage;
        }

        if (parmValue.equals("SummaryUpdate")) {

            nextPage = buildCurrentPageURL();
            return nextPage;
        }

        if (RequestHelper.isSpecialRecognizedAction(parmValue)) {

            nextPage = buildNextPageURL(controlData.getStringValue("PAGE_NAME"),
                            controlData.getStringValue("TRANSACTION_NAME"));
            return nextPage;
        }

        // FastForward marks menu items with issues as not enabled. With no computable target it
        // stays on the current page. A verification failure is logged and falls through to the
        // navigation error page.
        if (parmValue.equals("FastForward")) {

            try {
                TransactionValidationReport tvr = runTransactionVerification();
                String fastForwardPage = determineFastForwardPoint(tvr);
                if (fastForwardPage == null) {
                    LOGGER
                                    .severe("Unable to calculate page id to fast forward to. Please check TDF <transaction> declaration and add a 'summaryPageId' if missing");
                    fastForwardPage = page.getId();
                } else {
                    adjustMenu(tvr, fastForwardPage, true);
                }

                nextPage = buildNextPageURL(fastForwardPage);
                return nextPage;
            } catch (APException apEx) {

                ExceptionLogger.log(apEx, getClass(), "determineNextPage");
            }
        }

        // Any action not matched above ends on the navigation error page.
        nextPage = PageConstantsProvider.getNavigationErrorPage();
        return nextPage;

    }

    /**
     * @return the next page name
     */
    protected String determineAccountManagementExitNextPage() {
        String nextPage;

        nextPage = saveAndExitNextPage;

        Properties props = new Properties();

        IWorkItem workItem = controlData.getWorkItem();

        if (workItem.getWorkItemType().equals(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE)) {

            Id accountId = ((ILOBWorkItem) workItem).getRelatedAccountId();

            // Only an id above 0 is substituted. With ACCOUNTID 42, the ${ACCOUNTID} placeholder
            // becomes 42. Otherwise the regular save-and-exit page is used.
            if ((accountId != null) && (accountId.intValue() > 0)) {

                props.put("ACCOUNTID", accountId.toString());
                nextPage = AppProperties.checkForSubstitutions(nextPage, props);
            }

            else {
                nextPage = AppProperties.getAppProperties().getStringProperty("SAVE_AND_EXIT_NEXT_PAGE",
                                "/DisplayLogonForm");
            }

        } else {
            String uploadWorkItemPage = null;
            try {
                APSession theSession = APSession.getExistingSession(request);
                // The upload page is read once and removed from the session, so a later exit uses
                // the account page. Redirect is forced whenever the session is found.
                uploadWorkItemPage = (String) theSession.getAttribute("AccountUpload");
                theSession.removeAttribute("AccountUpload");
                redirectNextPage = true;
            } catch (InvalidSessionException e) {
                ExceptionLogger.log(e, getClass(), "determineAccountManagementExitNextPage");
            }
            if (null == uploadWorkItemPage) {

                // With no upload page, an account work item substitutes its own id for
                // ${ACCOUNTID}.
                props.put("ACCOUNTID", workItem.getWorkItemId().toString());
                nextPage = AppProperties.checkForSubstitutions(nextPage, props);
            } else {
                nextPage = uploadWorkItemPage;
            }

        }

        return nextPage;
    }

    /**
     * @return the next page
     */
    protected String determineSaveAndExitNextPage() {
        String nextPage;

        nextPage = saveAndExitNextPage;

        IWorkItem workItem = controlData.getWorkItem();

        boolean exitToAccount = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                        "application.workitem_save_exit_to_account", false);

        // additionally make sure the account is linked

        if (AccountManagementFeature.get().isOn() && exitToAccount) {
            Id accountId = ((ILOBWorkItem) workItem).getRelatedAccountId();
            // An account id of 0 keeps exitToAccount true. determineAccountManagementExitNextPage
            // then finds it not above 0 and falls back to the regular save-and-exit page.
            if ((accountId == null) || (accountId.intValue() < 0)) {
                exitToAccount = false;
            }

        }

        // Regular LOB work items rebuild the page from SAVE_AND_EXIT_NEXT_PAGE, so the
        // account-management exit page chosen at class load does not apply to them.
        if (workItem.getWorkItemType().equals(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE)) {

            nextPage = AppProperties.getAppProperties().getStringProperty("SAVE_AND_EXIT_NEXT_PAGE",
                            "/DisplayLogonForm");

        }

        // extract and replace any arguments
        int pos = -1;

        if (exitToAccount || (AccountManagementFeature.get().isOn() && workItem.getWorkItemType().equals(
                        WorkItemType.ACCOUNT_WORK_ITEM_TYPE))) {
            nextPage = determineAccountManagementExitNextPage();
        }

        else {
            // Each ${controlData.NAME} is replaced by controlData.getStringValue(NAME). For
            // example, "/Page?t=${controlData.TRANSACTION_NAME}" with TRANSACTION_NAME "auto"
            // becomes "/Page?t=auto". Scanning restarts from the start of the string, so
            // substituted text is scanned again. If getStringValue returns null, string
            // concatenation inserts the text "null".
            while ((pos = nextPage.indexOf("${")) != -1) {

                int endPos = nextPage.indexOf("}", pos + 1);
                if (endPos == -1) {
                    throw new IllegalStateException("Invalid format. No matching } in expression: '" + nextPage + "'");
                }

                // The specifier must start with "controlData" and contain a '.'. Everything after
                // the first '.' is the control data key, and any other form throws
                // IllegalStateException.
                String replaceThisValue = nextPage.substring(pos + 2, endPos);
                if (!replaceThisValue.startsWith("controlData")) {
                    throw new IllegalStateException(
                                    "Invalid format. Expected controlData specifier, unknown value encountered: '"
                                                    + nextPage + "'");

                }
                int replaceThisValuePos = replaceThisValue.indexOf('.');
                if (replaceThisValuePos == -1) {
                    throw new IllegalStateException("Invalid format. Expected '.' specifier but not received: '"
                                    + nextPage + "'");
                }

                String searchValue = replaceThisValue.substring(replaceThisValuePos + 1);
                String forThisValue = controlData.getStringValue(searchValue);

                String newNextPage = nextPage.substring(0, pos) + forThisValue + nextPage.substring(endPos + 1);

                nextPage = newNextPage;
            }
        }

        // A page inside a peer application is redirected to verbatim, without a context path. Null
        // is returned so that displayNextPage does not also write to the response. An IOException
        // from sendRedirect surfaces as an unchecked IllegalStateException.
        if (bridgeToPeerApplicationOnSaveAndExit) {
            LOGGER.info("Redirecting response to '" + nextPage + "'");
            try {
                response.sendRedirect(nextPage);
                return null;
            } catch (IOException e) {
                throw new IllegalStateException("Unable to send redirect to  next page ==> " + nextPage + "'", e);
            }
        }
        return nextPage;
    }

    /**
     * Sets into control data the user id found in the session.
     */
    private void setUserId() {

        String userid = (String) apSession.getAttribute("USERID");

        if (userid == null) {
            // we expect to find a user id by this point
            throw new IllegalStateException("Session attribute " + "USERID" + "  was not found in the session.");
        }

        controlData.put("USERID", userid);
    }

    /**
     * Sets into control data the key transaction name, transaction definition, and target data
     * collection based on the transaction associated with the in-flight page.
     */
    protected void setTransactionNameRelatedInfo() {
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".setTransactionNameRelatedInfo");
        try {

            String transactionName = requestHelper.getTransactionId();

            if (transactionName == null) {
                transactionName = requestHelper.getParameterValueFromRequest("TRANSACTION_NAME");

                // The transaction id from the helper wins over the request parameter. A blank
                // parameter throws because nothing further can be resolved.
                if (BaseValidator.checkIsEmpty(transactionName)) {
                    // still not there; we expect to find a transaction name by this point
                    throw new IllegalStateException("Value for " + "TRANSACTION_NAME"
                                    + "  was not found in the http request -OR- in session.");
                }
            }

            Transaction transactionInFlight = TransactionDefinitionManager.getTransaction(transactionName);

            controlData.put("TRANSACTION_NAME", transactionName);

            controlData.setTransaction(transactionInFlight);

            String collectionName = transactionInFlight.getTarget();

            // The target storage collection is required, and its absence throws
            // IllegalStateException.
            if (BaseValidator.checkIsEmpty(collectionName)) {
                throw new IllegalStateException("Value of the name of the target storage collection "
                                + "is not specified in the " + " transaction definition file.");
            }

            controlData.put("DEFAULT_DATA_COLLECTION", collectionName);

            String dataChanged = requestHelper.getParameterValueFromRequest("DATA_CHANGED");

            // DATA_CHANGED is set only for "true" in any case. It is never reset to false here.
            if ("true".equalsIgnoreCase(dataChanged)) {
                controlData.put("DATA_CHANGED", Boolean.TRUE);
            }

            String actionValue = requestHelper.determineAction();

            // The flag needs an exact, case-sensitive match of "Save" or "Save and Exit".
            boolean actionFlag = "Save".equals(actionValue) || "Save and Exit".equals(actionValue);
            controlData.setFlag("IS_SAVE_OR_SAVE_EXIT", actionFlag);
        } finally {
            perfObject.stop();
        }
    }

    /**
     * @return the current page name
     */
    public final String getPageName() {
        return requestHelper.getParameterValueFromRequest("PAGE_NAME");
    }

    /**
     * Sets into control data the name of the current page being processed by this command.
     */
    private void setPageName() {

        String pageName = getPageName();

        // test the mandatory existence of this request parameter

        if (pageName == null) {
            throw new IllegalStateException("Request parameter " + "PAGE_NAME"
                            + "  was not found in the http request.");
        }

        controlData.put("PAGE_NAME", pageName);

    }

    /**
     * Stores the specified work item id into control data. Setting the work item id into the
     * LoggingContext
     * 
     * @param workItemId
     */
    protected final void setWorkItemId(Integer workItemId) {

        controlData.put("WORKITEMID", workItemId);

        LoggingContext loggingContext = LoggingContextStore.getLoggingContext();
        // The work item id is also put on the logging context when one exists.
        if (loggingContext != null) {
            loggingContext.setTransactionId(new Id(workItemId));
        }
    }

    /**
     * Finds in the http request a parameter value for the work item id and stores it into control
     * data. If not found, do nothing.
     */
    protected final void setWorkItemId() {
        String workItemId = requestHelper.getParameterValueFromRequest("WORKITEMID");

        if (workItemId != null) {

            // A non-numeric WORKITEMID throws NumberFormatException. An absent one leaves control
            // data unchanged.
            setWorkItemId(Integer.parseInt(workItemId));

        }

    }

    /**
     * Copies the custom fields from the session to the control data.
     */
    private void setCustomFields() {

        @SuppressWarnings("unchecked")
        Map<Object, Object> customFields = (Map<Object, Object>) apSession.getAttribute("CUSTOMFIELDS");

        if (customFields != null) {

            Set<Map.Entry<Object, Object>> entries = customFields.entrySet();

            for (Map.Entry<Object, Object> entry : entries) {

                // Session custom fields are put after the transaction and page entries but before
                // APSESSIONID and the later entries.
                controlData.put(entry.getKey(), entry.getValue());

            }

        }

    }

    /**
     * Calls methods to get references to the session data and the request data. Gathers the
     * workitem id, user id, transaction and page information and stores these into control data.
     */
    public void initControlData() {
        // mark time for performance information
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".initControlData");

        controlData = new ControlData();
        // Read the parent's control data before setControlDataInHTTPRequest below runs. That call
        // replaces the same CONTROL_DATA request attribute with this command's new, empty
        // instance. Moved after it, this line would return the command's own control data as its
        // parent.
        parentsControlData = (ControlData) request.getAttribute("CONTROL_DATA");
        if (parentsControlData != null) {
            Integer dataAccessType = (Integer) parentsControlData.get("DATA_ACCESS_TYPE");
            if (dataAccessType != null) {
                controlData.put("DATA_ACCESS_TYPE", dataAccessType);
            }
        }
        setControlDataInHTTPRequest();

        controlData.put("requestHelper", requestHelper);

        String firstTime = requestHelper.getParameterValueFromRequest("FIRST_TIME");
        // Records whether FIRST_TIME came from the request, so setWorkItem does not derive it from
        // the commit flag.
        boolean firstTimeFlagExplicitlySet = !(firstTime == null);
        controlData.setFlag("FIRST_TIME_EXPLICITY_SET_FROM_REQUEST", firstTimeFlagExplicitlySet);

        if (firstTimeFlagExplicitlySet) {
            controlData.put("FIRST_TIME", firstTime);
        }

        String transactionStartPoint = requestHelper.getParameterValueFromRequest("TRANSACTIONSTARTPOINT");
        if (transactionStartPoint != null) {
            // Values not recognized as true or false give false.
            controlData.setFlag("TRANSACTIONSTARTPOINT", AppProperties.determineTrueFalseValue(transactionStartPoint,
                            false));
        }

        String filePath = requestHelper.getParameterValueFromRequest("FILEATTACHMENT_PATH");
        if (filePath != null) {
            controlData.put("FILEATTACHMENT_PATH", filePath);
        }

        setWorkItemId();
        setUserId();

        setTransactionNameRelatedInfo();
        setPageName();
        setCustomFields();
        controlData.put("APSESSIONID", apSession.getSessionId());
        controlData.put("DATABASE_CONNECTION_TYPE", IWebsharedConstants.GET_CONNECTION_BY_JNDI_INTEGER);

        // Subclasses can change this flag by overriding isFirstTimeDisplay.
        controlData.put("FIRST_TIME_DISPLAY", isFirstTimeDisplay());
        if (currentlyApplyingDefaults()) {
            controlData.put("APPLYING_DEFAULTS_ACTIVE", IWebsharedConstants.TRUE);
        }

        String fromLightBox = request.getParameter("FROMLIGHTBOX");
        if (fromLightBox != null) {
            controlData.put("FROMLIGHTBOX", fromLightBox);
        }

        controlData.setFlag("IN_ROSTER_DISPLAY_MODE", (this instanceof CMDBaseDisplayRoster));
        // The custom hook runs last, so it sees and can override every entry set above.
        initCustomControlData();

        perfObject.stop();
    }

    /**
     * Subclasses can implement the customInitControlData method to augment the initialization of
     * the control data.
     */
    protected void initCustomControlData() {
        // default implementation is no op
    }

    /**
     * Puts the primary user group id of the session's security profile into control data.
     */
    public void loadLogonProfileInfoToControlData() {

        // user profile
        ISecurityProfile securityProfile = getSecurityProfile();

        if (securityProfile == null) {
            // we expect to find a logon profile by this point
            throw new IllegalStateException("Session attribute " + "LOGON_PROFILE" + "  was not found in the session.");
        }

        IUserGroup userGroup = securityProfile.getUserGroups().getPrimaryUserGroup(
                        securityProfile.getSubject().getPrincipal());

        // Without a primary user group, USERGROUPID is not set.
        if (userGroup != null) {

            Id userGroupId = userGroup.getId();

            controlData.put("USERGROUPID", userGroupId.intValue());
        }
    }

    /**
     * Acquire the security profile from the current session.
     * 
     * @return the security profile
     */
    public ISecurityProfile getSecurityProfile() {

        // HttpServletRequest.getSession creates an HTTP session if none exists.
        return SecurityProfileManager.get().acquire(request.getSession());
    }

    /**
     * Create the HTML data container and store request parameters inside of it.
     */
    public final void initHTMLDataContainerWithRequestParameters() {
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName
                        + ".initHTMLDataContainerWithRequestParameters");

        htmlDataContainer = new HTMLDataContainer(requestHelper.getRequestParameters(), page);

        executeCustomInitHTMLDataContainer();

        perfObject.stop();
    }

    /**
     * initializes HTMLDataContainer
     */
    public final void initHTMLDataContainer() {
        htmlDataContainer = new HTMLDataContainer();
        executeCustomInitHTMLDataContainer();
    }

    /**
     * Custom initalization of HTMLDataContainer. Override in subclasses as necessary.
     */
    public void executeCustomInitHTMLDataContainer() {
    }

    /**
     * Instantiate the HTML data checker for processing.
     */
    public final void initHTMLDataCheckerForProcess() {
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".initHTMLDataCheckerForProcess");
        htmlDataChecker = new HTMLDataChecker(page, htmlDataContainer);
        perfObject.stop();
    }

    /**
     * Instantiate the HTML data checker for display.
     */
    public final void initHTMLDataCheckerForDisplay() {
        htmlDataChecker = new HTMLDataChecker(page);
    }

    /**
     * @param connection
     *            a database connection
     */
    protected final void createMenu(Connection connection) {

        menuController = MenuController.createMenuController(controlData, connection);
        menu = menuController.getMenu(controlData);

        controlData.put("MENU_CONTROLLER", menuController);

    }

    /**
     * Initializes the MenuController and calculate the current menu.
     */
    protected final void initMenu() {
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".initMenu");

        menuController = getMenuController(null);

        // The menu is stored only when synchronization reports a change.
        if (shouldSynchronizeMenu() && menuController.synchronize()) {
            menuController.store();
        }

        // A menu computed earlier is kept unless getMenuController cleared it.
        if (menu == null) {
            menu = menuController.getMenu(controlData);
        }

        perfObject.stop();
    }

    /**
     * @param dra
     * @return MenuController
     */
    private MenuController getMenuController(DatabaseResourceAgent dra) {

        // Whenever parent control data exists, its controller replaces the field, even when the
        // parent holds none and the field becomes null. The field is returned as-is only when it
        // comes from this command's own control data. In every other case the cached menu is
        // cleared, and the looked-up controller is returned without being stored in the field.
        if (parentsControlData != null) {
            menuController = (MenuController) parentsControlData.get("MENU_CONTROLLER");

        }

        if (menuController == null) {
            menuController = (MenuController) controlData.get("MENU_CONTROLLER");

            if (menuController != null) {
                return menuController;
            }
        }

        menu = null;

        return MenuController.getMenuController(controlData, dra);

    }

    /**
     * Reinitializes the menu.
     */
    protected final void reInitMenu() {
        if (parentsControlData != null) {
            // The current controller is handed to the parent's control data first, so the rebuild
            // in initMenu picks it up from there.
            parentsControlData.put("MENU_CONTROLLER", menuController);
        }

        menu = null;
        menuController = null;

        initMenu();
    }

    /**
     * Set the current menu structure in request.
     */
    protected final void setMenuInHTTPRequest() {
        if (suppressMenu()) {
            return;
        }

        request.setAttribute("MENU", menu);
    }

    /**
     * @return whether the menu should be left off the request
     */
    protected boolean suppressMenu() {
        return false;
    }

    /**
     * Adds the current control data into request under the "CONTROL_DATA" name.
     */
    protected final void setControlDataInHTTPRequest() {
        request.setAttribute("CONTROL_DATA", controlData);
    }

    /**
     * Adds the current page into request under the "PAGE" name.
     */
    protected final void setPageInHTTPRequest() {
        request.setAttribute("PAGE", page);
    }

    /**
     * @return a flag indicating whether the menu should be synchronized
     */
    protected boolean shouldSynchronizeMenu() {

        if (redisplayPageWithErrors()) {
            return false;
        }

        // Synchronization is on whenever pre-conditions exist, and never on a redisplay with
        // errors. Otherwise the synch_menu property decides, defaulting to false.
        boolean shouldSynchMenu = getPreConditions() != null;

        if (!shouldSynchMenu) {
            shouldSynchMenu = AppProperties.getAppProperties().getTrueFalseBooleanProperty("synch_menu", false);
        }

        return shouldSynchMenu;
    }

    /**
     * Will update the menu controller based upon the current request.
     */
    public final void updateMenuController() {

        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".updateMenuController");

        menuController = new MenuController();

        menuController.init(controlData);

        executeCustomUpdateMenuController();

        try {
            boolean hasUnSavedItems = rosterHasUnsavedItems();
            int newStatus = 1;

            // The status starts at 1 and gains bit 2 only when the roster has unsaved items and
            // the controller reports a problem. Both true gives 3; otherwise it is 1.
            if (hasUnSavedItems && menuController.isProblematic(controlData)) {
                newStatus |= 2;
            }

            menuController.setPageStatus(controlData.getStringValue("PAGE_NAME"), newStatus, "status");
            menuController.setPageStatus(controlData.getStringValue("PAGE_NAME"), IMenuConstants.PAGE_VISISTED, "visited");

        } catch (APException apException) {
            ExceptionLogger.log(apException, getClass(), "updateMenuController");
        }

        if (shouldSynchronizeMenu()) {
            boolean updated = menuController.synchronize();

            if (updated) {

                String nextPage = menuController.getNextPage(controlData);

                // After a synchronization that changed the menu, the page's next page follows the
                // menu's, so determineNextPage routes to it.
                if ((nextPage != null) && (page != null) && !nextPage.equals(page.getNextPage())) {
                    page.setNextPage(nextPage);
                }
            }
        }

        menuController.store();
        controlData.put("MENU_CONTROLLER", menuController);

        perfObject.stop();
    }

    /**
     * @param tran
     *            optional, the transaction associated with the pages, to act as a model for cloning
     *            the parent's status
     * @param pages
     *            the pages for which the menu status should be set
     * @param menuAttributeName
     *            the menu attribute name
     * @param menuAttributeValue
     *            the menu attribute value
     * @param createNew
     *            a flag indicating that a fresh menu controller should be instasiated without pre
     *            existing values
     */
    public final void updateMenuController(Transaction tran, Page[] pages, String menuAttributeName,
                    int menuAttributeValue, boolean createNew) {
        updateMenuController(tran, pages, menuAttributeName, menuAttributeValue, createNew, null);
    }

    /**
     * @param tran
     *            optional, the transaction associated with the pages, to act as a model for cloning
     *            the parent's status
     * @param pages
     *            the pages for which the menu status should be set
     * @param menuAttributeName
     *            the menu attribute name
     * @param menuAttributeValue
     *            the menu attribute value
     * @param createNew
     *            a flag indicating that a fresh menu controller should be instasiated without pre
     *            existing values
     * @param dra
     *            the data base resource agent connecting to the database
     */
    public final void updateMenuController(Transaction tran, Page[] pages, String menuAttributeName,
                    int menuAttributeValue, boolean createNew, DatabaseResourceAgent dra) {
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".updateMenuController");

        Transaction transaction = tran;

        if (transaction == null) {
            transaction = TransactionDefinitionManager.getTransaction(controlData.getStringValue("TRANSACTION_NAME"));
        } else {
            // An explicit transaction also rewrites TRANSACTION_NAME and the transaction in control
            // data (the menu controller reads both). A null transaction is looked up by that name instead.
            controlData.put("TRANSACTION_NAME", transaction.getId());
            controlData.setTransaction(transaction);
        }

        Page[] thePages = pages;

        if (thePages == null) {
            thePages = transaction.getAllPages();
        }

        menuController = new MenuController(dra);

        // A fresh controller is created before init, so init sees no earlier values. Every page
        // then gets the same attribute value.
        if (createNew) {
            menuController.create(controlData);
        }
        menuController.init(controlData);

        for (int ix = 0; ix < thePages.length; ix++) {
            menuController.setPageStatus(thePages[ix].getId(), menuAttributeValue, menuAttributeName);
        }

        executeCustomUpdateMenuController();

        if (shouldSynchronizeMenu()) {
            menuController.synchronize();
        }

        menuController.store();

        controlData.put("MENU_CONTROLLER", menuController);

        perfObject.stop();
    }

    /**
     * Handle any additional custom menu settings. By default, this method is a no op for the base.
     */
    protected void executeCustomUpdateMenuController() {
    }

    /**
     * Generate the next page html of the page. Forward the request all the way to the site shell.
     * 
     * @throws ServletException
     *             if encountered
     * @throws IOException
     *             if encountered
     */
    public void forwardNextPage() throws ServletException, IOException {

        forwardNextPage(null, true, null);
    }

    /**
     * Generate the next page html of the page. Forward the request all the way to the site shell.
     * 
     * @param nextJSPPage
     *            the applicable dynamic page
     * @param setFinalMenuDisposition
     *            a flag indicating whether final menu disposition should be undertaken
     * @param extraRequestAttributes
     *            attributes to be placed on the request and available from JSP pages
     * @throws ServletException
     *             if encountered
     * @throws IOException
     *             if encountered
     */
    protected final void forwardNextPage(String nextJSPPage, boolean setFinalMenuDisposition,
                    Map<String, Object> extraRequestAttributes) throws ServletException, IOException {

        PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".forwardNextPage");

        try {
            // The final menu disposition is settled before headers are set and the request is
            // forwarded to the site shell.
            if (setFinalMenuDisposition) {
                determineFinalMenuDisposition();
            }

            setHTTPResponseFields();

            request.setAttribute("NEXT_PAGE", nextJSPPage != null ? nextJSPPage : "../dynamicpage/dynamicpage.jsp");

            // Extra attributes are set after NEXT_PAGE, so a NEXT_PAGE entry in the map replaces
            // the default JSP.
            if (extraRequestAttributes != null) {
                for (Map.Entry<String, Object> attributeEntry : extraRequestAttributes.entrySet()) {
                    request.setAttribute(attributeEntry.getKey(), attributeEntry.getValue());
                }
            }

            RequestDispatcher dispatcher = context.getRequestDispatcher(PageConstantsProvider.getSiteShell());
            dispatcher.forward(request, response);
        } finally {

            perfObject.stop();
        }
    }

    /**
     * Generate the HTML for the page
     */
    protected void generateHTML() {
        PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName() + ".generateHTML");

        try {
            page.generateHTML();
        }
        // Records of performance data is handled here
        finally {
            perfObject.stop();
        }
    }

    /**
     * Apply update DML to database.
     * 
     * @param dataAccessType
     *            the conceptual type of data access
     * @throws APException
     *             if encountered
     */
    protected final void executeUpdateDataAccess(int dataAccessType) throws APException {
        String funcName = "executeUpdateDataAccess";
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + "." + funcName);

        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);

        boolean coreDataCommitted = false;

        IWorkflowManager workflowManager = null;

        if (controlData != null) {
            workflowManager = controlData.getWorkflowManager();
        }

        try {

            Connection conn = dra.getConnection(false);

            // remove the older tracking records
            // reset the track record once its all successfully committed.

            TransactionValidationTrackingRecord oldTVTR = null;

            if (controlData != null) {
                oldTVTR = controlData.getTransactionValidationTrackingRecord();

                // Old issue records for the page are removed and the new tracking record is
                // computed on the same agent as the data update. All of it is committed or rolled
                // back as one unit.
                removeTVRRecordsForPage(dra, dataAccessType, oldTVTR);
            }

            TransactionValidationTrackingRecord newTVTR = trackPageLastUpdated(dra, dataAccessType);

            executeUpdateDataAccess(dataAccessType, conn);

            if (workflowManager != null) {
                workflowManager.beginUnitOfWork(dra);
                workflowManager.persist();
            }

            dra.commit(this);
            dataManager.commit();

            // The new tracking record reaches control data and the request only after both
            // commits. A rolled-back update therefore never leaves a record describing it.
            setTransactionValidationTrackingRecord(newTVTR);

            coreDataCommitted = true;

            // funcName is switched so that a failure inside the post-commit hook is logged under
            // the hook's name rather than the update's.
            funcName = "executeCustomPostCommitDataAccess";
            executeCustomPostCommitDataAccess(dataAccessType, conn);

        } catch (APException | SQLException | RuntimeException exception) {

            ExceptionLogger.log(exception, getClass(), funcName);

            // Rollback happens only if the failure comes before both commits. Once they succeed,
            // an exception from the post-commit hook is logged and rethrown, but the committed
            // data stays.
            if (!coreDataCommitted) {
                dataManager.rollback(true);

                if (workflowManager != null) {
                    workflowManager.rollback();
                }

                dra.rollback(this);
            }
            throw APException.create(exception);
        } finally {
            dra.closeDatabaseResources(this);
            perfObject.stop();
        }
    }

    /**
     * @param dra
     * @param dataAccessType
     * @param existingTVTR
     * @throws APException
     */
    protected void removeTVRRecordsForPage(DatabaseResourceAgent dra, int dataAccessType,
                    TransactionValidationTrackingRecord existingTVTR) throws APException {
        // Nothing is removed when the tracking record is null or its last report had no issues.
        if (existingTVTR.isNull() || (existingTVTR.getNumIssuesInLastTVR() == 0)) {
            return;
        }

        TransactionValidationDatabaseManager tvdm = new TransactionValidationDatabaseManager(dra);

        Index index = null;

        // For roster pages with access types 1, 3 or 6, Index.NULL is used as the element path.
        // Every other case converts Index.NULL into id-predicate form for the page's data source.
        if (page.isRoster() && ((dataAccessType == 1)
                        || (dataAccessType == 3)
                        || (dataAccessType == 6))) {
            index = Index.NULL;
        }

        else {
            index = dataManager.getIndexManager().convertToIdPredicateForm(Index.NULL,
                            dataManager.getAPDataCollection(), page.getDataSource());
        }

        int recordsDeleted = tvdm.removeTVR(controlData.getWorkItem().getWorkItemId(), page, index.getElementPath());
        int recordsBeforeDelete = existingTVTR.getNumIssuesInLastTVR();
        // Issue count after deletion, never below zero. For example, 5 issues with 2 deleted
        // leaves 3, and 5 issues with 7 deleted leaves 0.
        int recordsLeft = Math.max(0, recordsBeforeDelete - recordsDeleted);
        existingTVTR.setNumIssuesInLastTVR(recordsLeft);
    }

    /**
     * @param dra
     * @param dataAccessType
     * @return the most current TVTR for the page
     * @throws APException
     */
    protected TransactionValidationTrackingRecord trackPageLastUpdated(DatabaseResourceAgent dra, int dataAccessType)
                    throws APException {

        return TransactionValidationDatabaseManager.trackPageLastUpdated(dra,
                        new Id(getMenuController(dra).getWorkItemId()), page, getMenuController(dra),
                        controlData.getTransactionValidationTrackingRecord(), dataManager, dataAccessType, this);
    }

    /**
     * Additional custom actions to take after the core data has been committed.
     * 
     * @param dataAccessType
     *            the conceptual type of data access
     * @param conn
     *            a database connection
     * @throws APException
     *             if encountered
     */
    protected void executeCustomPostCommitDataAccess(int dataAccessType, Connection conn) throws APException {

    }

    /**
     * Update data manager and the work item header record (i.e. status of the work item).
     * 
     * @param dataAccessType
     *            the conceptual type of data access
     * @param conn
     *            a database connection
     * @throws APException
     *             if encountered
     */
    protected final void executeUpdateDataAccess(int dataAccessType, Connection conn) throws APException {
        // hook for custom updating actions.
        executeCustomUpdateDataAccess(dataAccessType, conn);

        // Access types 1, 2 and 5 update, 3 deletes and 6 recovers. Any other type throws before
        // the work item is persisted. The custom hook has already run on the same connection.
        switch (dataAccessType) {
            case 1:
            case 2:
            case 5:
                LOGGER.finest("Invoking dataManager.executeUpdate()");
                dataManager.executeUpdate(conn);
                break;

            case 3:
                LOGGER.finest("Invoking dataManager.executeDelete()");
                dataManager.executeDelete(conn);
                break;

            case 6:
                LOGGER.finest("Invoking dataManager.executeRecover()");
                dataManager.executeRecover(conn);
                break;

            default:
                throw new IllegalArgumentException("Unsupported " + "DATA_ACCESS_TYPE" + ": " + dataAccessType);
        }
        // The work item is persisted with its commit flag set to true after every supported data
        // change.
        persistWorkItem(conn, true);
    }

    /**
     * Additional data updating actions to be processed by subclass.
     * 
     * @param dataAccessType
     *            the conceptual type of data access
     * @param conn
     *            a database connection
     * @throws APException
     *             if encountered
     */
    protected void executeCustomUpdateDataAccess(int dataAccessType, Connection conn) throws APException {
        // default - no op

    }

    /**
     * Read data from the database into the data manager for the initial display.
     * 
     * @throws APException
     *             if encountered
     */
    protected void executeReadDataAccess() throws APException {
        executeReadDataAccess(IDataConstants.NORMAL_DISPLAY_INITIALIZATION);
    }

    /**
     * Maps transaction validation report issues to the user interface.
     * 
     * @param tvr
     *            a transaction validation report
     */
    protected void mapTransactionValidationReportToUserInterface(TransactionValidationReport tvr) {
        if (tvr.isClean()) {
            return;
        }
        String[] allErrors = tvr.getAllValidationTextMessages();
        for (int ix = 0; ix < allErrors.length; ix++) {
            addMessage("error", allErrors[ix]);
        }
    }

    /**
     * Read data from the database into the data manager and generate the page HTML.
     * 
     * @param initializationFlag
     *            Controls the initialization state for the data manager, as set in the Page
     * @throws APException
     *             when encountered
     */
    protected final void executeReadDataAccess(int initializationFlag) throws APException {
        String funcName = "executeReadDataAccess";
        PerfObject perfObject = PerfObjectCollector.startNew(new StringBuilder().append(derivedClassName).append(".")
                        .append(funcName).toString());

        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);

        getDataManager();

        try {

            executeCustomPreReadDataAccess(dra.getConnection(true));

            // The pre-read connection is released before validation and connector runs. A
            // connection is requested again later for the custom read.
            dra.closeDatabaseResources(this);
            boolean mapPersistedTVRMessagesToUI = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                            "application.map_persisted_TVR_messages_to_ui", false);

            if (page != null) {

                // Validation on display runs only for initialization flag 1. When it runs,
                // persisted report messages are not mapped, so only one of the two sources feeds
                // messages to the page.
                if ((initializationFlag == IDataConstants.NORMAL_DISPLAY_INITIALIZATION)
                                && page.shouldValidateTransactionOnDisplay()) {

                    TransactionValidationReport tvr = runTransactionVerification(true, true, page.getId(), null);
                    mapTransactionValidationReportToUserInterface(tvr);
                    mapPersistedTVRMessagesToUI = false;
                }

                // Roster display commands skip both connector runs. Each condition short-circuits,
                // so connectors run only when the earlier tests pass. Display connectors are
                // skipped once CONNECTORS_RAN is set.
                if (!(this instanceof CMDBaseDisplayRoster)) {
                    // take care of any pre validation connector rules that need to be done at
                    // display time.
                    if (page.containsConnectorsOrInstructions(Connectors.Type.display)
                                    && !controlData.getFlag("CONNECTORS_RAN", false)
                                    && !runPrevalidationOrDisplaySideConnectors(true, false, null, null, null,
                                                    ResultPreValidationDisplayPriority.LOW)) {
                        // flag the fields that failed
                        applyBadFieldList();
                    }

                    // do prevalidation on initial display when the command qualifies for it
                    if ((initializationFlag == IDataConstants.NORMAL_DISPLAY_INITIALIZATION)
                                    && qualifiesForPreValidationOnDisplay() && shouldPreValidateOnServerSide()
                                    && !runPrevalidationOrDisplaySideConnectors(false, false, null, null, null,
                                                    ResultPreValidationDisplayPriority.DEFAULT)) {
                        // flag the fields that failed
                        applyBadFieldList();

                    }
                }

                this.dataManager.executeRead(null, initializationFlag);

                TransactionValidationTrackingRecord tvtr = controlData.getTransactionValidationTrackingRecord();

                if (mapPersistedTVRMessagesToUI && (tvtr.getNumIssuesInLastTVR() > 0)) {
                    mapPersistedTVRMessagesToPage();
                }
            }
            executeCustomReadDataAccess(dra.getConnection(true));

            dra.closeDatabaseResources(this);

            executeCustomReadDataAccess();

            // With no page, nothing is read by the data manager and no HTML is produced, but both
            // custom read hooks still run.
            if (page == null) {
                return;
            }

            generateHTML();
        } catch (SQLException sqlException) {
            ExceptionLogger.log(sqlException, getClass(), "executeReadDataAccess");
            throw APException.create(sqlException);
        } catch (APException apex) {
            LOGGER.logp(Level.SEVERE, CLASS_NAME, funcName, funcName + FAILED_EXCEPTION_TEXT + apex.getMessage(), apex);
            throw apex;
        } finally {
            dra.closeDatabaseResources(this);

            perfObject.stop();
        }
    }

    /**
     * Called from executeReadDataAccess. Provides the mechanisim for more granular control for
     * updating the page with errors, messages, warnings etc.
     * 
     * @throws APException
     */
    protected void mapPersistedTVRMessagesToPage() throws APException {
        // Persisted messages are mapped only for pages already visited or for uploaded work items.
        if (menuController.hasPageBeenVisited(page.getId()) || isUploadSituation()) {
            DataManager dMgr = getDataManager();
            TransactionValidationManager tvm = new TransactionValidationManager(dMgr, dMgr.getAPDataCollection());
            TransactionValidationReportPageMapper.mapTVRToPage(page, tvm, controlData.getWorkItem(), getMessageMap());
        }

    }

    /**
     * Additional custom actions to take before data manager commences reading data for the page or
     * the rosters.
     * 
     * @param conn
     *            a database connection
     * @throws APException
     *             if encountered
     */
    protected void executeCustomPreReadDataAccess(Connection conn) throws APException {
        // default - no op
    }

    /**
     * Additional custom actions that have access to the database.
     * 
     * @param conn
     *            a database connection
     * @throws APException
     *             if encountered
     */
    protected void executeCustomReadDataAccess(Connection conn) throws APException {
        // default is no op
    }

    /**
     * Additional custom actions that do not have access for additional database access
     * 
     * @throws APException
     *             if encountered
     */
    protected void executeCustomReadDataAccess() throws APException {
        // default is no op
    }

    /**
     * Load pertinent information from request into the data manager in preparation for display.
     */
    protected void loadPageDataForRedisplay() throws APException {

        // The HTML container left on the request by earlier processing is used, and a new data
        // manager is forced so that it reads from that container.
        htmlDataContainer = (HTMLDataContainer) request.getAttribute("HTML_DATA_CONTAINER");

        getDataManager(true);

        this.dataManager.processRedisplay();
        applyBadFieldList();

        generateHTML();
    }

    /**
     * Marking any bad fields flagged within a redisplay situation
     * 
     * @return the number of bad fields flagged
     */
    protected int applyBadFieldList() {
        // Bad fields are applied only in a redisplay-with-errors situation.
        if (redisplayPageWithErrors()) {
            @SuppressWarnings("unchecked")
            List<String> badFields = (List<String>) request.getAttribute("BAD_FIELDS_LIST");
            if (badFields != null) {
                for (String badFieldId : badFields) {
                    BaseElement baseElement = page.getFieldByName(badFieldId);
                    if (baseElement == null) {
                        addMessage("error", "Rule configuration error - Rule references missing field " + badFieldId);
                        // The first bad field not on the page adds a configuration error and
                        // returns 0. Fields flagged before it stay flagged. Otherwise the count is
                        // the list size, duplicates included.
                        return 0;
                    }
                    baseElement.setFailedFieldValidation();
                }

                return badFields.size();
            }
        }
        return 0;
    }

    /**
     * Adds a message to the request's message map to be sent back to the jsp
     * 
     * @param type
     *            messagetype, overall, error, warning, info or success
     * @param messageText
     *            text of the message
     */
    public void addMessage(String type, String messageText) {
        // Null text is ignored, so no map is created for it.
        if (messageText == null) {
            return;
        }

        MessageMap messageMap = getMessageMap();

        messageMap.addMessage(type, "", "", messageText);
    }

    /**
     * @return the MessageMap
     */
    public final MessageMap getMessageMap() {
        // A single message map is created lazily and shared through the request for its whole
        // duration.
        MessageMap messageMap = (MessageMap) request.getAttribute("MESSAGES");

        if (messageMap == null) {
            messageMap = new MessageMap();
            request.setAttribute("MESSAGES", messageMap);
        }

        return messageMap;
    }

    /**
     * Read and store information by the data manager.
     * 
     * @param dataAccessType
     *            the conceptual type of data access
     * @throws APException
     *             if encountered
     */
    protected final void executeDataStaging(int dataAccessType) throws APException {
        executeDataStaging(dataAccessType, true);
    }

    /**
     * Read and store information by the data manager.
     * 
     * @param dataAccessType
     *            the conceptual type of data access
     * @param forceLoadDataMgr
     *            a flag indicating whether to force the issue of data manager reinitialization
     * @throws APException
     *             if encountered
     */
    protected final void executeDataStaging(int dataAccessType, boolean forceLoadDataMgr) throws APException {
        String funcName = "executeDataStaging";
        PerfObject perfObject = PerfObjectCollector.startNew(new StringBuilder().append(derivedClassName).append(".")
                        .append(funcName).toString());

        try {
            // DATA_ACCESS_TYPE is stored before the data manager is built from control data, so
            // the new manager sees it.
            controlData.put("DATA_ACCESS_TYPE", Integer.valueOf(dataAccessType));

            getDataManager(forceLoadDataMgr);

            // Access type 6 switches the index view type before the custom staging hook runs.
            if (dataAccessType == 6) {
                this.dataManager.getIndexManager().setViewTypeForIndex(APDataCollection.VIEW_ORIGINAL);
            }

            executeCustomDataStaging(dataAccessType);

            // Types 1, 2, 3 and 6 run the post-staging hook; 4 and 5 do not. An unsupported type
            // throws only after executeCustomDataStaging has run.
            switch (dataAccessType) {
                case 1:
                case 2:
                    this.dataManager.executeDataStagingForModification(dataAccessType);
                    executeCustomPostDataStaging(dataAccessType);
                    break;
                case 3:
                    this.dataManager.executeDataStagingForDelete();
                    executeCustomPostDataStaging(dataAccessType);
                    break;
                case 4:
                case 5:
                    LOGGER.finest("Invoking dataManager.executeDataStagingRead()");
                    this.dataManager.executeDataStagingForRead();
                    break;
                case 6:
                    this.dataManager.executeDataStagingForRecover();
                    executeCustomPostDataStaging(dataAccessType);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported " + "DATA_ACCESS_TYPE" + ": " + dataAccessType);
            }

            // Pre-conditions are updated from the staged data before the data is transferred onto
            // the work item.
            updatePreConditions(dataAccessType);

            transferAcordDataToworkItem(dataAccessType);
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Update the pre-condition information.
     * 
     * @param dataAccessType
     *            the conceptual type of data access
     * @throws APException
     *             if encountered
     */
    protected void updatePreConditions(int dataAccessType) throws APException {

        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".updatePreConditions");

        try {
            PreConditions preConditions = getPreConditions();

            // The update runs only when the pre-conditions ask for it for this page key. The
            // persistable state is always updated before cleanup or reset is chosen.
            if ((preConditions != null) && (page != null) && preConditions.invokeUpdateForPage(page.getPageKey())) {

                preConditions.updatePersistableState(dataAccessType, dataManager);

                if (shouldInvokeDataCleanup(dataAccessType, preConditions)) {

                    executeDataCleanup(dataAccessType, preConditions);
                } else {

                    resetPage();
                }
            }
        } finally {
            perfObject.stop();
        }
    }

    /**
     * @param dataAccessType
     *            transaction-level data access type for this processing/action.
     * @param preConditions
     *            the pre-conditions
     * @return true if data cleanup processes should be invoked; false otherwise.
     */
    protected boolean shouldInvokeDataCleanup(int dataAccessType, PreConditions preConditions) {

        return preConditions.isDirty();
    }

    /**
     * @param preConditions
     * @param dataAccessType
     *            the data access type indicating which type of action is being processed
     * @return the data clean up processor for the transaction associated with the pre-conditions
     */
    protected DataCleanupProcessor createDataCleanupProcessor(PreConditions preConditions, int dataAccessType) {

        if (preConditions == null) {
            return null;
        }

        // The processor is created once per command instance and cached. The data access type is
        // fixed at that first creation, and later calls with a different type get the processor
        // with the first type.
        if (this.dataCleanupProcessor == null) {

            this.dataCleanupProcessor = preConditions.createDataCleanupProcessor();

            if (this.dataCleanupProcessor != null) {

                this.dataCleanupProcessor.setDataAccessType(dataAccessType);
            }
        }

        return this.dataCleanupProcessor;
    }

    /**
     * Invokes cleanup an alignment on preconditions based data values in a transaction. The cleanup
     * occurs when scenarios such as the jumping from a page upline from the currently modified page
     * is undertaken. That is, data up line from the currently modified page may need adjustment.
     * 
     * @param dataAccessType
     *            a code for the action being taken
     * @param preConditions
     *            the preconditions
     * @throws APException
     *             if encountered
     */
    protected void executeDataCleanup(int dataAccessType, PreConditions preConditions) throws APException {

        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".executeDataCleanup");

        try {
            // resetPage runs for its effect on every call. The diff is limited to the current page
            // only when the reset succeeded on a roster page; otherwise null is passed.
            boolean indexBasedDTRInPlay = resetPage() && page.isRoster();
            Page specificPageToDiff = indexBasedDTRInPlay ? page : null;

            IPageFilter pageFilter = createDataCleanupPageFilter(dataAccessType, preConditions);

            PageMerger pageMerger = new PageMerger(page.getOwningTransaction(), specificPageToDiff, APDataCollection.VIEW_PREVIOUS, preConditions,
                            pageFilter);

            executeDataCleanup(preConditions, pageMerger, dataAccessType);

        } finally {
            perfObject.stop();
        }
    }

    /**
     * Instantiates the default page filter to invoke during data clean up actions.
     * 
     * @param dataAccessType
     *            identifies the action being undertaken on data (add,delete, save and exit, ...)
     * @param preConditions
     *            the active transaction pre-conditions
     * @return a page filter
     * @throws APException
     *             if encountered
     */
    protected IPageFilter createDataCleanupPageFilter(int dataAccessType, PreConditions preConditions)
                    throws APException {
        return BasicDataCleanupPageFilter.create(page.getOwningTransaction(), getMenuController(null), getDataManager(),
                        page.getId(), dataAccessType);

    }

    /**
     * @return true if the page could be reset.
     */
    protected boolean resetPage() {

        if (page != null) {
            return page.reset();
        }

        return false;
    }

    /**
     * Invokes cleanup and alignment on preconditions based data values in a transaction. The cleanup
     * occurs when scenarios such as the jumping from a page upline from the currently modified page
     * is undertaken. That is, data line from the currently modified page may need adjustment.
     * 
     * @param preConditions
     *            the preconditions
     * @param pageMerger
     *            the pageMerger instance for the current transaction
     * @param dataAccessType
     *            data access type
     * @throws APException
     *             if encountered
     */
    protected void executeDataCleanup(PreConditions preConditions, PageMerger pageMerger, int dataAccessType)
                    throws APException {
        DataCleanupProcessor cleanupProcessor = createDataCleanupProcessor(preConditions, dataAccessType);

        if (cleanupProcessor == null) {
            return;
        }

        // The order is initialize, cleanup, then resynchronize pre-condition data. A processor
        // that is absent, or that declines this action for the page, does nothing.
        if (!cleanupProcessor.handlesCleanupOnActionForPage(pageMerger, dataAccessType)) {
            return;
        }
        cleanupProcessor.initialize(dataManager, dataManager.getAPDataCollection(), pageMerger);
        cleanupProcessor.cleanup();
        cleanupProcessor.resynchPreConditionData(preConditions);

    }

    /**
     * Additional custom actions to take before the data manager can commence with the data staging
     * processing.
     * 
     * @param dataAccessType
     *            the conceptual type of data access
     * @throws APException
     *             if encountered
     */
    protected void executeCustomDataStaging(int dataAccessType) throws APException {
        // default no op
    }

    /**
     * Additional custom actions after the data staging processing has completed.
     * 
     * @param dataAccessType
     *            the conceptual type of data access
     * @throws APException
     *             if encountered
     */
    protected void executeCustomPostDataStaging(int dataAccessType) throws APException {
        // default no op
    }

    /**
     * @return true if there is data to display for the page
     */
    protected boolean dataIsAvailableForDisplay() {
        // Checked in order: uploads, then active default application, then a work item id with a
        // visited page. Without a work item id there is no data.
        if (isUploadSituation()) {
            return true;
        }

        Boolean applyDefaultsActive = (Boolean) controlData.get("APPLYING_DEFAULTS_ACTIVE");
        if ((applyDefaultsActive != null) && applyDefaultsActive) {
            return true;
        }

        Integer workItemId = (Integer) controlData.get("WORKITEMID");
        if (workItemId != null) {
            return hasPageBeenVisited();
        }

        return false;
    }

    /**
     * @return true if the associated page has been visited.
     */
    public final boolean hasPageBeenVisited() {

        // Pages that ignore the visited check always count as visited. The controller is looked up
        // only when the field is empty.
        if (page.ignorePageVisitedCheck()) {
            return true;
        }

        if (menuController == null) {
            menuController = getMenuController(null);
        }

        return menuController.hasPageBeenVisited(controlData);
    }

    /**
     * First view of data is true when the data is being accessed the first time after entering of
     * data on a page.
     * 
     * @return true if this is the first user view of the data on the page
     */
    public final boolean isFirstViewOfData() {
        return page.isFirstView();
    }

    /**
     * Create, initialize, and store a bundle of information to pass to the connector system.
     * 
     * @param dataAccessType
     *            the conceptual type of data access
     * @return the bundle of information
     */
    public final ConnectorDataBundle initDataBundle(int dataAccessType) {
        // This replaces any existing bundle, so values added earlier through addToDataBundle are
        // dropped.
        dataBundle = new ConnectorDataBundle(this, dataAccessType);
        return dataBundle;
    }

    /**
     * Add information to the bundle of information to pass to the connector system.
     * 
     * @param key
     *            the key identifier of the information
     * @param value
     *            the actual value
     */
    public final void addToDataBundle(String key, Object value) {

        if (dataBundle == null) {
            dataBundle = new ConnectorDataBundle();
        }

        dataBundle.put(key, value);
    }

    /**
     * Return the bundle of information to pass to the connector system.
     * 
     * @return the information bundle
     */
    public final ConnectorDataBundle getConnectorDataBundle() {
        return dataBundle;
    }

    /**
     * Execute custom actions related to the preparation of the data bundle for use by the
     * connectors. By default, this is a no op event.
     * 
     * @param stepId
     *            indicates what point of the process that we are currently at.
     * @param dataBundle
     *            the data bundle
     */
    public void executeCustomPrepareDataBundle(String stepId, ConnectorDataBundle dataBundle) {
        // defaults to no op
    }

    /**
     * @param forceReload
     *            forces the creation of a new data manager
     * @return the generated data manager
     */
    protected DataManager getDataManager(boolean forceReload) {
        if (dataManager == null || forceReload) {
            DataManager oldDataManager = dataManager;
            dataManager = new DataManager(apSession, controlData, page, htmlDataContainer);

            dataManager.setControllingInstance(this);

            // The parent's data manager is consulted only when this command had none of its own.
            // The new manager takes over the previous one's data collection and snippet
            // collection. A failure is only logged, leaving the new manager with its own
            // collections.
            if (oldDataManager == null && parentsControlData != null) {
                oldDataManager = (DataManager) parentsControlData.get("DATAMANAGER");
            }

            if (oldDataManager != null) {
                try {
                    APDataCollection parentsData = oldDataManager.getAPDataCollection();
                    APDataCollection snippetData = oldDataManager.getDataCollectionProcessor()
                                    .getSnippetDataCollection();
                    dataManager.getDataCollectionProcessor().setAPDataCollection(parentsData);
                    dataManager.getDataCollectionProcessor().setSnippetDataCollection(snippetData);
                } catch (Exception ex) {
                    LOGGER.warning(LoggableStackTrace.getStackTrace(ex));
                }
            }
        }
        return dataManager;
    }

    /**
     * @return the generated data manager
     */
    public DataManager getDataManager() {
        return getDataManager(false);
    }

    /**
     * Empty method for determine the final menu disposition for a page. To be defined by decendent
     * classes as necessary.
     */
    protected void determineFinalMenuDisposition() {
        // no op.
    }

    /**
     * Runs the custom prefilling of database data into user interface controls with a JNDI
     * database connection.
     * 
     * @throws APException
     *             if encountered
     */
    protected final void executePrefilling() throws APException {
        String funcName = "executePrefilling";
        PerfObject perfObject = PerfObjectCollector.startNew(new StringBuilder().append(derivedClassName).append(".")
                        .append(funcName).toString());

        TranManager tranManager = new TranManager();

        Connection conn = tranManager.getConnectionByJNDI();

        getDataManager();

        try {
            executeCustomPrefilling(conn);
        } catch (APException apex) {
            LOGGER
                            .logp(Level.SEVERE, CLASS_NAME, funcName, funcName + FAILED_EXCEPTION_TEXT + apex.getMessage(),
                                            apex);
            throw apex;
        } finally {
            tranManager.closeConnection();
            perfObject.stop();
        }
    }

    /**
     * Prefill custom database data into user interface controls. The default implementation does
     * nothing; children classes are expected to provide an implementation as necessary.
     * 
     * @param conn
     *            a database connection
     * @throws APException
     *             if encountered
     */
    protected void executeCustomPrefilling(Connection conn) throws APException {
        // default is no op
    }

    /**
     * Writes the data manager's data collection to the database.
     * 
     * @throws APException
     *             if encountered
     */
    protected final void commitDataCollection() throws APException {
        commitDataCollection(null);
    }

    /**
     * Update the database with the latest version of the data manager data for the associated
     * transaction.
     * 
     * @param dra
     *            the database resource agent
     * @throws APException
     *             if encountered
     */
    protected final void commitDataCollection(DatabaseResourceAgent dra) throws APException {
        boolean ownDRA = false;
        DatabaseResourceAgent myDra = dra;
        // An agent created here is closed here. A caller's agent is committed but left open.
        if (dra == null) {
            myDra = new DatabaseResourceAgent(this);
            ownDRA = true;
        }
        try {
            Connection conn = myDra.getConnection(false);

            dataManager.executeUpdate(conn);
            myDra.commit(this);
        } catch (SQLException sqlEx) {
            ExceptionLogger.log(sqlEx, getClass(), "commitDataCollection");
            throw APException.create(sqlEx);
        } catch (APException apex) {
            ExceptionLogger.log(apex, getClass(), "commitDataCollection");

            // On APException the data manager's in-memory changes are rolled back before
            // rethrowing.
            dataManager.rollback(true);
            throw apex;
        } finally {
            if (ownDRA) {
                myDra.closeDatabaseResources(this);
            }
        }
    }

    /**
     * Set roster meta data on all roster items to resemble a freshly loaded ledger.
     * 
     * @throws APException
     *             if encountered
     */
    protected final void executeRosterMetaDataReSetting() throws APException {
        APDataCollection apDataCollection = dataManager.getAPDataCollection();
        IndexManager indexMgr = dataManager.getIndexManager();
        String dataSource = page.getDataSource();
        int[] idArray = indexMgr.getCurrentIdArray(dataSource);
        // Every current roster id is marked saved and its action code attribute is removed, then
        // the collection is committed through its own agent.
        dataManager.setSavedAttribute(apDataCollection, dataSource, idArray, true);
        dataManager.removeActionCodeAttribute(apDataCollection, dataSource, idArray, null);
        commitDataCollection();
    }

    /**
     * @param dataMgr
     *            the data manager associated with the page instance
     * @return the roster reader for the page
     * @throws APException
     *             if encountered
     */
    protected IRosterReader createRosterReader(DataManager dataMgr) throws APException {

        return dataMgr.createRosterReader(page);
    }

    /**
     * Examine the APDataCollection and determine if any roster items have a non-committed status.
     * 
     * @return true if the subject page has rosters with unsaved items; false otherwise.
     * @throws APException
     *             if encountered
     */
    protected final boolean rosterHasUnsavedItems() throws APException {
        getDataManager();
        APDataCollection apDataCollection = dataManager.getAPDataCollection();
        String dataSource = page.getDataSource();

        // A page without a data source has no roster, so the answer is false. The first unsaved
        // item that meets the reader's filter returns true.
        if (dataSource == null) {
            return false;
        }

        IRosterReader rosterReader = createRosterReader(dataManager);

        for (int[] indices : apDataCollection.createIndexTraversalBasis(dataSource)) {
            if (rosterReader.meetsFilterCriterion(indices)) {
                boolean isSaved = dataManager.getSavedAttribute(apDataCollection, dataSource, indices);
                if (!isSaved) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * True if the transaction has imported data into it.
     * 
     * @return the uploadSituation
     */
    public boolean isUploadSituation() {
        return controlData.isUploadSituation();
    }

    /**
     * @param isUpload
     *            a flag indicating if the workitem was uploaded or not
     * @param amsId
     *            the upload source may be of interest
     */
    protected final void setUploadSituationFlag(Boolean isUpload, AgencyManagementSystemId amsId) {
        controlData.setFlag("UPLOAD_SITUATION", isUpload);
        if ((amsId != null) && isUpload) {
            controlData.put("AMS_ID", amsId);
        }
    }

    /**
     * A determination is made for the boolean answer based upon the string passed it. True is
     * assumed if the string's value is "TRUE" or "YES", ignoring case. By default the value is
     * false.
     * 
     * @param booleanStringValue
     *            the string to check
     * @return the boolean result
     */
    protected static boolean determineBooleanValue(String booleanStringValue) {
        boolean answer;
        // Only "TRUE" or "YES", in any case, give true. For example "yes" is true, while "1",
        // empty or null are false.
        if (booleanStringValue != null && booleanStringValue.length() != 0) {
            if ("TRUE".equalsIgnoreCase(booleanStringValue) || "YES".equalsIgnoreCase(booleanStringValue)) {
                answer = true;
            } else {
                answer = false;
            }
        } else {
            answer = false;
        }
        return answer;
    }

    /**
     * Whether or not prevalidation is needed on the server side but still needs the display.
     * 
     * @return the shouldPreValidateOnServerSide
     */
    protected boolean shouldPreValidateOnServerSide() {

        boolean shouldPreValidate = false;

        // Pre-validation needs available data (or an upload), server-side field validation and the
        // page's pre-validation setting. Roster display commands then qualify; others only on the
        // first view of data.
        if (isUploadSituation()) {
            shouldPreValidate = true;
        } else {
            // if the data is available for display, we should
            // pre validate
            shouldPreValidate = dataIsAvailableForDisplay();
        }

        if (!shouldPreValidate) {
            return false;
        }

        if (!page.serverSideFieldValsEnabled()) {
            return false;
        }

        if (!page.shouldPreValidate()) {
            return false;
        }

        if (this instanceof CMDBaseDisplayRoster) {
            return true;
        }

        return isFirstViewOfData();
    }

    /**
     * Determines if this prevalidation is being done on the display.
     * 
     * @return - true if command should be checking pretransaction scripts
     */
    protected boolean qualifiesForPreValidationOnDisplay() {
        return false;
    }

    /**
     * Utility method that runs prevalidation and display side connectors.
     * 
     * @param runDisplaySideConnectors
     *            a flag indicating if display side connectors should be run instead of
     *            prevalidation
     * @param isRosterPage
     *            indicates if this is the currently associated page with commands and data manager
     *            is a roster page
     * @param apData
     *            reference to the APDataCollection
     * @param rosterDataSource
     *            name of the roster data source in the data collection
     * @param idArray
     *            indexes of the rosters to be prevalidated
     * @param lowestDisplayPriorityToRetain
     *            the lowest priority to retain on the prevalidation message queue
     * @param dra
     *            the DatabaseResourceAgent instance
     * @param updateWorkItem
     *            indicate if the roster saved attributes and request messages should be updated
     * @return a flag indicating if validation and the more general preconditions was successful or
     *         not
     * @throws APException
     */
    public final boolean runPrevalidationOrDisplaySideConnectors(boolean runDisplaySideConnectors,
                    boolean isRosterPage, APDataCollection apData, String rosterDataSource, int[] idArray,
                    ResultPreValidationDisplayPriority lowestDisplayPriorityToRetain, DatabaseResourceAgent dra,
                    boolean updateWorkItem) throws APException {

        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName
                        + ".runPrevalidationOrDisplaySideConnectors");
        // setFlag returns the previous value, which is put back at the end so nested callers
        // see their own mode again.
        Boolean restorePrevalidateModeFlag = controlData.setFlag("preValidatorModeOn", true);
        try {
            Connection connectionToUse = null;

            if (dra != null) {
                try {
                    connectionToUse = dra.getConnection(true);
                } catch (SQLException sqlException) {
                    throw APException.create(sqlException);
                }

            }

            Boolean firstTimeDisplay = controlData.getFlag("FIRST_TIME_DISPLAY", false);

            if (!firstTimeDisplay) {
                controlData.setFlag("IS_DATA_AVAILABLE", dataIsAvailableForDisplay());
            }

            boolean preValidationSucceeded = true;

            IndexManager indexManager = dataManager.getIndexManager();

            ConnectorScope filter = ConnectorScope.PAGE_OR_AGGREGATE_SCOPE;

            // This chooses the data and connector scope. A roster with a data source narrows the
            // index manager to idArray and uses aggregate scope; its page data is re-read only for
            // prevalidation, while display connectors keep the current container. A roster without
            // a data source gets page scope and an empty container. Any other page gets
            // page-or-aggregate scope with freshly read data.
            if (isRosterPage) {
                if (rosterDataSource != null) {

                    indexManager.setCurrentIdArray(rosterDataSource, idArray);

                    filter = ConnectorScope.AGGREGATE;

                    if (!runDisplaySideConnectors) {
                        htmlDataContainer = dataManager.executeReadForPage(page, IDataConstants.DATA_VALUES_ONLY_INITIALIZATION, connectionToUse);
                    }
                } else {
                    filter = ConnectorScope.PAGE;
                    htmlDataContainer = new HTMLDataContainer(new HashMap<>(), page);
                }

            } else {
                htmlDataContainer = dataManager.executeReadForPage(page, IDataConstants.DATA_VALUES_ONLY_INITIALIZATION, connectionToUse);
            }

            // initDataBundle stores the new bundle in the dataBundle field, so the factory below
            // receives the same bundle that carries the scope filter.
            ConnectorDataBundle connectorDataBundle = initDataBundle(5);
            connectorDataBundle.setConnectorScopeFilter(filter);
            IConnectorProcessor connectorProcessor = ConnectorProcessorFactory.create(page, dataBundle,
                            runDisplaySideConnectors, true, isRosterPage);

            preValidationSucceeded = connectorProcessor.run();

            if (updateWorkItem) {

                if (isRosterPage && (rosterDataSource != null)) {

                    // Only when updating the work item for a roster: the index manager is cleared,
                    // then the roster's saved attribute is set to the outcome. On failure, the
                    // bad-field list is dropped from the request.
                    indexManager.clear();

                    if (preValidationSucceeded) {
                        dataManager.setSavedAttribute(apData, rosterDataSource, idArray, true);
                    } else {
                        dataManager.setSavedAttribute(apData, rosterDataSource, idArray, false);

                        if (request != null) {
                            request.removeAttribute("BAD_FIELDS_LIST");
                        }
                    }

                }

                if (request != null) {
                    MessageMap finalMessageMap = (MessageMap) request.getAttribute("MESSAGES");
                    if (finalMessageMap != null) {
                        // Messages below lowestDisplayPriorityToRetain are flushed, and the
                        // redisplay marker is removed from the request.
                        finalMessageMap.flush(lowestDisplayPriorityToRetain);
                    }

                    request.removeAttribute("REDISPLAY_PAGE_WITH_ERRORS");

                }
            }
            return preValidationSucceeded;
        } finally {
            controlData.restoreFlag("preValidatorModeOn", restorePrevalidateModeFlag);
            perfObject.stop();
        }
    }

    /**
     * @param runDisplaySideConnectors
     *            a flag indicating if display side connectors should be run instead of
     *            prevalidation
     * @param isRosterPage
     *            indicates if this is the currently associated page with commands and data manager
     *            is a roster page
     * @param apData
     *            reference to the APDataCollection
     * @param rosterDataSource
     *            name of the roster data source in the data collection
     * @param idArray
     *            indexes of the rosters to be prevalidated
     * @param lowestDisplayPriorityToRetain
     *            the lowest priority to retain on the prevalidation message queue
     * @return true if preconditions were satisfied, false otherwise
     * @throws APException
     *             if encountered
     */
    protected final boolean runPrevalidationOrDisplaySideConnectors(boolean runDisplaySideConnectors,
                    boolean isRosterPage, APDataCollection apData, String rosterDataSource, int[] idArray,
                    ResultPreValidationDisplayPriority lowestDisplayPriorityToRetain) throws APException {
        return runPrevalidationOrDisplaySideConnectors(runDisplaySideConnectors, isRosterPage, apData,
                        rosterDataSource, idArray, lowestDisplayPriorityToRetain, null, true);
    }

    /**
     * Release the pre-conditions settings and any thread local storage.
     */
    public void tearDown() {

        if (preConditionsAgent != null) {

            PreConditions pc = preConditionsAgent.getPreConditions();

            if (pc != null) {

                // Pre-condition changes are rolled back on a redisplay with errors. In every case
                // the pre-conditions are removed and thread-local storage is cleared.
                if (redisplayPageWithErrors()) {

                    pc.rollback();
                }
            }

            preConditionsAgent.removePreConditions();
        }

        ThreadLocalStorage.clearAll();

        if (dataManager != null) {
            dataManager.tearDown();
        }
    }

    /**
     * Holds the results of the last transaction validation run. The pointer is null if no
     * validations have been run for this command instance.
     * 
     * @return the tvr if non-null; otherwise null indicating that one has not been run.
     */
    public TransactionValidationReport getTransactionValidationReport() {
        return this.transactionValidationReport;
    }

    /**
     * @return a transaction validation report for the currently set-up transaction
     * @throws APException
     */
    protected TransactionValidationReport runTransactionVerification() throws APException {

        return runTransactionVerification(false, false, null, null);
    }

    /**
     * @param autoAdjustMenu
     *            a flag indicating whether the associated menu should be adjusted to issues
     *            encountered during on-screen processing
     * @param autoAdjustRosterSavedAttributes
     *            a flag indicating whether rosters should be marked for over all items for those
     *            rosters exist within the transaction data definition
     * @param upThroughAndIncludingPageId
     *            the page up through which all transactional content will be included for
     *            verification.
     * @param transaction
     *            the associated transaction to be verified
     * @return a transaction validation report for the currently set-up transaction
     * @throws APException
     */
    protected TransactionValidationReport runTransactionVerification(boolean autoAdjustMenu,
                    boolean autoAdjustRosterSavedAttributes, String upThroughAndIncludingPageId, Transaction transaction)
                    throws APException {

        return runTransactionVerification(autoAdjustMenu, autoAdjustRosterSavedAttributes,
                        upThroughAndIncludingPageId, transaction, null);

    }

    /**
     * @param autoAdjustMenu
     *            a flag indicating whether the associated menu should be adjusted to issues
     *            encountered during on-screen processing
     * @param autoAdjustRosterSavedAttributes
     *            a flag indicating whether rosters should be marked for over all items for those
     *            rosters exist within the transaction data definition
     * @param upThroughAndIncludingPageId
     *            the page up through which all transactional content will be included for
     *            verification.
     * @param tran
     *            the associated transaction to be verified
     * @param dra
     *            the databaseresourceagent
     * @return a transaction validation report for the currently set-up transaction
     * @throws APException
     */
    public TransactionValidationReport runTransactionVerification(boolean autoAdjustMenu,
                    boolean autoAdjustRosterSavedAttributes, String upThroughAndIncludingPageId, Transaction tran,
                    DatabaseResourceAgent dra) throws APException {

        Transaction transaction = tran;

        if (transaction == null) {
            // The page is built on demand. If it still cannot be built, null is returned and no
            // report is stored.
            if (this.page == null) {
                initPage();
            }

            if (this.page == null) {
                return null;
            }

            transaction = this.page.getOwningTransaction();
        }

        getDataManager();

        TransactionValidationManager tvm = new TransactionValidationManager(this.dataManager,
                        this.dataManager.getAPDataCollection(), dra);

        this.transactionValidationReport = tvm.create(transaction, upThroughAndIncludingPageId);

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(this.transactionValidationReport.toString());
        }

        if (autoAdjustMenu) {
            adjustMenu(this.transactionValidationReport, null, false, dra);
        }

        if (autoAdjustRosterSavedAttributes) {
            adjustRosterAggregateSavedAttributes(this.transactionValidationReport, dra);
        }

        return this.transactionValidationReport;

    }

    /**
     * @param transactionValidationReport
     *            the transaction validation report
     * @param assignActiveStatusUpThroughAndIncludingPageId
     *            page interval when specified
     * @param markMenuItemsWithIssuesNotEnabled
     *            a flag indicating that pages with issues should be marked as non-enabled menu items
     */
    protected void adjustMenu(TransactionValidationReport transactionValidationReport,
                    String assignActiveStatusUpThroughAndIncludingPageId, boolean markMenuItemsWithIssuesNotEnabled) {
        adjustMenu(transactionValidationReport, assignActiveStatusUpThroughAndIncludingPageId,
                        markMenuItemsWithIssuesNotEnabled, null);
    }

    /**
     * @param transactionValidationReport
     *            the transaction validation report
     * @param assignActiveStatusUpThroughAndIncludingPageId
     *            page interval when specified
     * @param markMenuItemsWithIssuesNotEnabled
     *            a flag indicating that pages with issues should be marked as non-enabled menu items
     * @param dra
     *            the databaseresourceagent
     */
    protected void adjustMenu(TransactionValidationReport transactionValidationReport,
                    String assignActiveStatusUpThroughAndIncludingPageId, boolean markMenuItemsWithIssuesNotEnabled,
                    DatabaseResourceAgent dra) {
        this.menuController = getMenuController(dra);
        this.menuController.adjustMenu(transactionValidationReport, assignActiveStatusUpThroughAndIncludingPageId,
                        markMenuItemsWithIssuesNotEnabled);
        // The recalculated menu is put on the request unless suppressMenu is true.
        this.menu = this.menuController.getMenu(controlData);

        setMenuInHTTPRequest();
    }

    /**
     * Mark any attributes at the roster (aggregate) level as being unsaved.
     * 
     * @param transactionValidationReport
     *            the transaction validation report
     * @throws APException
     *             if encountered
     */
    protected void adjustRosterAggregateSavedAttributes(TransactionValidationReport transactionValidationReport)
                    throws APException {
        adjustRosterAggregateSavedAttributes(transactionValidationReport, null);
    }

    /**
     * Mark any attributes at the roster (aggregate) level as being unsaved.
     * 
     * @param transactionValidationReport
     *            the transactiont validation report
     * @param dra
     *            the database resource agent
     * @throws APException
     *             if encountered
     */
    protected void adjustRosterAggregateSavedAttributes(TransactionValidationReport transactionValidationReport,
                    DatabaseResourceAgent dra) throws APException {
        ValidationResults[] validationResults = transactionValidationReport.getResults();
        APDataCollection apData = dataManager.getAPDataCollection();

        int updatedAggregates = 0;
        Page savedPage = dataManager.getPage();

        for (int ix = 0; ix < validationResults.length; ix++) {
            if (validationResults[ix].hasErrors()) {
                DataContainer dataContainer = validationResults[ix].getDataContainer();
                if (dataContainer instanceof AggregateDataContainer) {
                    AggregateDataContainer aggregateDataContainer = (AggregateDataContainer) dataContainer;
                    Page thisPage = aggregateDataContainer.getPage();
                    if (thisPage.isRoster()) {
                        int[] idArray = aggregateDataContainer.getSourceIdArray();
                        String rosterDataSource = thisPage.getDataSource();

                        // The data manager's page is switched to each roster with errors and
                        // restored afterwards. A commit happens only when at least one roster was
                        // marked unsaved.
                        dataManager.setPage(thisPage);
                        dataManager.setSavedAttribute(apData, rosterDataSource, idArray, false);
                        updatedAggregates++;
                    }
                }
            }
        }

        dataManager.setPage(savedPage);

        if (updatedAggregates > 0) {
            commitDataCollection(dra);
        }
    }

    /**
     * Allows children to opt-in to a different first time view state. By default, this method
     * returns false. When true, it means that that the user has never viewed the page before.
     * 
     * @return flag indicating whether or not it is truly the first time for the page.
     */
    protected boolean isFirstTimeDisplay() {
        return false;
    }

    /**
     * Stores the action in the request as last action. Determines whether it is the first time
     * display or not.
     */
    protected void prepareForDisplayAfterSpecialActionProcess() {
        String action = requestHelper.determineAction();

        request.setAttribute("LAST_ACTION", action);
        // Boolean.valueOf gives false for null and for anything other than "true" in any case.
        Boolean firstTimeDisplay = Boolean.valueOf(request.getParameter("FIRST_TIME"));

        // Figuring out if its first time display or not
        if (firstTimeDisplay) {
            controlData.put("FIRST_TIME", IWebsharedConstants.TRUE.toString());
        } else {
            controlData.put("FIRST_TIME", "notfirsttime");
        }
    }

    /**
     * Used to determine if additional cleanup of session values are needed. Subclasses may
     * override this method to tell us whether more cleanup is needed. The default implementation
     * returns false.
     * 
     * @return true if more cleanup needs to be done, false otherwise.
     */
    protected boolean needToCleanSession() {
        return false;
    }

    /**
     * @return true if current transactional page is read only
     */
    protected boolean isReadOnly() {
        // A page is read-only when defined so or when another user holds the lock.
        if (page.isReadOnly()) {
            return true;
        }

        return isLocked();
    }

    /**
     * 
     * @return whether the work item is in locked out mode.
     */
    protected boolean isLocked() {
        RecordLockStatus recordLockStatus = controlData.getLockStatus();
        return recordLockStatus == RecordLockStatus.LOCKED_BY_OTHER_USER;
    }

    protected final void setWorkItem() {
        try {
            IWorkItem workItem = readWorkItem();
            controlData.setWorkItem(workItem);
            request.setAttribute("WORKITEM", workItem);
            if (workItem instanceof ILOBWorkItem) {
                if (AccountManagementFeature.get().isOn()) {
                    Id id = ((ILOBWorkItem) workItem).getRelatedAccountId();
                    // The related account is read only when account management is on and the id
                    // differs from WorkItem.NULL_ACCOUNT_ID.
                    if (!EqualityChecker.areEqual(id, WorkItem.NULL_ACCOUNT_ID)) {
                        AccountRelationshipManager accountManager = new AccountRelationshipManager();
                        IAccount account = accountManager.readAccount(id, getSecurityProfile());
                        controlData.put("RELATEDACCOUNT", account);
                    }
                }
                // The upload flag and agency management system id come from the LOB work item. The
                // id is kept only for uploads.
                setUploadSituationFlag(((ILOBWorkItem) workItem).getUploadFlag(), ((ILOBWorkItem) workItem)
                                .getAgencyManagementSystemId());
            }
            // FIRST_TIME is derived from the work item only when the request did not set it. A
            // committed work item gives "false", an uncommitted one "true".
            boolean firstTimeExplicitlySet = controlData.getFlag("FIRST_TIME_EXPLICITY_SET_FROM_REQUEST", false);

            if (!firstTimeExplicitlySet) {
                controlData.put("FIRST_TIME", workItem.getCommitFlag().booleanValue() ? Boolean.FALSE.toString()
                                : Boolean.TRUE.toString());
            }
        } catch (APException e) {
            LOGGER.severe("Severe Exception occured while reading work item from data base");
            ExceptionLogger.log(e, getClass(), "setWorkItem()");
        }
    }

    protected final IWorkItem readWorkItem() throws WorkItemException {
        IWorkItem workItem = null;
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {

            Integer workItemId = controlData.getWorkItemId();
            // An id of -1 means no work item, and it ends in the IllegalArgumentException below.
            // The agent is closed on every path.
            if (workItemId != -1) {
                Transaction transaction = controlData.getTransaction();
                WorkItemContext wiContext = WorkItemContextStore.load(new Id(workItemId), transaction, dra,
                                getSecurityProfile());
                workItem = wiContext.getWorkItem();
            }
        } catch (APException e) {
            LOGGER.severe("Severe Exception occured while getting dbconnection");
            ExceptionLogger.log(e, getClass(), "readWorkItem()");
            throw new WorkItemException(e);
        } finally {
            dra.closeDatabaseResources(this);
        }
        if (workItem == null) {
            throw new IllegalArgumentException("Request parameter " + "WORKITEMID" + " was not found in the http request.");
        }

        return workItem;

    }

    /**
     * @param connection
     * @param commitFlag
     * @throws APException
     */
    protected final void persistWorkItem(Connection connection, boolean commitFlag) throws APException {
        try {

            IWorkItem workItem = controlData.getWorkItem();

            IWorkItemManager wim = WorkItemFactory.createWorkItemManager(controlData.getTransaction()
                            .getWorkItemType());

            // The commit flag is set before the progress percentage is computed, since the
            // progress depends on it.
            workItem.setCommitFlag(commitFlag);

            if (workItem instanceof ILOBWorkItem) {
                // set the new progress percentage
                ((ILOBWorkItem) workItem).setPercentComplete(ProgressBarUtilFactory.get().getTransactionProgress(page,
                                commitFlag));
            }
            wim.persist(connection, workItem, getSecurityProfile());
        } catch (WorkItemException wie) {
            String funcName = "persistWorkItem";
            LOGGER.logp(Level.SEVERE, CLASS_NAME, funcName, funcName + FAILED_EXCEPTION_TEXT + wie.getMessage(), wie);

            ExceptionLogger.log(wie, getClass(), "persistWorkItem");
            throw new APException(wie);
        }

    }

    /**
     * @param dataAccessType
     * @throws APException
     */
    protected final void transferAcordDataToworkItem(int dataAccessType) throws APException {
        String funcName = "transferAcordDataToworkItem";
        try {
            // Access types 4 and 5 never transfer data onto the work item.
            if ((dataAccessType == 4)
                            || (dataAccessType == 5)) {
                return; // no transfer for these data access types
            } else {
                String tranName = (String) controlData.get("TRANSACTION_NAME");
                Transaction transactionInFlight = TransactionDefinitionManager.getTransaction(tranName);
                IWorkItemManager wim = WorkItemFactory.createWorkItemManager(transactionInFlight.getWorkItemType());
                IWorkItem workItem = controlData.getWorkItem();
                wim.transfer(dataManager.getAPDataCollection(), transactionInFlight, workItem, getSecurityProfile());
            }
        } catch (WorkItemException wie) {
            LOGGER.logp(Level.SEVERE, CLASS_NAME, funcName, funcName + FAILED_EXCEPTION_TEXT + wie.getMessage(), wie);
            ExceptionLogger.log(wie, getClass(), funcName);

            throw new APException(wie);
        }

    }

    public APSession getSession() {
        return apSession;
    }

    public ControlData getControlData() {
        return controlData;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HTMLDataContainer getHTMLDataContainer() {
        return htmlDataContainer;
    }

    public Page getPage() {
        return page;
    }

    public RequestHelper getRequestHelper() {
        return requestHelper;
    }

    /**
     * Save any custom addtional data on work item creation, calls back into base to enable
     * encapsulated data persistence within the same transaction.
     * 
     * @param connection
     * @param apDataCollection
     * @param transaction
     * @param workItem
     * @throws APException
     * @throws SQLException
     */
    protected void persistCustomAdditionalDataOnWorkItemCreation(Connection connection,
                    APDataCollection apDataCollection, Transaction transaction, IWorkItem workItem)
                    throws APException, SQLException {

        // default is no op
    }

    /**
     * @param connection
     * @param apDataCollection
     * @param transaction
     * @throws APException
     */
    protected void createNewWorkItem(Connection connection, APDataCollection apDataCollection, Transaction transaction)
                    throws APException {
        createNewWorkItem(connection, apDataCollection, transaction, false);
    }

    /**
     * @param connection
     * @param apDataCollection
     * @param transaction
     * @param workItemCommitFlag
     * @throws APException
     */
    protected void createNewWorkItem(Connection connection, APDataCollection apDataCollection, Transaction transaction,
                    boolean workItemCommitFlag) throws APException {
        DatabaseResourceAgent dra = new DatabaseResourceAgent(connection);
        try {
            WorkItemCreateInfo workItemCreateInfo = new WorkItemCreateInfo(apSession.getSecurityProfile(), transaction);
            workItemCreateInfo.setDataCollection(apDataCollection);
            PreConditions preConditions = getPreConditions(connection);
            workItemCreateInfo.setPreConditions(preConditions);
            workItemCreateInfo.setCommitFlag(workItemCommitFlag);
            workItemCreateInfo.setCustomAttributes(getWorkItemCustomAttributes());

            // Check if Simulation Mode is active
            boolean inSimulationMode = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                            "ACTIVATE_PAS_SIMULATION", false);

            // Fetch the PolicyNumber from the request
            String policyNumber = request.getParameter("POLICY_NUMBER");

            // Simulation Mode Check
            if (inSimulationMode && (policyNumber != null)) {

                // set the source work item associated with this new one; it provides some
                // business data!

                IWorkItemManager wim = WorkItemFactory.createWorkItemManager(controlData.getTransaction()
                                .getWorkItemType());

                // POLICY_NUMBER is parsed as a work item id. Non-numeric text throws
                // NumberFormatException, which neither catch handles. The source work item is read
                // through the caller's connection.
                Integer workItemInteger = Integer.valueOf(policyNumber);

                IWorkItem sourceWorkItem = wim.read(connection, new Id(workItemInteger.intValue()),
                                getSecurityProfile());

                workItemCreateInfo.setSourceWorkItem(sourceWorkItem);
            }

            IWorkItemCreator workItemCreator = WorkItemFactory.createWorkItemCreator(workItemCreateInfo);

            IWorkItem workItem = workItemCreator.createWorkItem(dra);

            // The custom hook runs before the commit, so its writes share the work item's
            // transaction and its rollback on APException.
            persistCustomAdditionalDataOnWorkItemCreation(connection, apDataCollection, transaction, workItem);

            // WORKITEMID is put into control data before the commit. It stays there if the commit
            // throws.
            controlData.put("WORKITEMID", workItem.getWorkItemId().intValue());
            controlData.setWorkItem(workItem);

            dra.commit(this);
        } catch (APException apex) {
            dra.rollback(this);
            ExceptionLogger.log(apex, getClass(), "createNewWorkItem");
            throw apex;
        } catch (java.sql.SQLException sqlex) {
            dra.rollback(this);
            ExceptionLogger.log(sqlex, getClass(), "createNewWorkItem");
            throw APException.create(sqlex);

        } finally {
            dra.closeDatabaseResources(this, false);
        }
    }

    /**
     * @return Get any custom user defined attribute information from root transactional view level
     *         data.
     * @throws APException
     */
    protected Map<?, ?> getWorkItemCustomAttributes() throws APException {
        return null; // default is no op
    }

    /**
     * @param connection
     * @throws APException
     */
    protected void createNewWorkItem(Connection connection) throws APException {
        Transaction transaction = TransactionDefinitionManager.getTransaction((String) controlData
                        .get("TRANSACTION_NAME"));

        APDataCollection apDataCollection = APDOMFactory.createDataCollection(transaction.getTarget(), transaction
                        .shouldAutoMaintainIDAttributes());

        createNewWorkItem(connection, apDataCollection, transaction);
    }

    /**
     * @param tvtRecord
     */
    protected final void setTransactionValidationTrackingRecord(TransactionValidationTrackingRecord tvtRecord) {

        TransactionValidationTrackingRecord tvtr = tvtRecord;
        try {

            if (tvtr == null) {

                // A null argument reuses the record cached on the request, and only then reads it
                // from the database.
                tvtr = (TransactionValidationTrackingRecord) request.getAttribute("tv_tracking_record");
                if (tvtr == null) {
                    tvtr = readTransactionValidationTrackingRecord();
                }
            }
            controlData.setTransactionValidationTrackingRecord(tvtr);

            request.setAttribute("tv_tracking_record", tvtr);
        } catch (APException e) {
            // A read failure is only logged, leaving control data unchanged.
            ExceptionLogger.log(e, getClass(), "setTransactionValidationTrackingRecord()");
        }
    }

    /**
     * @return the last transactional validation tracking record
     * @throws APException
     */
    protected final TransactionValidationTrackingRecord readTransactionValidationTrackingRecord() throws APException {
        // create the database manager locally to get the connection.
        TransactionValidationDatabaseManager tvtrMgr = new TransactionValidationDatabaseManager();

        Integer workItemId = controlData.getWorkItemId();
        return tvtrMgr.loadTrackingRecord(new Id(workItemId));
    }

    /**
     * Shallow clone with a copy of the control data and a fresh data manager; the servlet context,
     * request and response are cleared.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        APCommand copy = (APCommand) super.clone();

        // making choice NOT to clone across the APData

        // Note that this clones the data manager in name only.
        copy.controlData = new ControlData(this.controlData);
        // The clone gets its own copy of control data and a new data manager without an HTML
        // container. The other fields, such as page, menu controller, pre-conditions agent, data
        // bundle and request helper, are shared by reference as Object.clone copies them.
        copy.dataManager = new DataManager(this.apSession, copy.controlData, this.page, null);

        // The clone carries no servlet context, request or response, so init must be called before
        // it processes a request.
        copy.context = null;
        copy.request = null;
        copy.response = null;

        // retain apSession

        return copy;
    }

    /**
     * @param redirect
     *            flag indicating the redirect status for the next page url
     */
    protected void setRedirectNextPage(boolean redirect) {
        this.redirectNextPage = redirect;
    }

}
