/*
 * Runs a configured XArc rule set against page data and turns each fired rule's messages into
 * message-map entries, validation results and audit events. There are two entry points. verify
 * works for a transaction validation report, and execute works from a connector data bundle. Each
 * fills the shared instance fields through its own init overload before calling run, so init must
 * come first. run filters the rules by scope, builds an adaptor directory over apData, runs the
 * engine, maps the results, flushes pending audit events, and reports CONDITIONS_MET when any rule
 * result is true.
 */
package com.quatator.xarc.connector;

import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditRuleEvent;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.audit.core.events.RuleEventData;
import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.ConnectorScope;
import com.quatator.connector.Outcome;
import com.quatator.connector.Result;
import com.quatator.connector.ResultPreValidationDisplayPriority;
import com.quatator.connector.impl.ConnectorManager;
import com.quatator.connector.model.XArcConnector;
import com.quatator.connector.model.XArcRulesSet;
import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.DataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Index;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.Page;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;
import com.quatator.trandef.validation.IPageDataValidator;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.trandef.validation.ValidationResults;
import com.quatator.webshared.ControlData;
import com.quatator.xarc.adaptors.APDataCollectionAdaptor;
import com.quatator.xarc.adaptors.DataAdaptorDirectory;
import com.quatator.xarc.adaptors.MemoryDataAdaptor;
import com.quatator.xarc.rule.Engine;
import com.quatator.xarc.rule.MessageContainer;
import com.quatator.xarc.rule.RuleException;
import com.quatator.xarc.rule.RuleResult;
import com.quatator.xarc.rule.RuleSetManager;
import com.quatator.xarc.rule.RuleSetRuleHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Serves as both a connector (execute) and a page data validator (verify); the mode in use decides
 * where errors and audit events are sent.
 */
public class XArcConnectorManager extends ConnectorManager implements IPageDataValidator {

    /**
     * Message severity levels.
     */
    private static final int MESSAGE_SEVERITY_ERROR = 30;
    /**
     * Severities a rule message may carry: 10 maps to info, 20 to a refer warning, 25 to a decline
     * warning and 30 to error; any other value makes mapMessageToValidationResult throw.
     */
    private static final int MESSAGE_SEVERITY_DECLINE_WARNING = 25;
    private static final int MESSAGE_SEVERITY_REFER_WARNING = 20;
    private static final int MESSAGE_SEVERITY_INFO = 10;


    /**
     * Name to use if the results are pushed into the ConnectorDataBundle
     */
    public static final String RULE_RESULTS_NAME_IN_DATA_BUNDLE = "RULE_RESULTS";

    /** faux button used to request that the rules check governing displaying data to the user be run */
    public static final String DISPLAY_SIDE_FAUX_BUTTON = "Display";


	/**
	 * The execute path sets these from the data bundle, while the verify path sets
	 * transactionValidationReport and pageDataContainer instead; dataBundle, request and apCommand
	 * stay unset under verify.
	 */
	protected ConnectorDataBundle dataBundle;
	protected int workItemId = -1;
	protected APDataCollection apData;
	protected HttpServletRequest request;
	protected String collectionName;
	protected ControlData controlData;
	protected APCommand apCommand;
    protected String pageId;
    protected String pageTitle;
	protected DataManager dataManager;
	protected TransactionValidationReport transactionValidationReport;
	protected PageDataContainer pageDataContainer;
	protected boolean executeForPreValidation;

