package com.quatator.servlets.shared;

import com.quatator.integration.ApplicationIntegrator;
import com.quatator.logging.LoggingManager;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * Cleans up the values held in the existing session.
 * 
 */
public class CleanSessionCommand extends APCommand {


    /**
     * The logging element for this class. A function of the default logger name for the package name
     */
    private static final Logger logger = LoggingManager
		    .getLogger(CleanSessionCommand.class.getPackage().getName());

    /**
     * Process the request
     * 
     * @see com.quatator.servlets.base.APCommand#process()
     */
    @Override
    public void process() throws ServletException, IOException {

    // The entry log and the request parameter dump run before the session lookup, so they are
    // written even when no session can be obtained.
    logDoPostEntry("com.quatator.servlets.shared.CleanSessionCommand");

    printRequestParameters();
    
	try {
	    getExistingSession();
	}
	
	catch(APException apex)	{
	    //The session could not be obtained, so prevent access
	    logger.severe(apex.getMessage());
	    ApplicationIntegrator.throwException(apex.getMessage());
	}
	
    // The attributes are printed on both sides of the cleanup so the log shows the session before
    // and after it.
    apSession.printSessionAttributes();
	apSession.cleanupSessionValues();
    apSession.printSessionAttributes();

	return;
	
    }

}
