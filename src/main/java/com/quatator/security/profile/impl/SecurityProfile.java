package com.quatator.security.profile.impl;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.security.audit.SecurityAuditor;
import com.quatator.security.csrf.CSRFHelper;
import com.quatator.security.exception.AuthorizationFailedException;
import com.quatator.security.exception.PermissionsDeniedException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.http.SecureHttpRequestParser;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.resource.ISecureResourceFactory;
import com.quatator.security.resource.ISecureResources;
import com.quatator.security.resource.SecureResources;
import com.quatator.utils.AppProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the security profiles. The secure resources come from the factories listed in the
 * property "security.secure_resource_factories" (class names separated by ";").
 */
public abstract class SecurityProfile implements ISecurityProfile {

	private static final long serialVersionUID = 8139043395096226427L;

	/** The package logger. */
	protected static final Logger LOGGER = LoggingManager.getLogger(SecurityProfile.class.getPackage().getName());

	/** Request attribute set when the request itself signed the subject in. */
	static final String SIGNED_IN_BY_REQUEST = SecurityProfile.class.getName() + ".signedIn";

	private static final String DEFAULT_RESOURCE_FACTORIES = "com.quatator.secure.front.SecureFrontControllerFactory;"
			+ "com.quatator.secure.menu.provider.SecureMenuFactory;com.quatator.secure.activitytracker.SecureActivityTrackerFactory;"
			+ "com.quatator.dashboard.secure.SecureDashboardReportFactory;"
			+ "com.quatator.servlets.domXML.secure.SecureDebugProviderResourceFactory";

	private static final Set<String> SAFE_METHODS = new HashSet<String>(Arrays.asList("GET", "HEAD", "OPTIONS"));

	/** The signed in subject. */
	protected ISubject subject;

	/** The subject's user groups. */
	protected IUserGroups userGroups;

	/** The subject's roles. */
	protected IRoles roles;

	private transient ISecureResources secureResources;

	private transient HttpServletRequest request;

	/**
	 * Sets what the profile describes; called by the profile manager.
	 *
	 * @param subject the authenticated subject
	 * @param userGroups its user groups
	 * @param roles its roles
	 */
	void populate(ISubject subject, IUserGroups userGroups, IRoles roles) {
		this.subject = subject;
		this.userGroups = userGroups;
		this.roles = roles;
	}

	/** {@inheritDoc} */
	public ISubject getSubject() {
		return subject;
	}

	/** {@inheritDoc} */
	public IUserGroups getUserGroups() {
		return userGroups;
	}

	/** {@inheritDoc} */
	public IRoles getRoles() {
		return roles;
	}

	/** @return the request the profile is bound to, or null */
	protected HttpServletRequest getRequest() {
		return request;
	}

	/** {@inheritDoc} */
	public AuditLink getSubjectAuditLink() {
		return AuditLink.create(subject.getId(), "user", subject.getLoginId());
	}

	/** {@inheritDoc} */
	public void initialize(HttpServletRequest request, HttpServletResponse response) throws SecurityException {
		this.request = request;
	}

	/** {@inheritDoc} */
	public synchronized ISecureResources getSecureResources() {
		if (secureResources == null) {
			SecureResources resources = new SecureResources();
			for (String className : AppProperties.getAppProperties().getPropertyAsTokens("security.secure_resource_factories",
					DEFAULT_RESOURCE_FACTORIES, true)) {
				try {
					ISecureResourceFactory factory = (ISecureResourceFactory) Class.forName(className).getDeclaredConstructor().newInstance();
					resources.add(factory.create(this));
				} catch (ReflectiveOperationException | SecurityException | RuntimeException exception) {
					throw new IllegalStateException("Unable to create the secure resource of " + className, exception);
				}
			}
			secureResources = resources;
		}
		return secureResources;
	}

	/** {@inheritDoc} */
	public void authorize(HttpServletRequest request) throws SecurityException {
		String contentType = request.getContentType();
		SecureHttpRequestParser.parse(request, contentType != null && contentType.startsWith("multipart/form-data"));
		if ((!SAFE_METHODS.contains(request.getMethod()) || asksForChange(request)) && request.getAttribute(SIGNED_IN_BY_REQUEST) == null) {
			CSRFHelper.verify(request);
		}
		for (ISecureResource resource : getSecureResources()) {
			try {
				if (resource.recognizesRequest(request, this)) {
					checkPermissions(resource.getPermissionsNeededForExecutingRequest(request, this));
					checkRoles(resource.getValidRolesNeededForExecutingRequest(request, this));
					Id dataItem = resource.getDataItemIdAssociatedWithRequest(request, this);
					if (dataItem != null) {
						checkDataAccess(dataItem);
					}
				}
			} catch (SecurityException exception) {
				SecurityAuditor.writeAuditRecord(this, request, resource, exception);
				throw exception;
			}
		}
	}

	/**
	 * Tells a link that changes data: a page process of the front servlet (METHOD=Process...,
	 * such as a roster's Delete link) or a work item action other than those that only show
	 * something (Open, Assign and the Get... actions).
	 */
	private static boolean asksForChange(HttpServletRequest request) {
		String method = request.getParameter("METHOD");
		String action = request.getParameter("action");
		return (method != null && method.startsWith("Process"))
				|| (action != null && !action.equals("Open") && !action.equals("Assign") && !action.startsWith("Get"));
	}

	private void checkPermissions(Set<IPermission> needed) throws PermissionsDeniedException {
		if (needed == null) {
			return;
		}
		Set<IPermission> denied = new HashSet<IPermission>();
		for (IPermission permission : needed) {
			if (permission == null || !roles.checkPermission(subject.getPrincipal(), permission)) {
				denied.add(permission);
			}
		}
		if (!denied.isEmpty()) {
			throw new PermissionsDeniedException("Permission denied: " + denied, denied);
		}
	}

	private void checkRoles(Set<IRole> validRoles) throws AuthorizationFailedException {
		if (validRoles == null) {
			return;
		}
		for (IRole role : roles.getRoles(subject.getPrincipal())) {
			if (validRoles.contains(role)) {
				return;
			}
		}
		throw new AuthorizationFailedException("None of the roles needed for this request is held: " + validRoles);
	}
}
