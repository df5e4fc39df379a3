package com.quatator.servlets.base;

import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.trandef.intrapage.IntraPageDTRBehaviorManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.APSession;
import com.quatator.webshared.InvalidSessionException;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom2.JDOMException;

/**
 * The class acts as an entry point to handle intra page data requests from the dash. It ensures that there is no control flow
 * that adds any unnecessary data collection or work item validation etc. Only data related to the current section being viewed
 * should be collected in order to provide the most responsive user experience.
 *
 *
 */
public class IntrapageDTRServlet extends APBaseServlet {
    private static final Logger LOGGER = LoggingManager.getLogger(IntrapageDTRServlet.class.getPackage().getName());

    private static final long serialVersionUID = 14356L;

    /*
     * String to use to inform the user that a request on the dash has been received after the session has timed out. Use this to
     * add some experience to the exception that arises when invalid sessions arise in IP DTR scenarios
     */
    private final static String DEFAULT_SESSION_TIMEOUT_RESPONSE = "The session has timed out. You must relogin to the application before continuing. Any pending changes on the current page will not be saved.";

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        IntraPageDTRBehaviorManager intraPageDTRBehaviorManager = null;
        // -1 means beginTran did not run, so finally skips endTran.
        long performanceTranId = -1L;
        try {
            performanceTranId = PerfObjectCollector.beginTran();
            // An InvalidSessionException from here or later is answered with 403 rather than the
            // generic 500.
            APSession session = getExistingSession(request);

            PerfObject perfObject = PerfObjectCollector.startNew(IntrapageDTRServlet.class.getName() + ".doPost");

            // The nested timer covers only the construction of the behavior manager.
            PerfObject nestedPerfObject = PerfObjectCollector.startNew(IntrapageDTRServlet.class.getName() + ".<init>");

            intraPageDTRBehaviorManager = createIntraPageDTRBehaviorManager(request, session, response);

            nestedPerfObject.stop();
            perfObject.restart(IntrapageDTRServlet.class.getName() + ".renderResponse");
            // The content type is set before any output is written.
            setHTTPResponseFields(response, "text/plain");
            intraPageDTRBehaviorManager.renderResponse(response);

            perfObject.stop();
        } catch (InvalidSessionException invalidSessionException) {
            // Handled apart from the generic catch so that a timed-out session gets 403 with a
            // readable message. The finally block still runs after this return.
            renderInvalidSessionResponse(response, invalidSessionException);
            return;
        } catch (Exception exception) {
            // The manager is null here if its construction failed.
            renderExceptionResponse(exception, request, response, intraPageDTRBehaviorManager);
        } finally {
            if (intraPageDTRBehaviorManager != null) {
                intraPageDTRBehaviorManager.tearDown();
            }
            if (performanceTranId != -1) {
                PerfObjectCollector.endTran(performanceTranId);
            }
        }
    }

    /**
     * Instantiates and returns the behavior manager for this servlet
     *
     * @param request
     *            the servlets request
     * @param session
     * @param response
     * @return an instance of the behavior manager
     * @throws JDOMException
     * @throws IOException
     * @throws APException
     */
    protected IntraPageDTRBehaviorManager createIntraPageDTRBehaviorManager(HttpServletRequest request, APSession session,
        HttpServletResponse response) throws JDOMException, IOException, APException {
        // Override point for supplying another behavior manager.
        return new IntraPageDTRBehaviorManager(request, session, response);
    }

    /**
     * Gives the ability to take any action needed after an exception arises
     *
     * @param exception
     *            the exception that arose
     * @param request
     *            the servlet request
     * @param response
     *            the servlet response
     * @param intraPageDTRBehaviorManager
     *            the instance of the processing manager.
     * @throws ServletException
     * @throws IOException
     */
    protected void renderExceptionResponse(Exception exception, HttpServletRequest request, HttpServletResponse response,
        IntraPageDTRBehaviorManager intraPageDTRBehaviorManager) throws ServletException, IOException {
        // Fully qualified so the name is not taken as java.lang.SecurityException. For this case
        // the session is invalidated and no error status is sent here.
        if (exception instanceof com.quatator.security.exception.SecurityException) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                LOGGER.warning("Invalidating session in reaction to security exception");
                session.invalidate();
            }
        } else {
            // Any other exception is considered to be unrecoverable. Log it and send a generic error message to the browser.
            ExceptionLogger.log(exception, IntrapageDTRServlet.class, "renderExceptionResponse");
            String exceptionMsg = ResourceBundleManager.get().getExceptionText("message.UnrecoverableExceptionRaised");
            // Every other exception gets a 500 with localized text.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exceptionMsg);
        }
    }

    /**
     * Method to render action when invalid session exception arises when during an intra page dtr call.
     *
     * @param response
     *            the servlet response
     * @param invalidSessionException
     *            the session exception that occurred.
     * @throws ServletException
     *             servlet exception
     * @throws IOException
     *             servlet exception
     */
    protected void renderInvalidSessionResponse(HttpServletResponse response, InvalidSessionException invalidSessionException)
        throws ServletException, IOException {

        ExceptionLogger.log(invalidSessionException, IntrapageDTRServlet.class, "renderInvalidSessionResponse");

        String sessionTimeoutResponseDuringIPDTRCall = AppProperties.getAppProperties().getStringProperty(
            "session_timeout_response_during_ipdtr", DEFAULT_SESSION_TIMEOUT_RESPONSE);

        String exceptionMsg = ResourceBundleManager.get().getExceptionText("message.Security.IPDTR.SessionExpired");
        // The bundle text takes precedence. When it is absent, the
        // "session_timeout_response_during_ipdtr" property is used, then the built-in default.
        if (exceptionMsg == null) {
            exceptionMsg = sessionTimeoutResponseDuringIPDTRCall;
        }
        response.sendError(HttpServletResponse.SC_FORBIDDEN, exceptionMsg);
    }
}
