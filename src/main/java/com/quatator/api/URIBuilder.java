package com.quatator.api;

import com.quatator.rest.IResourceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.Path;

/**
 * Builds the URIs of REST resources, relative to the root of the web application.
 */
public final class URIBuilder {

	private static final String ENCODING = "UTF-8";

	private URIBuilder() {
	}

	/**
	 * Builds a URI from the API path, the {@link Path} of the resource class and a template whose
	 * {name} variables are replaced by their encoded values. A variable without a value stays as
	 * it is.
	 * @param resourceClass the resource class
	 * @param uriTemplate the path below the resource, such as "/transactions/{tranid}"
	 * @param variables the values of the template variables
	 * @param queryParameters the query parameters, or null for none; they are added in name order
	 * @return the URI
	 */
	public static String createURI(Class<?> resourceClass, String uriTemplate, Map<String, String> variables,
			Map<String, ? extends Object> queryParameters) {
		Path path = resourceClass.getAnnotation(Path.class);
		String uri = IResourceConstants.API_PATH + (path != null ? path.value() : "") + uriTemplate;
		if (variables != null) {
			for (Map.Entry<String, String> variable : variables.entrySet()) {
				if (variable.getKey() != null && variable.getValue() != null) {
					uri = uri.replace("{" + variable.getKey() + "}", encode(variable.getValue()).replace("+", "%20"));
				}
			}
		}
		StringBuilder builder = new StringBuilder(uri);
		if (queryParameters != null) {
			char separator = '?';
			for (Map.Entry<String, ? extends Object> parameter : new TreeMap<String, Object>(queryParameters).entrySet()) {
				builder.append(separator).append(encode(parameter.getKey())).append('=');
				builder.append(parameter.getValue() == null ? "" : encode(parameter.getValue().toString()));
				separator = '&';
			}
		}
		return builder.toString();
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, ENCODING);
		} catch (UnsupportedEncodingException unsupported) {
			throw new IllegalStateException(unsupported);
		}
	}
}
