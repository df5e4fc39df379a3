/*
 * Exercises the CSRF guard with no servlet container: the session and the request are dynamic
 * proxies. The session is backed by a map, so values the guard sets are read back. The request
 * answers only getSession and one named parameter. install is called twice on the same session and
 * must return the same guard. verify is fed requests carrying the right token, a forged one, and
 * the right one under another parameter name.
 */
package com.quatator.security.csrf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatator.security.exception.SuspiciousRequestException;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * The session's CSRF token is accepted, a forged or missing one refused.
 */
public class CSRFGuardTest {

	@Test
	public void tokenOfSessionIsAcceptedForgedOneRefused() throws Exception {
		Map<String, Object> attributes = new HashMap<String, Object>();
		// Only setAttribute and getAttribute do anything; every other method returns null, which a
		// method with a primitive return type could not accept.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> {
					if (method.getName().equals("setAttribute")) {
						return attributes.put((String) args[0], args[1]);
					}
					return method.getName().equals("getAttribute") ? attributes.get(args[0]) : null;
				});
		ICSRFGuard guard = CSRFHelper.install(session);
		String token = guard.getCurrentCSRFToken();
		assertTrue(guard.isValidToken(token));
		// Dropping the first character and appending A keeps the length but changes the value.
		assertFalse(guard.isValidToken(token.substring(1) + "A"));
		assertFalse(guard.isValidToken(null));
		// install returns the same instance, so the guard is kept in the session and found again
		// there.
		assertTrue(guard == CSRFHelper.install(session));

		CSRFHelper.verify(request(session, guard.getCSRFTokenTagName(), token));
		try {
			CSRFHelper.verify(request(session, guard.getCSRFTokenTagName(), "forged"));
			fail("forged token accepted");
		} catch (SuspiciousRequestException expected) {
			// refused
		}
		try {
			CSRFHelper.verify(request(session, "OTHER", token));
			fail("request without token accepted");
		} catch (SuspiciousRequestException expected) {
			// refused
		}
	}

	private HttpServletRequest request(HttpSession session, String parameter, String value) {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getSession":
						return session;
					case "getParameter":
						// Only the named parameter has a value; any other name gives null, as a
						// missing parameter would.
						return parameter.equals(args[0]) ? value : null;
					default:
						return null;
					}
				});
	}
}
