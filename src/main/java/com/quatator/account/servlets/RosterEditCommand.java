package com.quatator.account.servlets;

import com.quatator.account.AccountUtility;
import com.quatator.connector.MessageMap;
import com.quatator.connector.Result;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.ExceptionLogger;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.servlets.base.CMDBaseProcessRosterEdit;
import com.quatator.shared.APException;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;

import java.io.IOException;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

/**
 * Roster edit base classs. 
 * 
 *
 */
public abstract class RosterEditCommand extends CMDBaseProcessRosterEdit {


	/* (non-Javadoc)
	 * @see com.quatator.servlets.base.CMDBaseProcessRosterEdit#process()
	 */
	@Override
	public void process() throws ServletException, IOException {		
		// Runtime exceptions from the edit or from validation end on the account error page.
		// Servlet and IO exceptions propagate.
		try {
			// Validation runs whenever the parent edit returns normally.
			super.process();
			
			//if things worked, and transaction status is active perform a synchronous transaction vlidation
			//An error in this process should not prevent normal page navigation. It could be logged
			//for debugging.
			runTransactionValidation();					
		} catch (RuntimeException runtimeException) {
			ExceptionLogger.log(runtimeException, this.getClass(), "process");
			displayApplicationErrorPage(runtimeException, null);
		}
	}

	/*
	 * Forwards to the next page with the "updated" request attribute set.
	 */
	@Override
	protected void displayNextPage() throws ServletException, IOException {
		// The "updated" attribute is set before forwarding so the target JSP receives it.
		request.setAttribute("updated", "true");
		RequestDispatcher dispatcher = context.getRequestDispatcher(getNextPage());
		dispatcher.forward(request, response);
	}
	
	/**
	 * Stores the rendered page in the request attributes and dispatches control 
	 * to the next page using the dispatcher.
	 */
	@Override
	public void forwardNextPage() throws ServletException, IOException {
		// The rendered markup is stored under the subclass's attribute name, and the Page object
		// itself under "page", before forwarding.
		request.setAttribute(getPageAttribueName(), AccountUtility.renderPage(page));
		request.setAttribute("page", page);
		RequestDispatcher dispatcher = context.getRequestDispatcher(getNextPage());
		dispatcher.forward(request, response);
	}	

	/**
	 * This is the JSP used for normal forwards and for redisplaying error messages.
	 */
	abstract protected String getNextPage();
	
    /**
     * @return Return the attribute name that shold be used to store a page inside the HttpServletRequest attributes.
     */
    protected abstract String getPageAttribueName();	
	
	/**<p>
     * If an error has been detected in the processing of this page, then
     * redisplay the same page with the messages. <P>If error messages are present,
     * forward to the next page so they are shown there.
     * Otherwise, we can simply use the parent class implementation.
     * 
     * @throws javax.servlet.ServletException exception.
     * @throws java.io.IOException exception.
     */
    @Override
    protected void redisplayPageWithMessages()
        throws ServletException, IOException {
        MessageMap messageMap = getMessageMap();

        List<Result> messages = messageMap.getMessagesOfType("error");
        // When error messages exist, the getNextPage JSP is forwarded to so it can show them. A
        // null or empty list falls back to the parent redisplay.
        if (null != messages && messages.size() != 0) {
        	setHTTPResponseFields();
    		RequestDispatcher dispatcher = context.getRequestDispatcher(getNextPage());
    		dispatcher.forward(request, response);
        } else {
            // normal redisplay 
        	super.redisplayPageWithMessages();
        }
      
    }	
	

    /**
     * Default exception handling strategy.
     * 
     * @throws ServletException exception.
     * @throws IOException      exception.
     */
	@Override
	public void displayApplicationErrorPage(Exception exception, String urllink)
		throws ServletException, IOException {

		// The report uses the root cause's message rather than the wrapping exception's.
		AccountUtility.createExceptionReport(exception, request, response, ExceptionLogger.getRootCause(exception).getMessage());

		// Response fields are set before forwarding to the error JSP.
		APBaseServlet.setHTTPResponseFields(response);

		RequestDispatcher dispatcher = context.getRequestDispatcher("/account/error.jsp");

		dispatcher.forward(request, response);
	} 

  /**<p>
   * Run the transaction validation report manager.
   * 
   * <p>At this point we will want to validate only the pages and transactions that
   * are currently being worked.  We will therefore keep it simple and do validation on everything since
   * those levels will filter down to just what the application mapped to those levels.
   */
  protected void runTransactionValidation() {
  	DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
  	// An APException from validation is swallowed so the edit still completes. Resources are
  	// closed in finally.
  	try {
  		TransactionValidationManager tvm = 
  			new TransactionValidationManager(dataManager, dataManager.getAPDataCollection(), dra);
  		tvm.create(controlData.getWorkItem().getWorkItemId(), controlData.getTransaction(), null, TransactionValidationReport.CreationMode.FROM_DYNAMIC_EXECUTION,
  				true, null, null);
  	} catch (APException e) {
  		return;
  	} finally {
  		dra.closeDatabaseResources(this);
  	}					  	
  }
}
