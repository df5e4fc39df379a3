package com.quatator.account.servlets;

import com.quatator.account.AccountUtility;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.servlets.base.CMDBaseProcessRoster;
import com.quatator.shared.APException;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

/**
 * Roster add command class.
 * 
 * 
 */
public abstract class RosterAddCommand extends CMDBaseProcessRoster {

	/* (non-Javadoc)
	 * @see com.quatator.servlets.base.CMDBaseProcessRoster#process()
	 */
	@Override
	public void process() throws ServletException, IOException {
		// Runtime exceptions from the roster add or from validation end on the account error page.
		// Servlet and IO exceptions propagate.
		try {
			// Validation runs whenever the parent processing returns normally.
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
		// The "updated" attribute is set before forwarding so the helper JSP receives it.
		request.setAttribute("updated", "true");
		RequestDispatcher dispatcher = context.getRequestDispatcher(getNextPage());
		dispatcher.forward(request, response);
	}

	/**
	 * Return the next page that should be called.
	 * @return the next page.
	 */
	protected abstract String getNextPage();

	
	/**
	 * Default exception handling strategy.
	 * 
	 * @throws ServletException exception.
     * @throws IOException exception.
     */
	@Override
	public void displayApplicationErrorPage(Exception exception, String urllink)
		throws ServletException, IOException {

        // The HTML-encoded bundle is used because the text is placed into an HTML page.
        IResourceBundle resourceBundle = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.ACCOUNT_MANAGEMENT_BUNDLE);		    
	    String errorMessage = resourceBundle.getString("account.management.contact.customerservice");
	    
        // The report text is the exception message followed by the customer-service text. A null
        // message is concatenated as "null".
        AccountUtility.createExceptionReport(exception, request, response, exception.getMessage() + errorMessage);
	    
        // Response fields are set before forwarding to the error JSP.
        APBaseServlet.setHTTPResponseFields(response);

		RequestDispatcher dispatcher =
			context.getRequestDispatcher("/account/error.jsp");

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
  	// An APException from validation is swallowed so the roster add still completes. Resources are
  	// closed in finally.
  	try {
  		TransactionValidationManager tvm = 
  			new TransactionValidationManager(dataManager, dataManager.getAPDataCollection(), dra);
  		tvm.create(
  				controlData.getWorkItem().getWorkItemId(), controlData.getTransaction(), 
  				null, TransactionValidationReport.CreationMode.FROM_DYNAMIC_EXECUTION, true, null, null);
  	} catch (APException e) {
  		return;
  	} finally {
  		dra.closeDatabaseResources(this);
  	}					  	
  }		
	
}
