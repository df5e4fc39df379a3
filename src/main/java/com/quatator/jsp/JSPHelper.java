package com.quatator.jsp;

import com.quatator.account.AccountDetails;
import com.quatator.account.AccountManagementFeature;
import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.agencyconnect.AgencyManagementSystemId;
import com.quatator.agencyconnect.UploadManager;
import com.quatator.autosave.AutoSave;
import com.quatator.data.DataManager;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.data.corrections.TransactionCorrectionReportDBManager;
import com.quatator.database.locking.RecordLockStatus;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.defaults.DefaultsContext;
import com.quatator.defaults.DefaultsDBManager;
import com.quatator.defaults.DefaultsItem;
import com.quatator.domXML.APDataCollection;
import com.quatator.factory.GenericFactory;
import com.quatator.html.elements.BaseElement;
import com.quatator.id.Id;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleName;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.policysummary.changemanagement.PolicyChangeSummarizer;
import com.quatator.rest.Status;
import com.quatator.secure.menu.model.IMenuGroup;
import com.quatator.secure.menu.model.IMenuGroups;
import com.quatator.secure.menu.model.impl.MenuGroups;
import com.quatator.security.csrf.CSRFHelper;
import com.quatator.security.csrf.ICSRFGuard;
import com.quatator.security.exception.InvalidHashException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.resource.ISecureResources;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.ITransactionValidationOptimizer;
import com.quatator.trandef.validation.TransactionValidationDatabaseManager;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.TransactionValidationReportEvaluator;
import com.quatator.trandef.validation.TransactionValidationTrackingRecord;
import com.quatator.trandef.workitemassistant.WorkItemAssistantProvider;
import com.quatator.turnstile.SnippetData;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.CharacterEncoding;
import com.quatator.utils.text.HtmlTransliterator;
import com.quatator.utils.text.MappingEntities;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.APSession;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataChecker;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.webshared.URLBuilder;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemAction;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemActionResolver;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.workitemassistant.WorkItemAssistantSection;

import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class serves as a general helper object for JSPs. Its job is to provide
 * fast access to commonly needed values.
 * 
 * This class should not be stored and reused across requests. The request is
 * held for use for many of its methods.
 */
public class JSPHelper {
    /**
     * A reference to the request-scoped ControlData object
     */
    protected ControlData controlData;

    /**
     * A reference to the valid and current page. Generally accessing the Page
     * will require the use of context. Context is also available via the
     * controlData.
     */
    protected Page page;

    /**
     * A reference to current transaction
     */
    protected Transaction transaction;

    /**
     * A reference to the current HTTP request
     */
    protected HttpServletRequest request;

    /**
     * A reference to the current roster context
     */
    protected RosterPageElement rosterPageElement;

    /**
     * A reference to the current DataManager. (Can be null!).
     */
    protected DataManager dataManager;

    /**
     * A reference to the data collection of the current DataManager. Can be
     * null!
     */
    protected APDataCollection apDataCollection;

    /**
     * A reference to the list of Defaults
     */
    protected DefaultsItem[] defaultsList;

    /**
     * A reference to the current HTTPSession
     */
    protected HttpSession session;

    /**
     * A reference to the list of corrections that have been applied.
     */
    protected TransactionCorrectionReport[] transactionCorrectionReports;

    /**
     * The request attribute key under which the JSPHelper is stored.
     */
    private static final String JSHELPER_REQUEST_KEY = "JSHELPER";

    /**
     * Get the JSP Helper from the request. Each request have the potential for
     * its own JSPHelper. (Multiple Ajax segments, multiple include jsps,
     * linkage between them, etc). If not yet created, create the JSPHelper and
     * stuff it into the request. Allow the configuration to specify (set) the
     * JSPHelper to use.
     * 
     * @param request
     *            The request
     */
    public static JSPHelper get(HttpServletRequest request) throws APException {
        // One helper is kept per request under JSHELPER_REQUEST_KEY, so repeated get calls within
        // a request share its cached state (defaults, corrections, report).
        JSPHelper helper = (JSPHelper) request.getAttribute(JSHELPER_REQUEST_KEY);
        if (helper != null) {
            return helper;
        }
        // The concrete class comes from the factory under the jsphelper_class_name key, with
        // JSPHelper's own name as the fallback. The cast requires any configured class to extend
        // JSPHelper, otherwise a ClassCastException is thrown.
        helper = (JSPHelper) GenericFactory.create("jsphelper_class_name", JSPHelper.class.getName());
        helper.setRequest(request);
        // The helper is stored only after setRequest succeeds. If setRequest throws, nothing is
        // cached and the next get on this request starts over.
        request.setAttribute(JSHELPER_REQUEST_KEY, helper);
        return helper;
    }

    protected void setControlData(ControlData controlData) throws APException {
        this.controlData = controlData;
        if (controlData != null) {
            // dataManager and apDataCollection are filled only when control data carries a
            // DATAMANAGER entry; otherwise both stay null.
            dataManager = (DataManager) controlData.get("DATAMANAGER");
            // A command that failed before it had a work item (a policy admin request whose policy
            // could not be loaded) leaves no WORKITEMID: there is no work item data to read.
            if (dataManager != null && controlData.isKeyPresent("WORKITEMID")) {
                apDataCollection = dataManager.getAPDataCollection();
            }
        }
    }

    protected void setPage(Page page) throws APException {
        // A request without a PAGE attribute leaves page, transaction and rosterPageElement null.
        if (page == null) {
            return;
        }
        this.page = page;
        transaction = this.page.getOwningTransaction();
        // rosterPageElement is set only for roster pages; on every other page it stays null.
        if (this.page.isRoster()) {
            rosterPageElement = (RosterPageElement) page.getFirstPageElementByType(RosterPageElement.class.getName());
        }
    }

    protected void setRequest(HttpServletRequest request) throws APException {
        this.request = request;
        // Passing false means no session is created. Without an existing session, session stays
        // null and getSecurityProfile returns null.
        this.session = request.getSession(false);
        setPage((Page) request.getAttribute("PAGE"));
        setControlData((ControlData) request.getAttribute("CONTROL_DATA"));
    }

    /**
     * Get the workItemId from the control data
     * 
     * @return The workitem id
     */
    public int getWorkItemId() {
        Integer workItemId = controlData.getIntegerValue("WORKITEMID");
        return workItemId;
    }

    /**
     * Get the workitem
     * 
     * @return
     */
    public IWorkItem getWorkItem() {
        return controlData.getWorkItem();
    }

    /**
     * An upload situation is tracked as part of the work item, not in the
     * control data.
     * 
     * @return True if upload flag is true, false otherwise
     */
    public boolean isUploadSituation() {
        IWorkItem workItem = getWorkItem();
        if (workItem instanceof ILOBWorkItem) {
            return ((ILOBWorkItem) workItem).getUploadFlag();
        }
        return false;
    }

    /**
     * Gets a value indicating whether this transaction action has begun at the
     * start a transaction being processed. Conversely, it also indicates that
     * we are not in the middle of transitioning from one page to another within
     * the processing of a transaction.
     * 
     * @return true if processing is at the start of the transaction
     */
    public boolean isTransactionStartPoint() {
        boolean transStartPoint = false;
        // Absent means false. Otherwise the comparison ignores case, so "TRUE" also counts.
        if (request.getParameter("TRANSACTIONSTARTPOINT") != null) {
            transStartPoint = request.getParameter("TRANSACTIONSTARTPOINT").equalsIgnoreCase("true");
        }
        return transStartPoint;
    }

    /**
     * Retrieves the fast forward page from the request parameters. This will
     * only succeed if we are at the start of the transaction
     * 
     * @return The fast forward page name or an empty string
     */
    public String getFastForwarPage() {
        String fastForwardPage = "";
        // The fast-forward target is honored only at the transaction start point. In every other
        // case, and when the parameter is missing, "" is returned.
        if (isTransactionStartPoint()) {
            fastForwardPage = request.getParameter("FAST_FORWARD_TO");
            if (fastForwardPage != null) {
                return fastForwardPage;
            }
        }
        return fastForwardPage;
    }

    /**
     * Determine if the page was page was redisplayed with errors
     * 
     * @return true if redisplayed page contains errors
     */
    public boolean isRedisplayWithErrors() {
        String redisplayPageWithErrors = (String) request.getAttribute("REDISPLAY_PAGE_WITH_ERRORS");
        // Only the exact value "YES" counts as a redisplay with errors.
        if (redisplayPageWithErrors != null && redisplayPageWithErrors.equals("YES")) {
            return true;
        }
        return false;
    }

