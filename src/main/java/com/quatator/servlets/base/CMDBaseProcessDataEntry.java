package com.quatator.servlets.base;

import com.quatator.connector.ConnectorProcessorFactory;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * This is the class used as the "generic" servlet page handler, it uses the
 * command process framework.
 */
public class CMDBaseProcessDataEntry extends APCommandProcess {

	private static final Logger LOGGER = LoggingManager.getLogger(CMDBaseProcessDataEntry.class.getPackage().getName());

	/**
	 * The entry point for the CMDBaseProcess class. Contains methods
	 * that will be used to process the POST/GET request
	 *
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void process() throws ServletException, IOException {

		// Stop when initialization fails; there is nothing to process.
		if(!runInitialization()){
			return;
		}

		initPage();

		// Read-only pages skip staging, connectors and data access; only the work item is saved.
		if (isReadOnly()) {
			// The page is read-only, so we will simply ensure that the
			// workitem is persisted to the database and not employ a dataBundle.
			DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
			try {
			  persistWorkItem(dra.getConnection(false), true);
			} catch (APException | SQLException ex) {
				displayApplicationErrorPage(ex, null);
				return;
			} finally {
				dra.closeDatabaseResources(this);
			}

		} else {
			// initialize htmlDataContainer with requestParameters
			initHTMLDataContainerWithRequestParameters();

			// now init the htmlDataChecker for processing
			initHTMLDataCheckerForProcess();

			// load hash code if available
			int dataAccessType;
			// A hash on the request means the page was saved before: unchanged data gives 5 (no
			// change), changed data gives 2 (update), and no hash gives 1 (insert).
			if (isHashValueOnRequest()) {
				// load hash code from request
				htmlDataChecker.loadHashCodeFromRequest(getHashValueFromRequest());
				if (!htmlDataChecker.hasDataChanged()) {
					dataAccessType = 5;
					LOGGER.fine("Data Access Type is DATA_ACCESS_NO_CHANGE;");
				} else {
					dataAccessType = 2;
					LOGGER.fine("Data Access Type is UPDATE");
				}
			} else {
				dataAccessType = 1;
				LOGGER.fine("Data Access Type is INSERT");
			}

			// save data
			try {
				executeDataStaging(dataAccessType);
			} catch (APException apex) {
				LOGGER.log(Level.SEVERE, "executeDataStaging call caused exception ==> " + apex.getMessage(), apex);
				displayApplicationErrorPage(apex, null);
				return;
			}

			// The data bundle is built with the same access type used for staging.
			initDataBundle(dataAccessType);

			try {
				// store the previous collection of ap data for sections to use in comparison later.
				if(null != dataBundle && null != controlData) {
					// The data is cloned before the connectors run, so later comparisons see it as
					// it was beforehand.
					if(controlData.isDataChanged()) {
						APDataCollection apData = dataBundle.getDataCollection();
						controlData.put("APDATA_BEFORE_CONNECTORS", (APDataCollection)apData.clone());
					}
				}
				IConnectorProcessor connectorProcessor = ConnectorProcessorFactory.create(page, dataBundle, false, false, true);
				boolean allStepsSucceeded = connectorProcessor.run();
				// Failed connector steps redisplay the page and skip the data update and the menu
				// update.
				if (!allStepsSucceeded) {
					// not all connector steps succeeded, so show the page
					// again with its messages.
					redisplayPageWithMessages();
					return;
				}

			} catch (APException apex) {
				LOGGER.log(Level.SEVERE,
						"Connector Process engine call caused exception ==> " + apex.getMessage(), apex);
				displayApplicationErrorPage(apex, null);
				return;
			}

			try {
				executeUpdateDataAccess(dataAccessType);
			} catch (APException apex) {
				LOGGER.log(Level.SEVERE,
						"executeUpdateDataAccess call caused exception ==> " + apex.getMessage(), apex);
				displayApplicationErrorPage(apex, null);
				return;
			}

			// Only put the hash value on the request when the data changed
			if( dataAccessType != 5 ) {
				loadHashValueOntoRequest();
			}

		}

		// Reached by read-only pages and by edits whose every step succeeded.
		updateMenuController();
		displayNextPage();
	}
}
