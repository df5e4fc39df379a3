package com.quatator.security.audit;

import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Writes security audit records to the logger "com.quatator.security.audit": who, from where,
 * which request and resource, and what was refused.
 */
public final class SecurityAuditor {

	private static final Logger AUDIT_LOGGER = LoggingManager.getLogger(SecurityAuditor.class.getPackage().getName());

	private SecurityAuditor() {
	}

	/**
	 * @param securityProfile the profile of the user, or null if unknown
	 * @param request the request, or null
	 * @param resource the secure resource that refused the request, or null
	 * @param exception the failure
	 */
	public static void writeAuditRecord(ISecurityProfile securityProfile, HttpServletRequest request, ISecureResource resource,
			SecurityException exception) {
		String user = securityProfile != null && securityProfile.getSubject() != null ? securityProfile.getSubject().getLoginId()
				: "<unknown>";
		String from = request != null ? request.getRemoteAddr() : "<unknown>";
		String target = request != null ? request.getMethod() + " " + request.getRequestURI() : "<unknown>";
		AUDIT_LOGGER.log(exception.isSecurityRisk() ? Level.SEVERE : Level.WARNING, String.format(
				"SECURITY AUDIT user=%s from=%s request=%s resource=%s failure=%s: %s", user, from, target,
				resource != null ? resource.getId() : "-", exception.getClass().getSimpleName(), exception.getMessage()));
	}
}
