package com.quatator.connector.impl;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.ConnectorVersion;
import com.quatator.connector.ExecutionData;
import com.quatator.connector.IConnector;
import com.quatator.connector.IConnectorManager;
import com.quatator.connector.MessageMap;
import com.quatator.connector.Outcome;
import com.quatator.connector.StandardResultCollationConnectorManager;
import com.quatator.connector.impl.shared.BaseConnectorProcessor;
import com.quatator.connector.model.Connectors;
import com.quatator.connector.model.Instruction;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.ControlData;
import com.quatator.workflow.IWorkflowManager;
import com.quatator.workflow.WorkflowContext;
import com.quatator.workflow.WorkflowException;
import com.quatator.workflow.WorkflowFactory;
import com.quatator.workitem.model.IWorkItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This object manages the collection and execution of connectors.
 */
public class ConnectorProcessor extends BaseConnectorProcessor {
    /**
     * Logger reference for this class.
     */
    private final static Logger LOGGER = LoggingManager.getLogger(ConnectorProcessor.class.getPackage().getName());

    /**
     * The type of connectors we will process.
     */
    private final Connectors.Type connectorsType;
    
    /**
     * List of connector entries to execute.
     */
    private final List<IConnector> connectorEntries;
    
    /**
     * The configuration for us.
     */
    private Connectors connectors;
    
    /**
     * The connector manager that combines all results together and writes them to the messages map on the request. 
     */
    private final IConnectorManager collationManager;

    /**
     * Something to collect our outcomes in.
     */
    private final Map<String,Outcome> outcomes = new HashMap<>();
    
    /**
     * Default constructor.
     */
    public ConnectorProcessor() {
        // Leaves connectorEntries null; run iterates it only when stepsToProcess is non-zero.
        super();
        connectorsType = Connectors.Type.process;
        connectorEntries = null;
        collationManager = new StandardResultCollationConnectorManager();
        // The collator needs this processor to read every step's message map in postProcess.
        collationManager.setConnectorProcessor(this);
    }
    
    /**
     * Creates a processor for the connectors of the given type.
     * @param connectorsType The type to load.
     * @param dataBundle Our context.
     * @param inPrevalidationMode True if we are prevalidating the inforamtion.
     * @param forceServerSideFieldValidations True to force server side field validations.
     */
    public ConnectorProcessor(Connectors.Type connectorsType, ConnectorDataBundle dataBundle, boolean inPrevalidationMode, boolean forceServerSideFieldValidations) {
        this.connectorsType = connectorsType;
        // Must run before the connector list is built, which reads the page field.
        initializeSelf(dataBundle, inPrevalidationMode, forceServerSideFieldValidations);
        connectorEntries = internalGetConnectorList(page, forceServerSideFieldValidations);
        // Counts every entry, including connectors whose shouldExecute later declines; run relies
        // on zero meaning no entries.
        super.stepsToProcess = connectorEntries.size(); 
        collationManager = new StandardResultCollationConnectorManager();
        collationManager.setConnectorProcessor(this);
    }

    /**
     * @return The version of this processor. (v4)
     */
    public ConnectorVersion getVersion() {
        return ConnectorVersion.v4;
    }

    /**
     * This method retrieves the list of connectors that will be run.
     *
     * @param page The page.
     * @param forceServerSideFieldValidations Whether server side field validations are forced.
     * @return A list of IConnector.
     */
    private List<IConnector> internalGetConnectorList(Page page, boolean forceServerSideFieldValidations) {
        
        // Replaces the connectors field on every call, so getConnectorList also changes what
        // instruction execution and rollback decisions read.
        connectors = page.getConnectors(connectorsType);

        // performing this condition to control whether or not to include the Client Side Built In Field Validation plugin
        boolean engageBuiltinFieldValidationConnector = false;

        /**
         * display connectors always engage the builtin field validation
         */
        if (connectors.getType().equals(Connectors.Type.display)) {
            engageBuiltinFieldValidationConnector = true;
        } else if (page.serverSideFieldValsEnabled() || forceServerSideFieldValidations) {
            engageBuiltinFieldValidationConnector = true;
        }

        // remove if engagement was false
        if (!engageBuiltinFieldValidationConnector) {
            // The built-in field validation connector stays only on display pages, or when
            // server-side field validation is enabled or forced.
            connectors.removeConnector("builtin-field-vals");
        }
        
        return connectors.getConnectors();

    }

