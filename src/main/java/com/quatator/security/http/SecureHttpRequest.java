package com.quatator.security.http;

import com.quatator.utils.AppProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request wrapper whose parameters include the form fields of a parsed multipart body.
 */
public class SecureHttpRequest extends HttpServletRequestWrapper {

	/** Markup and script forms used in cross site scripting. */
	private static final Pattern SUSPICIOUS_CONTENT = Pattern.compile(
			"<\\s*/?\\s*(script|iframe|frame|object|embed|applet|svg|img|link|style|meta|base|form)\\b"
					+ "|javascript\\s*:|vbscript\\s*:|data\\s*:\\s*text/html|\\bon[a-z]+\\s*=|expression\\s*\\(",
			Pattern.CASE_INSENSITIVE);

	private final Map<String, String[]> multipartParameters = new LinkedHashMap<String, String[]>();

	/** @param request the request to wrap */
	public SecureHttpRequest(HttpServletRequest request) {
		super(request);
	}

	/**
	 * @param request a request, possibly wrapped
	 * @return the SecureHttpRequest in its wrapper chain, or null
	 */
	public static SecureHttpRequest find(ServletRequest request) {
		ServletRequest current = request;
		while (current != null) {
			if (current instanceof SecureHttpRequest) {
				return (SecureHttpRequest) current;
			}
			current = current instanceof ServletRequestWrapper ? ((ServletRequestWrapper) current).getRequest() : null;
		}
		return null;
	}

	/**
	 * @param value a value sent by a client
	 * @return true if it holds markup or script that may serve cross site scripting
	 */
	public static boolean containsSuspiciousContent(String value) {
		return value != null && SUSPICIOUS_CONTENT.matcher(value).find();
	}

	/**
	 * @return the directory that caches uploaded files: "security.file_attachment_cache_directory",
	 *         by default "quatator-attachments" in the temporary directory; created if missing
	 */
	public static File getCacheDirectoryInfo() {
		String name = AppProperties.getAppProperties().getStringProperty("security.file_attachment_cache_directory",
				new File(System.getProperty("java.io.tmpdir"), "quatator-attachments").getPath());
		File directory = new File(name);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IllegalStateException("Unable to create the attachment cache directory " + directory);
		}
		return directory;
	}

	/**
	 * Adds the value of a multipart form field.
	 * @param name the field name
	 * @param value the value
	 */
	void addMultipartParameter(String name, String value) {
		String[] old = multipartParameters.get(name);
		String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
		values[values.length - 1] = value;
		multipartParameters.put(name, values);
	}

	/** The values of the query string (with those a forward adds, first) come before those of the body. */
	@Override
	public String getParameter(String name) {
		String[] values = getParameterValues(name);
		return values != null ? values[0] : null;
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] query = super.getParameterValues(name);
		String[] body = multipartParameters.get(name);
		if (query == null || body == null) {
			return query != null ? query : body != null ? body.clone() : null;
		}
		String[] values = Arrays.copyOf(query, query.length + body.length);
		System.arraycopy(body, 0, values, query.length, body.length);
		return values;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		if (multipartParameters.isEmpty()) {
			return super.getParameterMap();
		}
		Map<String, String[]> map = new LinkedHashMap<String, String[]>(super.getParameterMap());
		for (String name : multipartParameters.keySet()) {
			map.put(name, getParameterValues(name));
		}
		return Collections.unmodifiableMap(map);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(getParameterMap().keySet());
	}
}
