package com.quatator.connector;

import com.quatator.connector.model.Connector;
import com.quatator.data.DataManager;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.jdom2.Element;

/**
 * Collates the MessageMaps of all the connector steps run by
 * its Connector Processor into a single MessageMap and
 * places it on the request.
 * This enables the page to display ALL messages to the user,
 * for a particular request, in a single snapshot.
 */
public class StandardResultCollationConnectorManager implements IConnectorManager {
    /**
     * The collated messages of all connector steps.
     */
    private final MessageMap messageMap = new MessageMap();
    
    /**
     * The processor responsible for executing this one.
     */
    private IConnectorProcessor connectorProcessor;
    
    /**
     * Logger reference for this class.
     */
    private final static Logger LOGGER = LoggingManager.getLogger(StandardResultCollationConnectorManager.class.getPackage().getName());

    /**
     * Print out the contents of the MessageMap for each connector step.
     * 
     * @param stepName The name of the step.
     * @param stepMessageMap The MessageMap used for this step.
     */
    private void printMessageMaps(String stepName, MessageMap stepMessageMap) {
        // Guard skips building the message string when INFO logging is off or the step produced no
        // messages.
        if(LOGGER.isLoggable(Level.INFO) && stepMessageMap.messagesAvailable()) {
            LOGGER.info(stepMessageMap.asString(stepName, AppProperties.LINE_BREAK));
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quatator.connector.IConnectorManager#execute(com.quatator.connector
     * .ConnectorDataBundle)
     */
    @Override
    public Outcome execute(ConnectorDataBundle dataBundle) throws APException {
        // Collation happens in postProcess; execute does no work and always reports
        // CONDITIONS_NOT_MET.
        return Outcome.CONDITIONS_NOT_MET;
    }

    /*
     * (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#getMessageMap()
     */
    @Override
    public MessageMap getMessageMap() {
        // Returns the live map, so results added later by postProcess are visible through this
        // reference.
        return messageMap;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.connector.IConnectorManager#messagesAvailable()
     */
    @Override
    public boolean messagesAvailable(String type) {
        return messageMap.messagesAvailable(type);
    }

    /**
     * The processor running this connector.
     * 
     * @param cp The processor.
     */
    public void setConnectorProcessor(IConnectorProcessor cp) {
        // Must be called before postProcess, which reads the step message maps from this
        // processor.
        connectorProcessor = cp;
    }

    /*
     * (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#rollback(com.quatator.data.DataManager,
     * com.quatator.connector.ConnectorDataBundle)
     */
    @Override
    public void rollback(DataManager dataMgr, ConnectorDataBundle dataBundle) {
        // do nothing
    }
    
    /**
     * Once each of the connectors have completed, then we need to
     * copy the messages from the respective message maps to the request.
     * This is done for display to the UI.
     * 
     * (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#postProcess(com.quatator.connector.ConnectorDataBundle)
     */
    @Override
    public boolean postProcess(ConnectorDataBundle dataBundle) {
        
        // Throws NullPointerException if setConnectorProcessor was never called.
        Map<String, MessageMap> allStepsMessagesMap = connectorProcessor.getMapOfMessageMaps();
        
        Set<String> stepKeys = allStepsMessagesMap.keySet();
        
        // Results are gathered into a fresh map first so only types that actually hold messages
        // reach the collated map below.
        MessageMap messageMapForAllConnectorSteps = new MessageMap();
        for(String stepName: stepKeys) {
            MessageMap stepMessageMap = allStepsMessagesMap.get(stepName);
            if(messageMap == stepMessageMap) {
                // skip our own MessageMap; it is the one being populated here.
                continue;
            }
            // Each value is the result list for one message type; empty lists are merged here and
            // filtered out below.
            for(List<com.quatator.connector.Result> results: stepMessageMap.getResultsInternal().values()) {
                messageMapForAllConnectorSteps.addResults(results);
            }
            // Logs the same map just merged, after its results are copied.
            printMessageMaps(stepName, allStepsMessagesMap.get(stepName));
        }
        
        /**
         * Use the messages map observing presence of messages.
         */

        for(Map.Entry<String, List<com.quatator.connector.Result>> entry: messageMapForAllConnectorSteps.getResultsInternal().entrySet()) {
            String type = entry.getKey();
            // Types whose lists are empty are dropped, so the collated map never carries empty
            // entries.
            if (messageMapForAllConnectorSteps.messagesAvailable(type)) { 
                // The collated map is never cleared, so each call to postProcess adds to what
                // earlier calls collected.
                messageMap.addResults(entry.getValue());
            }
        }

        /**
         * We also want to put the results on the request for any subscriber to use.
         */
        
        HttpServletRequest request = dataBundle.getRequest();
        // Without a request, the collated messages stay only in this manager's map.
        if (request != null) {

            // check to see if the message map can be recovered from the request (possibly added in the previous steps)
            MessageMap reqMessageMap = (MessageMap) request.getAttribute("MESSAGES");
            if (reqMessageMap != null) {
                // A map already stored under MESSAGES is passed to copy before this manager's map
                // replaces it on the request.
                messageMap.copy(reqMessageMap);
            }
            request.setAttribute("MESSAGES", messageMap);
        }

        // Always true.
        return true;
    }

    /**
     * Fabricate the connector configuration element for this connector.
     *
     * @param connectorVersion
     *            The connector version.
     * @return The connector configuration.
     */
    public static Element fabricateConnnectorConfiguration(ConnectorVersion connectorVersion) {

        Element connectorEl = new Element("connector");
        String id = StandardResultCollationConnectorManager.class.getName();
        // v4 configuration uses id, type and title plus an executeWhen with its own id, for
        // example the class name followed by ".executeWhen". Other versions use a name attribute
        // and an "actions" condition instead.
        if (connectorVersion.equals(ConnectorVersion.v4)) {
            connectorEl.setAttribute("id", id);
            connectorEl.setAttribute("type", Connector.Type.STANDARD_MESSAGE_COLLATOR.name());
            connectorEl.setAttribute("title", Connector.Type.STANDARD_MESSAGE_COLLATOR.toString());
            Element executeWhen = new Element("executeWhen");
            executeWhen.setAttribute("id", id + ".executeWhen");
            executeWhen.setAttribute("userAction", "All");
            connectorEl.addContent(executeWhen);
        } else {
            connectorEl.setAttribute("name", StandardResultCollationConnectorManager.class.getName());
            Element executeWhen = new Element("executeWhen");
            executeWhen.setAttribute("actions", "All");
            connectorEl.addContent(executeWhen);
        }
        return connectorEl;

    }

    /**
     * (non-Javadoc)
     * 
     * @see com.quatator.connector.IConnectorManager#setConnector(com.quatator.connector.IConnector)
     */
    @Override
    public void setConnector(IConnector connector) {
    }

    /**
     * @return True, the default.
     */
    public boolean interpretPresenceOfErrorMessagesAsErrorCondition() {
        // Error messages in the collated map are treated as an error condition.
        return true;
    }
}
