package com.quatator.integration;

import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Provides the capability to invoke entry-points of an external (peer) application from this
 * application by dispatching the current request into the peer application's servlet context.
 * 
 */
public class ApplicationIntegrator {
    private static Logger logger = LoggingManager
            .getLogger(ApplicationIntegrator.class.getPackage().getName());

    /**
     * Static fields initialise in textual order: logger and appProps must stay above myAppRoot,
     * whose initialiser calls getAppProperty and uses both.
     */
    private static AppProperties appProps = AppProperties.getAppProperties();

    // Settings, constants, and properties
    private static final String INTEGRATION_APPLICATION_ROOT = "INTEGRATION_APPLICATION_ROOT";

    private static final String INTEGRATION_APPLICATION_LOGON = "INTEGRATION_APPLICATION_LOGON";

    private static final String INTEGRATION_APPLICATION_PING_SESSION = 
            "INTEGRATION_APPLICATION_PING_SESSION";

    private static final String INTEGRATION_APPLICATION_CLEAN_SESSION = 
            "INTEGRATION_APPLICATION_CLEAN_SESSION";

    private static final String INTEGRATION_APPLICATION_LOGOFF = "INTEGRATION_APPLICATION_LOGOFF";

    private static final String LOGON_PROFILE = "LOGON_PROFILE";

    private static final String REQUEST_TYPE = "REQUEST_TYPE";

    private static final String LOGON_REQUEST_TYPE = "LOGON";

    private static final String PING_SESSION_REQUEST_TYPE = "PING_SESSION";
    
    private static final String CLEAN_SESSION_REQUEST_TYPE = "CLEAN_SESSION";

    private static final String LOGOFF_REQUEST_TYPE = "LOGOFF";

    private static final String APPLICATION_INTEGRATION_MODE = "APPLICATION_INTEGRATION_MODE";

    private static final String TRUE = "TRUE";

    private static final String STATUS_CODE = "STATUS_CODE";

    // Values extracted from application property file
    private static String myAppRoot = getAppProperty(INTEGRATION_APPLICATION_ROOT, false);

    /**
     * Returns true if this property configuration has a defined (by name configuration) integration
     * partner
     * 
     * @return true if this is an ApplicationIntegrator-compliant configured application
     */
    public static boolean hasIntegrationPartner() {
        // The root is read once, at class load, so property changes after that are not seen here.
        // A missing or empty root both mean no partner.
        return getApplicationRoot() != null;
    }

    /**
     * Get the application root property. This value is null if this property is not defined.
     * 
     * @return the application root
     */
    public static String getApplicationRoot() {
        return myAppRoot;
    }

    /**
     * 
     * Returns null if the property is empty, or if it is missing and may be ignored.
     * 
     * @param propName
     *            property literal
     * @param throwExceptionIfMissing
     *            if true, a RuntimeException will be thrown if the property is missing.
     * @return
     *         the stored property
     * @throws RuntimeException
     */
    private static String getAppProperty(String propName, boolean throwExceptionIfMissing) {
        String appItem = appProps.getStringProperty(propName, "default");
        // The code treats the value "default" as a missing property. An empty value is not an
        // error and also yields null.
        if (appItem.equals("default")) {
            String errMsg = "Missing " + propName + " from application properties.";
            if (throwExceptionIfMissing) {
                logger.severe(errMsg);
                throw new RuntimeException(errMsg);
            } else {
                logger.info(errMsg);
                return null;
            }
        } else if (appItem.length() == 0) {
            return null;
        } else {
            return appItem;
        }
    }

