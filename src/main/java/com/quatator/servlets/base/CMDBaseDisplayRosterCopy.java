package com.quatator.servlets.base;

import com.quatator.shared.APException;
import com.quatator.trandef.TransactionDefinitionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * CMDBaseDisplayRosterCopy
 * 
 * Displays the roster the active row of which the user selected to be copied
 */
public class CMDBaseDisplayRosterCopy extends APCommandDisplay {

  /**
   * Built once when the class loads and shared by every request. Each forward from this command
   * carries METHOD=ProcessCopy.
   */
  private static final Map<String, Object> EXTRA_REQUEST_ATTRIBUTES = getExtraRequestAttributes();
  
  
  private static Map<String, Object> getExtraRequestAttributes()
  {
    Map<String, Object> extraRequestAttributes = new HashMap<String, Object>();
    extraRequestAttributes.put("METHOD", "ProcessCopy");
    return extraRequestAttributes;
  }
  


  @Override
  public void process() throws ServletException, IOException
  {
    if (!runInitialization())
    {
      return;
    }

    // Unlike the plain roster display, the data container is seeded from the request parameters.
    initHTMLDataContainerWithRequestParameters();

    // If a redisplay with errors has already produced a response, processing stops here.
    if (runRedisplayWithErrors())
    {
      return;
    }

    // getting data for the buckets since we are displaying for selection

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
    loadHashValueOntoRequest();

    forwardNextPage();
  }
 
  /**
   * Overriden to ensure that the page is initialized with the edit display page
   * of the transaction and page named in the control data
   *  
   * {@inheritDoc}
   */
  @Override
  public void initPage()
  {
    String tranName = controlData.getStringValue("TRANSACTION_NAME");
    String pageName = controlData.getStringValue("PAGE_NAME");
    // Preconditions are obtained before the page is looked up.
    getPreConditions();
    page = TransactionDefinitionManager.getPageForEditDisplay(tranName, pageName);
    page.setControlData(controlData);
  }

  /**
   * Forwards to the next page with the METHOD request attribute set to ProcessCopy.
   * 
   * {@inheritDoc}
   * @see com.quatator.servlets.base.APCommandDisplay#forwardNextPage()
   */
  @Override
  public void forwardNextPage() throws ServletException, IOException
  { 
    // Adds METHOD=ProcessCopy as an extra request attribute on every forward.
    forwardNextPage(null, false, EXTRA_REQUEST_ATTRIBUTES);

  }

  /**
   * Initializes the control data and sets the page action to COPY.
   * 
   * {@inheritDoc}
   * @see com.quatator.servlets.base.APCommandDisplay#initControlData()
   */
  @Override
  public void initControlData()
  {
    super.initControlData();
    // PAGE_ACTION is set after the base initialization, so COPY is the value in place when this
    // method returns.
    controlData.put("PAGE_ACTION", "COPY");
  }
  
 
}// end class
