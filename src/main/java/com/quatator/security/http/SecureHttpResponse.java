package com.quatator.security.http;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response wrapper that refuses header values and redirect targets holding line breaks, so that
 * no request data can split the response.
 */
public class SecureHttpResponse extends HttpServletResponseWrapper {

	/** @param response the response to wrap */
	public SecureHttpResponse(HttpServletResponse response) {
		super(response);
	}

	private static String check(String value) {
		if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
			throw new IllegalArgumentException("Line break in response header value refused");
		}
		return value;
	}

	@Override
	public void setHeader(String name, String value) {
		super.setHeader(check(name), check(value));
	}

	@Override
	public void addHeader(String name, String value) {
		super.addHeader(check(name), check(value));
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		super.sendRedirect(check(location));
	}
}
