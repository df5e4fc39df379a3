package com.quatator.servlets.base;

import com.quatator.constants.PageConstantsProvider;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ConsoleAppLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.logging.RequestPrinter;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.servlets.shared.InitializerServletContextListener;
import com.quatator.shared.APException;
import com.quatator.shared.ExceptionReport;
import com.quatator.utils.text.CharacterEncoding;
import com.quatator.webshared.APSession;
import com.quatator.webshared.InvalidSessionException;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class defines interfacing functionality that will be provided to any
 * extending class by default.
 */
public class APBaseServlet extends HttpServlet {
	private static final String DO_POST = ".doPost()";

	private static final long serialVersionUID = 1087L;

	private static final Logger LOGGER = LoggingManager.getLogger(APBaseServlet.class.getPackage().getName());

	protected static final String LOGIN_URL = PageConstantsProvider.getLoginPage();

	/**
	 * Being final, this makes every request first retrieve its existing APSession before dispatch
	 * to doGet or doPost, whatever the HTTP method.
	 */
	@Override
	protected final void service(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		APSession.retrieveExistingSession(req);
		super.service(req, resp);
	}

    /**
     * GET requests are handled the same way as POST requests by delegating
     * to doPost.
     *
     * @param request HTTP request object
     * @param response HTTP response object
     * @exception ServletException
     * @exception IOException
     */

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException {
	    // GET and POST share one path, so subclasses only need to override doPost.
	    doPost(request, response);
    }

    /**
     * Performs an agency specific set of HTTP response header assignment needed
     * for most forward or response.send operations
     *
     * @param response the recieved HttpServletResponse instance
     */
    public static void setHTTPResponseFields(HttpServletResponse response) {
        setHTTPResponseFields(response, null);
    }

  	/**
     * Perform an enterprise specific set of HTTP response header assignment needed for most forward or response.send
     * operations
     *
     * @param response HTTP response object
     * @param contentType content type
     */
    public static void setHTTPResponseFields(HttpServletResponse response, String contentType) {
        // The character encoding defaults to the one from CharacterEncoding.get().
        setHTTPResponseFields(response, contentType, CharacterEncoding.get().getCharacterEncoding());
    }

    /**
     * Performs an enterprise-specific set of HTTP response header assignment needed
     * for most forward or response.send operations
     *
     * @param response HTTP response object
     * @param contentType content type; defaults to "text/html" if null is passed in
     * @param characterEncoding character encoding to use
     */
    public static void setHTTPResponseFields(HttpServletResponse response, String contentType, String characterEncoding) {
        Date date = new Date();
        // Last-Modified is always the time of this call, stamped on every response.
        response.setDateHeader("Last-Modified", date.getTime());
        response.setContentType(contentType != null ? contentType : "text/html");
        response.setCharacterEncoding(characterEncoding);
    }

    /**
     * Forward to the general error page.
     * @param request HTTP request object
     * @param response HTTP response object
     * @param apex APException
     * @param urllink link offered on the error page
     * @exception ServletException
     * @exception IOException
     */
    public void displayApplicationErrorPage(HttpServletRequest request, HttpServletResponse response, APException apex,
        String urllink) throws ServletException, IOException {
        displayApplicationErrorPage(this.getServletContext(), request, response, apex, urllink);
    }

    /**
     * Gets an exception message from the properties configuration file based on the given property key
     * @param request HTTP request object
     * @param propertyKey property key
     * @return an exception message from the properties configuration file
     */
    private static String getExceptionMessage(HttpServletRequest request, String propertyKey) {
        return ResourceBundleManager.get().getExceptionText(propertyKey, LocaleFactory.get().acquireLocale(request));
    }

    /**
     * @param context servlet context (unused)
     * @param request HTTP request
     * @param response HTTP response
     * @param exception an instance of RuntimeException, APException or,
     *            SecurityException
     * @param link2URL link offered on the error page; sets request attribute URL_LINK
     * @throws ServletException
     * @throws IOException
     */