    /**
     * Quick access to the FIRST_TIME flag. Almost always to be used only by
     * internal callers. Defaults to FALSE if the flag is not present.
     * 
     * @return
     */
    public String getFirstTimeFlag() {
        String firstTime = (String) controlData.get("FIRST_TIME");
        if (firstTime == null) {
            firstTime = IWebsharedConstants.FALSE.toString();
        }
        return firstTime;
    }

    /**
     * Gets if the FIRST_TIME flag is present or not.
     * 
     * @return true if present, false otherwise
     */
    public boolean hasFirstTimeFlag() {
        return controlData.get("FIRST_TIME") != null;
    }

    /**
     * A convenience method for determining whether the page that we arrived on
     * is being processed for the first time. I.e., the user (or system) has
     * just arrived at this page.
     * 
     * Typically this is used by pages to determine if they should look at
     * defaults (did nothing happen to the page)
     * 
     * @return true if first time, false otherwise
     * 
     */
    public boolean isFirstTime() {
        String firstTimeAsString = getFirstTimeFlag();
        return AppProperties.determineTrueFalseValue(firstTimeAsString, false);
    }

    /**
     * Does the recently uploaded transaction require that that the view mode
     * be immediately entered.
     * 
     * @return True if view mode to be forced, false otherwise
     */
    public boolean forceViewOnUpload() {
        Boolean forceViewOnUpload = (Boolean) controlData.get("FORCE_VIEW_ON_UPLOAD");
        // A missing entry means no forced view.
        return forceViewOnUpload != null && forceViewOnUpload.equals(IWebsharedConstants.TRUE);

    }

    /**
     * Get the pageType. "Special" pages such as Rosters and Hierarchies can
     * have their own special types Roster edit and copy pages are
     * pre-identified. Hierarchies and others must be handled by the client
     * fieldhelper
     * 
     * @return
     */
    public String getPageType() {
        // Edit is checked before copy, so a page flagged as both reports "rosterEdit".
        if (page.isPageActionEdit()) {
            return "rosterEdit";
        }
        if (page.isPageActionCopy()) {
            return "rosterCopy";
        }
        return page.getType();
    }

    /**
     * Determines whether original values are supported. If a data collection
     * is present, this is whether it has an original document; otherwise the
     * transaction decides.
     * 
     * @return
     */
    public boolean supportsOriginalValues() {
        // When a data collection exists, it decides whether original values are supported, and the
        // transaction setting is ignored.
        if (apDataCollection != null) {
            return apDataCollection.hasOriginalDocument();
        }
        return transaction.supportsOriginalValues();
    }

    /**
     * Return the current Page
     * 
     * @return
     */
    public Page getPage() {
        return page;
    }

    /**
     * Get the request scoped data manager or null if not present
     * 
     * @return
     */
    public DataManager getDataManager() {
        return dataManager;
    }

    /**
     * Get the data collection associated with the current data manager, or
     * null.
     * 
     * @return
     */
    public APDataCollection getDataCollection() {
        return apDataCollection;
    }

    /**
     * Get the transaction associated with the current page
     * 
     * @return
     */
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Convenience method determines if you are working on a WorkItemType
     * ACCOUNT_WORK_ITEM.
     * 
     * @return
     */
    public boolean isWorkItemAccountType() {
        if (getWorkItem() != null) {
            return WorkItemType.ACCOUNT_WORK_ITEM_TYPE.equals(getWorkItem().getWorkItemType());
        }
        return false;
    }

    /**
     * Return the controlData
     * 
     * @return
     */
    public ControlData getControlData() {
        return controlData;
    }

    /**
     * Does the helper have control data
     * 
     * @return true if it has control data
     */
    public boolean hasControlData() {
        return getControlData() != null;
    }

    /**
     * Return the roster page element (or null!). Roster elements are only
     * present on Roster pages
     * 
     * @return
     */
    public RosterPageElement getRosterPageElement() {
        return rosterPageElement;
    }

    /**
     * An optimizer that decides whether the TVR is run, which pages it covers
     * and whether its results are persisted.
     */
    private class TVRAtStartPointOptimizer implements ITransactionValidationOptimizer {
        private final boolean shouldRunTVR;
        private final Page[] pagesToValidate;
        private final boolean shouldPersistTVR;

        /**
         * Computes:
         * 
         * Should the TVR be run, Which pages (if any) we should run the TVR for
         * and will the TVR results be persisted in the TVTR
         */
        public TVRAtStartPointOptimizer() {
            // This is an inner class, so these calls read the enclosing helper's controlData and
            // page state. It must therefore be built only after setRequest has populated the
            // helper.
            TransactionValidationTrackingRecord tvtr = controlData.getTransactionValidationTrackingRecord();
            IWorkItem workItem = controlData.getWorkItem();
            Transaction tran = getTransaction();
            boolean isUpload = isUploadSituation();

            // For uploads, running and persisting both depend only on whether the TVR has ever run
            // for this tracking record. The first visit runs and persists it; later visits do
            // neither.
            if (isUpload) {
                shouldRunTVR = tvtr.getTimestampTVRLastRun() == null;
                pagesToValidate = null;
                shouldPersistTVR = tvtr.getTimestampTVRLastRun() == null;
            }
            else {
                shouldRunTVR = true;
                // For a work item that is not committed, the results are never persisted. A null
                // page list and an empty Page[0] are kept distinct here, and which one is chosen
                // depends on whether the transaction supports defaults.
                if (!workItem.getCommitFlag()) {
                    if (tran.supportsDefaults()) {
                        pagesToValidate = null;
                    }
                    else {
                        pagesToValidate = new Page[0];
                    }
                    shouldPersistTVR = false;
                }
                else {
                    // For a committed work item, the page list is null and the results are
                    // persisted.
                    pagesToValidate = null;
                    shouldPersistTVR = true;
                }

            }
        }

        @Override
        public Page[] getPagesToValidate() {
            return pagesToValidate;
        }

        @Override
        public boolean shouldPersistTVR() {
            return shouldPersistTVR;
        }

        @Override
        public boolean shouldRunTVR() {
            return shouldRunTVR;
        }

    }

    /**
     * Gets the transaction validation report. This is usually generated as part
     * of the transaction start state processing. If it doesn't already exist in
     * the control data (not yet constructed) and we are at the start point
     * construct it.
     * 
     * Note that we place it in the context only if we have generated it.
     * 
     * We must be aware that there is a large difference between an empty
     * TransactionValidationReport that contains no issues, and no
     * TransactionValidationReport which can never be evaluated as true or false
     */
    public TransactionValidationReport getTransactionValidationReport() {
        TransactionValidationReport tvr = (TransactionValidationReport) controlData
                .get("TRANSACTION_VALIDATION_REPORT");
        if (tvr == null) {
            tvr = (TransactionValidationReport) request.getAttribute("TRANSACTION_VALIDATION_REPORT");
        }
        // The report is built only at the transaction start point and only when neither control
        // data nor the request attribute already holds one. It is cached only in control data, so
        // a report found as a request attribute is never copied over.
        if (tvr == null) {
            if (isTransactionStartPoint()) {
                try {
                    TransactionValidationManager tvm = new TransactionValidationManager(dataManager,
                            dataManager.getAPDataCollection());
                    ITransactionValidationOptimizer tvo = new TVRAtStartPointOptimizer();
                    tvr = tvm.create(transaction, tvo, null);
                    controlData.put("TRANSACTION_VALIDATION_REPORT", tvr);
                }
                catch (Exception e) {
                    ExceptionLogger.log(e, this.getClass(), "getTransactionValidationReport");
                }
            }
        }
        return tvr;
    }

    /**
     * Checks to see if a transaction validation report is currently present
     * 
     * @return true if a tvr is present false otherwise
     */
    public boolean hasTransactionValidationReport() {
        return getTransactionValidationReport() != null;
    }

    /**
     * Gets the related page of the first issue in a report
     * 
     * @return The page or null
     */
    public Page getFirstBadPageFromTVR() {
        TransactionValidationReport tvr = getTransactionValidationReport();
        if (tvr != null) {
            Page[] pagesWithIssues = tvr.getPagesWithIssues();
            if (pagesWithIssues.length > 0) {
                return pagesWithIssues[0];
            }
        }
        return null;
    }