    /**
     * Perform direct invocation into peer application's servlet (controller).
     * 
     * @param servletContext
     *            this applications servlet context (used to derive peer application)
     * @param request
     *            the current http servlet request
     * @param response
     *            the current http servlet response
     * @param servletPath
     *            the path which will be directed to
     * @throws APException
     */
    public static void invoke(ServletContext servletContext, HttpServletRequest request,
            HttpServletResponse response, String servletPath) throws APException {
        // This is looked up outside the try, so a missing context or dispatcher surfaces as an
        // unwrapped RuntimeException, before the mode attribute is set.
        RequestDispatcher dispatcher = getRequestDispatcher(servletContext, servletPath);
        try {
            // Lets code in the peer detect through isApplicationIntegrationMode that it was
            // reached by this dispatch. The attribute stays on the shared request after include
            // returns.
            request.setAttribute(APPLICATION_INTEGRATION_MODE, TRUE);
            // include returns control here once the peer has run, so the peer's results (status
            // code, request attributes) can be read afterwards.
            dispatcher.include(request, response);
        } catch (ServletException servletEx) {
            // Any ServletException is handled here, not just AppIntegrationException, because the
            // status code is read from the message text rather than from the exception type.
            handleServletException(servletEx, request);
        } catch (Exception ex) {
            logger.severe("An exception was thrown in trying while trying to invoke "
                    + getApplicationRoot() + servletPath + " on peer application. Msg: '"
                    + ex.getMessage() + "'");
            // No status code is stored for these failures, so getStatusCode(request) still returns
            // 0 or the last value set.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Issue logon request to peer application. This object is used because it also implements
     * serializable.
     * 
     * @param servletContext
     *            this applications servlet context (used to derive peer application)
     * @param request
     *            the current http servlet request
     * @param response
     *            the current http servlet response
     * @param logonProfileExchange
     *            the logon object to be exchanged
     * @throws APException
     */
    public static void logon(ServletContext servletContext, HttpServletRequest request,
            HttpServletResponse response, LogonProfileExchange logonProfileExchange)
            throws APException {
        
        final String appRoot = getApplicationRoot();
        if (appRoot == null) {
            // With no partner configured every request type is a silent no-op.
            return;
        }
        logger.info("Issuing logon request to " + appRoot);

        // The peer reads this through getLogonProfileExchange, which returns a serialized copy
        // rather than this instance.
        request.setAttribute(LOGON_PROFILE, logonProfileExchange);
        request.setAttribute(REQUEST_TYPE, LOGON_REQUEST_TYPE);

        // The logon path property is required: if it is missing this throws RuntimeException,
        // after the two attributes above are already on the request.
        invoke(servletContext, request, response, getAppProperty(INTEGRATION_APPLICATION_LOGON,
                true));
    }

    /**
     * Handles the ServletException returned from the peer application
     * 
     * @param servletException
     * @param request
     * @throws APException
     */
    private static void handleServletException(ServletException servletException,
            HttpServletRequest request) throws APException {
        // Yields 0 when the message has no marker, the same value getStatusCode(request) returns
        // when nothing was stored.
        int statusCode = AppIntegrationException.getStatusCode(servletException);
        setStatusCode(request, statusCode);
        throw new APException(servletException.getMessage());
    }

    /**
     * Issue logoff request to peer application
     * 
     * @param servletContext
     *            this applications servlet context (used to derive peer application)
     * @param request
     *            the current http servlet request
     * @param response
     *            the current http servlet response
     * @throws APException
     */
    public static void logoff(ServletContext servletContext, HttpServletRequest request,
            HttpServletResponse response) throws APException {
        
        final String appRoot = getApplicationRoot();
        if (appRoot == null) {
            return;
        }
        logger.info("Issuing logoff request to " + appRoot);

        // The request type is set before invoking so the peer can branch on isLogoffRequest.
        request.setAttribute(REQUEST_TYPE, LOGOFF_REQUEST_TYPE);

        invoke(servletContext, request, response, getAppProperty(INTEGRATION_APPLICATION_LOGOFF,
                true));
    }

    /**
     * Issue ping session request to peer application
     * 
     * @param servletContext
     *            this applications servlet context (used to derive peer application)
     * @param request
     *            the current http servlet request
     * @param response
     *            the current http servlet response
     * @throws APException
     */
    public static void pingSession(ServletContext servletContext, HttpServletRequest request,
            HttpServletResponse response) throws APException {
        
        final String appRoot = getApplicationRoot();
        if (appRoot == null) {
            return;
        }
        logger.info("Issuing ping session request to " + appRoot);

        // The peer can test this with isPingRequest.
        request.setAttribute(REQUEST_TYPE, PING_SESSION_REQUEST_TYPE);

        invoke(servletContext, request, response, getAppProperty(
                INTEGRATION_APPLICATION_PING_SESSION, true));
    }

    /**
     * Issue clean session request to peer application
     * 
     * @param servletContext
     *            this applications servlet context (used to derive peer application)
     * @param request
     *            the current http servlet request
     * @param response
     *            the current http servlet response
     * @throws APException
     */
    public static void cleanSession(ServletContext servletContext, HttpServletRequest request,
            HttpServletResponse response) throws APException {
        
        final String appRoot = getApplicationRoot();
        if (appRoot == null) {
            return;
        }
        logger.info("Issuing clean session request to " + appRoot);

        // No isXxxRequest helper checks this type; the peer can call getAttribute with
        // REQUEST_TYPE to compare it with CLEAN_SESSION.
        request.setAttribute(REQUEST_TYPE, CLEAN_SESSION_REQUEST_TYPE);

        invoke(servletContext, request, response, getAppProperty(
                INTEGRATION_APPLICATION_CLEAN_SESSION, true));
    }

    /**
     * Get the servlet context for the peer (integration partner) application. Returns null if the
     * application root has not been defined as a property variable.
     * 
     * @param servletContext
     *            this applications servlet context
     * @return the peer application's servlet context or null if application root not defined
     * @throws RuntimeException
     *             if application root was unable to convert into a servlet context
     */
    private static ServletContext getContext(ServletContext servletContext)
            throws RuntimeException {
 
        String appRoot = getApplicationRoot();
        if (appRoot == null) {
            return null;
        }

        // The root is handed to the container as a context path. getContext may return null, for
        // example when the container restricts cross-context access.
        ServletContext foreignContext = servletContext.getContext(appRoot);
        if (foreignContext == null) {
            String errMsg = "Foreign application context could not be derived from app root: '"
                    + appRoot + "'";
            logger.severe(errMsg);
            throw new RuntimeException(errMsg);
        }
        return foreignContext;
    }

    /**
     * Derives a request dispatcher from a context to the peer (integration partner) application.
     * 
     * @param servletContext
     *            this applications servlet context (used to derive peer application)
     * @param servletPath
     *            the path which will be directed to
     * @return a request dispatcher into the peer application which is specific to the servlet path
     * @throws RuntimeException
     *             if the peer context or a dispatcher for the servlet path could not be derived
     */
    private static RequestDispatcher getRequestDispatcher(ServletContext servletContext,
            String servletPath) {
        ServletContext foreignContext = getContext(servletContext);
        // The path is resolved against the peer's context root and must begin with "/", or the
        // container may return null.
        RequestDispatcher dispatcher = foreignContext.getRequestDispatcher(servletPath);

        if (dispatcher == null) {
            String errMsg = "A request dispatcher could not be derived from app root for path: '"
                    + servletPath + "'";
            logger.severe(errMsg);
            throw new RuntimeException(errMsg);
        }

        return dispatcher;
    }

    /**
     * Used to determine if application integration mode exists
     * 
     * @param request
     *            the current http servlet request
     * @return true if application integration mode exists
     */
    public static boolean isApplicationIntegrationMode(HttpServletRequest request) {
        String applicationIntegrationMode = (String) request
                .getAttribute(APPLICATION_INTEGRATION_MODE);
        if (applicationIntegrationMode != null) {
            // Only the exact string "TRUE" counts. A non-String value under this name would make
            // the cast above throw ClassCastException.
            return applicationIntegrationMode.equals(TRUE);
        }
        return false;
    }

    /**
     * Used to determine the current request type
     * 
     * @param request
     *            the current http servlet request
     * @return true if this is a logon request as part of the integration process
     */
    public static boolean isLogonRequest(HttpServletRequest request) {
        return isRequestType(request, LOGON_REQUEST_TYPE);
    }

    /**
     * Used to determine the current request type
     * 
     * @param request
     *            the current http servlet request
     * @return true if this is a logoff request as part of the integration process
     */
    public static boolean isLogoffRequest(HttpServletRequest request) {
        return isRequestType(request, LOGOFF_REQUEST_TYPE);
    }

    /**
     * Used to determine the current request type
     * 
     * @param request
     *            the current http servlet request
     * @return true if this is a ping request as part of the integration process
     */
    public static boolean isPingRequest(HttpServletRequest request) {
        return isRequestType(request, PING_SESSION_REQUEST_TYPE);
    }

    /**
     * Used to determine the current request type
     * 
     * @param request
     *            the current http servlet request
     * @param requestType
     *            the request type to be compared with one performed by client
     * 
     * @return true if this is a request of type <code>requestType</code> as part of the integration process
     */
    private static boolean isRequestType(HttpServletRequest request, String requestType) {
        // Returns false when no request type was set, so requests not dispatched by this class
        // match no type.
        String requestTypeValue = (String) request.getAttribute(REQUEST_TYPE);
        if (requestTypeValue != null) {
            return requestTypeValue.equals(requestType);
        }
        return false;
    }

    /**
     * Used to get the logon profile information as supplied using the peer application's servlet
     * context.
     * 
     * @param request
     *            the current http servlet request
     * @return an instance of the logon exchange profile as supplied by the peer application
     * 
     * @throws APException
     */
    public static LogonProfileExchange getLogonProfileExchange(HttpServletRequest request)
            throws APException {
        Object obj = request.getAttribute(LOGON_PROFILE);
        // With no attribute present, null is serialized and read back as null, so this returns
        // null.
        return (LogonProfileExchange) renderPeerObject(obj);
    }

    /**
     * Used to funnel a Java object through serialization to a local object in different classes
     * 
     * @param peerObject
     *            the object to be peered (must be Serializable)
     * @return the object rendered in the local class definition
     * @throws APException
     */
    public static Object renderPeerObject(Object peerObject) throws APException {
        // The round trip turns an instance of the peer's class into one of the class as loaded
        // here, which a direct cast of the peer's object may not accept.
        try {
            ByteArrayOutputStream outputMemoryStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputMemoryStream);
            // Every object reachable from peerObject must be Serializable, otherwise writeObject
            // throws NotSerializableException, which is reported as APException.
            objectOutputStream.writeObject(peerObject);

            ByteArrayInputStream inputMemoryStream = new ByteArrayInputStream(outputMemoryStream
                    .toByteArray());
            ObjectInputStream objectInputStream = new ObjectInputStream(inputMemoryStream);
            // The class must resolve here with a matching serialVersionUID, otherwise this throws
            // InvalidClassException or ClassNotFoundException.
            return objectInputStream.readObject();

        } catch (IOException ex) {
            logger.severe(ex.getMessage());
            throw new APException(ex.getMessage());
        } catch (ClassNotFoundException ex) {
            logger.severe(ex.getMessage());
            throw new APException(ex.getMessage());
        }
    }

    /**
     * Throws a modified servlet exception without a status code.
     * 
     * @param message
     * @throws AppIntegrationException
     */
    public static void throwException(String message) throws AppIntegrationException {
        // Carries no marker, so getStatusCode yields 0 on the calling side.
        throw new AppIntegrationException(message);
    }

    /**
     * Throws a modified servlet exception which includes a status code.
     * 
     * @param message
     * @param statusCode
     *            the application integration status code to be set
     * @throws AppIntegrationException
     */
    public static void throwException(String message, int statusCode)
            throws AppIntegrationException {
        // The peer throws this to pass a status code back through the include;
        // handleServletException copies it to the request.
        throw new AppIntegrationException(message, statusCode);
    }

    /**
     * This status code may be set following a failed integration attempt.
     * 
     * @param request
     * @param statusCode
     */
    private static void setStatusCode(HttpServletRequest request, int statusCode) {
        // Stored as Integer because getStatusCode casts the attribute to Integer.
        request.setAttribute(STATUS_CODE, new Integer(statusCode));
    }

    /**
     * Retrieves an application integration status code. Note: This is not 1 to 1 with HTTP status
     * codes.
     * 
     * @param request
     * @return a status code created by the peer application
     * 
     */
    public static int getStatusCode(HttpServletRequest request) {
        Integer statusCode = (Integer) request.getAttribute(STATUS_CODE);
        // 0 means no code was recorded or the peer's exception carried no marker.
        return statusCode == null ? 0 : statusCode.intValue();
    }
}
