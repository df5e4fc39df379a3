package com.quatator.security.model;

import java.io.Serializable;
import java.util.Set;

/**
 * The roles of a subject. A principal other than that subject holds none of them.
 */
public interface IRoles extends Serializable {

	/**
	 * @param principal the user
	 * @return the roles of the user
	 */
	IRole[] getRoles(IUserPrincipal principal);

	/**
	 * @param principal the user
	 * @param permissionName the permission name
	 * @return true if one of the user's roles grants the permission
	 */
	boolean checkPermission(IUserPrincipal principal, String permissionName);

	/**
	 * @param principal the user
	 * @param permission the permission; null means that no permission is required
	 * @return true if no permission is required or one of the user's roles grants it
	 */
	boolean checkPermission(IUserPrincipal principal, IPermission permission);

	/**
	 * @param principal the user
	 * @param roleName the role name
	 * @return true if the user has the role
	 */
	boolean isUserInRole(IPrincipal principal, String roleName);

	/**
	 * @param principal the user
	 * @return the names of the user's roles
	 */
	Set<String> getRoleNames(IUserPrincipal principal);

	/**
	 * @param principal the user
	 * @return the names of all permissions the user's roles grant
	 */
	Set<String> getPermissionNames(IUserPrincipal principal);
}
