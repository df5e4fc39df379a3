package com.quatator.servlets.base;

import com.quatator.connector.ConnectorProcessorFactory;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.constants.PageConstantsProvider;
import com.quatator.shared.APException;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * This is the default roster copy page.
 *
 */
public class CMDBaseProcessRosterCopy extends APCommandProcess
{
    /** {@inheritDoc} */
    @Override
	public void process() throws ServletException, IOException
    {
        if (!runInitialization())
            return;
        // get the RBC and PageDataCache for the current transaction
        initPage();

        // Only Save writes anything. Any other button just navigates.
        if (!isButtonPressed("Save"))
        {
            // transfer control to the next page
            displayNextPage();
            return;
        }

        initHTMLDataContainerWithRequestParameters();

        // A copy is staged with type 1, the add type the roster page uses.
        int dataAccessType = 1;
        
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
                request.setAttribute ("PAGE_ACTION", "COPY");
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
            // Roster meta data is reset after a copy, as it is after an add.
            executeRosterMetaDataReSetting();
        }
        catch (APException apex)
        {
            LOGGER.log (Level.SEVERE, "executeRosterMetaDataSetting call caused exception ==> " + apex.getMessage(), apex);
            displayApplicationErrorPage(apex, null);
            return;    
        }
        
        // transfer control to the next page
        displayNextPage(true);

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
        controlData.put("PAGE_ACTION", "COPY");
    }
}
