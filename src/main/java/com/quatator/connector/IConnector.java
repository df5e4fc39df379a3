package com.quatator.connector;

import org.jdom2.Element;

/**
 * The Connector is a piece of a step within your application that will be
 * executed when the step is submitted into the runtime engine. Typically, Connectors are
 * used to compute quotes, connect to third party databases to carry out some type of task,
 * or modify rating variables based on some third party data.
 * 
 */
public interface IConnector {
    /**
     * Gets the connector manager registered with the connector.
     * 
     * @param connectorProcessor  the requesting processor
     * @return the connector manager
     */
    IConnectorManager getConnector(IConnectorProcessor connectorProcessor); 
    
    /**
     * Whether the connector should run for the given execution context.
     * @param executionContext The execution context who's state may dictate whether the current connector is to be executed.
     * @return true if the connector should execute.
     */
    boolean shouldExecute(ExecutionData executionContext);

    /**
     * Gets the id of this connector.
     * 
     * @return id the id of the connector
     */
    String getId();

    /**
     * Queries whether the user has configured the connector to run during PreValidate.
     * 
     * @return true if the connector should run during PreValidate; false otherwise
     */
    boolean supportsPreValidation();
   
    /**
     * Returns the DOM element containing the connector configuration information computed by the framework at
     * initialization time.
     */
    Element getConnectorElementRoot();
    
    /**
     * Queries whether the user has configured the connector to suppress the display of messages reported by the 
     * connector.
     * 
     * @return true if the connector display of messages is to be suppressed.
     */
    boolean suppressMessageDisplay();
    
    /**
     * Returns the connector-wide filter interpreted to impose messaging class restrictions on the connector when 
     * reporting a group of ConnectorRuleResult objects back to the framework.
     * 
     * @return Filter to restrict reporting of messages within a given class.
     */
    String getMessageClassFilter();
    
    /**
     * Returns the scope of the connector.
     *
     * @return the scope of the connector
     */
    ConnectorScope getScope();
}
