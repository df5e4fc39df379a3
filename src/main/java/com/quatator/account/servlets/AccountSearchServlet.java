package com.quatator.account.servlets;

import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingContextStore;
import com.quatator.security.audit.SecurityAuditor;
import com.quatator.security.exception.URLVerificationFailedException;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.servlets.base.APBaseServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The AccountSearchServelt handles the following requests: <br>
 * "SEARCH": Handle search accounts by caller and forward the request to a specific page.<br>
 * "AUTOSEARCH": Retrieves a list of matching accounts and sends them back to the client in JSON format.<br>
 * When the request type is "SEARCH", the NEXT_PAGE request parameter identifies the 
 * target jsp; without it the default search results page is shown.<br>
 * Note: the target jsp is checked with the IURLVerifier implementation obtained from
 * the SecurityModelFactory singleton before the request is forwarded. 
 */
public class AccountSearchServlet extends APBaseServlet
{
	private static final long serialVersionUID = 231609415109579873L;

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		processRequest(request, response);
	}
	
	/**
	 * The main point of entry for all requests.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException{
	
	    try
		{	    
			// Create resource bundles in every request scope and stores it in the request attribute space. 
			IResourceBundle resourceBundle = ResourceBundleManager.get().getHTMLEncodedResourceBundle(
					ILocaleConstants.ACCOUNT_MANAGEMENT_BUNDLE);
			// Both bundles are stored as request attributes so that the page forwarded to below
			// can read the HTML-encoded entries; they are rebuilt on every request.
			request.setAttribute("ACCOUNT_MANAGEMENT_RB", resourceBundle.getEntries());
			IResourceBundle coreProductRB = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.CORE_PROMPTS_BUNDLE);
			request.setAttribute("CORE_RB", coreProductRB.getEntries());	
						
			// Get the type of search to be performed
			String requestType = request.getParameter("type");
			String nextPage    = request.getParameter("NEXT_PAGE");
			
			IAccountLookupProvider lookup  = AccountRelationshipManager.getAccountLookupProvider();
			// The search runs for every type value, not only the two handled below; any other
			// value still performs the lookup but writes and forwards nothing.
			JSONObject             jsonRes = lookup.searchAccounts(getRequestParameters(request), requestType);
			
			// if the request type is to autosearch, then write the results to the output stream
			// otherwise, store the results in the request attribute and forward the results
			if (requestType.equals("AUTOSEARCH"))
			{
				// AUTOSEARCH writes the JSON straight to the response and never forwards, so no
				// page is rendered for it.
				PrintWriter writer = response.getWriter();
				jsonRes.write(writer);
				writer.flush();
			}
			else if(requestType.equals("SEARCH"))
			{  
				request.setAttribute("SEARCH_RESULTS", jsonRes);
				
				// A caller-supplied page is only used after the verifier accepts it; otherwise the
				// default results page inside the site shell is used.
				if(null != nextPage){
					// Only forward to a destination that is verified as a safe resource
					boolean isSafe = SecurityModelFactory.get().getURLVerifier().isSafeForwardResource(nextPage);
					if(!isSafe){
					    // Handle failed URL verification
						String urlVerificationFailureMsg = ResourceBundleManager.get().getExceptionText("message.Security.ForwardURLVerificationFailure");
						String resolvedMsg = ResourceBundleStringUtils.makeSubstitutions(urlVerificationFailureMsg, nextPage);
						URLVerificationFailedException ex = new URLVerificationFailedException(resolvedMsg);
						// The audit record is written before the throw, so a rejected page is
						// recorded even though the catch block below also handles it.
						SecurityAuditor.writeAuditRecord(SecurityProfileManager.get().acquire(), LoggingContextStore.getLoggingContext().getRequest(), null, ex);					
						// Wrapping in IOException sends the rejection through the same catch block
						// as any other failure; the request is never forwarded.
						throw new IOException(ex);
					}
					// getRequestDispatcher takes a context-relative path, which must begin with
					// "/".
					RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(nextPage);
					dispatcher.forward(request, response);								
				}else{
					// The results page is handed to the site shell through the NEXT_PAGE request
					// attribute rather than forwarded to directly.
					request.setAttribute("NEXT_PAGE", "../account/accountSearchResults.jsp");
					RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/site/site_shell.jsp");
					dispatcher.forward(request, response);								
				}
			} 
		}
		catch (Exception exception) 
		{
		    // Every failure, including a rejected forward page, sets this header with the
		    // localized message before the error page is displayed.
		    String headerMsg = exception.getLocalizedMessage();
		    response.setHeader("AJAX_ERROR_HEADER", headerMsg == null ? null : headerMsg.replaceAll("[\\r\\n]+", " "));
			ExceptionLogger.log(exception, this.getClass(),"processRequest");
			APBaseServlet.displayApplicationErrorPage(getServletContext(), request, response, exception, null);
		}
	}
}
