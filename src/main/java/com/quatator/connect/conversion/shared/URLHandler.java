package com.quatator.connect.conversion.shared;

import com.quatator.base64.Base64;
import com.quatator.connect.logging.ILog;
import com.quatator.connect.logging.LoggerFactory;
import com.quatator.connect.logging.LoggingLevel;
import com.quatator.connect.security.AuthenticationException;
import com.quatator.connect.security.UserCredentials;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.utils.AppProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is responsible for creation and parsing of Uniform Resource Locators
 * (URL) that are returned to the caller. While this class does
 * encapsulate creation of URL itself, it also focuses on creation and parsing
 * of embedded {@code http} GET parameters within those URLs, in particular
 * enabling user credential information to 'ride' along within the URL.
 */
public final class URLHandler {

    // static constants

    /**
     * Framework {@code ILog} proxy for use in this class.
     */
    private static final ILog LOGGER = LoggerFactory.getLogger(URLHandler.class.getPackage().getName());

    /**
     * name of the class.
     */
    private static final String CLASSNAME = URLHandler.class.getName();

    /**
     * The boolean value or configuration of the appendUserCredentialsToReturnURL flag
     * in Application Properties.
     */
    private static final boolean APPEND_USER_CREDENTIALS_TO_RETURN_URL;

    /**
     * True if the user credentials appended to the return url in the
     * createReturnURL method are encrypted, or false if they are simply encoded.
     */
    private static final boolean ENCRYPT_USER_CREDENTIALS;

    /**
     * Redirection URL that wraps the application URL, if configured.
     */
    private static final String REDIRECTOR_URL;

    /**
     * Name of the application property that indicates whether user
     * credentials are appended to the return url.
     */
    private static final String APPEND_USER_CREDENTIALS_TO_RETURN_URL_PROPERTY = "APPEND_USER_CREDENTIALS_TO_RETURN_URL";

    /**
     * Name of the application property that indicates that user credentials
     * in URLs will be encrypted when they are created.
     */
    private static final String ENCRYPT_USER_CREDENTIALS_PROPERTY = "ENCRYPT_USER_CREDENTIALS";

    /**
     * Name of the application property that holds the redirector url.
     */
    private static final String REDIRECTOR_URL_PROPERTY = "REDIRECTOR_URL";
    
    /**
     * HTTP parameter name for encrypted user information.
     */
    private static final String USERINFO = "USERINFO";
    
    /**
     * User id as a param name
     */
    private static final String USERID = "USERID";
    
    /**
     * user password as a param name
     */
    private static final String PASSWORD = "PASSWORD";
    
    
    /**
     * creationtime as a param name
     */
    private static final String CREATIONTIME = "CREATIONTIME";
    
    /**
     * application url param name
     */
    private static final String APP_URL = "APP_URL";
    
    
    
    /**
     * Reads the configuration from the application properties.
     */
	static {
		final AppProperties props;
    	props         = AppProperties.getAppProperties();
		APPEND_USER_CREDENTIALS_TO_RETURN_URL = props.getTrueFalseBooleanProperty(APPEND_USER_CREDENTIALS_TO_RETURN_URL_PROPERTY, false);
		ENCRYPT_USER_CREDENTIALS = props.getTrueFalseBooleanProperty(ENCRYPT_USER_CREDENTIALS_PROPERTY, false);
		REDIRECTOR_URL = props.getStringProperty(REDIRECTOR_URL_PROPERTY, null);
	}
   /**
    * private constructor to prevent instantiation of a URLHandler.
    */
    private URLHandler() {}

