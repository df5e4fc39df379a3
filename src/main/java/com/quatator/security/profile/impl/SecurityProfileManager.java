package com.quatator.security.profile.impl;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.security.csrf.CSRFHelper;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base of the profile managers. The manager is the class named by "security.profile_manager"
 * (default {@code DatabaseSecurityProfileManager}); the provider the class named by
 * "security.provider" (default {@code DatabaseSecurityProvider}); profiles are of the class named
 * by "security.profile_class" (default {@code PortalSecurityProfile}).
 */
public abstract class SecurityProfileManager implements ISecurityProfileManager {

	/** The session attribute holding the profile. */
	public static final String PROFILE_ATTRIBUTE = "LOGON_PROFILE";

	/** The session attribute holding the login id of the signed in user. */
	public static final String USERID_ATTRIBUTE = "USERID";

	private static volatile ISecurityProfileManager instance;

	private volatile ISecurityProvider securityProvider;

	/** @return the profile manager of the application */
	public static ISecurityProfileManager get() {
		if (instance == null) {
			synchronized (SecurityProfileManager.class) {
				if (instance == null) {
					try {
						instance = (ISecurityProfileManager) GenericFactory.create("security.profile_manager",
								"com.quatator.security.profile.builtin.DatabaseSecurityProfileManager");
					} catch (APException apException) {
						throw new IllegalStateException("Unable to create the security profile manager", apException);
					}
				}
			}
		}
		return instance;
	}

	/** {@inheritDoc} */
	public ISecurityProvider getSecurityProvider() {
		if (securityProvider == null) {
			synchronized (this) {
				if (securityProvider == null) {
					try {
						securityProvider = (ISecurityProvider) GenericFactory.create("security.provider",
								"com.quatator.security.provider.DatabaseSecurityProvider");
					} catch (APException apException) {
						throw new IllegalStateException("Unable to create the security provider", apException);
					}
				}
			}
		}
		return securityProvider;
	}

	/** {@inheritDoc} */
	public ISecurityProfile acquire(HttpSession session) {
		return session != null ? (ISecurityProfile) session.getAttribute(PROFILE_ATTRIBUTE) : null;
	}

	/** {@inheritDoc} */
	public ISecurityProfile acquire() {
		LoggingContext context = LoggingContextStore.getLoggingContext();
		return context != null && context.getRequest() != null ? acquire(context.getRequest().getSession(false)) : null;
	}

	/** {@inheritDoc} */
	public ISecurityProfile acquire(HttpServletRequest request, HttpServletResponse response) throws SecurityException {
		HttpSession session = recoverSession(request, request.getSession(false));
		ISecurityProfile profile = acquire(session);
		if (profile == null) {
			if (!hasSubject(request)) {
				return null;
			}
			ISubject candidate = readSubject(request);
			ISubject subject = login(candidate, request, response);
			profile = buildProfile(subject);
			if (session != null) {
				request.changeSessionId();
			} else {
				session = request.getSession(true);
			}
			persist(profile, session);
			CSRFHelper.install(session);
			if (!candidate.isAuthenticated()) {
				// signed in by the credentials the request carries (not by the sign-in cookie, which a
				// forged cross-site request carries as well): this request needs no CSRF token
				request.setAttribute(SecurityProfile.SIGNED_IN_BY_REQUEST, Boolean.TRUE);
			}
		}
		profile.initialize(request, response);
		return profile;
	}

	/** {@inheritDoc} */
	public void persist(ISecurityProfile securityProfile, HttpSession session) {
		session.setAttribute(PROFILE_ATTRIBUTE, securityProfile);
		session.setAttribute(USERID_ATTRIBUTE, securityProfile.getSubject().getLoginId());
	}

	/** {@inheritDoc} */
	public ISecurityProfile buildProfile(ISubject subject) throws SecurityException {
		if (!subject.isAuthenticated()) {
			throw new SecurityException("A profile can only be built for an authenticated subject");
		}
		ISecurityProvider provider = getSecurityProvider();
		SecurityProfile profile;
		try {
			profile = (SecurityProfile) GenericFactory.create("security.profile_class",
					"com.quatator.security.profile.builtin.PortalSecurityProfile");
		} catch (APException apException) {
			throw SecurityException.createSecurityException(apException);
		}
		profile.populate(subject, provider.getUserGroups(subject.getId()), provider.getRoles(subject.getId()));
		return profile;
	}

	/**
	 * @param loginId the login id
	 * @param password the plain password
	 * @return a subject to be signed in
	 */
	protected ISubject createUnauthenticatedSubject(String loginId, String password) {
		return SecurityModelFactory.get().createSubject(loginId, password);
	}
}
