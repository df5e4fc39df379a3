/*
 * Processes a roster recover submission. The request fields are staged with recover access type 6,
 * the DATA_CHANGED flag is set, and the connector processor runs on a data bundle of that type.
 * The update data access is then executed and the flow ends with displayNextPage(true). Each step
 * stops the flow on failure: an exception is logged and shows the application error page, while
 * connector steps that don't all succeed redisplay the page with messages and skip the update.
 * determineNextPage allows only NEXT=Save, which returns to the current page with
 * RESET_RECOVER_PARAMETER set.
 */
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
 * This is the default roster recover page.
 *
 */
public class CMDBaseProcessRosterRecover extends APCommandProcess
{

    /**
     * Every log call in this class resolves to this package-named logger rather than an inherited
     * LOGGER field.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(CMDBaseProcessRosterRecover.class.getPackage().getName());

    /** {@inheritDoc} */
    @Override
	public void process() throws ServletException, IOException
    {
        if (!runInitialization())
            return;
        // get the RBC and PageDataCache for the current transaction
        initPage();

        initHTMLDataContainerWithRequestParameters();
        // The same type drives staging, the data bundle and the update, so all three treat the
        // entry as recovered.
        int dataAccessType = 6;

        try
        {
            // execute the DataStaging function with Recovered data access
            executeDataStaging(dataAccessType);
        }
        catch (APException apex)
        {
            LOGGER.log (Level.SEVERE, "executeDataStaging call caused exception ==> " + apex.getMessage(), apex);
            displayApplicationErrorPage(apex, null);
            return;
        }

        // Set only after staging succeeds and before the connector runs. The flag remains set if
        // the page is later redisplayed.
        controlData.setFlag("DATA_CHANGED", Boolean.TRUE);

        // instantiates DataBundle with appropriate information
        initDataBundle(dataAccessType);

        try
        {
            IConnectorProcessor connectorProcessor = ConnectorProcessorFactory.create(page, dataBundle, false, false, true);
            boolean allStepsSucceeded = connectorProcessor.run();
            // A false result means some connector step failed. The page is redisplayed with its
            // messages and the database update below is skipped.
            if (!allStepsSucceeded)
            {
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

        // Save is the only accepted action. Any other value, including Cancel, leads to the
        // navigation error page.
        if (parmValue.equals("Save"))
        {
            // The attribute is placed on the request before the current page URL is built, so the
            // redisplayed page sees it.
            request.setAttribute("RESET_RECOVER_PARAMETER", "true");
            nextPage = buildCurrentPageURL();
        }
        else
        {
            // navigation violation new next page
            nextPage = PageConstantsProvider.getNavigationErrorPage();
        }

        return nextPage;
    }
}