    /**
     * Gets the name of the related party (or "" if there is no
     * WorkItem/TransactionInformation) related to the work item.
     * 
     * The work item is read from the database if it is not yet present in the
     * control data.
     * 
     * @return The Entity Name (never returns null)
     */
    public String getEntityName() {
        // First we have to try to retrieve the entityName. Try to see if we
        // already have it first.
        IWorkItem workItem = null;
        String entityName = "";

        // If the work item is not yet in control data, it is read from the database and then
        // stored in control data, so later calls do not read it again.
        if (controlData.getWorkItem() != null) {
            workItem = controlData.getWorkItem();
            entityName = workItem.getEntityName();
        }
        else {
            /*
             * Use the transaction type specified to determine what type of
             * WorkItem Type to use
             */
            DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
            /* The connection used to retrieve a workitem */
            try {
                IWorkItemManager wim = WorkItemFactory.createWorkItemManager(getTransaction().getWorkItemType());
                workItem = wim.read(dra.getConnection(true), new Id(getWorkItemId()), getSecurityProfile());
                controlData.setWorkItem(workItem);
                entityName = workItem.getEntityName();
            }
            catch (APException apEx) {
                ExceptionLogger.log(apEx, this.getClass(), "getEntityName");
            }
            catch (SQLException e) {
                ExceptionLogger.log(e, this.getClass(), "getEntityName");
            }
            finally {
                dra.closeDatabaseResources(this);
            }
        }
        return entityName != null ? entityName : "";
    }

    /**
     * Get the AgencyManagementSystemId. It is cached in the control data once
     * read from the upload manager.
     * 
     * @return
     */
    public AgencyManagementSystemId getAMSId() {

        if (!isUploadSituation()) {
            return null;
        }

        AgencyManagementSystemId amsId = (AgencyManagementSystemId) controlData.get("AMS_ID");
        if (amsId == null) {
            try {
                UploadManager uploadManager = new UploadManager(getWorkItemId());
                if (uploadManager.isUploadSituation()) {
                    amsId = uploadManager.getAgencyManagementSystemId();

                    // Only a non-null id is cached. When the upload manager has no id, it is asked
                    // again on every call, and getUploadSource* each call getAMSId once.
                    if (amsId != null) {
                        controlData.put("AMS_ID", amsId);
                    }
                }
            }
            catch (APException apEx) {
                // AMS Id not available.
            }
        }
        return amsId;
    }

    /**
     * Get the Upload source Org
     * 
     * @return The org or the empty string
     */
    public String getUploadSourceOrg() {
        AgencyManagementSystemId amsId = getAMSId();
        String uploadSourceOrg = "";
        if (amsId != null) {
            uploadSourceOrg = amsId.getAmsOrg();
        }
        return uploadSourceOrg;
    }

    /**
     * Get the Upload source name
     * 
     * @return
     */
    public String getUploadSourceName() {
        AgencyManagementSystemId amsId = getAMSId();
        String uploadSourceName = "";
        if (amsId != null) {
            uploadSourceName = amsId.getAmsName();
        }
        return uploadSourceName;
    }

    /**
     * Get the version of the upload source
     * 
     * @return
     */
    public String getUploadSourceVersion() {
        AgencyManagementSystemId amsId = getAMSId();
        String uploadSourceVersion = "";
        if (amsId != null) {
            uploadSourceVersion = amsId.getAmsVersion();
        }
        return uploadSourceVersion;
    }

    /**
     * A convenience method for getting both name and org of the upload source
     * system.
     * 
     * @return
     */
    public String getUploadSourceSystem() {
        AgencyManagementSystemId amsId = getAMSId();
        // An import without ClientApp stores no source name.
        if (amsId == null || amsId.getAmsName() == null) {
            return "";
        }

        String uploadSourceOrg = amsId.getAmsOrg();
        String uploadSourceName = amsId.getAmsName();
        String uploadSourceSystem = "";

        // Normalize the known source names
        if (uploadSourceName.equals("SISPTN")) {
            uploadSourceSystem = uploadSourceOrg + " SEMCI Partner";
        }
        else if (uploadSourceName.equals("APRIME")) {
            uploadSourceSystem = uploadSourceOrg + " Prime";
        }
        else if (uploadSourceName.equals("SAGITTA")) {
            uploadSourceSystem = uploadSourceOrg + " Sagitta";
        }
        else {
            uploadSourceSystem = uploadSourceOrg + " " + uploadSourceName;
        }

        return uploadSourceSystem;
    }

    /**
     * Gets the data access type from the control data, or -1 if it is not
     * present.
     */
    public int getDataAccessType() {
        Integer dataAccessType = (Integer) controlData.get("DATA_ACCESS_TYPE");
        // -1 marks an absent DATA_ACCESS_TYPE.
        if (dataAccessType != null) {
            return dataAccessType;
        }
        return -1;
    }

    /**
     * Retrieves the list of Defaults for the current context. The defaults list
     * is generally cached per instance of the JSPHelper.
     * 
     * @return
     * @throws APException
     */
    public DefaultsItem[] getDefaultsList() throws APException {
        if (defaultsList == null) {
            /* Make sure the transaction supports defaults */
            if (transaction.supportsDefaults()) {
                APSession apSession = APSession.getExistingSession(request);
                DefaultsContext defaultsContext = new DefaultsContext(controlData, transaction, apSession);
                DefaultsDBManager defaultsDBManager = DefaultsDBManager.create();
                // The result is cached on this helper for the rest of the request.
                defaultsList = defaultsDBManager.getList(defaultsContext, false, null, true);
            }
            else {
                // An empty array, not null, is cached when defaults are unsupported, so the null
                // check above keeps the lookup from repeating.
                defaultsList = new DefaultsItem[0];
            }
        }
        return defaultsList;
    }

    /**
     * Gets the first Policy Change Summarizer, if any.
     * 
     * @return the first summarizer or null
     */
    public PolicyChangeSummarizer getPolicyChangeSummarizer() {
        PolicyChangeSummarizer[] pcsList = getPolicyChangeSummarizerList();      
        return pcsList.length > 0 ? pcsList[0] : null;
    }

    /**
     * Gets the Policy Change Summarizers from the request. A single summarizer
     * is returned as a list of one for uniformity.
     * 
     * @return the list of summarizers, possibly empty
     */
    public PolicyChangeSummarizer[] getPolicyChangeSummarizerList() {
        PolicyChangeSummarizer[] pcsList = (PolicyChangeSummarizer[]) request
                .getAttribute("POLICY_CHANGE_SUMMARYS");
        // The plural attribute takes precedence. The singular one is consulted only when no list
        // is present, and is then wrapped as a one-element array.
        if (pcsList == null) {            
            PolicyChangeSummarizer pcs = (PolicyChangeSummarizer) request.getAttribute("POLICY_CHANGE_SUMMARY");
            if (pcs == null) {
                pcsList = new PolicyChangeSummarizer[0];
            }
            else {
                // Convert to count of 1
                pcsList = new PolicyChangeSummarizer[1];
                pcsList[0] = pcs;
            }
        }
        return pcsList;
    }
    
    /**
     * Would it would be helpful to the user to apply defaults, i.e. are there
     * fields in error that relate to the prototype document.
     * 
     * @return true if the user might want to use defaults, false otherwise
     * 
     * @throws APException
     */
    public boolean wouldBeHelpfulToApplyDefaults() throws APException {

        if (!hasTransactionValidationReport()) {
            return false;
        }

        // hasTransactionValidationReport may have just built and cached the report, so this second
        // call finds it in control data instead of creating another one.
        TransactionValidationReport currentTVR = getTransactionValidationReport();
        TransactionValidationReportEvaluator evaluator = TransactionValidationReportEvaluator.create(currentTVR);

        return evaluator.numberFieldsInErrorWherePrototypeDocumentRelated() > 0;

    }

    /**
     * Read a list of corrections that apply to this work item
     * 
     * @return
     * @throws SQLException
     * @throws APException
     */
    public TransactionCorrectionReport[] getTransactionCorrectionReports() throws SQLException, APException {
        // The reports are read once per helper and then cached. SQL and AP exceptions propagate to
        // the caller, while the connection is always closed.
        if (this.transactionCorrectionReports == null) {
            DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
            try {
                TransactionCorrectionReportDBManager correctionsDBMgr = TransactionCorrectionReportDBManager
                        .create(getDataCollectionName());
                transactionCorrectionReports = correctionsDBMgr.getList(dra.getConnection(true), getWorkItemId());
            }
            finally {
                dra.closeDatabaseResources(this);
            }
        }

        return transactionCorrectionReports;

    }
    
