/*
 * Serves timeline requests for one work item's audit events. process reads the transaction,
 * action, audit id and work item id from the request, opens a database connection, and then either
 * builds a list of display entries for every event ("listEvent") or loads a single event and
 * prepares its detail attributes. Each path records its outcome in the auditDetailType request
 * attribute, and displayNextPage maps that value to the JSP it forwards to; failures set it to
 * "error" with a message in TIMELINE_ERROR. Event details show either a summary of the event's
 * data or, when previous data exists, a difference view against it.
 */
package com.quatator.servlets.base;

import com.quatator.audit.core.AuditDBManager;
import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditRuleEvent;
import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.audit.core.events.AuditWorkItemAddEvent;
import com.quatator.audit.core.events.AuditWorkItemEvent;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.audit.core.events.RuleEventData;
import com.quatator.data.apdata.CollectionProcessor;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.changemanagement.MergeManager;
import com.quatator.id.Id;
import com.quatator.jsp.JSPHelper;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.Page;
import com.quatator.policysummary.changemanagement.PolicyChangeSummarizer;
import com.quatator.policysummary.changemanagement.PolicyChangeSummarizerFactory;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;
import com.quatator.timeline.EventDisplayData;
import com.quatator.timeline.PolicySummaryHelper;
import com.quatator.timeline.SummaryData;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

/**
 * The timeline command, shows the audit events of a work item and their details.
 */
public class CMDBaseProcessTimeline extends APCommandProcess {
    /**
     * Shared by all instances; prepareAuditEvent uses its security provider to turn an event's
     * creator id into a full name.
     */
    protected static final ISecurityProfileManager SECURITY_PROFILE_MANAGER = SecurityProfileManager.get();
    private static final String NEXT_PAGE = "/timeline/timeline.jsp"; // $NON-NLS-1$
    private static final String AUDIT_DETAIL_TYPE = "auditDetailType"; // $NON-NLS-1$
    private static final String TIMELINE_ERROR = "TIMELINE_ERROR"; // $NON-NLS-1$
    /**
     * Built once when the class loads; its keys are the values that may be stored under
     * AUDIT_DETAIL_TYPE.
     */
    private static final Map<String, String> RESPONSE_JSP_MAP = getResponseJspMap();
    /**
     * Held per instance and HTML-encoded; process sends all its entries to the page, and it
     * supplies the no-events and unknown-status texts.
     */
    private final IResourceBundle resourceBundle = ResourceBundleManager.get().getHTMLEncodedResourceBundle(
            ILocaleConstants.TIMELINE_BUNDLE);
    private static final String ERROR = "error"; // $NON-NLS-1$

    /**
     * Four keys are audit event types, and "list" and "error" are the two view types set by this
     * class itself.
     */
    private static Map<String, String> getResponseJspMap() {
        Map<String, String> responseMap = new HashMap<String, String>();
        responseMap.put("STATUS", "/timeline/eventStatusChange.jsp"); // $NON-NLS-1$
        responseMap.put("DATA_MODIFIED", "/timeline/eventDataModified.jsp"); // $NON-NLS-1$
        responseMap.put("SERVICE_DATA", "/timeline/eventServiceCall.jsp"); // $NON-NLS-1$
        responseMap.put("RULE", "/timeline/eventRule.jsp"); // $NON-NLS-1$
        responseMap.put("WORKITEM_ADD", "/timeline/eventCreated.jsp"); // $NON-NLS-1$
        responseMap.put("list", "/timeline/timeline.jsp"); // $NON-NLS-1$
        responseMap.put(ERROR, "/timeline/error.jsp"); // $NON-NLS-1$
        return responseMap;
    }

