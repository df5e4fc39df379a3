package com.quatator.servlets.base;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.CharacterEncoding;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

/**
 * FrontServlet is the front end of the processing engine. It should be configured in your ./WEB/web.xml file in
 * both the init-param and the servlet-mapping sections
 *
 *
 */
public class FrontServlet extends HttpServlet {

    private static final long serialVersionUID = 349698208453709391L;
    private static final Logger LOGGER = LoggingManager.getLogger(FrontServlet.class.getPackage().getName());

    /**
     * Service a GET request from a client. Usually through a link
     *
     * @param request
     *            the servlet request
     * @param response
     *            the servlet response
     *
     * @throws ServletException
     *             if a servlet exception occurs
     * @throws IOException
     *             if an I/O exception occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST share one processing path.
        processRequest(request, response);
    }

    /**
     * Service a POST request from a client. Usually through a html form
     *
     * @param request
     *            the servlet request
     * @param response
     *            the servlet response
     *
     * @throws ServletException
     *             if a servlet exception occurs
     * @throws IOException
     *             if an I/O exception occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * This method is called to manage all POST and GET requests form the client.
     *
     * @param request
     *            the servlet request
     * @param response
     *            the servlet response
     *
     * @throws ServletException
     *             if a servlet exception occurs
     * @throws IOException
     *             if an I/O exception occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Stays null if command creation fails, so finally tears down only a command that exists.
        APCommand apCommand = null;

        // if we are really doing uploads of files in form, then the content type
        // is 'multipart/form-data' if it isn't, then it is might be blank or 'application/x-www-form-urlencoded'
        String contentType = request.getContentType();

        // Declared before the try so finally can end the transaction. It keeps -1 if beginTran
        // itself throws.
        long performanceTranId = -1;
        try {
            performanceTranId = PerfObjectCollector.beginTran();
            PerfObject perfObject = PerfObjectCollector.startNew("FrontServlet.getCommandClass");

            // This will cause the JVM to start using the application specifed encoding rather then the default system.
            request.setCharacterEncoding(CharacterEncoding.get().getCharacterEncoding());

            // The character encoding must be set before this call, because the servlet API ignores
            // it once the request body or parameters have been read. A null or empty content type
            // counts as not multipart.
            apCommand = getCommandClass(request, contentType != null && !StringUtilities.isEmpty(contentType)
                && contentType.startsWith("multipart/form-data"));

            perfObject.stop();
            String derivedClassName = apCommand.getClass().getName();
            // One timer is reused to measure lookup, then init, then process, each under its own
            // name.
            perfObject.restart(derivedClassName + ".init");

            apCommand.init(getServletContext(), request, response);
            perfObject.stop();
            perfObject.restart(derivedClassName + ".process('" + apCommand.getPageName() + "')");
            apCommand.process();
        } catch (APException | RuntimeException exception) {
            ExceptionLogger.log(exception, getClass(), "process");
            this.displayNavigationErrorPage(request, response, exception);
            return;
        } finally {
            // Runs after success and after failure. The performance transaction is always ended
            // after it.
            if (apCommand != null) {
                apCommand.tearDown();
            }

            PerfObjectCollector.endTran(performanceTranId);
        }
    }

    /**
     * Prints all the request parameters
     *
     * @param request
     *            the servlet request
     */
    public void printRequestParameters(HttpServletRequest request) {
        APBaseServlet.printRequestParameters(request);
    }

    /**
     * Returns the command class to process the request.
     *
     * @param request
     *            the servlet request
     * @param multiPartFormDataSituation
     *            true if this is a file upload situation
     * @returns APCommand the command class that was instantiated.
     */
    private APCommand getCommandClass(HttpServletRequest request, boolean multiPartFormDataSituation) throws APException {
        RequestHelper requestHelper = new RequestHelper(request, multiPartFormDataSituation);
        return getCommandClass(requestHelper);
    }

    /**
     * Returns the command class to process the request.
     *
     * @param requestHelper
     *            the request helper instance
     * @returns APCommand the command class that was instantiated.
     */
    public static APCommand getCommandClass(RequestHelper requestHelper) throws APException {

        try {
            // Parsing failures, IOException or FileUploadException, are wrapped so callers deal
            // only with APException.
            requestHelper.determineCommandClassName();
        } catch (IOException e) {
            throw APException.create(e);
        } catch (FileUploadException e) {
            throw APException.create(e);
        }

        String fullyQualifiedClassName = requestHelper.getCommandClassName();
        // A property whose key is the resolved class name replaces that class. The default is the
        // name itself, so without such a property nothing changes. Example: "a.B=c.D" creates c.D.
        String substituteQualifiedClassName = AppProperties.getAppProperties().getStringProperty(fullyQualifiedClassName,
            fullyQualifiedClassName);
        if (!substituteQualifiedClassName.equals(fullyQualifiedClassName)) {
            LOGGER.finer("Found a substitution command class: " + substituteQualifiedClassName + " for: " + fullyQualifiedClassName);
            fullyQualifiedClassName = substituteQualifiedClassName;
        }

        // first try and instantiate the class using the specified package/name
        // if that does not work, then find the class in the apcmdclass ancestry
        try {
            APCommand apCommand = (APCommand)GenericFactory.create(fullyQualifiedClassName, false);
            LOGGER.finest("Created command class instance: " + fullyQualifiedClassName);
            apCommand.setRequestHelper(requestHelper);
            return apCommand;
        } catch (APException ex) {
            LOGGER.log(Level.FINEST, "Tried and failed creating command class instance: " + fullyQualifiedClassName, ex);

            // try backing out to the root.command.class.name and create an instance of it
            requestHelper.determineBaseAPCommandClassName();
            fullyQualifiedClassName = requestHelper.getCommandClassName();
            try {
                APCommand apCommand = (APCommand)GenericFactory.create(fullyQualifiedClassName, true);
                LOGGER.finest("Created command class instance: " + fullyQualifiedClassName);
                apCommand.setRequestHelper(requestHelper);
                return apCommand;
            } catch (APException apException) {
                LOGGER.log(Level.FINEST, "Tried and failed creating command class instance: " + fullyQualifiedClassName, apException);
                // Carries the first failure's message and the second failure as the cause. As a
                // RuntimeException it is caught by processRequest, which shows the error page.
                throw new IllegalStateException(ex.getMessage() + "  " + fullyQualifiedClassName, apException);
            }
        }
    }

    /**
     * Catches non-recoverable exceptions and shows a nice error page.
     */
    public void displayNavigationErrorPage(HttpServletRequest request, HttpServletResponse response, Exception exception)
        throws ServletException, IOException {
        APBaseServlet.displayApplicationErrorPage(getServletContext(), request, response, exception, null);
    }

}
