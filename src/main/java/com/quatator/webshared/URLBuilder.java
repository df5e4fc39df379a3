/*
 * Builds query-string URLs for the front servlet and for any location, and parses a URL back into
 * a location and a parameter map. buildURLforMenuHyperLink picks a page name from a tracker
 * element and hands it to buildFrontServletURL, which appends page, transaction, optional work
 * item, first-time, method and extra parameters, then a random value and, when a CSRF guard
 * exists, its token. URLParser splits a URL on '?', '&' and '=' and rebuilds it through buildURL.
 */
package com.quatator.webshared;

import com.quatator.security.csrf.CSRFHelper;
import com.quatator.security.csrf.ICSRFGuard;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public final class URLBuilder {
	
	/**
	 * Initial capacity only; the builder grows as needed.
	 */
	private static final int DEFAULT_URL_STARTING_BUFFER_SIZE = 128;
	
	private static final char EQUAL_CHAR = '=';
	
	private static final char AMPERSAND_CHAR = '&';
	
	public static final String DISPLAY_METHOD = "Display";
	
	public static final String DISPLAYVIEWFILE_METHOD = "DisplayViewFile";
	
	
	/**
	 * Immutable name and value pair; the value is appended as text, so a null value writes "null".
	 */
	public static final class Parameter {
		
		private final String name;
		
		private final Object value;
		
		private Parameter(final String name, final Object value) {
			this.name = name;
			this.value = value;
		}
		
		public static Parameter create(final String name, final Object value) {
			return new Parameter(name, value);
		}
		
		public String getName() {
			return this.name;
		}

		public Object getValue() {
			return this.value;
		}
				
		@Override
		public String toString() {
			return "Parameter [name=" + this.name + ", value=" + this.value + "]";
		}
	}
	
	private URLBuilder() {
	}
	
	public static String buildURLforMenuHyperLink(final int workItemId, final Element trackerPage,
			final boolean firstTime, final String transactionName) {
		String pageName = null;
		
		// A pageSet element takes the name of its first child page; an empty pageSet makes get(0)
		// throw IndexOutOfBoundsException.
		if (!trackerPage.getName().equals("pageSet")) {
			pageName = trackerPage.getAttributeValue("name");
		} else {
			final List<Element> pages = trackerPage.getChildren();
			
			final Element firstPage = pages.get(0);
			
			pageName = firstPage.getAttributeValue("name");
		}
		
		Map<String, Object> extraParameters = null;
		
		// On a first visit FIRST_TIME is left out because null is passed; instead
		// TRANSACTIONSTARTPOINT=true goes in as an extra parameter. Example: id 7, page P1,
		// transaction T gives
		// FrontServlet?PAGE_NAME=P1&TRANSACTION_NAME=T&WORKITEMID=7&METHOD=Display&TRANSACTIONSTARTPOINT=true&rnd=...
		if (firstTime) {
			extraParameters = new HashMap<String, Object>();
			extraParameters.put(IWebsharedConstants.TRANSACTIONSTARTPOINT, Boolean.TRUE);
		}
		
		return buildFrontServletURL(workItemId, pageName, null, transactionName, URLBuilder.DISPLAY_METHOD, false,
				extraParameters);
	}
	

	public static String buildFrontServletURL(final int workItemId, final String pageName, final String firstTime,
			final String transactionName, final String method, final boolean useServletPrefix) {
		return buildFrontServletURL(workItemId, pageName, firstTime, transactionName, method, useServletPrefix, null);
	}
			
	public static String buildFrontServletURL(final int workItemId, final String pageName, final String firstTime,
			final String transactionName, final String method, final boolean useServletPrefix,
			final Map<String, ?> extraParameters) {
		final StringBuilder url = new StringBuilder(DEFAULT_URL_STARTING_BUFFER_SIZE);

		if (useServletPrefix) {
			url.append('/');
		}

		url.append(IWebsharedConstants.FRONT_SERVLET_URI);
		url.append('?');
		url.append("PAGE_NAME");
		url.append(EQUAL_CHAR);
		// An empty page name falls back to the first page of the transaction looked up by name.
		if (StringUtilities.isEmpty(pageName)) {
			final Transaction transaction = TransactionDefinitionManager.getTransaction(transactionName);
			url.append(transaction.getFirstPageName());
		} else {
			url.append(pageName);
		}
		
		url.append(AMPERSAND_CHAR);
		url.append("TRANSACTION_NAME");
		url.append(EQUAL_CHAR);
		url.append(transactionName);
		
		// -1 means there is no work item, so the WORKITEMID parameter is left out.
		if (workItemId != -1) {
			url.append(AMPERSAND_CHAR);
			url.append(IWebsharedConstants.WORKITEMID);
			url.append(EQUAL_CHAR);
			url.append(workItemId);
		}
		if (firstTime != null) {
			url.append(AMPERSAND_CHAR);
			url.append(IWebsharedConstants.FIRST_TIME);
			url.append(EQUAL_CHAR);
			url.append(firstTime);
		}
		if (method != null) {
			url.append(AMPERSAND_CHAR);
			url.append(IWebsharedConstants.METHOD);
			url.append(EQUAL_CHAR);
			url.append(method);
		}

		if (extraParameters != null) {
			// Extra parameters appear in the map's iteration order, which a HashMap does not fix.
			for (final Map.Entry<String, ?> extraParam : extraParameters.entrySet()) {
				final String paramName = extraParam.getKey();
				final Object paramValue = extraParam.getValue();

				url.append(AMPERSAND_CHAR);
				url.append(paramName);
				url.append(EQUAL_CHAR);
				url.append(paramValue);
			}
		}
		
		url.append(AMPERSAND_CHAR);
		url.append("rnd");
		url.append(EQUAL_CHAR);
		// A fresh random number makes each generated URL distinct.
		url.append(Double.toString(Math.random()));

		final ICSRFGuard guard = CSRFHelper.getCSRFGuard();
		if (guard != null) {
			url.append(AMPERSAND_CHAR);
			url.append(guard.getCSRFTokenTagName());
			url.append(EQUAL_CHAR);
			url.append(guard.getCurrentCSRFToken());
		}

		return url.toString();
	}
	
	public static Parameter parm(final String name, final Object value) {
		return Parameter.create(name, value);
	}
	
	public static final class URLParser {
		 
		private final Map<String, Parameter> parameters = new HashMap<String, Parameter>();
		
		private final String location;
		
		private URLParser(final String urlString) {
			
			final int parameterStartPos = urlString.indexOf('?');

			// Only a '?' after position 0 counts, so "?a=1" becomes a location with no parameters.
			if (parameterStartPos > 0) {
				
				location = urlString.substring(0, parameterStartPos);
				
				final String[] nameValuePairs = urlString.substring(parameterStartPos + 1).split("&");
				for (final String nameValuePair : nameValuePairs) {
					// Limit 2 keeps later '=' signs in the value: "a=b=c" gives name a and value
					// "b=c"; "a" alone gives an empty value.
					final String[] nameAndValue = nameValuePair.split("=", 2);
					
					final Parameter parm = URLBuilder.parm(nameAndValue[0],
							nameAndValue.length > 1 ? nameAndValue[1] : "");
					
					// A repeated name overwrites the earlier entry, so only the last occurrence
					// survives.
					parameters.put(parm.getName(), parm);
				}
				
			} else {
				location = urlString;
			}
			
		}
		
		public static URLParser create(final String urlString) {
			return new URLParser(urlString);
		}
		
		public Map<String, Parameter> getParameters() {
			return parameters;
		}
		
		public String getLocation() {
			return location;
		}
		
		public String getUrl() {
			// Parameters are rebuilt in HashMap order, which may differ from their order in the
			// parsed URL.
			final Parameter[] parameterList = ArrayHelper.copyToArray(parameters.values(),
					new Parameter[parameters.size()], 0);
			
			return URLBuilder.buildURL(location, parameterList);
		}
	}

	/**
	 * The first parameter is prefixed with '?' and each later one with '&'; with no parameters the
	 * location comes back unchanged.
	 */
	public static String buildURL(final String location, final Parameter... parameters) {
		final StringBuilder url = new StringBuilder(location);

		int parmCount = 0;
		for (final Parameter parm : parameters) {
			if (parmCount == 0) {
				url.append('?');
			} else {
				url.append('&');
			}
			
			url.append(parm.getName());
			url.append(EQUAL_CHAR);
			url.append(parm.getValue());
			
			parmCount++;
		}
		
		return url.toString();
	}
}