    public static void displayApplicationErrorPage(ServletContext context, HttpServletRequest request, HttpServletResponse response, Exception exception, String link2URL) throws ServletException, IOException {
        // This is a local copy because the link may be replaced or cleared below, depending on the
        // exception.
        String urllink = link2URL;
        String highLevelMessage = getExceptionMessage(request, "message.ApplicationUnavailable");

        // A RuntimeException gets the unrecoverable message instead of the application-unavailable
        // one.
        if (exception instanceof RuntimeException) {
            highLevelMessage = getExceptionMessage(request, "message.UnrecoverableExceptionRaised");
        }
        ExceptionReport exceptionReport = new ExceptionReport(exception, highLevelMessage);
        Throwable rootCause = exceptionReport.getRootCause();
        // This is captured before the branches below may blank the report's detailed message, so
        // ERROR_STRING still holds the original text.
        String detailedMessage = exceptionReport.getDetailedMessage();

        // Runtime failures get status 500 and no link. An invalid session shows its detail as the
        // headline and links to login. Other exceptions are checked for a security root cause and
        // then fall back to the work in progress page.
        if (exception instanceof RuntimeException) {
            // This one we can't explain. Don't put any specifics up on the
            // screen.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            urllink = null;
        } else if (exception instanceof InvalidSessionException) {
            // The detailed message becomes the headline and the detail is emptied, so only one
            // message is shown.
            exceptionReport.setHighLevelMessage(detailedMessage);
            exceptionReport.setDetailedMessage("");
	        /*
	         * Could be a timed out session in which the user is redirected back to the entry point of the application
	         */
            urllink = PageConstantsProvider.getLoginPage();
        } else {
        	// The root cause is tested, not the exception itself, so a SecurityException wrapped
        	// in another exception is still recognised.
        	if (rootCause instanceof com.quatator.security.exception.SecurityException) {
	            com.quatator.security.exception.SecurityException securityRootCause = (com.quatator.security.exception.SecurityException) rootCause;
                exceptionReport.setHighLevelMessage(securityRootCause.getSecureMessage());
                exceptionReport.setDetailedMessage("");

                // getSession(false) returns null instead of creating a session just to invalidate
                // it.
                HttpSession session = request.getSession(false);
                if (session != null) {
	                LOGGER.warning("Invalidating session in reaction to security exception");
                    session.invalidate();
                }

        	    // A link supplied by the caller takes precedence over the security breach page.
        	    if (urllink == null) {
                    urllink = PageConstantsProvider.getPageAfterSecurityBreach();
			    }
        	}
            // Any other non-runtime exception without a caller link ends at the work in progress
            // page.
            if (urllink == null) {
                /*
                 * Fall back to the work in progress page
                 */
                urllink = PageConstantsProvider.getWorkInProgressPage();
            }
        }

        request.setAttribute("URL_LINK", urllink);
        request.setAttribute("ERROR_REPORT", exceptionReport);
        request.setAttribute("ERROR_STRING", detailedMessage);
        request.setAttribute("NEXT_PAGE", "/shared/APErrorJSP.jsp");

        setHTTPResponseFields(response);

        // The forward goes through the site shell; the error JSP is named only in the NEXT_PAGE
        // attribute.
        RequestDispatcher dispatcher = request.getRequestDispatcher(PageConstantsProvider.getSiteShell());
        dispatcher.forward(request, response);
    }

    /**
     * Get the APSession object for the current user/client.
     *
     * @return The current valid APSession
     * @param req HttpServletRequest instance
     * @throws APException
     */
    public APSession getExistingSession(HttpServletRequest req) throws APException {
        return APSession.getExistingSession(req);
    }

    /**
     * Create a new APSession object for the current user/client.
     *
     * @return The new APSession established.
     * @param req HttpServletRequest instance
     * @throws APException
     */
    public APSession createNewSession(HttpServletRequest req) throws APException {
        return APSession.createNewSession(req);
    }

    /**
     * Retrieve a copy of the request parameters
     * @param req HttpServletRequest instance
     * @return A hashmap of the <code>HttpServletRequest</code> parameter names and values
     */
    public Map<String, String[]> getRequestParameters(HttpServletRequest req) {
        String parmName;
        String[] parmValues;
        // Each name maps to all of its values. Entries added to or removed from this HashMap do
        // not change the request's parameter set.
        Map<String, String[]> params = new HashMap<>();

        Enumeration<String> e = req.getParameterNames();
        while (e.hasMoreElements()) {
            parmName = e.nextElement();
            parmValues = req.getParameterValues(parmName);
            params.put(parmName, parmValues);
        }
        return params;
    }

