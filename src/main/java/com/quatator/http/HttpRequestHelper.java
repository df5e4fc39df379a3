package com.quatator.http;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for HTTP requests.
 */
public final class HttpRequestHelper {

	private HttpRequestHelper() {
	}

	/**
	 * The path of the request within the application, whatever the servlet mapping: the servlet
	 * path followed by the path info (for example /api/worklist/1), or, when the container reports
	 * neither, the request URI without the context path.
	 * @param request a request
	 * @return the path, starting with '/' (or empty for the application root)
	 */
	public static String getNormalizedServletPath(HttpServletRequest request) {
		String servletPath = request.getServletPath() == null ? "" : request.getServletPath();
		String pathInfo = request.getPathInfo() == null ? "" : request.getPathInfo();
		String path = servletPath + pathInfo;
		if (path.isEmpty()) {
			String uri = request.getRequestURI() == null ? "" : request.getRequestURI();
			String context = request.getContextPath() == null ? "" : request.getContextPath();
			path = uri.startsWith(context) ? uri.substring(context.length()) : uri;
			int semicolon = path.indexOf(';');
			if (semicolon >= 0) {
				path = path.substring(0, semicolon);
			}
		}
		return path.replaceAll("/{2,}", "/");
	}
}
