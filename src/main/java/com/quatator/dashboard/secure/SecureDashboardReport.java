/*
 * Defines a secure resource for report requests. It claims any request whose URI path contains
 * "ReportServlet" and identifies itself by a fixed id built from its class name. It works out the
 * permission a request needs by resolving the requested report through Report.get with the same
 * request and profile. The data-item-id and role lookups always return null.
 */
package com.quatator.dashboard.secure;

import com.quatator.dashboard.reporting.model.Report;
import com.quatator.dashboard.reporting.model.ReportException;
import com.quatator.id.Id;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class SecureDashboardReport implements ISecureResource {

   	private static final long serialVersionUID = -42689075451401695L;
	/**
	 * Static, so every instance reports the same id and counts as one resource.
	 */
	private static final Id ID = new Id(SecureDashboardReport.class.getName());
	
	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getDataItemIdAssociatedWithRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */
	@Override
	public Id getDataItemIdAssociatedWithRequest(HttpServletRequest recognizedRequest, ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		// this feature is not in use at this time.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getId()
	 */
	@Override
	public Id getId() {
		return ID;
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getPermissionsNeededForExecutingRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */
	@Override
	public Set<IPermission> getPermissionsNeededForExecutingRequest(HttpServletRequest recognizedRequest, ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		// Returns null in two cases: when the report cannot be resolved (a ReportException), and
		// when the report has no permission. Callers cannot tell these two cases apart.
		try {
			Report report = Report.get(recognizedRequest, securityProfile);
			IPermission permission = report.getPermission();
			if (permission == null) {
				return null;
			}
			// A new set is built on each call and holds exactly the report's one permission.
			Set<IPermission> permissions = new HashSet<IPermission>();
			permissions.add(permission);
			return permissions;
		} catch (ReportException reportException) {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getValidRolesNeededForExecutingRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */
	@Override
	public Set<IRole> getValidRolesNeededForExecutingRequest(HttpServletRequest recognizedRequest, ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		// this feature is not in use at this time.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#recognizesRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */
	@Override
	public boolean recognizesRequest(HttpServletRequest request, ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		String url = request.getRequestURI();
		// getRequestURI excludes the query string, and contains is case-sensitive.
		// "/app/ReportServlet/run" matches, but "/app/run?x=ReportServlet" and
		// "/app/reportservlet" do not.
		return url.contains("ReportServlet");
	}
}