    /**
     * (non-Javadoc)
     * @see com.quatator.connector.IConnectorProcessor#getConnectorList(com.quatator.pagebuilder.Page, boolean)
     */
    public List<IConnector> getConnectorList(Page page, boolean forceServerSideFieldValidations) {
        return internalGetConnectorList(page, forceServerSideFieldValidations);
    }

    /**
     * Determine whether an instruction should be executed.
     * @param instruction The instruction processed.
     * @return True if we met conditions and can execute.
     */
    private boolean shouldExecute(Instruction instruction) {
        Set<String> connectorIds = instruction.getOutcomeConnectorIds();
        // An instruction with no outcome connector ids always qualifies.
        if(connectorIds.isEmpty()) {
            /*
             * condition is met, whenever outcomes are not specified.
             */
            return true;
        }
        else {
            for(String connectorId: connectorIds) {
                Outcome outcome = outcomes.get(connectorId);
                // Any one listed connector meeting its conditions qualifies the instruction. A
                // connector that never ran has no entry, so its outcome is null.
                if(Outcome.metConditions(outcome)) {
                    return true;
                }
            }
        }                            
        return false;
    }

    /**
     * Run the instructions for the connector.
     *
     * @param isError
     *            True if we bailed due to errors.
     * @return True if we should proceeed, false if in an error situation.
     * @throws APException
     *             On an error.
     */
    private boolean executeInstructions(boolean isError) throws APException {

        // Prevalidation skips instructions and collation entirely and only reports the step
        // result.
        if (inPrevalidationMode) {
            /**
             * If we are just pre-validating, there are no messages to render out, and no return statuses need to be set, just return a success boolean from isError
             */
            return !isError;
        }

        boolean errorSituation = isError;
        // A failed run or a display page gets its own unit of work around the instructions;
        // otherwise none is opened here.
        boolean commitImmediate = errorSituation || connectors.getType().equals(Connectors.Type.display);
        List<Instruction> instructions = connectors.getInstructions();
        Transaction transaction = null;

        // Transaction comes from the page, else by transaction name, else it stays null.
        if (page != null) {
            transaction = page.getOwningTransaction();
        } else if (transactionName != null) {
            transaction = TransactionDefinitionManager.getTransaction(transactionName);
        }

        /** Select only the ones that should be executed. */
        List<Instruction> qualifyingInstructions = new ArrayList<>();
        for(Instruction instruction:instructions) {
            boolean shouldExecute = shouldExecute(instruction);
            if(shouldExecute) {
                qualifyingInstructions.add(instruction);
            }
        }
        // Called even when no instruction qualifies; it then returns an empty map.
        MessageMap messageMap = executeWorkflowManagement(qualifyingInstructions, commitImmediate, transaction);
       
        if (messageMap.messagesAvailable()) {
            /**
             * Track the instruction messages along with the other step message maps.
             */
            mapOfMessageMaps.put("instructions-step", messageMap);
            // Only process pages turn instruction errors into a failure; display pages just carry
            // the messages.
            if (connectors.getType().equals(Connectors.Type.process) && messageMap.messagesAvailable("error")) {
                prepareForRedisplayWithErrors(messageMap);
                errorSituation = true;
            }
        }

        // Collation runs when configured, or whenever instructions produced messages.
        if (connectors.applyStandardCollation() || messageMap.messagesAvailable()) {
            collationManager.postProcess(dataBundle);
        }

        return !errorSituation;
    }

    /**
     * Execution the workflow managment submission here.
     *
     * @param intructions
     *            List of Instruction.
     * @param commitImmediate
     *            Commit the execution result immediately to the workitem.
     * @param transaction
     *            The transaction definition we will be pushing out.
     * @return The MessageMap, which will have the errors on it.
     * @throws WorkflowException
     *             If carrying out the instructions failed.
     */
    private MessageMap executeWorkflowManagement(List<Instruction> intructions, boolean commitImmediate, Transaction transaction)
            throws WorkflowException {
        // Always a fresh map, empty if there are no instructions.
        MessageMap messageMap = new MessageMap();
        if (!intructions.isEmpty()) {

            ControlData controlData = dataBundle.getControlData();
            IWorkItem workItem = controlData.getWorkItem();
            ISecurityProfile securityProfile = dataBundle.getAPCommand().getSecurityProfile();

            /**
             * Carrying out the instructions, where each instruction is a request to perform some action.
             */
            WorkflowContext context = new WorkflowContext(securityProfile, workItem, transaction);
            context.setMessageMap(messageMap);
            context.setConnectorDataBundle(dataBundle);
            context.setPage(page);
            // The workflow can read every step's message map, not only the instruction messages.
            context.setConnectorMessageMaps(mapOfMessageMaps);

            IWorkflowManager workflowManager = WorkflowFactory.create(context, connectors.getWorkflowManagerClassName());
            try {

                if (commitImmediate) {
                    workflowManager.beginUnitOfWork(null);
                }

                workflowManager.carryOut(intructions);

                if (commitImmediate) {
                    workflowManager.commit();
                }
            }

            catch (WorkflowException workflowException) {

                ExceptionLogger.log(workflowException, getClass(), "executeInstructions");
                LOGGER.severe("Failed to carry out instructions for work item:  " + workItem.getWorkItemId() + " on transaction: " + transactionName + " page: " + pageName);
                // Rolls back only the unit of work opened here; the exception is rethrown so the
                // caller still fails.
                if (commitImmediate) {
                    workflowManager.rollback();
                }
                throw workflowException;
            }
        }
        return messageMap;
    }
    