    /**
     * This string will be present if the workitem assisance
     * is clicked from the lightbox
     * 
     * @return
     */
    public String getFromLightBox() {
       return (String) controlData.get("FROMLIGHTBOX");
    }

    /**
     * Get the TransactionCorrectionReport that was just applied.
     * 
     * @return
     */
    public TransactionCorrectionReport getCorrectionReportJustApplied() {
        return (TransactionCorrectionReport) request.getAttribute("TRANSACTION_CORRECTION_REPORT");
    }

    /**
     * Determine if defaults were just applied
     * 
     * @return
     */
    public boolean defaultsJustApplied() {
        return getCorrectionReportJustApplied() != null;
    }

    /**
     * Return the name of the defaults template that was just applied. Or null
     * if there was no report/defaults just applied
     * 
     * @return
     */
    public String nameOfDefaultsJustApplied() {
        TransactionCorrectionReport tcr = getCorrectionReportJustApplied();
        if (tcr != null) {
            return tcr.getDefaultsTemplateNameUsed();
        }
        return null;
    }

    /**
     * Determines if any defaults was just applied that changed data
     * 
     * @return true if defaults just applied and they rewrote something.
     */
    public boolean defaultsResultedInCorrections() {
        TransactionCorrectionReport tcr = getCorrectionReportJustApplied();
        if (tcr != null) {
            return tcr.getNumberOfCorrectionsApplied() > 0;
        }
        return false;
    }

    /**
     * Gets the context that was used with the just-executed defaults
     * 
     * @return the context or null if it is not present
     */
    public DefaultsContext getDefaultsContext() {
        return (DefaultsContext) request.getAttribute("DEFAULTS_CONTEXT");
    }

    /**
     * Returns true if defaults were just applied and they resulted in the
     * overlay of the data from the prototype work item into the current work
     * item
     * 
     * @return true if they were just applied,false otherwise
     */
    public boolean defaultsResultedInCompleteDataOverlay() {
        DefaultsContext context = getDefaultsContext();
        if (context != null) {
            return context.isRelatedWorkItemIsNew();
        }
        return false;
    }

    /**
     * The name of the last action (if any)
     * 
     * @return the name of the last action or null (if none)
     */
    public String getActionJustApplied() {
        return (String) request.getAttribute("LAST_ACTION");
    }

    /**
     * @return true if an action was just applied, false otherwise
     */
    public boolean actionWasJustApplied() {
        return getActionJustApplied() != null;
    }

    /**
     * @return A message containing the status of the last action just applied.
     */
    public String getMessageForActionJustApplied() {
        return (String) request.getAttribute("LAST_ACTION_MESSAGE");
    }

    /**
     * Retrieves the web content prefix property from the properties file.
     */
    public String getWebContentPrefix() {
        return AppProperties.getAppProperties().getStringProperty("web_content_prefix", "");
    }

    /**
     * Get the data collection name. It is taken from the data collection, then
     * the transaction target, then the control data default, in that order.
     * 
     * @return the data collection name or null
     */
    public String getDataCollectionName() {
        // Fallback order: the data collection name first, then the transaction target, then
        // DEFAULT_DATA_COLLECTION from control data. The result is null only when all three
        // sources are absent.
        if (apDataCollection != null) {
            return apDataCollection.getName();
        }
        else if (transaction != null) {
            return transaction.getTarget();
        }
        else if (controlData != null) {
            return (String) controlData.get("DEFAULT_DATA_COLLECTION");
        }
        return null;
    }

    /**
     * Get the auto save interval during the process of editing the data
     * collection.
     * 
     * @return the auto save interval, or -1 if auto save is disabled
     */
    public String getAutoSaveInterval() {
        String interval = "60";
        try {
            String autoSaveInterval = AppProperties.getAppProperties().getStringProperty("auto_save_interval",
                    "60");
            // The ternary evaluates only the chosen branch, so when auto save is disabled the
            // property is never parsed and "-1" is returned. When it is enabled, " 90 " gives
            // "90", and a non-numeric value leaves the default "60".
            int intervalInteger = AutoSave.autoSaveFeatureIsEnabled() ? Integer.parseInt(autoSaveInterval.trim())
                    : -1;
            interval = Integer.toString(intervalInteger);
        }
        catch (NumberFormatException nfe) {
            // Ignore, keep the default.
        }
        return interval;

    }

    /**
     * 
     * @return true if using autosave during workitem save, false otherwise
     */

    public boolean supportsAutoSaveOnSave() {
        return AppProperties.getAppProperties().getTrueFalseBooleanProperty("use_auto_save_on_save", false);
    }

    /**
     * Deterimes the enablement status of field helper tabbing.
     * 
     * @return A true false flag indicating enablement of field helper tabbing.
     */
    public boolean supportsFieldHelperTabbing() {
        return AppProperties.getAppProperties().getTrueFalseBooleanProperty("SUPPORTS_FIELDHELPER_TABBING", false);
    }

    /**
     * Get the users session security profile
     * 
     * @return
     */
    public ISecurityProfile getSecurityProfile() {
        // Without an HTTP session there is no profile, and the callers below return "unknown",
        // null or an empty role array.
        if (session != null) {
            ISecurityProfileManager securityProfileManager = SecurityProfileManager.get();
            return securityProfileManager.acquire(session);
        }
        return null;
    }

    /**
     * Get the user id associated with work item's session. Will return
     * 'unknown' if the information can't be determined.
     * 
     * @return The user id associated with the work item's session.
     */
    public String getUserId() {
        ISecurityProfile securityProfile = getSecurityProfile();
        if (securityProfile == null) {
            return "unknown";
        }
        return securityProfile.getSubject().getLoginId();
    }

    /**
     * Retrieve the primary user group associated with the security profile.
     * 
     * @return The primary user group associated with the security profile.
     */
    public IUserGroup getPrimaryUserGroup() {
        ISecurityProfile securityProfile = getSecurityProfile();
        if (securityProfile == null) {
            return null;
        }
        return securityProfile.getUserGroups().getPrimaryUserGroup(securityProfile.getSubject().getPrincipal());
    }

    /**
     * Retrieve the roles associated with the security profile.
     * 
     * @return The roles associated with the security profile. An empty
     *         IRole[] will be returned if security is contextless.
     */
    public IRole[] getRoles() {
        ISecurityProfile securityProfile = getSecurityProfile();
        if (securityProfile == null) {
            return new IRole[0];
        }
        return securityProfile.getRoles().getRoles(securityProfile.getSubject().getPrincipal());
    }

    /**
     * Retrieve the HTML Menu based on the Menu Group Name
     * 
     * @return the HTML String of the Menu.
     */
    public String getMenuHtml(String menuName) throws com.quatator.security.exception.SecurityException {
        ISecurityProfile securityProfile = getSecurityProfile();
        if (securityProfile == null) {
            return null;
        }

        ISecureResources secureResources = securityProfile.getSecureResources();

        IMenuGroups menuGroups = (IMenuGroups) secureResources.get(MenuGroups.SECURE_MENU_RESOURCE_ID);
        // Null is returned both when there is no profile and when the secure resources hold no
        // menu groups.
        if (menuGroups == null) {
            return null;
        }

        IMenuGroup menuGroup = menuGroups.get(menuName);
        return menuGroup.generateMenuHTML();

    }

    /**
     * Retrieve a comma delimited list of role names associated with the work
     * item's security profile. Null will be returned if there is no security
     * profile.
     * 
     * @return The comma delimited list of role names associated with the work
     *         item's security profile.
     */
    public String getRolesNamesForUser() {
        ISecurityProfile securityProfile = getSecurityProfile();
        if (securityProfile == null) {
            return null;
        }

        IRole[] roles = getRoles();
        StringBuilder roleNames = new StringBuilder();

        // Role names are joined with ", ", so roles A and B give "A, B". A profile with no roles
        // gives "".
        for (int i = 0; i < roles.length; i++) {
            if (i != 0) {
                roleNames.append(", ");
            }
            roleNames.append(roles[i].getPrincipal().getName());
        }
        return roleNames.toString();
    }

