package com.quatator.secure.activitytracker;

import com.quatator.id.Id;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.security.exception.AuthorizationFailedException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.security.resource.ISecureResource;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Models the {@link ISecureResource} interface for the activity tracker servlet.
 */
public class SecureActivityTracker implements ISecureResource {

	/** To avoid Java serialization warning. */
	private static final long serialVersionUID = -42689075451401695L;

	/** Activity tracker resource Id. */
	private static final Id ID = new Id(SecureActivityTracker.class.getName());
	
	/** Permission name for accessing the activity tracker. */
	private static final String PERMISSION_NAME = "canAccessActivityTracker";
	
	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getId()
	 * 
	 * Returns the Id built from the name of this class.
	 */
	public Id getId() {
		return ID;
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#recognizesRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 * 
	 * A request URI containing "ActivityTracker" means that we recognize the request
	 */
	public boolean recognizesRequest(HttpServletRequest recognizedRequest,
                                     ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		String url = recognizedRequest.getRequestURI();

		// The match is a case-sensitive substring test on the whole URI, so any path that contains
		// "ActivityTracker" anywhere is claimed by this resource.
		if (url.contains("ActivityTracker")) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getPermissionsNeededForExecutingRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 * 
	 * We need the canAccessActivityTracker Permission
	 */
	public Set<IPermission> getPermissionsNeededForExecutingRequest(
			HttpServletRequest recognizedRequest,
			ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		// The provider is looked up on every call and nothing is cached, so a permission added to
		// the provider later is picked up on the next request.
		ISecurityProvider provider = SecurityProfileManager.get().getSecurityProvider();
		Set<IPermission> permissionSet = new HashSet<IPermission>();
		// If the provider cannot resolve the name, the request fails with
		// AuthorizationFailedException instead of returning an empty set, so an absent permission
		// can never open access.
		IPermission permission = provider.getPermission(PERMISSION_NAME);
		if(permission != null){
			permissionSet.add(permission);
		} else {
			String templateMsg = ResourceBundleManager.get().getExceptionText("message.Security.PermissionNotFound");
			String resolvedMsg = ResourceBundleStringUtils.makeSubstitutions(templateMsg, PERMISSION_NAME);
			throw new AuthorizationFailedException(resolvedMsg);
		}

		return permissionSet;
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getValidRolesNeededForExecutingRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */

	public Set<IRole> getValidRolesNeededForExecutingRequest(
			HttpServletRequest recognizedRequest,
			ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		// Returns null, not an empty set, for every request, so access here rests only on the
		// permission above.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getDataItemIdAssociatedWithRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */
	
	public Id getDataItemIdAssociatedWithRequest(
			HttpServletRequest recognizedRequest,
			ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		// No data item is tied to activity tracker requests, so this returns null for every
		// request.
		return null;
	}
	
}
