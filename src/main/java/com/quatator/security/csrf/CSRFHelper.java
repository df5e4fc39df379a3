package com.quatator.security.csrf;

import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.security.exception.SuspiciousRequestException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Finds, installs and checks the CSRF guard of a session.
 */
public final class CSRFHelper {

	/** The session attribute holding the guard. */
	static final String SESSION_ATTRIBUTE = ICSRFGuard.class.getName();

	private CSRFHelper() {
	}

	/** @return the guard of the session of the request being served, or null */
	public static ICSRFGuard getCSRFGuard() {
		LoggingContext context = LoggingContextStore.getLoggingContext();
		return context != null && context.getRequest() != null ? getCSRFGuard(context.getRequest()) : null;
	}

	/**
	 * @param request the request
	 * @return the guard of its session, or null
	 */
	public static ICSRFGuard getCSRFGuard(HttpServletRequest request) {
		return getCSRFGuard(request.getSession(false));
	}

	/**
	 * @param session the session, may be null
	 * @return its guard, or null
	 */
	public static ICSRFGuard getCSRFGuard(HttpSession session) {
		return session != null ? (ICSRFGuard) session.getAttribute(SESSION_ATTRIBUTE) : null;
	}

	/**
	 * Gives the session a guard unless it has one.
	 *
	 * @param session the session
	 * @return the guard of the session
	 */
	public static ICSRFGuard install(HttpSession session) {
		ICSRFGuard guard = getCSRFGuard(session);
		if (guard == null) {
			CSRFGuard newGuard = new CSRFGuard();
			newGuard.install(session);
			guard = newGuard;
		}
		return guard;
	}

	/**
	 * Refuses a request whose session has a guard when the request does not carry its token (as
	 * parameter, or as header of the same name).
	 *
	 * @param request the request
	 * @throws SuspiciousRequestException if the token is missing or wrong
	 */
	public static void verify(HttpServletRequest request) throws SuspiciousRequestException {
		ICSRFGuard guard = getCSRFGuard(request);
		if (guard == null) {
			return;
		}
		String token = request.getParameter(guard.getCSRFTokenTagName());
		if (token == null) {
			token = request.getHeader(guard.getCSRFTokenTagName());
		}
		if (!guard.isValidToken(token)) {
			throw new SuspiciousRequestException("The request does not carry the session's CSRF token.");
		}
	}
}