    /**
     * Retrieves the record lock status from control data. Returns UNKNOWN
     * status if no status is found.
     * 
     * @return The record lock status.
     */
    public RecordLockStatus getRecordLockStatus() {
        // Without control data, the status is UNKNOWN rather than null.
        if (controlData != null) {
            return controlData.getLockStatus();
        }
        else {
            return RecordLockStatus.UNKNOWN;
        }
    }

    /**
     * Prepare the value for display
     * 
     * @param value
     */
    public static String prepareForHTML(String value) {
        return HtmlTransliterator.encode(value);
    }

    /**
     * Prepare the parameter value for access on javascript based on the
     * charactere encoding type you are working with.
     * 
     * @param value
     *            value of a parameter.
     */
    public static String prepareForJavaScript(String value) {
        String encodedValue = null;
        // The branch depends on the application-wide character encoding. Under UTF-8, a null value
        // is returned unchanged before any mapping is applied.
        if (CharacterEncoding.get().getCharacterEncodingType().equals(CharacterEncoding.Type.UTF_8)) {
            if (value == null) {
                return value;
            }
            MappingEntities javascriptUTF8Mapper = MappingEntities.getUTF8EncodingMapForJavascript();
            encodedValue = javascriptUTF8Mapper.encode(value);
        }
        else {
            encodedValue = prepareForHTML(value);
        }
        // JavaScript escaping always runs last, on the output of whichever encoding branch was
        // taken.
        return BaseElement.escapeJavaScriptCharacters(encodedValue);
    }

    /**
     * Process the parameter value for display on javascript when you are
     * displaying labels. Also, the character encoding type you are working is
     * considered for displaying the mapped character. Uses the label mapping,
     * since labels may contain an apostrophe.
     * 
     * @param value
     *            the value of the display text to show a parameter.
     */
    public static String prepareLabelForJavaScript(String value) {
        String encodedValue = null;
        if (CharacterEncoding.get().getCharacterEncodingType().equals(CharacterEncoding.Type.UTF_8)) {
            if (value == null) {
                return value;
            }
            // This uses the label mapping instead of the plain JavaScript mapping. That is the
            // only difference from prepareForJavaScript.
            MappingEntities javascriptUTF8Mapper = MappingEntities.getUTF8EncodingMapForLabel();
            encodedValue = javascriptUTF8Mapper.encode(value);
        }
        else {
            encodedValue = prepareForHTML(value);
        }
        return BaseElement.escapeJavaScriptCharacters(encodedValue);
    }

    /**
     * Process the parameter value for for display text in a list based of a
     * filter. The text is XML unescaped, escaped single quotes are restored
     * and double quotes are escaped.
     * 
     * @param displayText
     *            the value of the display text for the list.
     */
    public static String prepareLabelForFilterList(String displayText) {
        /*
         * We unescape the display text as if it was html encoded text. This
         * will ensure we don't have to double escape on the data in the
         * database to address the filter. Then to support if this text was
         * previously double escaped and needs to be removed in the selection
         * list.
         */
        String unEscapedValue = StringEscapeUtils.unescapeXml(displayText);
        // The regex matches a backslash followed by a single quote and the replacement is a bare
        // quote, so "Bob\'s" becomes "Bob's". This runs after XML unescaping, so a quote that
        // arrived as an entity with a backslash before it is also restored.
        unEscapedValue = unEscapedValue.replaceAll("\\\\\'", "\'");
        StringBuilder escapeQuote = new StringBuilder();
        // Only double quotes are escaped here; single quotes are left bare. For example,
        // unescapeXml turns "Bob&apos;s &quot;A&quot;" into Bob's "A", and this loop then makes it
        // Bob's \"A\".
        for (int c = 0; c < unEscapedValue.length(); c++) {
            char ch = unEscapedValue.charAt(c);
            if (ch == '\"') {
                escapeQuote.append("\\\"");
            }
            else {
                escapeQuote.append(ch);
            }
        }
        return escapeQuote.toString();
    }

    /**
     * Escaping any closing html tags specifically for conversion into a JSON
     * string. Every </ is replaced with <\/. Use this method to prepare values
     * before converting them to a JSON string.
     * 
     * @param value
     *            the value that needs to be converted into a JSON object
     * @return the prepared value.
     */
    public static String prepareForJSON(String value) {
        if (value == null) {
            return value;
        }
        // For example, "</script>" becomes "<\/script>". Null is returned unchanged.
        return value.replace("</", "<\\/");
    }

    /**
     * Prepares the value to be used within a {@code Map&lt;String,String&gt;},
     * using Java EE API format methods that would expect the values to already
     * have been encoded outside of that API.<br/>
     * Same as {@link #prepareForHTML(String)}, but replaces any space
     * characters with the '+' character.
     * 
     * @param value
     *            the value that needs to be prepared.
     * @return the prepared value.
     */
    public static String prepareForMap(String value) {
        String encodedValue = prepareForHTML(value);
        // Every space that remains after HTML encoding becomes '+'.
        return encodedValue.replaceAll(" ", "+");
    }

    /**
     * Gets the concurrency control hash code. The request attribute is used if
     * present, otherwise the request parameter. A missing or empty parameter
     * yields "0"; an invalid one causes an IllegalArgumentException.
     * 
     * @return numeric hash code
     */
    public String getHashCode() {
        // The numeric HASH request attribute wins over the HASH parameter; the attribute must hold
        // an Integer for this cast to succeed.
        Integer numericHashValue = (Integer) request.getAttribute("HASH");
        String returnHashValue;
        if (numericHashValue != null) {
            returnHashValue = numericHashValue.toString();
        }
        else {
            String incomingHashValue = request.getParameter("HASH");
            // Possible return values are "", a null value, or a hash.
            if (StringUtilities.isEmpty(incomingHashValue)) {
                // Both a missing and an empty HASH parameter map to "0".
                returnHashValue = "0";
            }
            else {
                try {
                    HTMLDataChecker.validateHashValue(incomingHashValue);
                    returnHashValue = incomingHashValue;
                }
                catch (InvalidHashException invalidHashException) {
                    // An invalid hash is rethrown as an unchecked IllegalArgumentException, so it
                    // reaches the JSP rather than being turned into "0".
                    throw new IllegalArgumentException(invalidHashException);
                }
            }
        }

        return returnHashValue;
    }

    /**
     * This method simply returns true. All work item pages share the need for
     * having the hash code. This method is here so that we can 'tag' properties
     * that should be there if the page has ANY properties that reference the
     * hash code.
     * 
     * @return true
     */
    public boolean hasHashCode() {
        return true;
    }

    /**
     * Convenience method to return the locale specific date display format
     * 
     * @return The date display format
     */
    public String getLocalizedDateDisplayFormat() {
        return ResourceBundleManager.get().getDefaultDateDisplayFormat("MM-dd-yyyy");
    }

    /**
     * Convenience method to retrieve any auto saved data that has not been
     * saved, or purged from working storage.
     * 
     * @return auto saved data or null
     */
    public String getAutoSavedData() {
        String autoSaveData = null;
        AutoSave autoSave = (AutoSave) controlData.get("AutoSave");
        if (autoSave != null) {
            // Screen data is returned for any positive auto-save count. getLastAutoSaved, by
            // contrast, reports a time only when the count is exactly 1.
            if (autoSave.getAutoSaved() > 0) {
                autoSaveData = autoSave.getScreenData();
            }
        }
        return autoSaveData;
    }

    /**
     * Gets the last auto saved time.
     * 
     * @return A string representing the last time the screen was auto saved.
     */
    public String getLastAutoSaved() {
        String lastAutoSavedTime = null;
        AutoSave autoSave = (AutoSave) controlData.get("AutoSave");
        if (autoSave != null) {
            // Only a count of exactly 1 yields a time; every other count returns null.
            if (autoSave.getAutoSaved() == AutoSave.AUTO_SAVE) {
                lastAutoSavedTime = autoSave.getLastUpdate().getLocalizedDateTime();
            }
        }
        return lastAutoSavedTime;
    }

