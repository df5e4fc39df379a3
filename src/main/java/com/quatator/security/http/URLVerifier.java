package com.quatator.security.http;

import com.quatator.utils.AppProperties;

import java.util.List;
import java.util.Locale;

/**
 * Accepts only context-relative paths that stay inside the application: starting with one "/",
 * with no "..", backslash, scheme or control character, naming a view of the program (a JSP page
 * or a servlet, outside WEB-INF and META-INF). When the property
 * "security.safe_forward_prefixes" lists prefixes (separated by ";"), the path must start with one.
 */
public class URLVerifier implements IURLVerifier {

	/** {@inheritDoc} */
	public boolean isSafeForwardResource(String resource) {
		if (resource == null || !resource.startsWith("/") || resource.startsWith("//")) {
			return false;
		}
		String path = resource.indexOf('?') >= 0 ? resource.substring(0, resource.indexOf('?')) : resource;
		if (path.contains("..") || path.contains("\\") || path.contains(":") || path.contains("%")) {
			return false;
		}
		for (int ix = 0; ix < resource.length(); ix++) {
			if (Character.isISOControl(resource.charAt(ix))) {
				return false;
			}
		}
		// a view of the program: a page (JSP) or a servlet, never a file under WEB-INF or META-INF
		String name = path.substring(path.lastIndexOf('/') + 1);
		String upper = path.toUpperCase(Locale.ROOT) + "/";
		if (upper.startsWith("/WEB-INF/") || upper.startsWith("/META-INF/") || path.contains("/.") || path.contains("//")
				|| path.contains(";") || (name.contains(".") && !name.endsWith(".jsp"))) {
			return false;
		}
		List<String> prefixes = AppProperties.getAppProperties().getPropertyAsTokens("security.safe_forward_prefixes", null, true);
		if (prefixes == null || prefixes.isEmpty()) {
			return true;
		}
		for (String prefix : prefixes) {
			if (prefix.length() > 0 && path.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
