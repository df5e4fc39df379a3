package com.quatator.logging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Formats request parameters for logging; values of parameters whose names suggest secrets
 * (password, secret, token) are masked.
 */
public final class RequestPrinter {

	private RequestPrinter() {
	}

	/**
	 * @param request a request
	 * @return one line with the request URI, then one line per parameter value
	 */
	public static String formatPrintableRequestParameters(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder("Request ").append(request.getMethod()).append(' ')
				.append(request.getRequestURI()).append(" parameters:");
		Map<String, String[]> parameters = new TreeMap<String, String[]>(request.getParameterMap());
		for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
			String name = entry.getKey();
			String lower = name.toLowerCase();
			boolean secret = lower.contains("password") || lower.contains("secret") || lower.contains("token");
			List<String> values = entry.getValue() == null ? Collections.<String> emptyList()
					: Arrays.asList(entry.getValue());
			for (String value : values) {
				sb.append(System.lineSeparator()).append('\t').append(name).append(" = '")
						.append(secret ? "********" : value).append('\'');
			}
		}
		return sb.toString();
	}
}
