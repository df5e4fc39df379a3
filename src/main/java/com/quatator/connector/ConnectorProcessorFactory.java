package com.quatator.connector;

import com.quatator.connector.impl.ConnectorProcessor;
import com.quatator.connector.model.Connectors;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.trandef.Transaction;

import java.util.logging.Logger;

/**
 * This class builds connector processors the transaction wishes to use.
 */
public final class ConnectorProcessorFactory {

	private static final Logger LOGGER = LoggingManager.getLogger(ConnectorProcessorFactory.class.getPackage().getName());
	
	private ConnectorProcessorFactory() {
		
	}
	
	/**
	 * Returns a connector processor for use in a transaction.
	 * 
	 * @param transaction The transaction object.
	 * @return The connector processor
	 */
	public static IConnectorProcessor create(Transaction transaction) {
		// Every call builds a new, default-configured processor.
		return new ConnectorProcessor();
	}

	/**
	 * Returns a connector processor for the display or process side of a page.
	 * @param page The page being processed
	 * @param connectorDataBundle The connector bundle of objects used when
	 * processing connectors and instructions
	 * @param displaySide flags the method to signify that the display side
	 * connectors should be processed
	 * @param inPrevalidationMode the prevalidation mode flag; always false
	 * on the display side
	 * @param forceServerSideFieldValidations flag passed on to the connector
	 * processor
	 * 
	 * @return the connector processor instance.
	 */
	public static IConnectorProcessor create(final Page page, final ConnectorDataBundle connectorDataBundle, final boolean displaySide, boolean inPrevalidationMode, boolean forceServerSideFieldValidations) {
	    // Defaults to the process side. Only displaySide switches the connector type.
	    Connectors.Type connectorsType = Connectors.Type.process;
	    if(displaySide){
	        connectorsType = Connectors.Type.display;
	        // The display side never runs in prevalidation mode, whatever the caller passed.
	        inPrevalidationMode = false;
	        // This check only drives logging. The processor is built whether or not the page has
	        // display connectors.
	        if(page.containsConnectorsOrInstructions(Connectors.Type.display)){
	            LOGGER.fine("Engaging display connectors on page: " + page.getKey());
	        }
	    }
	    
		return new ConnectorProcessor(  connectorsType, connectorDataBundle, inPrevalidationMode, forceServerSideFieldValidations);
	}


}