    /**
     * Check if the workitem assistant is supported.
     * 
     * @return
     */
    public boolean supportsWorkItemAssistant() {
        // The assistant is enabled by default. It also needs a provider and at least one section
        // authorized for this user's profile.
        boolean ret = AppProperties.getAppProperties().getTrueFalseBooleanProperty("workitem_assistant_supported", true);
        if (ret) {
            WorkItemAssistantProvider workItemAssistantProvider = transaction.getWorkItemAssistantProvider();

            if (workItemAssistantProvider != null) {
                // Check if any sections are permitted
                List<WorkItemAssistantSection> permittedSections = workItemAssistantProvider
                        .getAuthorizedSections(getSecurityProfile());
                if (permittedSections != null && !permittedSections.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the interval time to request client update for screen.
     * 
     * @return the interval in seconds
     */
    public String getClientUpdateInterval() {
        String interval = "15";
        try {
            String worItemUpdateInterval = AppProperties.getAppProperties().getStringProperty(
                    "client_update_interval", "15");
            // Values below 15 are raised to 15. For example, "5" gives "15", "30" stays "30", and
            // a non-numeric value keeps "15".
            int intervalInteger = Integer.parseInt(worItemUpdateInterval.trim());

            // minimum number of allowed seconds is 15 seconds, overwrite
            // incorrect entries
            if (intervalInteger < 15) {
                intervalInteger = 15;
            }
            interval = Integer.toString(intervalInteger);
        }
        catch (NumberFormatException nfe) {
            // Ignore, keep the default.
        }
        return interval;
    }

    /**
     * Returns the time the screen should be timed out for client update for
     * screen. The property is given in minutes.
     * 
     * @return the time, in seconds, after which the screen should no longer
     *         check for changes.
     */
    public String getClientUpdateMaxTimeout() {
        // defaulted to 10 minutes if the timeout is not configured.
        String interval = "10";
        try {
            String worItemUpdateInterval = AppProperties.getAppProperties().getStringProperty(
                    "client_update_timeout", interval);
            // The property is given in minutes and returned in seconds. For example, "10" gives
            // "600" and "2" gives "120".
            int intervalInteger = Integer.parseInt(worItemUpdateInterval.trim()) * 60;
            interval = Integer.toString(intervalInteger);
        }
        catch (NumberFormatException nfe) {
            // Ignore, keep the default.
        }
        return interval;

    }

    /**
     * Determines whether work item record locking is supported.
     * 
     * @return true if the configured record lock time is positive
     */
    public boolean isWorkItemLockSupported() {
        // Locking counts as supported only for a positive lock time. Zero or a negative value
        // turns it off, and the default is 600.
        return AppProperties.getAppProperties().getIntProperty("work_item_record_lock_time_in_seconds", 600) > 0;

    }

    /**
     * Get the max file upload attachment limit for the workitem assistant,
     * converted from the configured size and formatted with at most one
     * fraction digit.
     * 
     * @return
     */
    public String getWorkItemAssistantFileAttachmentLimit() {
        double limit = AppProperties.getAppProperties().getIntProperty("max_file_attachment_size", 10240000);
        // The configured size is divided by 1024000 and shown with at most one fraction digit. For
        // example, 10240000 gives "10" and 5000000 (about 4.88) gives "4.9".
        double newlimit = limit / 1024000;
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(1);
        return format.format(newlimit);
    }

    /**
     * Gets the resource bundle value based on the given parameters. This method
     * is intended to be a convenience method for getting values from any
     * resource bundle directly from the jsp without having to call
     * ResourceBundleManager.get().getString
     * 
     * @param bundleName
     * @param resourceProperty
     * @param defaultValue
     * @return
     */
    public static String getResourceBundleValue(String bundleName, String resourceProperty, String defaultValue) {
        ResourceBundleName bname = new ResourceBundleName(bundleName);
        return ResourceBundleManager.get().getString(bname, resourceProperty, defaultValue);
    }

    /**
     * Whether the client details showing in activity tracker should be shown or
     * hidden
     * 
     * @return true if the client details is shown, false otherwise.
     */
    public boolean showClientDetails() {
        return AppProperties.getAppProperties().getTrueFalseBooleanProperty("show_client_details", false);
    }

    /**
     * Generates a hyperlink for viewing the work item timeline
     * 
     * @return The hyperlink
     */
    public String generateTimelineLink() {
        if (!showTimelineLink()) {
            return null;
        }

        return "FrontServlet?PAGE_NAME=" + page.getId()
                + "&NEXT=Timeline"
                + "&TRANSACTION_NAME=" + transaction.getId()
                + "&WORKITEMID=" + getWorkItem().getWorkItemId().toString()
                + "&FIRST_TIME=false"
                + "&METHOD=Process"
                + "&rnd=" + Math.random();
    }

    /**
     * Determine to show the timeline link or not bases on the role and the work
     * item type
     * 
     * @return The value true or false
     */
    public boolean showTimelineLink() {
        boolean showTimeline = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                "timeline_supported", false);
        IWorkItem workItem = getWorkItem();

        // The link is shown only for regular LOB work items, only when timeline_supported is true
        // (default false), and only when some role holds canAccessTimeline.
        if (showTimeline && WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE.equals(workItem.getWorkItemType())) {
            IRole[] roles = getRoles();
            if (null != roles) {
                for (int i = 0; i < roles.length; i++) {
                    Set<IPermission> permissions = roles[i].permissions();

                    for (IPermission permission : permissions) {
                        if ("canAccessTimeline".equals(permission.getName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determines whether the access code is allowed by any of the user's
     * roles.
     * 
     * @param accessCode
     *            the access code to check the access for.
     * @return true if the access code is allowed, false otherwise.
     */
    public boolean canAccess(String accessCode) {
        IRole[] roles = getRoles();
        if (null != roles) {
            for (int i = 0; i < roles.length; i++) {
                Set<IPermission> permissions = roles[i].permissions();

                for (IPermission permission : permissions) {
                    // The match is exact and case-sensitive against the permission names of any of
                    // the user's roles.
                    if (accessCode.equals(permission.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determines the state for showing the progress bar from the property
     * entry. It is never shown for account work items.
     * 
     * @return A true or false indicating whether or not the progress bar is to
     *         be shown.
     */
    public boolean showProgressBar() {
        return AppProperties.getAppProperties().getTrueFalseBooleanProperty("show_progress_bar", true)
                && !isWorkItemAccountType();
    }

    /**
     * Retrieves the page title from the provided page Id.
     * 
     * @param pageId
     *            Id of the page to retrieve the title for.
     * @return title of the page.
     */
    public String getPageTitle(String pageId) {
        if (null != pageId) {
            // A null page id, or an id the transaction does not know, both give null.
            Page thePage = transaction.getPage(pageId);
            if (null != thePage) {
                return thePage.getTitle();
            }
        }
        return null;
    }

    /**
     * Returns a list of links for the work items user is authorized to access.
     * 
     * @return This list is built using a map so the list entries are keyed by
     *         transaction title for easy consumption in a JSP.
     * @throws APException
     */
    public Map<String, String> getNewWorkItemLinks(boolean isAccountCopyToWorkItem) throws APException {
        ISecurityProfile securityProfile = getSecurityProfile();

        IRoles roles = securityProfile.getRoles();
        ISubject subject = securityProfile.getSubject();
        IUserPrincipal principal = subject.getPrincipal();

        // The TreeMap keys on title, so links come out sorted by title. When two transactions
        // share a title, the one processed later replaces the earlier one.
        Map<String, String> urlLinkInfo = new TreeMap<String, String>();

        Transaction[] allTransactions = TransactionDefinitionManager.getAllTransactions();
        for (int ix = 0; ix < allTransactions.length; ix++) {
            Transaction tran = allTransactions[ix];
            if ("Account".equals(tran.getTitle())) {
                // do not want the acount shown on the list
                continue;
            }

            if (!tran.supportsEmptyInitialWorkItems()) {
                continue;
            }

            String lob = tran.getLob();
            // The permission name is "access" followed by the transaction's LOB, so a LOB of "BOP"
            // needs "accessBOP".
            if (roles.checkPermission(principal, "access" + lob)) {
                // In copy mode, only regular LOB transactions are offered, each as a relative
                // query string, and isValidTransaction is not consulted. Outside copy mode, a full
                // FrontServlet URL is built instead.
                if (isAccountCopyToWorkItem) {
                    // only regular line of business work items are offered
                    // as copy targets
                    if (WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE.equals(tran.getWorkItemType())) {
                        urlLinkInfo.put(tran.getTitle(), appendCSRFToken("?targetTransaction=" + tran.getId() + "&action=Copy"));
                    }
                }
                else if (isValidTransaction(tran)) {
                    String url = URLBuilder.buildFrontServletURL(-1, tran.getFirstPageName(), "true", tran.getId(),
                            "Display", false);
                    urlLinkInfo.put(tran.getTitle(), url);
                }
            }
        }

        return urlLinkInfo;
    }

    /**
     * Returns a list of transactions that can be used for creating actions on a
     * new business work item.
     */
    public List<Transaction> getNewBusinessTransactions() throws APException {
        ISecurityProfile securityProfile = getSecurityProfile();

        IRoles roles = securityProfile.getRoles();
        ISubject subject = securityProfile.getSubject();
        IUserPrincipal principal = subject.getPrincipal();

        Transaction[] allTransactions = TransactionDefinitionManager.getAllTransactions();
        List<String> transactionTitles = new ArrayList<String>();
        Map<String, Transaction> validTransactions = new HashMap<String, Transaction>();

        for (int ix = 0; ix < allTransactions.length; ix++) {
            Transaction tran = allTransactions[ix];
            // do not want the account shown on the list
            if ("Account".equals(tran.getTitle())) {
                continue;
            }

            // only want new business type transactions
            if (!tran.getType().equals("NEW_BUSINESS")) {
                continue;
            }

            String lob = tran.getLob();
            if (roles.checkPermission(principal, "access" + lob) && isValidTransaction(tran)) {
                validTransactions.put(tran.getTitle(), tran);
                transactionTitles.add(tran.getTitle());
            }
        }

        List<Transaction> transactions = new ArrayList<Transaction>();
        // Titles are sorted and then mapped back to transactions. If a title appears twice, the
        // list holds it twice but the map holds only the last transaction, so that transaction is
        // added twice.
        Collections.sort(transactionTitles);
        for (String title : transactionTitles) {
            transactions.add(validTransactions.get(title));
        }

        return transactions;
    }

    /**
     * Builds a json array
     * 
     * @param isAccountCopyToWorkItem
     * @return
     * @throws APException
     */
    public String getNewWorkItemLinksJSON(boolean isAccountCopyToWorkItem) throws APException {
        return getNewWorkItemLinksJSONArray(isAccountCopyToWorkItem).toString();
    }

    public JSONArray getNewWorkItemLinksJSONArray(boolean isAccountCopyToWorkItem) throws APException {
        JSONArray linksList = new JSONArray();

        // The JSON array follows the title order of the TreeMap returned by getNewWorkItemLinks.
        for (Map.Entry<String, String> entry : getNewWorkItemLinks(isAccountCopyToWorkItem).entrySet()) {
            JSONObject obj = new JSONObject();

            try {
                obj.put("title", entry.getKey());
                obj.put("url", entry.getValue());
            }
            catch (JSONException e) {
                // this should never happen, if it does, it is /most like/ that
                // the key or value is malformed. This will catch this as an
                // exception
                throw new APException("JSON Conversion error : "
                        + "Attempted to get a list of valid new workitem links. ", e);
            }

            linksList.put(obj);
        }

        return linksList;
    }

    /**
     * Determine whether a transaction is valid to be shown in the new work item
     * link list
     * 
     * @param transaction
     * @return
     */
    private boolean isValidTransaction(Transaction transaction) {
        boolean isValidTransaction = false;

        if (transaction.getWorkItemType().equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE)) {
            /*
             * Accounts are only valid if the account management feature is
             * turned on
             */
            if (AccountManagementFeature.get().isOn()) {
                isValidTransaction = true;
            }
            else {
                isValidTransaction = false;
            }
        }
        else {
            isValidTransaction = true;
        }

        return isValidTransaction;
    }

    /**
     * Get the account number for a work item or for a document in control data
     * 
     * @return
     */
    public String getAccountNumber() {
        if (isWorkItemAccountType()) {
            // For account work items, the work item itself is treated as an IAccount. For any
            // other type, the account comes from RELATEDACCOUNT in control data, and "" is
            // returned when neither applies.
            return ((IAccount) getWorkItem()).getAccountNumber();
        }
        else {
            IAccount acct = (IAccount) controlData.get("RELATEDACCOUNT");
            if (acct != null) {
                return acct.getAccountNumber();
            }
        }
        return "";
    }

    /**
     * Returns whether or not the related account is complete.
     * 
     * @return true:
     *         <ul>
     *         <li>if the account is setup on the document and it doesn't have
     *         any issues</li>
     *         <li>If the document is an account and the TVTR does not exist
     *         yet.</li>
     *         <li>If there is no related account to this document</li>
     *         </ul>
     *         false:
     *         <ul>
     *         <li>If the account is setup on the document and it has issues</li>
     *         <li>if the document is an account and the TVTR exists and it also
     *         has existing issues.</li>
     *         </ul>
     */
    public boolean isAccountComplete() {
        String accountNumber = getAccountNumber();

        // When there is no account number, the account counts as complete and no database access
        // is made.
        if (StringUtilities.isEmpty(accountNumber)) {
            return true;
        }

        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            TransactionValidationDatabaseManager mgr = new TransactionValidationDatabaseManager(dra);
            // The account number must parse as an int. A non-numeric value throws here and ends up
            // in the catch below, which also reports true.
            TransactionValidationTrackingRecord record = mgr.loadTrackingRecord(new Id(Integer.parseInt(accountNumber)));

            // The account is complete when no tracking record exists yet, or when the last TVR
            // found zero issues.
            return record.isNull() || record.getNumIssuesInLastTVR() == 0;
        }
        catch (Exception e) {
            // Any failure is logged and the account is treated as complete.
            ExceptionLogger.log(e, this.getClass(), "isAccountComplete");
            return true;
        }
        finally {
            dra.closeDatabaseResources(this);
        }

    }

    /**
     * Retrieve the account id associated with the work item
     * 
     * @return
     */
    public Id getAccountId() {

        // An account is looked up only for regular LOB work items. Other types, and lookup
        // failures, both yield NULL_ACCOUNT_ID.
        if (null != getWorkItem() && WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE.equals(getWorkItem().getWorkItemType())) {

            DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
            try {
                AccountRelationshipManager accountManager = new AccountRelationshipManager(dra);
                return accountManager.getAccountForWorkItem(getWorkItem().getWorkItemId());
            }
            catch (Exception e) {
                ExceptionLogger.log(e, this.getClass(), "getAccountId");
            }
            finally {
                dra.closeDatabaseResources(this);
            }
        }

        return ILOBWorkItem.NULL_ACCOUNT_ID;
    }

    /**
     * Retrieves the entity name associated with the account id
     * 
     * @param accountId
     *            The account id for the account to get the entity name.
     * @return the account entity name or null if one can not be determined.
     */
    public String getAccountEntityName(Id accountId) {

        if (null != accountId && !accountId.equals(ILOBWorkItem.NULL_ACCOUNT_ID)) {
            DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
            try {
                IWorkItemManager wim = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
                IWorkItem workItem = wim.read(dra.getConnection(true), accountId, getSecurityProfile());
                String entityName = workItem.getEntityName();
                String otherName = ((IAccount) workItem).getOtherName();

                // A present other name is appended after a single space. For example, "Acme" and
                // "Holdings" give "Acme Holdings".
                if (null != otherName) {
                    entityName += " " + otherName;
                }
                return entityName;
            }
            catch (APException apEx) {
                ExceptionLogger.log(apEx, this.getClass(), "getAccountEntityName");
            }
            catch (SQLException e) {
                ExceptionLogger.log(e, this.getClass(), "getAccountEntityName");
            }
            finally {
                dra.closeDatabaseResources(this);
            }
        }

        return null;
    }

    /**
     * Determines whether a transaction should require account setup to enter
     * the workitem
     * 
     * @return The value true or false
     */
    public boolean requireAccountSetup() {
        boolean requireAccountSetup = false;
        // Setup is required only when the feature is on, the transaction is not itself an account,
        // and no account is linked. A failed account lookup also counts as "not linked".
        if (AccountManagementFeature.get().isOn()
                && !this.transaction.getWorkItemType().equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE)) {
            Id accountId = getAccountId();
            requireAccountSetup = ILOBWorkItem.NULL_ACCOUNT_ID.equals(accountId);
        }

        return requireAccountSetup;
    }

    /**
     * Whether the activity tracker feature is supported or hidden
     * 
     * @return true if the the activity tracker is shown, false otherwise.
     */
    public boolean showActivityTracker() {
        /* First check with role */
        boolean activityTrackerSupport = false;
        IRole[] roles = getRoles();
        if (null != roles) {
            for (int i = 0; i < roles.length; i++) {
                Set<IPermission> permissions = roles[i].permissions();

                for (IPermission permission : permissions) {
                    if ("canAccessActivityTracker".equals(permission.getName())) {
                        activityTrackerSupport = true;
                    }
                }

            }
        }

        /*
         * If there is a role check with appProperties From Activity tracker
         * perspective service disable indicates false
         */
        if (activityTrackerSupport) {
            activityTrackerSupport = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                    "activity_tracker.support.status", false);
            if (!activityTrackerSupport) {
                activityTrackerSupport = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                        "activity_tracker.support.rule", false);
            }
            if (!activityTrackerSupport) {
                activityTrackerSupport = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                        "activity_tracker.support.data", false);
            }
            if (!activityTrackerSupport) {
                activityTrackerSupport = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                        "activity_tracker.support.assign", false);
            }
            if (!activityTrackerSupport) {
                activityTrackerSupport = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                        "activity_tracker.support.custom", false);
            }
        }

        return activityTrackerSupport;
    }

    /**
     * Get the activity tracker update interval in seconds
     * 
     * @return Update interval in seconds
     */
    public int getActivityTrackerUpateInterval() {
        // The interval is returned only when the tracker is shown (default 10); otherwise -1.
        if (showActivityTracker()) {
            return AppProperties.getAppProperties().getIntProperty("activity_tracker.update.interval",
                    10);
        }
        return -1;
    }

    /**
     * Whether the upload message should be shown or hidden.
     * 
     * @return
     */
    public boolean showUploadMessage() {
        return AppProperties.getAppProperties().getTrueFalseBooleanProperty("show_upload_message", true);
    }

    /**
     * Get the list of matched accounts
     * 
     * @return
     * @throws APException
     */
    public List<AccountDetails> getMatchingAccounts() throws APException {
        List<AccountDetails> accountDetails = new ArrayList<AccountDetails>();
        IAccountLookupProvider lookupProvider = AccountRelationshipManager.getAccountLookupProvider();

        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            List<IAccount> accounts = lookupProvider.getMatchedAccounts(apDataCollection, getWorkItem(),
                    getSecurityProfile(), dra.getConnection(true));

            for (IAccount account : accounts) {
                accountDetails.add(AccountDetails.getAccountDetails(account));
            }
        }
        catch (SQLException e) {
            // SQL failures are wrapped in an APException; the connection is closed either way.
            throw new APException(e);
        }
        finally {
            dra.closeDatabaseResources(this);
        }

        return accountDetails;
    }

    /**
     * Determines and retrieve the working CSRF Token.
     * 
     * @return The /magic/ NA if no CSRF token
     */
    public String getCSRFToken() {
        ICSRFGuard guard = CSRFHelper.getCSRFGuard(request);
        if (guard != null) {
            return guard.getCurrentCSRFToken();
        }
        // "NA" stands in for the token when no guard exists; the token name likewise falls back to
        // "CSRF_TOKEN".
        return "NA";
    }

    /**
     * Determines the tag name
     * 
     * @return The name of the CSRF tag - /magic value/ if not present
     */
    public String getCSRFTokenName() {
        ICSRFGuard guard = CSRFHelper.getCSRFGuard(request);
        if (guard != null) {
            return guard.getCSRFTokenTagName();
        }
        return "CSRF_TOKEN";
    }

    /**
     * Accept an HREF and add the appropriate CSRF tag and value, if present.
     * 
     * @param href
     *            The href
     * @return The HREF with CSRF Appended (if required).
     */
    public String appendCSRFToken(String href) {
        ICSRFGuard guard = CSRFHelper.getCSRFGuard(request);
        if (guard != null) {
            StringBuilder returnHREF = new StringBuilder(href);
            // Join with '&' when the href already carries a query string
            if (href.indexOf('&') > 0 || href.indexOf('?') >= 0) {
                returnHREF.append('&');
            }
            else {
                returnHREF.append('?');
            }
            returnHREF.append(guard.getCSRFTokenTagName());
            returnHREF.append('=');
            returnHREF.append(guard.getCurrentCSRFToken());
            return returnHREF.toString();
        }

        // Without a CSRF guard, the href is returned unchanged.
        return href;
    }

    /**
     * Get the css class for the line of business image of the transaction.
     * 
     * @return css image class for line of business.
     */
    public String getLOBImageClass(Transaction transaction) {
        return transaction.getTranLOBAppStringBasedPropertyValue("css_image_class", "line-of-business unknown");
    }

    /**
     * Get the REST API path
     * 
     * @return
     */
    public String getRestAPIPath() {
        return AppProperties.getAppProperties().getStringProperty("application.rest_api_uri", "api");
    }

    /**
     * Determine if the current user is allowed to delete a work item assistant
     * attachment.
     */
    public boolean canDeleteWorkItemAssistantAttachedFile() {
        ISecurityProfile securityProfile = getSecurityProfile();

        IRole[] roles = securityProfile.getRoles().getRoles(securityProfile.getSubject().getPrincipal());

        for (int i = 0; i < roles.length; i++) {
            Set<IPermission> permissions = roles[i].permissions();

            for (IPermission permission : permissions) {
                if ("canDeleteWorkItemAssistantAttachedFile".equals(permission.getName())) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Determine whether an action requiring the delete permission is available
     * for this work item.
     * 
     * @return
     */
    public boolean canDeleteAccount() {
        ISecurityProfile securityProfile = getSecurityProfile();

        IWorkItemActionResolver workItemActionResolver = WorkItemFactory.getWorkItemActionResolver(transaction
                .getWorkItemType());

        List<WorkItemAction> workItemActions = workItemActionResolver.getActions(securityProfile, getWorkItem());

        for (WorkItemAction workItemAction : workItemActions) {
            // Deletion is allowed when any action resolved for this user and work item requires
            // the accessCanDelete permission.
            if ("accessCanDelete".equals(workItemAction.getRequiredPermission())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the status codes that are related to security errors on REST API
     * calls.
     * 
     * @return int [] list of codes related to security problems during REST
     *         calls
     */
    public int[] getRestSecurityErrorStatuses() {
        int statusCodes[] = {};
        // Codes are appended in the order Status.values returns them, and only security-error
        // statuses are included. If there are none, the result is an empty array.
        Status[] statuses = Status.values(Status.class);
        for (Status status : statuses) {
            if (status.isSecurityError()) {
                statusCodes = ArrayHelper.append(statusCodes, status.getStatusValue());
            }
        }
        return statusCodes;
    }

    /**
     * Check for resource existence based on path. The path should be a relative
     * path below the webroot of the context. For example, it would include the
     * first slash, but not the context name.
     * 
     * @param path
     *            The path relative to the webroot
     * @return
     */
    public boolean localeResourceExist(String path) {
        // The path is resolved against the servlet context's real path, so it must start with a
        // slash and must not include the context name.
        File file = new File(this.request.getServletContext().getRealPath(path));
        return file.exists();
    }

    /**
     * Returns a map of pages to the 'snippets' of data being viewed for a given
     * page
     * 
     * @param htmlPage
     *            The page to use as a view source (reference)
     * @return The Map containing the snippets
     */
    public Map<String, List<SnippetData>> getSnippets(Page htmlPage) {
        List<BaseElement> fields = htmlPage.getAllFields(true);
        Map<String, List<SnippetData>> snippets = new LinkedHashMap<String, List<SnippetData>>();

        for (BaseElement field : fields) {
            if (field.getSnippetData() == null) {
                continue;
            }
            // Snippets are grouped by file name and page number, for example "a.pdf::2". The
            // LinkedHashMap keeps groups in the order they are first seen, and fields without
            // snippet data are skipped.
            String key = field.getSnippetData().getFileName() + "::" + field.getSnippetData().getPageNumber();
            List<SnippetData> data = snippets.get(key);
            if (data == null) {
                data = new ArrayList<SnippetData>();
                snippets.put(key, data);
            }
            data.add(field.getSnippetData());
        }
        return snippets;
    }

    /**
     * Determines whether to trigger downfill pre-validation to run
     * 
     * @return The value of value of the query parameter, if DF is blank, then
     *         set to true.
     */
    public boolean getDownfillPrevalidation() {
        // An absent parameter means true. Any present value other than a case-insensitive "true"
        // means false.
        boolean downfill = true;
        if (request.getParameter(" dfval") != null) {
            downfill = request.getParameter(" dfval").equalsIgnoreCase("true");
        }
        return downfill;
    }
}
