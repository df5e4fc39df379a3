package com.quatator.connector;

import com.quatator.data.DataManager;
import com.quatator.shared.APException;

/**
 * Connector Managers are responsible for managing a set of connectors during an execution. Implementors of this class
 * will provide the base behavior to execute a set of connectors. This will usually revolve around scoping the set of
 * data that a group of connectors may assume it can manipulate.
 * 
 * The idea here is to remove the set of business rules defined within an individual connector that focuses on the
 * underlying transaction to be performed.
 * 
 * The connector manager is what marshals that execution. Additionally, this connector manager will hold the data set
 * that will be used to return messages back to the caller.
 * 
 * 
 */
public interface IConnectorManager {   
    
    /**
     * Executes the configured connectors. These connectors may or may not have any dependencies on each other.
     * 
     * @param data
     *            that the connector coordinates the execution of.
     * @return Outcome of the execution of this set of connectors.
     * @throws APException
     *             An APException may be encountered during the course of
     *             business rules execution but may be transient to technical 
     *             hurdles in place to run the module.
     */
    Outcome execute(ConnectorDataBundle data) throws APException;

   /**
    * Optionally perform post-processing.
    */
    boolean postProcess(final ConnectorDataBundle data);
  
    /**
     * Reverts any state-changing actions completed successfully during execution of business rules in an abort scenario.
     *
     * @param transaction Current transaction for which the module may enlist itself within the boundaries of that transactional unit.
     * @param data The data to affect.
     */
    void rollback(final DataManager transaction, final ConnectorDataBundle data);

    /**
     * Returns true if there are messages available for the connect.
     * 
     * @param messageType 
     *            the type of messages to query.
     * @return true if messages are available
     */
    boolean messagesAvailable(String messageType);

    /**
     * Returns the messages available from the connector.
     * 
     * @return the connector message map
     */
    MessageMap getMessageMap();

    /**
     * Sets the connector driving this connector manager for processing.
     * 
     * @param connectorProcessor  the connector processor that is running the connectors
     */
    void setConnectorProcessor(IConnectorProcessor connectorProcessor);
    
    /**
     * Sets the connector being managed by the connector manager
     *
     * @param connector The connector being managed
     */
    void setConnector(IConnector connector);
    
    /**
     * Returns whether or not the connector should interpret the presence of 
     * error messages in the result as an error condition.
     * 
     * @return true if presence of error messages results in the suppression of 
     * a data apply action.
     */
    boolean interpretPresenceOfErrorMessagesAsErrorCondition();
}
