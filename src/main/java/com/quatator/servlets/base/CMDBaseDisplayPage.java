package com.quatator.servlets.base;

import com.quatator.shared.APException;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * CMDBaseDisplayPage
 * 
 * This base class represents the standard processing involved in a normal
 * display of information or requesting additional information from the user. 
 */
public class CMDBaseDisplayPage extends APCommandDisplay
{

  /**
   * Performs the command processing.
   * <p>
   * The order of processing is:
   * <ol>
   * <li>Run the initialization</li>
   * <li>Initialization of the data container</li>
   * <li>Staging of the data for future processing</li>
   * <li>Initialization of the data bundle</li>
   * <li>Read the data</li>
   * <li>Setup HTML data checker and hash value</li>
   * <li>Forward to the next page</li>
   * </ol>
   * </p>
   * 
   * @throws ServletException
   * @throws IOException
   */
  @Override
  public void process() throws ServletException, IOException
  {
    // When runInitialization returns false, processing ends here with nothing staged or forwarded.
    if (!runInitialization())
    {
      return;
    }

    initHTMLDataContainer();

    //
    // Go through in order and process each piece of functionality. On an
    // exception the error page is displayed and no further processing
    // takes place.
    //

    // getting data for staging
    int dataAccessType = 4;

    try
    {
      // Staging must come before initDataBundle and the read. All three use the same
      // dataAccessType value.
      executeDataStaging(dataAccessType);
    }
    catch (APException apex)
    {
      LOGGER.log(Level.SEVERE, "executeDataStaging call caused exception ==> " + apex.getMessage(), apex);
      displayApplicationErrorPage(apex, null);
      return;
    }

    // The data bundle is set up with the same access type that staging just used.
    initDataBundle(dataAccessType);

    // getting data for the bucket(s)
    try
    {
      executeReadDataAccess();
    }
    catch (APException apex)
    {
      LOGGER.log(Level.SEVERE, "executeReadDataAccess call caused exception ==> " + apex.getMessage(), apex);
      displayApplicationErrorPage(apex, null);
      return;
    }

    // Prep the dataManager for various possible needs after forwarding
    initHTMLDataCheckerForDisplay();
    // This is reached only when staging and the read both succeeded. The hash goes onto the
    // request before the forward.
    loadHashValueOntoRequest();

    forwardNextPage();

  }

} // end class