    /**
     * Any type without a mapping falls back to the list page, including null, because a HashMap
     * without a null key reports false for containsKey(null). For example, "RULE" gives
     * /timeline/eventRule.jsp, while an unmapped type such as "OTHER" gives
     * /timeline/timeline.jsp.
     */
    private static String getResponseJsp(final String auditType) {
        String responseJSP = NEXT_PAGE;
        if (RESPONSE_JSP_MAP.containsKey(auditType)) {
            responseJSP = getResponseJspMap().get(auditType);
        }
        return responseJSP;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process() throws ServletException, IOException {
        // On failure nothing is forwarded here; runInitialization is left to produce the response.
        if (!runInitialization()) {
            return; // Initialization failed, so we are finished.
        }
        final String transactionName = requestHelper.getParameterValueFromRequest("TRANSACTION_NAME"); //$NON-NLS-1$
        final String action = requestHelper.getParameterValueFromRequest("TIMELINE_ACTION"); //$NON-NLS-1$
        // The transaction definition is needed on every path: for the ID-attribute check, for page
        // titles and for the summaries.
        final Transaction tranaction = TransactionDefinitionManager.getTransaction(transactionName);
        final String auditId = requestHelper.getParameterValueFromRequest("AUDITID"); //$NON-NLS-1$
        initPage();
        getDataManager(false);
        final String workItemId = requestHelper.getParameterValueFromRequest("WORKITEMID"); //$NON-NLS-1$

        DatabaseResourceAgent dra = null;
        try {
            // The agent is created inside the try, so the finally block releases it even when
            // getting the connection or a query fails.
            dra = new DatabaseResourceAgent(this);
            final AuditDBManager dbManager = AuditManager.createAuditDBManager(dra);
            dra.getConnection(false);
            // This check comes before any event is read, so a transaction without automatic ID
            // attributes always ends in the error view, whatever the action.
            if (!tranaction.shouldAutoMaintainIDAttributes()) {
                // Timeline requires the transaction to maintain the ID attributes automatically.
                request.setAttribute(TIMELINE_ERROR, "autoMaintainIdAttributes for transaction " + tranaction.getId() +
                        " is not enabled. Timeline requires this property to be enabled.");
                request.setAttribute(AUDIT_DETAIL_TYPE, ERROR);
            }
            else if ("listEvent".equals(action)) { //$NON-NLS-1$
                // The list action loads every event of the WORKITEMID work item.
                final List<BaseAuditEvent> auditEvents = dbManager.getAuditEvents(new Id(workItemId));
                prepareEventList(auditEvents, tranaction);
            }
            else {
                BaseAuditEvent auditEvent = null;
                // An audit id of "0" asks for the work item's first event; any other value is
                // looked up directly as an event id.
                if ("0".equals(auditId)) { //$NON-NLS-1$
                    auditEvent = dbManager.getFirstAuditEvent(new Id(workItemId));
                }
                else {
                    auditEvent = dbManager.getAuditEvent(new Id(auditId));
                }
                if (null != auditEvent) {
                    // The header echoes the id of the event actually loaded, so a request for "0"
                    // returns the real id of the first event.
                    response.setHeader("AUDIT_ID", auditEvent.getCoreEventId().toString()); //$NON-NLS-1$
                    request.setAttribute("eventData", auditEvent); //$NON-NLS-1$
                    prepareAuditEvent(auditEvent, dbManager, tranaction);
                }
                else {
                    request.setAttribute(TIMELINE_ERROR, resourceBundle.getString("timeline.no.events")); //$NON-NLS-1$
                    request.setAttribute(AUDIT_DETAIL_TYPE, ERROR);
                    // When no event is found, the requested id is echoed unchanged so the client
                    // can still match the reply.
                    response.setHeader("AUDIT_ID", auditId); //$NON-NLS-1$
                }
            }
        }
        catch (final APException apex) {
            ExceptionLogger.log(apex, this.getClass(), "process"); //$NON-NLS-1$
            request.setAttribute(TIMELINE_ERROR, apex.getLocalizedMessage());
            request.setAttribute(AUDIT_DETAIL_TYPE, ERROR);
        }
        catch (final SQLException sqlex) {
            ExceptionLogger.log(sqlex, this.getClass(), "process"); //$NON-NLS-1$
            request.setAttribute(TIMELINE_ERROR, sqlex.getLocalizedMessage());
            request.setAttribute(AUDIT_DETAIL_TYPE, ERROR);
        }
        finally {
            if (dra != null) {
                dra.closeDatabaseResources(this);
            }
        }

        // send resource bundle entries for page
        request.setAttribute("RESOURCE_BUNDLE", resourceBundle.getEntries()); //$NON-NLS-1$
        APBaseServlet.setHTTPResponseFields(response);
        displayNextPage();
    }

    /**
     * Gets all of the events for the work item and summarizes the data.
     * @param events the work item events
     * @param transaction the transaction metadata
     */
    protected void prepareEventList(final List<BaseAuditEvent> events, final Transaction transaction) {
        // Builds one display entry per event, in the order the events were returned. Status events
        // and work item events also get a description.
        final IWorkItemStatusManager statusManager = WorkItemFactory.createWorkItemStatusManager();
        final IResourceBundle rb =
                ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.TIMELINE_BUNDLE);
        final List<EventDisplayData> eventData = new ArrayList<EventDisplayData>();
        for (final BaseAuditEvent auditEvent : events) {
            // The title key is built from the audit type in lower case, for example
            // "DATA_MODIFIED" gives "timeline.event.data_modified.title". Locale.US keeps the case
            // mapping the same in every default locale.
            final String eventTitle =
                    rb.getString("timeline.event." + auditEvent.getAuditType().toLowerCase(Locale.US) + ".title"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            final String createTime = auditEvent.getCreationTime().getLocalizedDateTime();
            final String eventId = auditEvent.getCoreEventId().toString();
            final EventDisplayData displayData = new EventDisplayData(eventId, eventTitle, createTime);

            if (auditEvent instanceof AuditStatusEvent) {
                final AuditStatusEvent statusEvent = (AuditStatusEvent) auditEvent;
                final IWorkItemStatus workItemStatus = statusManager.get(new Id(statusEvent.getOldStatus()));
                // In this list the fallback for an unresolved status is the literal "Unknown",
                // while the detail view uses the bundle's unknown-status text.
                String previousStatus = "Unknown"; //$NON-NLS-1$

                if (null != workItemStatus) {
                    previousStatus = workItemStatus.getMnemomic();
                }

                String status = "Unknown"; //$NON-NLS-1$
                final IWorkItemStatus newWorkItemStatus = statusManager.get(new Id(statusEvent.getStatus()));

                if (null != newWorkItemStatus) {
                    status = newWorkItemStatus.getMnemomic();
                }

                // The "from" template receives the old status mnemonic first and the new one
                // second.
                displayData.setDescription(ResourceBundleStringUtils.makeSubstitutions(
                        rb.getString("timeline.event.status.title.from"), previousStatus, status)); //$NON-NLS-1$
            }

            // For work item events the description becomes the title of the page the event was
            // recorded on, but only when the page id resolves in the transaction.
            if (auditEvent instanceof AuditWorkItemEvent) {
                final String pageId = ((AuditWorkItemEvent) auditEvent).getPageId();
                if (null != pageId) {
                    final Page page = transaction.getPage(pageId);
                    if (null != page) {
                        displayData.setDescription(page.getTitle());
                    }
                }
                // Service call entries append the instruction title after a colon, so a page
                // titled "Drivers" with instruction "Rate" gives "Drivers:Rate".
                if ("SERVICE_DATA".equals(auditEvent.getAuditType())) { //$NON-NLS-1$
                    final String instructionTitle = ((AuditWorkItemEvent) auditEvent).getDescription();
                    if (null != instructionTitle) {
                        displayData.setDescription(displayData.getDescription() + ":" + instructionTitle); //$NON-NLS-1$
                    }
                }
            }

            eventData.add(displayData);
        }

        // With no events the error view is shown with the no-events text instead of an empty list.
        if (eventData.isEmpty()) {
            request.setAttribute(TIMELINE_ERROR, rb.getString("timeline.no.events")); //$NON-NLS-1$
            request.setAttribute(AUDIT_DETAIL_TYPE, ERROR);
        }
        else { // if the are events then show events
            // "list" maps to the timeline page, which reads the display entries from eventData.
            request.setAttribute(AUDIT_DETAIL_TYPE, "list"); //$NON-NLS-1$
            request.setAttribute("eventData", eventData); //$NON-NLS-1$
        }
    }

    /**
     * @param auditEvent the event to display information for
     * @param dbManager used to get the audit from the database
     * @param transaction the transaction metadata
     * @throws APException
     */
    protected void prepareAuditEvent(final BaseAuditEvent auditEvent, final AuditDBManager dbManager, final Transaction transaction)
        throws APException {
        // Puts the creator's name, time and title on the request, then fills in the parts that
        // depend on the event type.
        final ISecurityProvider securityProvider = SECURITY_PROFILE_MANAGER.getSecurityProvider();
        try {
            // If the subject is not found, no event_creator attribute is set at all. Only a
            // SecurityException leads to the fallback below.
            final ISubject subject = securityProvider.getSubject(new Id(auditEvent.getCreatedBy()));
            if (null != subject) {
                request.setAttribute("event_creator", subject.getUserInfo().getFullName()); //$NON-NLS-1$
            }
        }
        catch (final SecurityException ex) {
            // Fall back to the raw creator id
            request.setAttribute("event_creator", auditEvent.getCreatedBy()); //$NON-NLS-1$
        }
        request.setAttribute("event_when", auditEvent.getCreationTime().getLocalizedDateTime()); //$NON-NLS-1$
        final String eventType = auditEvent.getAuditType();
        final String eventTitle = resourceBundle.getString("timeline.event." + eventType.toLowerCase(Locale.US) + ".title"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        request.setAttribute("event_title", eventTitle); //$NON-NLS-1$
        // It stays null for event types that have no previous data, so those events get a plain
        // summary view.
        APDataCollection previousApData = null;

        // Rule events skip the event data lookup and both summary views; their detail is the rule
        // message list.
        if ("RULE".equals(eventType)) { //$NON-NLS-1$
            prepareAuditRuleEvent(auditEvent, transaction, eventType);
        }
        else {
            // Loaded before the type branches because the summary or difference view below needs
            // it for every non-rule type.
            final APDataCollection eventApData = dbManager.getEventApData(auditEvent.getCoreEventId());
            request.setAttribute(AUDIT_DETAIL_TYPE, eventType);
            if ("WORKITEM_ADD".equals(eventType)) { //$NON-NLS-1$
                prepareAuditCreateEvent(auditEvent, transaction);
            }
            else if ("DATA_MODIFIED".equals(eventType) || "SERVICE_DATA".equals(eventType)) { //$NON-NLS-1$ //$NON-NLS-2$
                // Data changes and service calls are shown as a difference against the data that
                // came before the event.
                previousApData = dbManager.getEventPreviousApData(auditEvent);
            }
            else if ("STATUS".equals(eventType)) { //$NON-NLS-1$
                // Status events expose both status mnemonics and also fetch previous data, so they
                // can get a difference view as well.
                final IWorkItemStatusManager statusManager = WorkItemFactory.createWorkItemStatusManager();
                final AuditStatusEvent statusEvent = (AuditStatusEvent) auditEvent;
                final IWorkItemStatus workItemStatus = statusManager.get(new Id(statusEvent.getOldStatus()));
                String previousStatus = resourceBundle.getString("timeline.event.status.unknown"); //$NON-NLS-1$
                if (null != workItemStatus) {
                    previousStatus = workItemStatus.getMnemomic();
                }

                String status = resourceBundle.getString("timeline.event.status.unknown"); //$NON-NLS-1$
                final IWorkItemStatus newWorkItemStatus = statusManager.get(new Id(statusEvent.getStatus()));
                if (null != newWorkItemStatus) {
                    status = newWorkItemStatus.getMnemomic();
                }
                request.setAttribute("PREVIOUS_STATUS", previousStatus); //$NON-NLS-1$
                request.setAttribute("CURRENT_STATUS", status); //$NON-NLS-1$
                previousApData = dbManager.getEventPreviousApData(auditEvent);
            }

            // No previous data means a summary of the event's own data, leaving out the pages
            // returned by getPageExcluded.
            if (null == previousApData) {
                prepareSummaryReview(eventApData, transaction, getPageExcluded(auditEvent, transaction));
            }
            else {
                prepareDifferenceView(previousApData, eventApData, transaction, auditEvent);
            }
        }
    }

    /**
     * Get excluded page.
     * @param auditEvent Audit event
     * @param tran Transaction
     * @return the page excluded
     * @throws APException apex
     */
    private Set<String> getPageExcluded(final BaseAuditEvent auditEvent, final Transaction tran) throws APException {
        // Exclusions apply only to status events in a "NEW_BUSINESS" transaction
        // (case-insensitive) outside an upload situation; in every other case the set is empty.
        Page[] allPages;
        final Set<String> pageExcluded = new HashSet<String>();
        final JSPHelper jspHelper = JSPHelper.get(request);
        final String transactionType = tran.getType();
        final boolean isUploadSituation = jspHelper.isUploadSituation();
        if (auditEvent instanceof AuditStatusEvent && !isUploadSituation && "NEW_BUSINESS".equalsIgnoreCase(transactionType)) { //$NON-NLS-1$
            final String lastPageId = ((AuditStatusEvent) auditEvent).getLastPageId();
            allPages = tran.getAllPages();
            // The loop walks backwards from the last page and excludes each page until it reaches
            // the event's last page, which stays included. For pages A, B, C, D with last page B,
            // it excludes D and C. If the last page id matches none of the pages, every page is
            // excluded.
            int count = allPages.length - 1;
            while (count >= 0 && !allPages[count].getId().equals(lastPageId)) {
                pageExcluded.add(allPages[count].getId());
                count -= 1;
            }
        }
        return pageExcluded;
    }

    /**
     * @param auditEvent the event to display
     * @param transaction the transaction metadata
     * @throws APException
     */
    private void prepareAuditCreateEvent(final BaseAuditEvent auditEvent, final Transaction transaction) throws APException {
        // Called only for WORKITEM_ADD events, whose object must be an AuditWorkItemAddEvent for
        // this cast to succeed.
        request.setAttribute("workitem_event_data", (AuditWorkItemAddEvent) auditEvent); //$NON-NLS-1$
        final JSPHelper jspHelper = JSPHelper.get(request);
        final boolean isUploadSituation = jspHelper.isUploadSituation();
        String transactionType = transaction.getType().toLowerCase();
        IResourceBundle uploadResourceBundle;

        if (isUploadSituation) {
            // In an upload situation the type gets an ".upload" suffix, so "NEW_BUSINESS" becomes
            // "new_business.upload", and the upload source details and upload bundle are added for
            // the page.
            transactionType = transactionType + ".upload"; //$NON-NLS-1$
            uploadResourceBundle = ResourceBundleManager.get().getHTMLEncodedResourceBundle(
                                                                                            ILocaleConstants.UPLOAD_INFO_BUNDLE);
            final String uploadSourceVersion = jspHelper.getUploadSourceVersion();
            final String uploadSourceSystem = jspHelper.getUploadSourceSystem();
            final String uploadSourceOrg = jspHelper.getUploadSourceOrg();

            request.setAttribute("UPLOAD_SOURCE_VERSION", uploadSourceVersion);
            request.setAttribute("UPLOAD_SOURCE_SYSTEM", uploadSourceSystem);
            request.setAttribute("UPLOAD_SOURCE_ORG", uploadSourceOrg);
            request.setAttribute("UPLOAD_RESOURCE_BUNDLE", uploadResourceBundle.getEntries());
        }

        // Policy data is shown only when the transaction does not support empty initial work
        // items.
        final boolean includePolicyData = !transaction.supportsEmptyInitialWorkItems();
        request.setAttribute("INCLUDE_POLICY_DATA", includePolicyData);

        request.setAttribute("UPLOAD_SITUATION", isUploadSituation);
        request.setAttribute("TRANSACTION_TYPE", transactionType);
    }

    /**
     * @param auditEvent the event to display
     * @param transaction the transaction metadata
     * @param eventType the event type
     * @throws APException
     */
    @SuppressWarnings({ "unchecked" })
    protected void prepareAuditRuleEvent(final BaseAuditEvent auditEvent, final Transaction transaction, final String eventType)
        throws APException {
        // This sets the detail type to the type passed in, which the caller passes as "RULE", so
        // the rule JSP is chosen.
        request.setAttribute(AUDIT_DETAIL_TYPE, eventType);
        final List<RuleEventData> ruleData = ((AuditRuleEvent) auditEvent).getRuleEventData();
        // The custom hook runs before page ids are replaced with titles, so it sees the raw page
        // ids stored in the event.
        executeCustomRuleMessagePreparation(ruleData);
        prepareRuleMessaages(ruleData, transaction);
    }

    private void prepareRuleMessaages(final List<RuleEventData> ruleData, final Transaction transaction) {
        final List<RuleEventData> errors = new ArrayList<RuleEventData>();
        final List<RuleEventData> warning = new ArrayList<RuleEventData>();
        final List<RuleEventData> info = new ArrayList<RuleEventData>();
        for (final RuleEventData data : ruleData) {
            if ("error".equals(data.getSeverity())) { //$NON-NLS-1$
                errors.add(data);
            }
            else if ("warning".equals(data.getSeverity())) { //$NON-NLS-1$
                warning.add(data);
            }
            else {
                info.add(data);
            }
            // Each rule entry's page id is replaced in place by that page's title when the page
            // exists, and unknown ids are left unchanged. The entries are changed in place and
            // then set as rule_event_data.
            final Page page = transaction.getPage(data.getPageId());
            if (null != page) {
                data.setPageId(page.getTitle());
            }
        }

        request.setAttribute("rule_event_data", ruleData); //$NON-NLS-1$
    }

    /**
     * @param apData the data to create a summary review for
     * @param tran the transaction metadata
     * @param pageExcluded the page to exclude
     * @throws APException
     */
    protected void prepareSummaryReview(final APDataCollection apData, final Transaction tran, final Set<String> pageExcluded)
        throws APException {
        // A null collection leaves currentPolicyData unset, so the page gets no current summary.
        if (null != apData) {
            final CollectionProcessor collectionProcessor = dataManager.getDataCollectionProcessor();
            // The data manager's collection processor is pointed at the event data before the
            // summarizer is built from that data manager.
            collectionProcessor.setAPDataCollection(apData);
            final PolicyChangeSummarizer policySummary =
                    PolicyChangeSummarizerFactory.createPCS(dataManager, tran, null, null);
            // pageExcluded may be null, which is what the difference view passes.
            final List<SummaryData> summaryData = PolicySummaryHelper.buildSummaryData(policySummary, tran, pageExcluded);
            executeCustomSummaryViewPreparation(summaryData);
            request.setAttribute("currentPolicyData", summaryData); //$NON-NLS-1$
        }
    }

    /**
     * Displays a difference view
     * @param previousApData Data to diff with
     * @param eventApData data to diff with
     * @param tran the transaction metadata
     * @param auditEvent Audit event
     * @throws APException
     */
    protected void prepareDifferenceView(final APDataCollection previousApData, final APDataCollection eventApData, final Transaction tran, final BaseAuditEvent auditEvent)
        throws APException {
    	
    	// The combined collection holds the event data as its current document and the previous
    	// data as its original document. The merge manager then compares the original view with
    	// the current view, giving the changes the event made.
    	APDataCollection docToDiff = new APDataCollection(previousApData.getName(), eventApData.getCurrentDocument());
    	docToDiff.setOriginalDocument(previousApData.getCurrentDocument(), true); 
    	
        final MergeManager mergeManager = docToDiff.createMergeManager(APDataCollection.VIEW_ORIGINAL, APDataCollection.VIEW_CURRENT);
        final CollectionProcessor collectionProcessor = dataManager.getDataCollectionProcessor();
        // The shared processor is switched to the combined collection; prepareSummaryReview later
        // switches it to the event data, so that call must come after the change summary is built.
        collectionProcessor.setAPDataCollection(docToDiff);
        final PolicyChangeSummarizer policySummary =
                PolicyChangeSummarizerFactory.createPCS(dataManager, tran, null, mergeManager);
        final List<SummaryData> summaryData = PolicySummaryHelper.buildSummaryData(policySummary, tran, null);
        executeCustomSummaryViewPreparation(summaryData);
        // policyData holds the change summary, and the following call adds currentPolicyData with
        // the full event data, without any page exclusions.
        request.setAttribute("policyData", summaryData); //$NON-NLS-1$
        prepareSummaryReview(eventApData, tran, null);
    }

    /**
     * Any changes to the message should be done in this custom method.
     * @param ruleData the rule data to customize
     */
    protected void executeCustomRuleMessagePreparation(final List<RuleEventData> ruleData) {

    }

    /**
     * Any changes to the summary data should be done in this custom method.
     * @param summaryData the summary data to customize
     */
    protected void executeCustomSummaryViewPreparation(final List<SummaryData> summaryData) {

    }

    @Override
    protected void displayNextPage() throws ServletException, IOException {
        // The stored detail type chooses the JSP. For example, "STATUS" forwards to
        // eventStatusChange.jsp and "error" to error.jsp.
        final String responseJSP = getResponseJsp((String) request.getAttribute(AUDIT_DETAIL_TYPE));
        // The path is resolved through the servlet context, so it is relative to the web
        // application root.
        final RequestDispatcher dispatcher = context.getRequestDispatcher(responseJSP);
        dispatcher.forward(request, response);
    }
}
