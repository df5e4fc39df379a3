package com.quatator.connect.conversion.distributed.servlets;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessage;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection;
import com.quatator.connect.security.UserCredentials;
import com.quatator.id.Id;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.LocaleStore;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.logging.LoggingManager;
import com.quatator.security.http.SecureFileAttachmentInfo;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.CharacterEncoding;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a starting point class for creating a Connect server files. You may provide server side processing code by
 * overriding method processConversionStep. You will need to have a servlet defined in your application's web.xml file .
 * <p>
 * E.g.
 * 
 * <pre>
 * &lt;servlet&gt;
 *   &lt;servlet-name&gt;[YOUR SERVLET NAME]&lt;/servlet-name&gt;
 *   &lt;servlet-class&gt;[YOUR SERVLET FULLY QUALIFIED CLASS FILE]&lt;/servlet-class&gt;
 * &lt;/servlet&gt;
 * 
 * &lt;servlet-mapping&gt;
 *   &lt;servlet-name&gt;[YOUR SERVLET NAME]&lt;/servlet-name&gt;
 *   &lt;url-pattern&gt;[MAPPING TO THIS SERVLET FROM THE CONVERSION SERVER]&lt;/url-pattern&gt;
 * &lt;/servlet-mapping&gt;
 * </pre>
 * 
 */
public class BaseDistributedConversionStepProcessor {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggingManager.getLogger(BaseDistributedConversionStepProcessor.class
            .getPackage().getName());

    /**
     * Instantiates a new base distributed conversion step processor.
     */
    public BaseDistributedConversionStepProcessor() {
    }

    /**
     * Process.
     * 
     * @param httpRequest
     *            the http request
     * @param httpResponse
     *            the http response
     * @param attachments
     *            the inbound file attachments
     * @return the agency connect conversion step data
     * @throws APException
     *             the AP exception
     */
    public final AgencyConnectConversionStepData process(final HttpServletRequest httpRequest,
            final HttpServletResponse httpResponse, final List<SecureFileAttachmentInfo> attachments) throws APException {

        final String funcName = "process";

        // Time this operation for performance tracking
        final long performanceTranId = PerfObjectCollector.beginTran();
        // The transaction begun here is ended in the finally block, so every exit path, including
        // exceptions, closes it and records this monitor.
        final PerfObject performanceMonitor = PerfObjectCollector.startNew(this.getClass().getName() + '.' + funcName);

        // An earlier servlet may already have parsed the step data and attached it under this
        // attribute. The cast throws ClassCastException if some other object is stored there.
        AgencyConnectConversionStepData stepRequestData = (AgencyConnectConversionStepData)httpRequest.getAttribute("TurnstileStepData");
       
        try {
            
            // The step data may already be attached to the request; otherwise read it from the request body.
            if(stepRequestData == null) {
                // Convert the data over to a Conversion data object
                stepRequestData = new AgencyConnectConversionStepData(httpRequest.getInputStream());
            }
            
            // Attachments are appended, so any already held by attached step data are kept
            // alongside the ones passed in.
            stepRequestData.getInBoundFileAttachments().addAll(attachments);
            
            // Set the encoding to something we can work with.
            httpRequest.setCharacterEncoding(CharacterEncoding.get().getCharacterEncoding());

            // Establish Context Information
            LocaleStore.setLocale(LocaleFactory.get().acquireLocale(httpRequest));

            // The logging context is thread-scoped and may already exist when another servlet
            // passed control to this one. It is only created when absent.
            LoggingContext loggingContext = LoggingContextStore.getLoggingContext();
            if (loggingContext == null) {
                loggingContext = new LoggingContext(httpRequest, httpResponse);
                LoggingContextStore.setLoggingContext(loggingContext);
            }
            else {
                // Compared by reference: only a different request object causes the context to be
                // repointed.
                HttpServletRequest existingRequest = loggingContext.getRequest();
                // Another servlet further up in the chain may have actually called this servlet.
                // Copy the new servlet request and response to the logging context.
                if (existingRequest != httpRequest) {
                    loggingContext.setRequest(httpRequest);
                    loggingContext.setResponse(httpResponse);
                }
            }
            
            // The conversion GUID becomes the transaction id, so log entries from this step can be
            // tied back to the whole conversion.
            loggingContext.setTransactionId(new Id(stepRequestData.getConversionGUID()));

            // Establish Security Profile
            establishSecurityProfile(stepRequestData, httpRequest, httpResponse);
            // The profile may be null when no session, request attribute or credentials supply
            // one. The user id is then left unset on the logging context.
            ISecurityProfile securityProfile = stepRequestData.getSecurityProfile();
            if (securityProfile != null) {
                ISubject subject = securityProfile.getSubject();
                if (subject != null) {
                    loggingContext.setUserId(subject.getLoginId());
                }
            }
            
            //Process the step.
            return processConversionStep(stepRequestData);

        }
        catch (APException aex) {
            // Application exceptions are logged and rethrown unchanged, and I/O failures are
            // wrapped so callers only see APException. Runtime exceptions pass through without
            // being logged here.
            ExceptionLogger.log(aex, this.getClass(), funcName);
            throw aex;
        }
        catch (IOException ioe) {
            ExceptionLogger.log(ioe, this.getClass(), funcName);
            throw new APException(ioe);
        }
        finally {
            // Thread-local state is cleared on every exit so a pooled container thread does not
            // carry this request's state into the next one.
            ThreadLocalStorage.clearAll();

            // Commit the performance data
            performanceMonitor.stop();
            PerfObjectCollector.endTran(performanceTranId);

        }

    }

