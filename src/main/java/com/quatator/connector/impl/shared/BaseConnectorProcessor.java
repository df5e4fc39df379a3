package com.quatator.connector.impl.shared;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.IConnectorManager;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.connector.MessageMap;
import com.quatator.data.DataManager;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.servlets.base.APCommand;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides basic implementations required by the
 * {@link com.quatator.connector.IConnectorProcessor} interface.
 * 
 */
public abstract class BaseConnectorProcessor implements IConnectorProcessor {
    private static final Logger LOGGER = LoggingManager.getLogger(BaseConnectorProcessor.class.getPackage().getName());

    /** The name of the transaction currently being processed by the entity. */
    protected String transactionName;

    /** The name of the transaction page currently being processed by the entity. */
    protected String pageName;

    /** The data bundle which houses all the runtime data used within the connector event. */
    protected ConnectorDataBundle dataBundle;

    /** The message maps of this event, keyed by connector step id. */
    protected Map<String, MessageMap> mapOfMessageMaps = new HashMap<String, MessageMap>();

    /** The number of connector steps processed. */
    protected int stepsProcessed = 0;

    /** The total number of connectors to process. */
    protected int stepsToProcess;

    /** The last connector to run. */
    protected String lastConnectorId;

    /** Variable which indicates if we running in pre-validation mode. */
    protected boolean inPrevalidationMode = false;

    /** The page being processed. */
    protected Page page;

    /** The control data which contains all the system flow control information. */
    protected ControlData controlData = new ControlData();

    /**
     * Method called to initialize all the local objects.
     * 
     * @param dataBundle
     *            The {@link com.quatator.connector.ConnectorDataBundle} which
     *            contains all the context specific objects for the processor
     *            (connector manager).
     * @param inPrevalidationMode
     *            a flag indicating whether the connectors are being executed in
     *            pre-validation mode.
     * @param forceServerSideFieldValidations
     *            a flag indicating whether server side field validations
     *            should be enforced, in the absence of the other regular means
     *            of them being run automatically.
     * 
     */
    protected void initializeSelf(ConnectorDataBundle dataBundle, boolean inPrevalidationMode, 
            boolean forceServerSideFieldValidations) {
        this.dataBundle = dataBundle;
        this.inPrevalidationMode = inPrevalidationMode;
        HttpServletRequest request = dataBundle.getRequest();
        if (request != null) {
            MessageMap messageMap = (MessageMap) request.getAttribute("MESSAGES");
            if (messageMap != null) {
                // Messages already on the request before any connector ran are kept under this
                // fixed key, apart from the per-step entries.
                mapOfMessageMaps.put("preconnector-step", messageMap);
            }
        }
        // The bundle's control data replaces the instance created at field initialisation, so the
        // flags below land in the shared control data rather than a private copy.
        controlData = dataBundle.getControlData();
        transactionName = controlData.getStringValue("TRANSACTION_NAME");
        pageName = controlData.getStringValue("PAGE_NAME");
        // Both flags are reset on every initialisation so a previous run's abort or stop state
        // does not carry over.
        controlData.setFlag("CONNECTORS_ABORTED_DUE_TO_ERROR", false);
        controlData.setFlag("CONNECTORS_STOPPED", false);

        page = dataBundle.getPage();
        // When a page is present, its ids take precedence over the TRANSACTION_NAME and PAGE_NAME
        // control values read above.
        if (page != null) {
            transactionName = page.getOwningTransaction().getId();
            pageName = page.getId();            
        }
    }

