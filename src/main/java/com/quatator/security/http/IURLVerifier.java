package com.quatator.security.http;

/**
 * Verifies targets of forwards and redirects named by requests.
 */
public interface IURLVerifier {

	/**
	 * @param resource a context-relative path, e.g. "/account/results.jsp"
	 * @return true if forwarding to it is safe
	 */
	boolean isSafeForwardResource(String resource);
}