    /**
     * Creates a return URL based upon an application url, optionally wrapped
     * in the redirector url and followed by the user credentials.
     *
     * @param applicationURL
     *            url needed by the application to perform its work.
     * @param userCredentials
     *            user credentials including user id and password, if sent by
     *            the client.
     * @param redirectorURLWanted indicates whether {@link #REDIRECTOR_URL} is used to
     * wrap the resulting URL.
     * @return String new URL
     */
    public static String createReturnURL(final String applicationURL,
            final UserCredentials userCredentials,
            final boolean         redirectorURLWanted) {
        final String funcName = "createReturnURL";
        final StringBuffer returnURL;
        returnURL = new StringBuffer(256);
        if (REDIRECTOR_URL != null && redirectorURLWanted) {
            returnURL.append(REDIRECTOR_URL);
            returnURL.append('?');
            returnURL.append(APP_URL);
            returnURL.append('=');
            // The '?' of the application url becomes '&', so its parameters
            // follow as further parameters of the redirector url.
            returnURL.append(applicationURL.replace('?', '&'));
        }
        else {
        	returnURL.append(applicationURL);
        }
        if (APPEND_USER_CREDENTIALS_TO_RETURN_URL) {
            if (userCredentials.isNull()) {
                LOGGER.logp(LoggingLevel.WARNING, CLASSNAME, funcName,
                            "Application property: "
                                    + APPEND_USER_CREDENTIALS_TO_RETURN_URL_PROPERTY
                                    + " set to "
                                    + APPEND_USER_CREDENTIALS_TO_RETURN_URL
                                    + " but no user credentials were sent by client!");
            }
            else {
                String userCredentialPacket = "";
                if (ENCRYPT_USER_CREDENTIALS) {
                    userCredentialPacket = encryptUserCredentials(userCredentials);
                }
                else {
                    userCredentialPacket = encodeUserCredentials(userCredentials);
                }
                returnURL.append(userCredentialPacket);
            }
        }
        return returnURL.toString();
    }