    /**
     * (non-Javadoc)
     * @see com.quatator.connector.IConnectorProcessor#run()
     */
    public boolean run() throws APException {
        // With no connector entries, instructions still run and their result is returned.
        if(stepsToProcess==0) {
            // still need to process the instructions.
            return executeInstructions(false);
        }
        boolean stepPassed = true;
        PerfObject perfObject = PerfObjectCollector.startNew(ConnectorProcessor.class.getName() + ".run");
        try {
            ExecutionData executionData = ExecutionData.create(dataBundle, inPrevalidationMode);
            
            for(IConnector connector: connectorEntries) {
                // Connectors that decline to execute are not counted in stepsProcessed.
                if(connector.shouldExecute(executionData)){
                    stepPassed = runConnector(connector);
                    // A failed step is not counted and stops every later connector.
                    if(!stepPassed) {
                        // Halt processing!
                        break;
                    }
                    ++stepsProcessed;
                }
            }
            // The loop's own result is replaced by this check.
            stepPassed = connectorsRanWithNoIssue();  
            // Instructions still run after a failure, with isError forcing an immediate unit of
            // work.
            stepPassed = executeInstructions(!stepPassed); // run the instructions, flagging whether the steps failed
            // Set only when the run finishes without an exception.
            controlData.setFlag("CONNECTORS_RAN", true);
            return stepPassed;
        }
        finally {
            perfObject.stop();
        }
    }

    private boolean runConnector(IConnector connector) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(ConnectorProcessor.class.getName() + ".runConnector");
        try { 
            APCommand apCommand = dataBundle.getAPCommand();
            // Set before execution so it names the connector that was running if execute throws.
            lastConnectorId = connector.getId();           
            IConnectorManager connectorManager = connector.getConnector(this);
            PerfObject stepPerfObject = PerfObjectCollector.startNew(ConnectorProcessor.class.getName() + ".run."+lastConnectorId+"."+connectorManager.getClass().getName());
            try {
            
            /** Need to allow for page customizations before processing */
            apCommand.executeCustomPrepareDataBundle(lastConnectorId, dataBundle);
            Outcome outcome = connectorManager.execute(dataBundle);
            // Outcomes are keyed by connector id for shouldExecute; a repeated id overwrites the
            // earlier outcome.
            outcomes.put(connector.getId(), outcome);
            
            MessageMap messageMap = connectorManager.getMessageMap();
            String messageClassFilter = connector.getMessageClassFilter();
            if(messageClassFilter!=null && messageClassFilter.length() > 0) {
                // Filters the manager's own map in place, before the step is post-processed.
                messageMap.retain(messageClassFilter);
            }
            
            // Sees the filtered messages, and runs before flushing, so suppressed messages still
            // count here.
            boolean stepPassed = postProcessStep(lastConnectorId, connectorManager, apCommand);
                   
            if(connector.suppressMessageDisplay()) {
                // Flushes in place, so anything later reading this map finds no messages.
                messageMap.flush();
            }
            
            return stepPassed;   
            }
            finally {
                stepPerfObject.stop();
            }
        }
        finally {
            perfObject.stop();
        }
    }

    /**
     * (non-Javadoc)
     * @see com.quatator.connector.impl.shared.BaseConnectorProcessor#shouldRollbackOnError()
     */
    @Override
    protected boolean shouldRollbackOnError() {
        // Rollback on error applies only to process connectors outside prevalidation.
        return connectors.getType().equals(Connectors.Type.process) && !inPrevalidationMode;
    }

}
