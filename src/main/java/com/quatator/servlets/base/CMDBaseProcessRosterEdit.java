package com.quatator.servlets.base;

import com.quatator.connector.ConnectorProcessorFactory;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.constants.PageConstantsProvider;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * This is the default roster edit page.
 *
 */
public class CMDBaseProcessRosterEdit extends APCommandProcess
{
    
    private static final Logger LOGGER = LoggingManager.getLogger(CMDBaseProcessRosterEdit.class.getPackage().getName());

    
    /** {@inheritDoc} */
    @Override
	public void process() throws ServletException, IOException
    {
        if (!runInitialization())
            return;

        // get the RBC and PageDataCache for the current transaction
        initPage();
        // Cancel navigates without staging or saving anything.
        if(isButtonPressed ("Cancel"))
        {
            // transfer control to the next page
            this.displayNextPage();
            return;
        }

        initHTMLDataContainerWithRequestParameters();
        initHTMLDataCheckerForProcess();

        int dataAccessType;
        // The hash from the request is compared with the current form data to decide whether
        // anything changed.
        htmlDataChecker.loadHashCodeFromRequest(getHashValueFromRequest());

        // Unchanged data uses type 5 and changed data uses type 2. Both still pass through
        // staging, connectors and update.
        if (!htmlDataChecker.hasDataChanged())
        {
        	LOGGER.fine("Data Access Type is DATA_ACCESS_NO_CHANGE;");
            dataAccessType = 5;
        }
        else
        {
        	LOGGER.fine("Data Access Type is UPDATE");
            dataAccessType = 2;
        }

        try
        {
            // execute the DataStaging function
            executeDataStaging(dataAccessType);
        }
        catch (APException apex)
        {
            LOGGER.log (Level.SEVERE, "executeDataStaging call caused exception ==> " + apex.getMessage(), apex);
            displayApplicationErrorPage(apex, null);
            return;
        }

        // Set even when the hash reported no change.
        controlData.setFlag("DATA_CHANGED", Boolean.TRUE);

        // instantiates DataBundle with appropriate information
        initDataBundle(dataAccessType);

        try
        {
            IConnectorProcessor connectorProcessor = ConnectorProcessorFactory.create(page, dataBundle, false, false, true);
            boolean allStepsSucceeded = connectorProcessor.run();
            if (!allStepsSucceeded)
            {
                // put the page type and action on the request before redisplaying
                request.setAttribute("PAGE_TYPE", "ROSTER");
                // The page type and action let the redisplayed page appear in edit mode again.
                request.setAttribute ("PAGE_ACTION", "EDIT");
                redisplayPageWithMessages();
                return;
            }
        }
        catch (APException apex)
        {
            LOGGER.log (Level.SEVERE, "Connector Process engine call caused exception ==> " + apex.getMessage(), apex);
            displayApplicationErrorPage(apex, null);
            return;
        }

        // execute update data access to the database
        try
        {
            executeUpdateDataAccess(dataAccessType);
        }
        catch (APException apex)
        {
            LOGGER.log (Level.SEVERE, "executeUpdateDataAccess call caused exception ==> " + apex.getMessage(), apex);
            displayApplicationErrorPage(apex, null);
            return;
        }

        // reset the roster meta data
        try
        {
            executeRosterMetaDataReSetting();
        }
        catch (APException apex)
        {
            LOGGER.log (Level.SEVERE, "executeRosterMetaDataSetting call caused exception ==> " + apex.getMessage(), apex);
            displayApplicationErrorPage(apex, null);
            return;
        }

        // The hash is placed on the request only after every step has succeeded. Each failure path
        // returns before this line.
        loadHashValueOntoRequest();

        // update menu controller and set the current activity to index 0
        updateMenuController();

        // transfer control to the next page
        displayNextPage();

    }

    /** {@inheritDoc} */
    @Override
	public String determineNextPage()
    {
        String nextPage = null;

        String parmValue = requestHelper.getParameterValueFromRequest("NEXT");

        if (parmValue == null)
        {
            // navigation violation new next page
            nextPage = PageConstantsProvider.getNavigationErrorPage();

            return nextPage;
        }

        // Save and Cancel both return to the current page. Any other NEXT value is a navigation
        // violation.
        if (parmValue.equals("Save") || parmValue.equals("Cancel"))
            nextPage = buildCurrentPageURL();
        else
        {
            // navigation violation new next page
            nextPage = PageConstantsProvider.getNavigationErrorPage();
        }

        return nextPage;
    }

    /** {@inheritDoc} */
    @Override
	public void initControlData()
    {
        // Initialize the Control Data
        super.initControlData();
        // and set a few values that are used by the core
        controlData.put("PAGE_ACTION", "EDIT");
    }
}
