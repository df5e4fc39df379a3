package com.quatator.security.credentials;

import com.quatator.logging.LoggingManager;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.security.encryption.IEncryptionAgent.EncodingType;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.model.impl.Subject;
import com.quatator.utils.AppProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps the sign-in of a client in a cookie: the login id and an expiry time, encrypted (and so
 * sealed against changes) with the application's key. No password is put in the cookie. The
 * token lives "security.cookie_token_lifespan_minutes" (default 60); the cookie is named
 * "security.cookie_name" (default "QT_AUTH"). Without a configured key no cookie is written.
 */
public class CookieAgent {

	private static final Logger LOGGER = LoggingManager.getLogger(CookieAgent.class.getPackage().getName());

	private static final CookieAgent INSTANCE = new CookieAgent();

	/** @return the agent */
	public static CookieAgent get() {
		return INSTANCE;
	}

	private static String cookieName() {
		return AppProperties.getAppProperties().getStringProperty("security.cookie_name", "QT_AUTH");
	}

	/**
	 * Writes the cookie for a signed in subject.
	 *
	 * @param subject the authenticated subject
	 * @param request the request
	 * @param response the response
	 */
	public void persist(ISubject subject, HttpServletRequest request, HttpServletResponse response) {
		long lifespanMillis = AppProperties.getAppProperties().getIntProperty("security.cookie_token_lifespan_minutes", 60) * 60000L;
		String token;
		try {
			token = EncryptionHelper.get().encrypt((System.currentTimeMillis() + lifespanMillis) + "|" + subject.getLoginId(), EncodingType.HEX);
		} catch (IllegalStateException noKey) {
			LOGGER.log(Level.FINE, "No sign-in cookie written", noKey);
			return;
		}
		response.addCookie(createCookie(request, token, -1));
	}

	/**
	 * Reads the subject from a valid, unexpired cookie.
	 *
	 * @param request the request
	 * @return the subject (marked authenticated by the token), or null
	 */
	public ISubject build(HttpServletRequest request) {
		String token = readCookie(request);
		if (token == null) {
			return null;
		}
		String content;
		try {
			content = EncryptionHelper.get().decrypt(token, EncodingType.HEX);
		} catch (IllegalStateException invalid) {
			LOGGER.warning("Ignoring an invalid sign-in cookie from " + request.getRemoteAddr());
			return null;
		}
		int separator = content.indexOf('|');
		if (separator <= 0) {
			return null;
		}
		try {
			if (Long.parseLong(content.substring(0, separator)) < System.currentTimeMillis()) {
				return null;
			}
		} catch (NumberFormatException invalid) {
			return null;
		}
		Subject subject = (Subject) SecurityModelFactory.get().createSubject(content.substring(separator + 1), null);
		subject.setAuthenticated(true);
		return subject;
	}

	/**
	 * Removes the sign-in cookie from the client.
	 *
	 * @param request the request
	 * @param response the response
	 */
	public void removeCookies(HttpServletRequest request, HttpServletResponse response) {
		if (readCookie(request) != null) {
			response.addCookie(createCookie(request, "", 0));
		}
	}

	private static String readCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookieName().equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	private static Cookie createCookie(HttpServletRequest request, String value, int maxAge) {
		Cookie cookie = new Cookie(cookieName(), value);
		String path = request.getContextPath();
		cookie.setPath(path == null || path.isEmpty() ? "/" : path);
		cookie.setHttpOnly(true);
		cookie.setSecure(request.isSecure());
		cookie.setMaxAge(maxAge);
		return cookie;
	}
}
