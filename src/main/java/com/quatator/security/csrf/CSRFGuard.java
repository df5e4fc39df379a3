package com.quatator.security.csrf;

import com.quatator.utils.AppProperties;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpSession;

/**
 * A guard with a random token of 256 bits, compared in constant time. The parameter name is
 * "security.csrf_token_name" (default "CSRF_TOKEN").
 */
public class CSRFGuard implements ICSRFGuard, Serializable {

	private static final long serialVersionUID = -2043866938244563125L;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String token;

	private final String tagName;

	/** Creates a guard with a new random token. */
	public CSRFGuard() {
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		this.token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		this.tagName = AppProperties.getAppProperties().getStringProperty("security.csrf_token_name", "CSRF_TOKEN");
	}

	/** {@inheritDoc} */
	public void install(HttpSession session) {
		session.setAttribute(CSRFHelper.SESSION_ATTRIBUTE, this);
	}

	/** {@inheritDoc} */
	public String getCSRFTokenTagName() {
		return tagName;
	}

	/** {@inheritDoc} */
	public String getCurrentCSRFToken() {
		return token;
	}

	/** {@inheritDoc} */
	public boolean isValidToken(String candidate) {
		return candidate != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.US_ASCII),
				candidate.getBytes(StandardCharsets.US_ASCII));
	}
}
