package com.quatator.security.csrf;

/**
 * Guards a session against cross-site request forgery: state-changing requests must carry the
 * session's secret token.
 */
public interface ICSRFGuard {

	/**
	 * Stores the guard in the session.
	 * @param session the session
	 * @throws com.quatator.security.exception.SecurityException if it cannot be stored
	 */
	void install(javax.servlet.http.HttpSession session) throws com.quatator.security.exception.SecurityException;

	/** @return the name of the request parameter that carries the token */
	String getCSRFTokenTagName();

	/** @return the token of the session */
	String getCurrentCSRFToken();

	/**
	 * @param token a token sent by the client
	 * @return true if it is the session's token
	 */
	boolean isValidToken(String token);
}
