package com.quatator.servlets.base;

import com.quatator.shared.APException;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * CMDBaseDisplayPDF 
 */
public class CMDBaseDisplayPDF extends APCommand
{
  @Override
  public void process() throws ServletException, IOException {
    logDoPostEntry(requestHelper.getTraceString());

    // Processing stops here when there is no existing session; no staging, read or forward
    // happens.
    if (!verifyExistingSession())
    {
      return;
    }

    //
    // Put things that we will use to this application into the control data
    // container
    //
    initControlData();

    setWorkItem();

    // stage the data for building the bucket(s)
    int dataAccessType = 4;

    try
    {
      // Staging must finish before the read below. If staging fails, the error page is shown and
      // the read is never attempted.
      executeDataStaging(dataAccessType);
    }
    catch (APException apex)
    {
      LOGGER.log(Level.SEVERE, "executeDataStaging call caused exception ==> " + apex.getMessage(), apex);
      displayApplicationErrorPage(apex, null);
      return;
    }

    // getting data for the bucket(s)
    try
    {
      // The read runs only after staging succeeded. Either failure ends the command before
      // forwardNextPage.
      executeReadDataAccess();
    }
    catch (APException apex)
    {
      LOGGER.log(Level.SEVERE, "executeReadDataAccess call caused exception ==> " + apex.getMessage(), apex);
      displayApplicationErrorPage(apex, null);
      return;
    }

    forwardNextPage();
  } // process

} // end class