    /**
     * Extract the application url based on the parameters of the given <code>HttpServletRequest</code>.
     * The parameter APP_URL is used as the base url and any other parameters are pieced together to make up the 
     * rest of the url query string.
     * 
     * @param httpRequest the servlet request
     * @throws AgencyConnectException thrown if the {@value #APP_URL} could not be found
     * @return the application url
     */
    public static String extractApplicationURL(HttpServletRequest httpRequest) throws AgencyConnectException {
        
        String baseRedirectURL = httpRequest.getParameter(APP_URL);
        
        if (baseRedirectURL == null) {
            throw new AgencyConnectException("Application url to redirect to could not be found in request");
        }
        
        StringBuffer appURL = new StringBuffer(512);
        appURL.append(baseRedirectURL);
        
        Enumeration<String> paramNames = httpRequest.getParameterNames();
        
        int paramsAdded = 0;
        while (paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            if (!paramName.equals(APP_URL)) {
                String value = httpRequest.getParameter(paramName);
                
                if (paramsAdded == 0) {
                    appURL.append('?');
                } else {
                    appURL.append('&');
                }
                
                try {
                    appURL.append(paramName).append('=').append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                ++paramsAdded;
            }
        }
        
        return appURL.toString();
    }
    
    /**
     * Purpose of this method is to generate a UserCredentials from a servlet
     * request or return an empty one. {@code APPEND_USER_CREDENTIALS_TO_RETURN_URL}
     * governs the behavior of this method: when false an empty record is
     * returned, when true the credentials from the servlet request.
     *
     * @param req
     *            a {@code HttpServletRequest} instance.
     *
     * @return UserCredentials
     *
     * @throws AuthenticationException
     *             if any {@code quatator.security} module specific exception
     *             occurs.
     */
    public static UserCredentials getUserCredentials(final HttpServletRequest req) throws AuthenticationException {
        if (APPEND_USER_CREDENTIALS_TO_RETURN_URL) {
            if (ENCRYPT_USER_CREDENTIALS) {
                return decryptUserCredentials(req);
            }
            else {
                return decodeUserCredentials(req);
            }
        }
        else {
            return new UserCredentials();
        }
    }
    /**
     * Purpose of this method is to generate a UserCredentials from a servlet
     * request by decoding the GET values of USERID, PASSWORD and CREATIONTIME.
     *
     * @param req
     *            contains the user credential parameters
     *
     * @return UserCredentials
     *
     * @throws AuthenticationException
     *             if any {@code quatator.security} module specific exception
     *             occurs.
     */
    public static UserCredentials decodeUserCredentials(final HttpServletRequest req)
            throws AuthenticationException {
        final UserCredentials userCredentials;
        userCredentials = new UserCredentials();
        String encodedUserId = req.getParameter(USERID);
        userCredentials.setUserId(encodedUserId);
        String base64Password = req.getParameter(PASSWORD);
        if (base64Password != null) {
            // restore '+' characters that arrive as blanks
            userCredentials.setPassword(base64Password.replace(' ', '+'), "base64", null);
        }
        String creationTime = req.getParameter(CREATIONTIME);
        if (creationTime != null) {
            userCredentials.setCreationTime(Long.parseLong(creationTime));
        }
        return userCredentials;
    }
    /**
     * Purpose of this method is to generate a UserCredentials from a servlet
     * request by decrypting a GET value of USERINFO.
     *
     * @param req
     *            contains the USERINFO string
     *
     * @return UserCredentials
     *
     * @throws AuthenticationException
     *             if any {@code quatator.security} module specific exception
     *             occurs.
     */
    public static UserCredentials decryptUserCredentials(final HttpServletRequest req)
            throws AuthenticationException {
        String strEncryptedUserInfo = req.getParameter(USERINFO);
        if (strEncryptedUserInfo == null) {
            return UserCredentials.EMPTY_USER_CREDENTIALS;
        }
        final UserCredentials userCredentials;
        userCredentials = new UserCredentials();

        // restore '+' characters that arrive as blanks
        strEncryptedUserInfo = strEncryptedUserInfo.replace(' ', '+');
        String userInfo = EncryptionHelper.get().decrypt(strEncryptedUserInfo);

        // split the decrypted name=value pairs
        Map<String,String> parameters = URLHandler.generateMapFromURLParameters(userInfo);
        String encodedUserId = parameters.get(USERID);
        userCredentials.setUserId(encodedUserId);
        String base64Password = parameters.get(PASSWORD);
        if (base64Password != null) {
            userCredentials.setPassword(base64Password, "base64", null);
        }
        String creationTime = parameters.get(CREATIONTIME);

        if (creationTime != null) {
            userCredentials.setCreationTime(Long.parseLong(creationTime));
        }

        return userCredentials;
    }
    
    /**
     * Purpose of this method is to encode user credentials in a form that is
     * HTTP GET friendly.
     *
     * @param userCredentials
     *            the user name and password.
     * @return String
     */
    public static String encodeUserCredentials(final UserCredentials userCredentials) {

        final StringBuffer buf = new StringBuffer(64);
        buf.append('&');
        buf.append(USERID);
        buf.append('=');
        buf.append(userCredentials.getUserId());
        buf.append('&');
        buf.append(PASSWORD);
        buf.append('=');
        buf.append(Base64.encodeBytes(userCredentials.getPassword().getBytes()));
        buf.append('&');
        buf.append(CREATIONTIME);
        buf.append('=');
        buf.append(Long.toString(System.currentTimeMillis()));
        return buf.toString();
    }

    /**
     * Purpose of this method is to encrypt user credentials in a form that is
     * HTTP GET friendly.
     *
     * @param userCredentials
     *            the user name and password.
     * @return URL arguments used to append to a hyper-link on the landing page.
     */
    public static String encryptUserCredentials(final UserCredentials userCredentials) {
        final StringBuffer userInfo;
        userInfo = new StringBuffer(128);
        userInfo.append(USERID);
        userInfo.append('=');
        userInfo.append(userCredentials.getUserId());
        userInfo.append(',');
        userInfo.append(PASSWORD);
        userInfo.append('=');
        userInfo.append(Base64.encodeBytes(userCredentials.getPassword().getBytes()));
        userInfo.append(',');
        userInfo.append(CREATIONTIME);
        userInfo.append('=');
        userInfo.append(Long.toString(System.currentTimeMillis()));
        final StringBuffer buf;
        buf = new StringBuffer(128);
        buf.append('&');
        buf.append(USERINFO);
        buf.append('=');
        String encryptedUserCredentials = EncryptionHelper.get().encrypt(userInfo.toString());

        buf.append(encryptedUserCredentials);
        return buf.toString();
    }

    /**
     * Splits a comma separated list of name=value pairs into a map of names
     * and values.
     *
     * @param queryString
     *            contains the name=value pairs. For example,
     *            {@code str=abc,i=1,flt=1.0}.
     * @return Map of <String,String>
     */
    public static Map<String,String> generateMapFromURLParameters(final String queryString) {
        Map<String,String> map;
        map = new HashMap<>();
        StringTokenizer parser = new StringTokenizer(queryString, ",");
        while (parser.hasMoreTokens()) {
            String nameValuePair = parser.nextToken();
            int equalsPos = nameValuePair.indexOf('=');
            String name = nameValuePair.substring(0, equalsPos);
            String value = nameValuePair.substring(equalsPos + 1);
            map.put(name, value);
        }

        return map;
    }

}
