package com.quatator.security.resource;

import com.quatator.id.Id;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfile;

import java.io.Serializable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * A part of the application that tells which requests it serves and what they need: permissions,
 * roles, and access to a data item.
 */
public interface ISecureResource extends Serializable {

	/** @return the id of the resource */
	Id getId();

	/**
	 * @param request the request
	 * @param securityProfile the profile of the user
	 * @return true if the request is served by this resource
	 * @throws com.quatator.security.exception.SecurityException if the request is invalid
	 */
	boolean recognizesRequest(HttpServletRequest request, ISecurityProfile securityProfile)
			throws com.quatator.security.exception.SecurityException;

	/**
	 * @param request a recognized request
	 * @param securityProfile the profile of the user
	 * @return the permissions that are all needed (null entries are never granted), or null for none
	 * @throws com.quatator.security.exception.SecurityException if they cannot be determined
	 */
	Set<IPermission> getPermissionsNeededForExecutingRequest(HttpServletRequest request, ISecurityProfile securityProfile)
			throws com.quatator.security.exception.SecurityException;

	/**
	 * @param request a recognized request
	 * @param securityProfile the profile of the user
	 * @return the roles of which one is needed, or null if any role will do
	 * @throws com.quatator.security.exception.SecurityException if they cannot be determined
	 */
	Set<IRole> getValidRolesNeededForExecutingRequest(HttpServletRequest request, ISecurityProfile securityProfile)
			throws com.quatator.security.exception.SecurityException;

	/**
	 * @param request a recognized request
	 * @param securityProfile the profile of the user
	 * @return the data item the request accesses, or null
	 * @throws com.quatator.security.exception.SecurityException if the request names an invalid item
	 */
	Id getDataItemIdAssociatedWithRequest(HttpServletRequest request, ISecurityProfile securityProfile)
			throws com.quatator.security.exception.SecurityException;
}