    /**
     * Executed after the connector manager's process method is executed. The
     * sub-class should interpret all error messages as errors and take action
     * to rollback the transaction (in the case on non-pre-validation
     * execution).
     * 
     * @param connectorId
     *            The id of the step which has been processed.
     * @param connectorManager
     *            The {@link com.quatator.connector.IConnectorManager} that was
     *            executed
     * @param apCommand
     *            an {@link com.quatator.servlets.base.APCommand} object
     *            instance that can be used by {@link DataManager} for data
     *            access operations
     * @return a boolean flag that indicates whether processing of the connector
     *         step was successful.
     */
    protected boolean postProcessStep(String connectorId, IConnectorManager connectorManager, APCommand apCommand) {
        boolean myReturnValue = true;

        MessageMap messageMapForStep = connectorManager.getMessageMap();
        // The step's message map is recorded whether or not it holds errors, and a repeated
        // connector id replaces the earlier entry.
        mapOfMessageMaps.put(connectorId, messageMapForStep);

        if (connectorManager.messagesAvailable("error") && connectorManager.interpretPresenceOfErrorMessagesAsErrorCondition()) {
            prepareForRedisplayWithErrors(messageMapForStep);
            myReturnValue = false;
        }

        // postProcess runs even when the step already failed with errors, so managers see every
        // step end.
        boolean postProcess = connectorManager.postProcess(dataBundle);

        if (!postProcess) {
            controlData.setFlag("CONNECTORS_STOPPED", true);
            // The warning is logged only for a silent stop; when errors were already reported, the
            // stop is explained by those messages.
            if (myReturnValue) {
                StringBuilder warning = new StringBuilder();
                warning.append("The connector with id: '");
                warning.append(connectorId);
                warning.append("' implementation class: '");
                warning.append(connectorManager.getClass().getName());
                warning.append("' for page id: '");
                warning.append(pageName);
                warning.append("' in transaction id: '");
                warning.append(transactionName);
                warning.append("' has returned a boolean false from its post process method with no associated error message.")
                       .append(" Subsequent connectors configured on this page will not be run however normal processing after that point ")
                       .append("will be engaged.");

                LOGGER.warning(warning.toString());
            }
        }

        // The step succeeds only when it reported no treated errors and postProcess returned true.
        boolean realizedReturnValue = postProcess && myReturnValue;

        // Rollback follows reported errors only; a false from postProcess alone stops later
        // connectors without rolling back.
        if (!myReturnValue && shouldRollbackOnError()) {
            DataManager dataManager = apCommand.getDataManager();
            connectorManager.rollback(dataManager, dataBundle);
        }
        return realizedReturnValue;
    }

    /**
     * In the case of an error, this method saves the newly created error
     * MessageMap Object, and make sure all the required data is set into the
     * requests object before the redisplay of the screen with any fields
     * highlighted occurs.
     * 
     * @param messageMap
     *            The MessageMap that holds all the messages created by the
     *            process() method of an IConnectorManager sub-class instance.
     */
    protected void prepareForRedisplayWithErrors(MessageMap messageMap) {
        HttpServletRequest request = dataBundle.getRequest();
        HTMLDataContainer htmlDataContainer = dataBundle.getHTMLDataContainer();
        List<String> badFields = dataBundle.getBadFields();
        // Without a request, nothing is prepared for redisplay, but the abort flag below is still
        // set.
        if (request != null) {
            request.setAttribute("BAD_FIELDS_LIST", badFields);
            request.setAttribute("REDISPLAY_PAGE_WITH_ERRORS", "YES");
            request.setAttribute("CONTROL_DATA", controlData);
            request.setAttribute("HTML_DATA_CONTAINER", htmlDataContainer);
            // Don't clobber existing messages:
            MessageMap reqMessageMap = (MessageMap) request.getAttribute("MESSAGES");
            if (reqMessageMap != null) {
                // Messages already on the request are passed to copy on the step's map before that
                // map replaces the attribute.
                messageMap.copy(reqMessageMap);
            }
            request.setAttribute("MESSAGES", messageMap);
        }
        controlData.setFlag("CONNECTORS_ABORTED_DUE_TO_ERROR", true);
    }

    /**
     * The sub-class should provide a map of message map implementation
     * instances, where the key is the connector step implementation id.
     * 
     * @return The message map object associated with all the messages generated
     *         during the processing of this connector processor.
     */
    @Override
    public Map<String, MessageMap> getMapOfMessageMaps() {
        return mapOfMessageMaps;
    }

    /**
     * Determines if the implementing sub-class should take action to perform a
     * data manager rollback, in the case of an error being encountered during
     * processing of any connector step.
     * 
     * @return boolean flag indicating whether the connector step error should
     *         cause rollback.
     */
    protected boolean shouldRollbackOnError() {
        // Pre-validation runs never roll back, because they are not meant to commit changes.
        return !inPrevalidationMode;
    }

    /**
     * Returns true if this transaction is in pre validation mode.
     * 
     * @return boolean flag indicating whether this processor instance is
     *         running in the pre validation mode.
     */
    @Override
    public boolean inPrevalidationMode() {

        return inPrevalidationMode;
    }

    /**
     * A convenience method which checks the control data flag named
     * CONNECTORS_ABORTED_DUE_TO_ERROR
     * 
     * @return An inverted boolean control record flag
     */
    protected boolean connectorsRanWithNoIssue() {
        // A missing flag counts as not aborted, so this is true before any step has failed.
        return !controlData.getFlag("CONNECTORS_ABORTED_DUE_TO_ERROR", false);
    }

}