	/**
	 * When true, errors become ValidationResults and audit events go straight into the report
	 * instead of being held for persistence.
	 */
	private boolean tvrMode = false;
    /**
     * Keyed by top rule name, so several messages from one rule share one audit event; run
     * persists and clears the map at its end.
     */
    private final Map<String, BaseAuditEvent> pendingAuditEvents = new HashMap<>();

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.trandef.validation.IPageDataValidator#verify(com.quatator.data.
     * PageDataContainer, com.quatator.domXML.APDataCollection, com.quatator.data.DataManager,
     * com.quatator.trandef.validation.TransactionValidationReport)
     */
    @Override
    public void verify(PageDataContainer pageDataContainerIn, APDataCollection apDataIn, DataManager dataManagerIn, TransactionValidationReport transactionValidationReportIn) {
        // verify declares no checked exceptions, so an APException is logged and rethrown wrapped
        // in an IllegalStateException.
        try {
            tvrMode = true;
            init(pageDataContainerIn, apDataIn, dataManagerIn, transactionValidationReportIn);
            // For roster-based pages, each aggregate container runs with the AGGREGATE filter
            // first, then the page runs with the PAGE filter; the two runs keep roster-highlight
            // rules and the others apart.
            if (pageDataContainerIn.isRosterBased()) {
                AggregateDataContainer[] aggregateDataContainers = pageDataContainer.getAggregateDataContainers();
                for (int i = 0; i < aggregateDataContainers.length; i++) {
                    AggregateDataContainer adc = aggregateDataContainers[i];
                    // The index manager state returned here is put back after the run, so one
                    // aggregate's index positioning does not carry into the next container.
                    IndexManager restorePoint = adc.setIndexManagerState(true);
                    run(adc, ConnectorScope.AGGREGATE);
                    adc.restoreIndexManagerState(restorePoint);
                }


                run(pageDataContainerIn, ConnectorScope.PAGE);
            }
            else {
                // Non-roster pages get a single run with the combined filter, which keeps every
                // rule when the connector has the combined scope.
                run(pageDataContainerIn, ConnectorScope.PAGE_OR_AGGREGATE_SCOPE);
            }
            return;
        }
        catch (APException apex) {
            ExceptionLogger.log(apex, this.getClass(), "verify");
            throw new IllegalStateException(apex);
        }
    }


	@Override
	public Outcome execute(ConnectorDataBundle dataBundleIn) throws APException {
		// The data bundle must be stored before init, which reads every field from it; run gets a
		// null container, so no ValidationResults can be created on this path.
		this.dataBundle = dataBundleIn;
		init();
		return run(null, dataBundle.getConnectorScopeFilter(ConnectorScope.PAGE_OR_AGGREGATE_SCOPE));
	}


    /**
     * Rules are pruned in place from the rule set list before execution. Example: with connector
     * scope PAGE_OR_AGGREGATE_SCOPE and filter PAGE, rules that highlight rosters are dropped;
     * with filter AGGREGATE, the others are dropped.
     */
    private Outcome run(DataContainer dataContainer, ConnectorScope scopeFilter) throws APException {

        // Map severity levels to message types
        Map<Integer, ArcSeverityMapEntry> severityToMessageMapper = new HashMap<Integer, ArcSeverityMapEntry>();
        setStandardSeverityMapEntries(severityToMessageMapper);

        ConnectorScope scope = getConnector().getScope();

        // Grab list of all of a specific rule set
        List<RuleSetRuleHolder> rules = null;
        try {
            XArcConnector xarcConnector = (XArcConnector) getConnector();
            XArcRulesSet ruleSet = xarcConnector.getXArcRules();
            rules = RuleSetManager.getRuleSet(ruleSet);
            Iterator<RuleSetRuleHolder> it = rules.iterator();
            while (it.hasNext()) {
                RuleSetRuleHolder rule = it.next();
                boolean highlightRostersOnTVR = rule.highlightRostersOnTVR();
                // A combined-scope connector splits its rules by their roster-highlight flag
                // rather than by connector scope.
                if (scope.equals(ConnectorScope.PAGE_OR_AGGREGATE_SCOPE)) {
                    if (scopeFilter.equals(ConnectorScope.PAGE) && highlightRostersOnTVR) {
                        it.remove();
                        continue;
                    }
                    if (scopeFilter.equals(ConnectorScope.AGGREGATE) && !highlightRostersOnTVR) {
                        it.remove();
                        continue;
                    }
                }
                else {
                    // This test does not depend on the rule, so either every rule is removed or
                    // none is.
                    if (!scopeFilter.contains(scope)) {
                        it.remove();
                        continue;
                    }
                }
            }
        }
        catch (RuleException re) {
            // RuleException is rewrapped so that run only exposes APException to its callers.
            throw new APException(re);
        }

        // The directory gives the engine its memory and INDEX adaptors plus the page data under
        // the name Acord.
        DataAdaptorDirectory directory = new DataAdaptorDirectory();
        setupDataStructures(directory);

        // The adaptor registered under INDEX is cast to MemoryDataAdaptor so the current roster
        // index can be written into it before the rules run.
        MemoryDataAdaptor indexMemory = (MemoryDataAdaptor) directory.get("INDEX");
        setRosterIndexes(indexMemory);

        List<RuleResult> ruleResults = null;

        // Run engine against the current set of rules that need to be run for this event
        ruleResults = runEngine(directory, rules);

        // Messages are mapped before the audit flush because mapping fills pendingAuditEvents.
        processRuleResults(severityToMessageMapper, ruleResults, dataContainer);

        // The events are copied and the map cleared before persisting, so the next run starts with
        // no leftover events.
        if (pendingAuditEvents.size() > 0) {
        	AuditManager auditManager = new AuditManager();
        	Collection<BaseAuditEvent> auditEvents = new ArrayList<BaseAuditEvent>(pendingAuditEvents.values());
        	pendingAuditEvents.clear();
        	for (BaseAuditEvent auditEvent : auditEvents) {
        		auditManager.persist(auditEvent);
        	}
        }

        // The first true result decides the outcome; an empty result list yields
        // CONDITIONS_NOT_MET.
        for (RuleResult ruleResult : ruleResults) {
            if (ruleResult.getResult()) {
                return Outcome.CONDITIONS_MET;
            }
        }

        return Outcome.CONDITIONS_NOT_MET;
    }


	/**
	 * Publishes the last index entry's id array under its element path so rules can see the
	 * current roster position. It changes nothing when there is no index manager, no entry, or an
	 * entry without index state. dataManager must already be set by init.
	 */
	private void setRosterIndexes(MemoryDataAdaptor memoryAdaptor) {
		IndexManager indexManager = dataManager.getIndexManager();
		if (indexManager == null) {
			return;
		}
		Index entry = indexManager.getLastEntry();
		if (entry == null) {
			return;
		}
		if (entry.hasIndexState()) {
			memoryAdaptor.setObject(entry.getElementPath(), entry.getIdArray());
		}
	}

    /**
     * Only rules that evaluated true and carry messages produce output; false results are ignored
     * here.
     */
    protected void processRuleResults(Map<Integer, ArcSeverityMapEntry> severityToMessageMapper, List<RuleResult> ruleResults, DataContainer dataContainer) throws APException {

        for (RuleResult ruleResult : ruleResults) {
            if (ruleResult.getResult()) {
                if (ruleResult.hasMessages())
                    createMessages(severityToMessageMapper, ruleResult, dataContainer);
            }
        }
    }

    /**
     * Both branches map every message container in list order; they differ only in how
     * roster-highlight or aggregate-scope rules are handled.
     */
    protected void createMessages(Map<Integer, ArcSeverityMapEntry> severityToMessageMapper, RuleResult ruleResult, DataContainer dataContainer) throws APException {

        ConnectorScope scope = getConnector().getScope();
        List<MessageContainer> messageContainers = ruleResult.getMessages();

        if (ruleResult.getHighlightRostersOnTVR() || scope.equals(ConnectorScope.AGGREGATE)) {
            if (!messageContainers.isEmpty()) {
                List<String> messageClassFilter = new ArrayList<String>();
                for (MessageContainer messageContainer : messageContainers) {
                    String messageClass = messageContainer.getMessageClass();
                    messageClassFilter.add(messageClass);
                    mapMessageToValidationResult(severityToMessageMapper, messageContainer, dataContainer, ruleResult);
                }
            }
        } else {
            // Page-level rules: each message is mapped directly.
            for (MessageContainer container : messageContainers) {
                mapMessageToValidationResult(severityToMessageMapper, container, dataContainer, ruleResult);
            }
        }
    }

    /**
     * Maps the message to validation result.
     *
     * @param severityToMessageMapper the severity to message mapper
     * @param container the container
     * @param dataContainer
     * @param ruleResult
     *            the rule result
     * @throws APException the aP exception
     */
    protected void mapMessageToValidationResult(Map<Integer, ArcSeverityMapEntry> severityToMessageMapper, MessageContainer container, DataContainer dataContainer, RuleResult ruleResult) throws APException {

        // The top rule name labels the message-map entry and the audit event, and is also the key
        // that merges pending audit events.
        String ruleName = ruleResult.getTopRuleName();

        // A rule counts as document-level if it does not highlight rosters or if the connector has
        // PAGE scope. Example: a roster-highlight rule under AGGREGATE scope stays
        // non-document-level and keeps its default display priority.
        boolean isDocumentLevelRule = !ruleResult.getHighlightRostersOnTVR();
        if (isDocumentLevelRule != true) {
            ConnectorScope scope = this.getConnector().getScope();
            if (scope.equals(ConnectorScope.PAGE)) {
                isDocumentLevelRule = true;
            }
        }

        String message = container.getMessage();
        int severity = container.getSeverityLevel();
        // Severities are looked up in the map built for this run. Example: a message with severity
        // 15 has no entry and raises IllegalArgumentException.
        ArcSeverityMapEntry entry = severityToMessageMapper.get(severity);
        if (entry == null) {
            throw new IllegalArgumentException("There is no corresponding entry in the Severity to MessageMap table for severity: " + severity + ". \n "
                                                       + "Either the code is wrong (not a 10, 20, 25 or 30) or else "
                                                       + "method customAddSeverityMapEntries() must be overridden in class XArcConnectorManager.");
        }
        String messageType = entry.getMessageMapType();
        String messageComment = entry.getMessageMapComment();

               // Every mapped message is added to the message map, whatever its severity, before
               // any error-specific handling.
               Result result=messageMap.addMessage(messageType,
                                                  ruleName,
                                                  messageComment,
                                                  message,
                                                  container.getMessageClass());
        if (isDocumentLevelRule) {
            result.setDisplayPriority(ResultPreValidationDisplayPriority.HIGH);
        }

        // Only error-type entries (severity 30) go on to the validation report.
        ArcSeverityMapEntry severityEntry = severityToMessageMapper.get(severity);
        if (severityEntry != null) {
            if (severityEntry.getMessageMapType().equals("error")) {

                if (dataContainer != null) {

                    // This needs both verify mode and a non-null container. The result is keyed by
                    // the container's page and tied to the container, so the report can point at
                    // it.
                    if (tvrMode) {
                        ValidationResults vrs = new ValidationResults(this);
                        vrs.addResult(dataContainer.getPage().getKey(), ValidationResult.VALIDATION_CATEGORY_ENTITY_PRESENT_BUT_INCORRECT,
                                message, this.getClass().getName());

                        vrs.setDataContainer(dataContainer, true);

                        transactionValidationReport.addResults(vrs);
                    }
                }
            }
        }
        // An audit record is made for every mapped message, with the message type ("info",
        // "warning" or "error") as its severity level.
        createAuditRecord(ruleName, message, messageType, container.getMessageClass());
    }

    /**
     *
     * @param ruleName
     * @param message
     * @param severityLevel
     * @param messageClass
     * @throws APException
     */
    protected void createAuditRecord(String ruleName, String message, String severityLevel, String messageClass) throws APException {

        // No audit record is made without a security profile. The event is tied to workItemId,
        // which stays -1 when init found no work item id.
        ISecurityProfile securityProfile = dataManager.getSecurityProfile();
        if (null != securityProfile) {

            AuditRuleEvent auditEvent = (AuditRuleEvent) AuditManager.getAuditEventFactory().createEvent(
                    "RULE", null, new Id(workItemId));

            RuleEventData data = new RuleEventData(ruleName, this.pageId, severityLevel, message);
            data.setMessageClass(messageClass);
            // The creator is the profile subject's id; group id and name are set only when a
            // primary user group is found for the subject's principal.
            auditEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
            IUserGroups userGrps = securityProfile.getUserGroups();
            if (null != userGrps) {
                IUserGroup grp = userGrps.getPrimaryUserGroup(securityProfile.getSubject().getPrincipal());
                if (null != grp) {
                    auditEvent.setGroupId(grp.getId());
                    auditEvent.setGroupName(grp.getName());
                }
            }


            // Outside verify mode, data for a rule already in the pending map is appended to that
            // event and the new event is dropped, so each rule gets one persisted event per run.
            if (!tvrMode) {
                AuditRuleEvent ruleEvent = (AuditRuleEvent) pendingAuditEvents.get(ruleName);
                if (null != ruleEvent) {
                    ruleEvent.addRuleEventData(data);
                }
                else {
                    auditEvent.addRuleEventData(data);
                    pendingAuditEvents.put(ruleName, auditEvent);
                }
            }
            else {

                    // In verify mode each message gets its own event, added to the report rather
                    // than persisted here.
                    auditEvent.addRuleEventData(data);
                    transactionValidationReport.addAuditRuleData(auditEvent);

            }


        }
    }


	/**
	 * Setups the data structures.
	 *
	 * @param directory
	 *            the adaptor directory
	 */
	private void setupDataStructures(DataAdaptorDirectory directory) {
		// Setup memory and INDEX adaptors
		directory.addMemoryAdaptor();
		// Memory and INDEX adaptors are added before the data adaptor; run later fetches the INDEX
		// adaptor by that name.
		directory.addIndexAdaptor();
		// Setup data collection adaptor
		APDataCollectionAdaptor dataAdaptor = new APDataCollectionAdaptor();
		// We only support ACORD main data


		dataAdaptor.setName("Acord");
		// The current apData is registered under the name Acord, so the rules read whichever
		// collection init last assigned.
		dataAdaptor.setData(apData);
		directory.addAdaptor(dataAdaptor);
	}


	/**
	 * Pulls the working state from dataBundle in dependency order: apData before its name, and
	 * apCommand before the data manager it supplies.
	 */
	private void init() throws APException {
		// Grab these required vars
		this.apData = dataBundle.getDataCollection();
		this.controlData = dataBundle.getControlData();
        collectionName = apData.getName();
        apCommand = dataBundle.getAPCommand();
		this.dataManager = apCommand.getDataManager();
		this.request = dataBundle.getRequest();
		pageId = controlData.getStringValue("PAGE_NAME");
		Page page = dataBundle.getPage();
		if(null != page){
            pageTitle = page.getTitle();
		}
		// pageTitle falls back to an empty string when the page or its title is null.
		if(null == pageTitle){
			pageTitle = "";
		}
		workItemId = controlData.getIntValue("WORKITEMID");
	}

    /**
     * Init.
     *
     * @param pageDataContainerIn the page data container in
     * @param apDataIn the ap data in
     * @param dataManagerIn the data manager in
     * @param transactionValidationReportIn the transaction validation report in
     * @throws APException the aP exception
     */
    private void init(PageDataContainer pageDataContainerIn, APDataCollection apDataIn,
            DataManager dataManagerIn, TransactionValidationReport transactionValidationReportIn) throws APException {

        // The verify-path setup takes page, control data and title from the page data container.
        // collectionName comes from the DEFAULT_DATA_COLLECTION control value.
        this.transactionValidationReport = transactionValidationReportIn;
        this.pageDataContainer = pageDataContainerIn;
        this.apData = apDataIn;
        Page page = pageDataContainer.getPage();
        controlData = page.getControlData();
        collectionName = controlData.getStringValue("DEFAULT_DATA_COLLECTION");
        dataManager = dataManagerIn;
        pageId = page.getId();
        pageTitle = page.getTitle();
        // workItemId changes only when WORKITEMID is present; otherwise it keeps its current
        // value, initially -1.
        Integer wiid = (Integer) controlData.get("WORKITEMID");
        if(wiid != null){
        	workItemId = wiid.intValue();
        }
    }


	/**
	 * Runs every remaining rule against the directory, wrapping RuleException with an "ArcRules
	 * Exception:" prefix on its message.
	 */
	private List<RuleResult> runEngine(DataAdaptorDirectory directory, List<RuleSetRuleHolder> rules) throws APException {
		List<RuleResult> ruleResults = null;
		try {
			ruleResults = Engine.execute(rules, directory);
		}
		catch (RuleException re) {
			throw new APException("ArcRules Exception: " + re.getMessage(), re);
		}
		return ruleResults;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see com.quatator.connector.impl.ConnectorManager#postProcess(com.quatator.connector.
	 * ConnectorDataBundle)
	 */
	@Override
	public boolean postProcess(ConnectorDataBundle dataBundle) {
		// No post-processing is done; it always reports success.
		return true;
	}


    /**
     * Adds the standard severity to message map entries.
     *
     * @param severityToMessageMapper
     */
    private void setStandardSeverityMapEntries(Map<Integer, ArcSeverityMapEntry> severityToMessageMapper) {
        // The four standard entries are rebuilt on every run, pairing each severity constant with
        // a message type and comment; refer and decline share the warning type and differ only in
        // their comment.
        ArcSeverityMapEntry entry = new ArcSeverityMapEntry(MESSAGE_SEVERITY_INFO, "info", "");
        severityToMessageMapper.put(entry.getKey(), entry);

        entry = new ArcSeverityMapEntry(MESSAGE_SEVERITY_REFER_WARNING, "warning", "refer");
        severityToMessageMapper.put(entry.getKey(), entry);

        entry = new ArcSeverityMapEntry(MESSAGE_SEVERITY_DECLINE_WARNING, "warning", "decline");
        severityToMessageMapper.put(entry.getKey(), entry);

        entry = new ArcSeverityMapEntry(MESSAGE_SEVERITY_ERROR, "error", "");
        severityToMessageMapper.put(entry.getKey(), entry);
    }
}
