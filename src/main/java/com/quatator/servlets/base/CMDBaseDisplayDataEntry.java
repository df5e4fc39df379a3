package com.quatator.servlets.base;

import com.quatator.data.IDataConstants;
import com.quatator.shared.APException;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * This is the base class used to display the data in the transaction page.
 * 
 */
public class CMDBaseDisplayDataEntry extends APCommandDisplay {
	/**
	 * Displays the data entry page.
	 */
	@Override
	public void process() throws ServletException, IOException {

		if (!runInitialization()) {
			return;
		}

		initHTMLDataContainer();

		// A redisplay with errors has already produced the response, so nothing more is done.
		if (runRedisplayWithErrors()) {
			return;
		}

		// check to see if we have data available to display.
		if (!dataIsAvailableForDisplay()) {

			try {

				// With no data available, the read runs with argument 2 and the page is forwarded
				// without the data checker or the hash.
				executeReadDataAccess(IDataConstants.DEFAULT_VALUES_ONLY_DISPLAY_INITIALIZATION);

			} catch (APException apex) {

				LOGGER.log(Level.SEVERE,
						"executeReadDataAccess call caused exception ==> " + apex.getMessage(),
						apex);

				displayApplicationErrorPage(apex, null);

				return;
			}

			forwardNextPage();

			return;
		}

		try {
			executeReadDataAccess();
		} catch (APException apex) {
			LOGGER.log(Level.SEVERE,
					"executeReadDataAccess call caused exception ==> " + apex.getMessage(), apex);
			displayApplicationErrorPage(apex, null);
			return;
		}

		// The data checker and hash are loaded only after a successful read, just before
		// forwarding.
		initHTMLDataCheckerForDisplay();
		loadHashValueOntoRequest();

		forwardNextPage();

	}

	/**
	 * Indicates whether or not this page partakes in the display of 'pre' lookup
	 * validation messages.
	 * 
	 * @return true if this page should display lookups validation pre-processing
	 *         messages.
	 */
	@Override
	protected boolean qualifiesForPreValidationOnDisplay() {
		return true;
	}

}
