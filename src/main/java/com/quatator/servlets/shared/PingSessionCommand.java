package com.quatator.servlets.shared;

import com.quatator.integration.ApplicationIntegrator;
import com.quatator.logging.LoggingManager;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * Ping the session to ensure that it is alive
 *
 */
public class PingSessionCommand extends APCommand {

    /**
     * The logging element for this class. A function of the default logger name for the package name
     */
    private static final Logger logger = LoggingManager
		    .getLogger(PingSessionCommand.class.getPackage().getName());
	

    /**
     * Process the request
     * 
     * @see com.quatator.servlets.base.APCommand#process()
     */
    @Override
    public void process() throws ServletException, IOException {

    logDoPostEntry("com.quatator.servlets.shared.PingSessionCommand");

    printRequestParameters();
    
	//Try to get the session.  If it does not exist, an exception is thrown
	if(ApplicationIntegrator.isApplicationIntegrationMode(request))	{

		
		if(ApplicationIntegrator.isPingRequest(request))	{
			//Do nothing.  We just need to wait for the session to throw an exception if it has timed out 
			try {
				logger.info("Pinging my session!!!");
				// The ping is the session lookup itself. Its result is not used, and only a
				// failure, such as a timed-out session, matters.
				getExistingSession();
			}
			catch (APException ex) {
				// The integrator receives only the exception message.
				ApplicationIntegrator.throwException(ex.getMessage());
			}

		}
		else	{
			//This can only be a ping request, so a software bug has occurred
			throw new RuntimeException("Wrong integration request type passed to this servlet");
		}
	}
	
	

    }
    
}