    /**
     * Establish security profile.
     * 
     * @param stepRequestData
     *            the step request data
     * 
     * @param req
     *            the req
     * @param res
     *            the res
     * @throws SecurityException
     *             the security exception
     */
    protected void establishSecurityProfile(AgencyConnectConversionStepData stepRequestData, final HttpServletRequest req,
            final HttpServletResponse res) throws com.quatator.security.exception.SecurityException {

        // Lookup order is session, then request attribute, then the credentials carried in the
        // step data; the first non-null source wins. getSession(false) does not create a session
        // when none exists.
        final PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".establishSecurityProfile");

        try {
            // First check the session for a security profile
            ISecurityProfile securityProfile = SecurityProfileManager.get().acquire(req.getSession(false));

            // If no security profile in the session, see if one exists in
            // the request
            if (securityProfile == null) {
                securityProfile = (ISecurityProfile) req.getAttribute("SECURITY_PROFILE_ID");
            }

            // If no security profile exists in the session or the request, use the user credentials in the step
            // data to create one.
            if (securityProfile == null) {

                UserCredentials userCredentials = stepRequestData.getUserCredentials();

                // Credentials are expected on the step data. Empty credentials leave the profile
                // null rather than building one.
                if (!userCredentials.isEmpty()) {
                    securityProfile = userCredentials.buildProfile(req, res);
                }

            }
           
            // Always overwrites the profile on the step data, with null when no source supplied
            // one.
            stepRequestData.setSecurityProfile(securityProfile);

        } finally {
            perfObject.stop();
        }
    }

    /**
     * Process conversion step.
     * 
     * @param stepData the step data
     * @return the agency connect conversion step data
     * @throws APException the AP exception
     */
    protected AgencyConnectConversionStepData processConversionStep(AgencyConnectConversionStepData stepData) throws APException {

        String funcName="processConversionStep";

        // Default behaviour is an echo: the input stream becomes the output stream and one
        // informational message is added. Subclasses override this to do real work.
        LOGGER.logp(Level.WARNING, "BaseDistributedConversionStepProcessor", funcName, "This method should be overridden unless you really want an echo service");
        stepData.setOutputStream(stepData.getInputStream());

        AgencyConnectStatusMessageCollection msgs = stepData.getStatusMessageCollections();

        msgs.add("This merely copies the input stream to the output stream as a test", 
                AgencyConnectStatusMessage.SEVERITY_INFORMATIONAL, AgencyConnectStatusMessage.CATEGORY_SYSTEM, stepData.getStepName());

        return stepData;
    }

    /**
     * Sends an error UI response to the caller.
     * 
     * @param httpRequest
     *            the http request
     * @param httpResponse
     *            the http response
     * @param ex
     *            the ex
     * @throws ServletException
     *             the servlet exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Deprecated
    protected void sendErrorUIResponse(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Exception ex) throws ServletException, IOException {

        // Sends HTTP 500 with the exception message as the status text. The response must not
        // already be committed.
        httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());

    }
}
