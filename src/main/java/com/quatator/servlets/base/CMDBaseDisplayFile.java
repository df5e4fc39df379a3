/*
 * Handles a display request: after a session check, it seeds control data, binds the work item,
 * copies request parameters into the HTML data container, reads the data, then forwards.
 */
package com.quatator.servlets.base;

import com.quatator.shared.APException;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * CMDBaseDisplayFile
 */
public class CMDBaseDisplayFile extends APCommand
{
  @Override
  public void process() throws ServletException, IOException
  {
    logDoPostEntry(requestHelper.getTraceString());

    if (!verifyExistingSession())
    {
      return;
    }

    initControlData();

    setWorkItem();
    initHTMLDataContainerWithRequestParameters();

    try
    {
      executeReadDataAccess();
    }
    catch (APException apex)
    {
      LOGGER.log(Level.SEVERE, "executeReadDataAccess call caused exception ==> " + apex.getMessage(), apex);
      displayApplicationErrorPage(apex, null);
      // Returning here skips the forward, so only the error page is sent.
      return;
    }

    forwardNextPage();
  }

} // end class
