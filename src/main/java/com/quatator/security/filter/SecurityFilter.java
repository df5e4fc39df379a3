package com.quatator.security.filter;

import com.quatator.constants.PageConstantsProvider;
import com.quatator.http.HttpRequestHelper;
import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.logging.LoggingManager;
import com.quatator.rest.IResourceConstants;
import com.quatator.security.audit.SecurityAuditor;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.OpenModeAuthenticationException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Puts every request under a security profile: the request is wrapped, the subject is taken from
 * the session or signed in from the request's credentials (USERID/PASSWORD, Basic authorization,
 * sign-in cookie), and the profile authorizes the request. Paths starting with one of the
 * prefixes of "security.public_paths" (separated by ";") are served to anybody. A request without
 * a subject is sent to the login page ({@link PageConstantsProvider#getLoginPage()}), a refused
 * sign-in gets the login page again with the message; a REST client (Authorization header, or a
 * path of the REST resources) is answered 401 instead. A refused request is answered 403.
 */
public class SecurityFilter implements Filter {

	/** The request attribute holding the message of a refused sign-in, shown by the sign-in page. */
	public static final String LOGON_MESSAGE_ATTRIBUTE = "LOGON_MESSAGE";

	private static final Logger LOGGER = LoggingManager.getLogger(SecurityFilter.class.getPackage().getName());

	/** {@inheritDoc} */
	public void init(FilterConfig filterConfig) {
		LOGGER.info("Security filter started");
	}

	/** {@inheritDoc} */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		SecurityModelFactory factory = SecurityModelFactory.get();
		HttpServletRequest request = factory.createHttpServletRequestWrapper((HttpServletRequest) servletRequest);
		HttpServletResponse response = factory.createHttpServletResponseWrapper((HttpServletResponse) servletResponse);
		String loginPage = PageConstantsProvider.getLoginPage();
		loginPage = loginPage.startsWith("/") ? loginPage : "/" + loginPage;
		String path = HttpRequestHelper.getNormalizedServletPath(request);
		if (path.equals(loginPage) || isPublic(path)) {
			chain.doFilter(request, response);
			return;
		}
		LoggingContextStore.setLoggingContext(new LoggingContext(request, response));
		try {
			if (authorize(request, response, loginPage)) {
				chain.doFilter(request, response);
			}
		} finally {
			ThreadLocalStorage.clearAll();
		}
	}

	/**
	 * Signs the request in and authorizes it, or answers it.
	 *
	 * @return true if the request may go on
	 */
	private static boolean authorize(HttpServletRequest request, HttpServletResponse response, String loginPage) throws IOException, ServletException {
		ISecurityProfile profile = null;
		try {
			profile = SecurityProfileManager.get().acquire(request, response);
			if (profile == null) {
				refuseAnonymous(request, response, loginPage);
				return false;
			}
			profile.authorize(request);
			return true;
		} catch (OpenModeAuthenticationException openModeException) {
			SecurityAuditor.writeAuditRecord(profile, request, null, openModeException);
			if (openModeException.getUrl() != null && SecurityModelFactory.get().getURLVerifier().isSafeForwardResource(openModeException.getUrl())) {
				response.sendRedirect(request.getContextPath() + openModeException.getUrl());
			} else {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, openModeException.getSecureMessage());
			}
		} catch (AuthenticationFailedException authenticationException) {
			SecurityAuditor.writeAuditRecord(null, request, null, authenticationException);
			if (isRestClient(request)) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, authenticationException.getSecureMessage());
			} else {
				// a person signing in: the sign-in page again, with the message
				request.setAttribute(LOGON_MESSAGE_ATTRIBUTE, authenticationException.getSecureMessage());
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				request.getRequestDispatcher(loginPage).forward(request, response);
			}
		} catch (SecurityException securityException) {
			SecurityAuditor.writeAuditRecord(profile, request, null, securityException);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, securityException.getSecureMessage());
		}
		return false;
	}

	private static boolean isPublic(String path) {
		List<String> prefixes = AppProperties.getAppProperties().getPropertyAsTokens("security.public_paths", null, true);
		for (String prefix : prefixes) {
			if (path.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** A client of the REST resources or one that signs in by the Authorization header (not a person at the sign-in page). */
	private static boolean isRestClient(HttpServletRequest request) {
		return request.getHeader("Authorization") != null
				|| HttpRequestHelper.getNormalizedServletPath(request).startsWith(IResourceConstants.API_PATH + "/");
	}

	private static void refuseAnonymous(HttpServletRequest request, HttpServletResponse response, String loginPage) throws IOException {
		if (isRestClient(request)) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"quatator\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		} else {
			response.sendRedirect(request.getContextPath() + loginPage);
		}
	}

	/** {@inheritDoc} */
	public void destroy() {
		LOGGER.info("Security filter stopped");
	}
}
