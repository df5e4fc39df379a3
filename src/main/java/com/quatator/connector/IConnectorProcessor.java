package com.quatator.connector;

import com.quatator.pagebuilder.Page;
import com.quatator.shared.APException;

import java.util.List;
import java.util.Map;

/**
 * The connector processor is responsible for taking a Page and invoking
 * Connectors that have been registered for that page (if any).
 * 
 *
 */
public interface IConnectorProcessor  
{
    
    /**
     * Invokes connectors registered for execution at this point in the
     * application.
     * 
     * @return true if no connector reported a condition that should prevent
     *         downstream processing; false otherwise
     */
    boolean run() throws APException;

    /**
     * Returns the map of message maps that were obtained in multiple invocations
     * of the connector processor
     * 
     * @return A map of one or more message maps that were created for the
     *         other components being invoked during the same execution context
     */
    Map<String, MessageMap> getMapOfMessageMaps();
    
    /**
     * Gets the list of configured connectors. The order of connector execution will
     * be maintained in the list.
     *
     * @param page The page object or null if executing at the data manager level
     * @param prevalidation true if this a pre-validate call
     * @return a list of the connectors for this page
     */
    List<IConnector> getConnectorList(Page page, boolean prevalidation);
    
    /**
     * Returns true if the user job action is PreValidate; false otherwise.
     * 
     */
    boolean inPrevalidationMode();

    /**
     * Returns the version of the Connector Processor.
     *
     * @return the connector processor version
     */
    ConnectorVersion getVersion();
}
