package com.quatator.security.profile.builtin;

import com.quatator.base64.Base64;
import com.quatator.connect.conversion.shared.URLHandler;
import com.quatator.connect.security.AuthenticationException;
import com.quatator.connect.security.UserCredentials;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.http.HttpRequestHelper;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.rest.IResourceConstants;
import com.quatator.security.credentials.CookieAgent;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.APSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This security profile manager looks for standard input parameters
 * "USERID" and "PASSWORD". It also persists client authentication
 * state via the {@link CookieAgent}
 *
 */
public abstract class PortalSecurityProfileManager extends SecurityProfileManager {
    private static final String USERID = "USERID"; //$NON-NLS-1$
    private static final String CONVERSION_GUID_TAG_NAME = "ConversionGUID"; //$NON-NLS-1$
    private static final String AUTHORIZATION = "Authorization"; //$NON-NLS-1$

    /**
     * BASIC applies when an Authorization header is present; CUSTOM applies otherwise.
     */
    public enum AuthType {
        CUSTOM, BASIC
    }

    /**
     * Cookies are removed before the session is touched. Session cleanup failures are logged and
     * swallowed, so logout never propagates an APException.
     */
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        try {
            CookieAgent.get().removeCookies(request, response);
            APSession apSession = APSession.getExistingSession(request, false);
            if (apSession != null) {
                apSession.cleanupSessionValues(false);
                apSession.invalidate();
            }
        } catch (APException notThatRelevant) {
            ExceptionLogger.log(notThatRelevant, this.getClass(), "logout"); //$NON-NLS-1$
        }
    }

    /**
     * Retrieve AgencyConnect login information
     *
     * @param request the http servlet request
     * @return {@link UserCredentials} an non-empty object, or null when none were provided
     * @throws SecurityException
     */
    protected UserCredentials getAgencyConnectUserCredentials(HttpServletRequest request) throws SecurityException {
        try {
            UserCredentials acUserCredentials = URLHandler.decryptUserCredentials(request);

            // It makes more sense to return null instead of an empty/invalid object
            // so that the rest of the pipeline can safely check if the credentials were provided
            if (acUserCredentials.isEmpty()) {
                return null;
            }

            return acUserCredentials;
        } catch (AuthenticationException authException) {
            // An AgencyConnect decryption failure surfaces as a SecurityException rather than as
            // missing credentials.
            throw new SecurityException(authException);
        } catch (IllegalStateException notEncrypted) {
            // a USERINFO value that does not decrypt: the sign-in is refused
            throw new AuthenticationFailedException("The user information cannot be read.", notEncrypted);
        }
    }

    /**
     * Verifies whether a new session is required for the incoming <code>request</code> and
     * <code>existingSession</code> combination.
     *
     * @param request The extant <code>servletRequest</code> which may or may not be an AgencyPortal session. A new session
     *        may need to be established if the <code>servletRequest</code> does not have
     *        an extant session and requires one.
     * @param existingSession a {@link HttpSession} from which we can compare whether
     *        the current user is not equal to the input user.
     *
     * @return true if a new session is needed and false otherwise
     *
     * @throws SecurityException thrown if an access error occurs
     */
    protected boolean requiresNewSession(HttpServletRequest request, HttpSession existingSession) throws SecurityException {
        String servletPath = HttpRequestHelper.getNormalizedServletPath(request);
        // Tested first, so REST calls keep their session even when the request names a different
        // user.
        if (servletPath.startsWith(IResourceConstants.API_PATH)) {
            // REST endpoints never require a new session
            return false;
        } else if (existingSession != null) {

            ISecurityProfile securityProfile = acquire(existingSession);
            if (securityProfile != null) {
                // If the request carries no subject, the existing session is kept as it is.
                ISubject unauthenticatedSubject = internalReadSubject(request);
                if (unauthenticatedSubject != null) {
                    // Are we dealing with a different subject
                    ISubject authenticatedSubject = securityProfile.getSubject();
                    // A profile without a subject also counts as a mismatch. The old session is
                    // invalidated before returning true, so recoverSession obtains a fresh one.
                    if (authenticatedSubject == null || authenticatedSubject.getLoginId().equals(unauthenticatedSubject.getLoginId()) == false) {
                        // new user from request doesn't equal current subject, require new session.
                        existingSession.invalidate();
                        return true;
                    }
                }
            }
        } else {
            // if there is no existing session and a conversionGuid is present, always require a new session
            if (StringUtilities.isEmpty(request.getParameter(PortalSecurityProfileManager.CONVERSION_GUID_TAG_NAME)) == false) {
                return true;
            }
        }
        // This is also reached when the existing session has no security profile; that session is
        // kept.
        return false;

    }

    public HttpSession recoverSession(HttpServletRequest request, HttpSession existingSession) throws SecurityException {
        if (requiresNewSession(request, existingSession)) {
            // Either no session existed or the old one was invalidated in requiresNewSession, so
            // this yields a new session.
            return request.getSession(true);
        }
        return existingSession;
    }

    /**
     * @param request current request containing USERID and PASSWORD values
     * @return {@link ISubject}, or null when values are incomplete
     * @throws SecurityException
     */
    protected ISubject buildSubjectFromCustomAuthentication(HttpServletRequest request) throws SecurityException {
        String loginId = request.getParameter(PortalSecurityProfileManager.USERID);
        String password = request.getParameter("PASSWORD"); //$NON-NLS-1$
        String newpassword = request.getParameter("NEW_PASSWORD"); //$NON-NLS-1$

        // USERID and PASSWORD are both required; NEW_PASSWORD is optional. Values are trimmed, so
        // " alice " and "alice" give the same login id.
        if (!BaseValidator.checkIsEmpty(loginId)
                && !BaseValidator.checkIsEmpty(password)) {
            loginId = loginId.trim();
            password = password.trim();
            // Guarded because NEW_PASSWORD may be absent, and trim is only called on a non-empty
            // value.
            if (!StringUtilities.isEmpty(newpassword)) {
                newpassword = newpassword.trim();
            }
            ISubject subject = createUnauthenticatedSubject(loginId, password);
            // new password is not empty, so user is trying to create a new password.
            if (!BaseValidator.checkIsEmpty(newpassword)) {
                // The new password travels with the subject as a credential value, for the
                // authentication step to act on.
                CredentialsAgent.get().setCredentialValue(subject, "new_epassword", newpassword); //$NON-NLS-1$
            }
            return subject;
        } else {
            return null;
        }
    }

    /**
     * Builds Subject from BASIC HTTP Authentication header (see RFC 2617).
     *
     * @param request current request containing Authorization Basic header
     * @return {@link ISubject}, or null when values are incomplete
     * @throws SecurityException
     */
    protected ISubject buildSubjectFromBasicAuthentication(HttpServletRequest request) throws SecurityException {
        String basicAuthentication = getBasicAuthenticationHeaderValue(request);
        // Only a leading "Basic" scheme token is stripped. A header without it is decoded whole.
        int indexOfUserIdColonPassword = basicAuthentication.indexOf("Basic"); //$NON-NLS-1$

        if (indexOfUserIdColonPassword == 0) {
            indexOfUserIdColonPassword = "Basic".length(); //$NON-NLS-1$
            basicAuthentication = basicAuthentication.substring(indexOfUserIdColonPassword);
        }
        // The bytes are decoded with the platform default charset.
        String decodedBasicAuthentication = new String(Base64.decode(basicAuthentication));

        // Split USER:PASSWORD
        char separatorColon = ':';

        // The split is at the first colon, so the password may itself contain colons. For example,
        // "user:pa:ss" gives login "user" and password "pa:ss". A value with no colon yields no
        // subject.
        indexOfUserIdColonPassword = decodedBasicAuthentication.indexOf(separatorColon);

        if (indexOfUserIdColonPassword == -1) {
            return null;
        } else {
            String unencryptedPassword;
            String loginId = decodedBasicAuthentication.substring(0, indexOfUserIdColonPassword);
            unencryptedPassword = decodedBasicAuthentication.substring(indexOfUserIdColonPassword + 1);
            return createUnauthenticatedSubject(loginId, unencryptedPassword);
        }
    }

    /**
     * Returns the BASIC Authentication header value.
     *
     * @param request current request containing Authorization Basic header
     * @return Authentication Basic header value
     */
    private static String getBasicAuthenticationHeaderValue(HttpServletRequest request) {
        String basicAuthentication = request.getHeader(AUTHORIZATION);
        if (StringUtilities.isEmpty(basicAuthentication)) {
            // Falls back to the lowercase header name when the standard name returns nothing.
            basicAuthentication = request.getHeader(AUTHORIZATION.toLowerCase());
        }
        return basicAuthentication;
    }

    /**
     * Returns authentication type that applies to this request.
     *
     * @param request current request from which the authorization method is determined.
     * @return authentication type that applies to this request.
     */
    public AuthType getRequestAuthType(HttpServletRequest request) {
        // Any non-empty Authorization header selects BASIC, whatever scheme it names.
        return (StringUtilities.isEmpty(getBasicAuthenticationHeaderValue(request)) ? AuthType.CUSTOM : AuthType.BASIC);
    }

    /**
     * Returns whether there is a subject in the current request and returns is
     * it. It is the responsibility of the caller to handle <code>null</code>
     * value.
     *
     * @param request current request containing USERID and PASSWORD values
     * @return <code>null</code> or person information
     * @throws SecurityException in case of security related problems
     */
    protected ISubject internalReadSubject(HttpServletRequest request) throws SecurityException {

        // Sources are tried in a fixed order: the cookie, then AgencyConnect credentials, then the
        // Authorization header or the USERID/PASSWORD parameters. The first that yields a subject
        // wins.
        ISubject subject = CookieAgent.get().build(request);
        if (subject == null) {
            UserCredentials agencyConnectUserCredentials = getAgencyConnectUserCredentials(request);
            if (agencyConnectUserCredentials != null) {
                subject = agencyConnectUserCredentials.createSubject();
            } else {

                AuthType authType = getRequestAuthType(request);
                if (AuthType.CUSTOM.equals(authType)) {
                    subject = buildSubjectFromCustomAuthentication(request);
                } else if (AuthType.BASIC.equals(authType)) {
                    subject = buildSubjectFromBasicAuthentication(request);
                }
            }
        }

        return subject;
    }

    public ISubject readSubject(HttpServletRequest request) throws SecurityException {
        ISubject subject = internalReadSubject(request);
        // Unlike internalReadSubject, a missing subject here is an authentication failure, with
        // the message localized for the request's locale.
        if (subject == null) {
            throw new AuthenticationFailedException(ResourceBundleManager.get().getExceptionText("message.Security.MissingUserCredentials", //$NON-NLS-1$
                    LocaleFactory.get().acquireLocale(request)));
        }
        return subject;
    }

    public ISubject login(ISubject subject, HttpServletRequest request, HttpServletResponse response) throws SecurityException {
        ISecurityProvider securityProvider = getSecurityProvider();
        ISubject authenticatedSubject = this.authenticateSubject(securityProvider, subject, request);
        // The cookie is written only after authenticateSubject returns. If authentication throws,
        // no cookie is persisted.
        CookieAgent.get().persist(authenticatedSubject, request, response);
        return authenticatedSubject;
    }

    /**
     * This is a template method for this security security profile manager specialization. Use this method to
     * perform any custom authentication processing.
     *
     * @param securityProvider implementation of {@link ISecurityProvider}
     * @param unauthenticatedSubject an unauthenticated subject
     * @param request the http servlet request
     * @return {@link ISubject} implementation
     * @throws SecurityException in case of security related problems
     */
    protected abstract ISubject authenticateSubject(ISecurityProvider securityProvider, ISubject unauthenticatedSubject,
            HttpServletRequest request) throws SecurityException;

    public boolean hasSubject(HttpServletRequest request) throws SecurityException {
        ISubject subject = internalReadSubject(request);
        if (subject != null) {
            return true;
        }

        // A non-blank USERID counts as a subject even when no subject could be built, for example
        // when PASSWORD is missing.
        if (StringUtilities.isEmptyOnTrim(request.getParameter(PortalSecurityProfileManager.USERID))) {
            return false;
        }

        return true;
    }

    public boolean hasCredentials(HttpServletRequest request) throws SecurityException {
        // credentials come either from the cookie or from AgencyConnect
        return CookieAgent.get().build(request) != null
                || getAgencyConnectUserCredentials(request) != null;
    }
}