    /**
     * Diagnostic.
     * @param req HttpServletRequest instance
     */
    public static void printRequestParameters(HttpServletRequest req) {
        final String formatPrintableRequestParameters = RequestPrinter.formatPrintableRequestParameters(req);
        LOGGER.info(formatPrintableRequestParameters);
    }

    /**
     * Help to identify entry recognition to servlet doPost
     *
     * @param servletName servlet class name
     */
    public void printDoPostEntry(String servletName) {
        ConsoleAppLogger.INFO.print(servletName + DO_POST);
    }

    /**
     * Help to identify entry recognition to servlet doPost
     *
     * @param servletName servlet class name
     */
    public void logDoPostEntry(String servletName) {
        LOGGER.log(Level.INFO, servletName + DO_POST);
    }

    /**
     * Help to track UserID's processing requests
     *
     * @param apSession apSession
     * @param servletName command class name
     */
    public void logVisit(APSession apSession, String servletName) {
        String userId = (String) apSession.getAttribute("USERID");
        // If USERID is absent, string concatenation logs it as "null".
        LOGGER.log(Level.INFO, servletName + "  " + userId + DO_POST);
    }

    /**
     * Is this a page display request after validation errors occured.
     *
     * @param request ServletRequest with data in REDISPLAY_PAGE_WITH_ERRORS
     * @return TRUE if the request attribute REDISPLAY_PAGE_WITH_ERRORS is "YES"
     */
    public static boolean redisplayPageWithErrors(HttpServletRequest request) {
        // The attribute must be a String, or the cast throws ClassCastException. The match is
        // exact and case-sensitive, so "yes" counts as false.
        String redisplayPageWithErrors = (String) request.getAttribute("REDISPLAY_PAGE_WITH_ERRORS");
        if ((redisplayPageWithErrors != null) && redisplayPageWithErrors.equals("YES")) {
            return true;
        }
        return false;
    }

    /**
     * Verify the system has been initialized and booted successfully
     * @param request HTTP request object
     * @param response HTTP response object
     * @return TRUE is system booted successfully
     * @exception ServletException
     * @exception IOException
     */
    protected boolean verifySystem(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        boolean systemBootSuccess = InitializerServletContextListener.getSystemBootSuccessFlag();

        // When boot failed, the error page is already forwarded, so callers must stop when this
        // returns false.
        if (!systemBootSuccess) {
            APException apex = new APException(getExceptionMessage(request, "message.ApplicationUnavailable"));
            LOGGER.severe(apex.getMessage());
            displayApplicationErrorPage(request, response, apex, LOGIN_URL);
            return false;
        }
        return true;
    }

    protected void forwardNextPage(HttpServletRequest request, HttpServletResponse response, String nextPage)
        throws ServletException, IOException {
        forwardNextPage(this.getServletContext(), request, response, nextPage);
    }

    /**
     * Forwards the request to the given next page.
     *
     * @param context servlet context (unused)
     * @param request HTTP request object
     * @param response HTTP response object
     * @param nextPage next page URL
     * @exception ServletException
     * @exception IOException
     */
    public static void forwardNextPage(ServletContext context, HttpServletRequest request, HttpServletResponse response,
            String nextPage) throws ServletException, IOException {
        setHTTPResponseFields(response);
        // Make sure nextPage contains a slash
        String myNextPage = nextPage;
        // A slash is prepended only when the name has none at all. "home.jsp" becomes "/home.jsp",
        // while "pages/home.jsp" is left as is. A null nextPage throws NullPointerException.
        if (myNextPage.indexOf('/') == -1) {
            myNextPage = "/" + myNextPage;
        }
        RequestDispatcher dispatcher = request.getRequestDispatcher(myNextPage);
        dispatcher.forward(request, response);
    }

    public static ISecurityProfileManager getSecurityProfileManager(){
        return SecurityProfileManager.get();
    }
}
