/*
 * Holds one user's flat list of roles and answers queries only for that user. Every query goes
 * through rolesOf, which returns the list when the principal equals the owner and an empty list
 * otherwise. Permission checks collect the permission names of all roles and test whether the
 * wanted name is among them.
 */
package com.quatator.security.model.impl;

import com.quatator.security.model.IPermission;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.IUserPrincipal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The roles of one user. Any other principal is given no role and no permission.
 */
public class Roles implements IRoles {

	private static final long serialVersionUID = -4744138587466779006L;

	private final IUserPrincipal owner;

	private final List<IRole> roles;

	/**
	 * @param owner the user the roles belong to
	 * @param roles the roles (including those reached through nested groups)
	 */
	public Roles(IUserPrincipal owner, List<IRole> roles) {
		this.owner = owner;
		this.roles = new ArrayList<IRole>(roles);
	}

	private List<IRole> rolesOf(IPrincipal principal) {
		// Equality follows the owner's equals. For another user the result is empty, so getRoles
		// gives an empty array and every check is false.
		return owner.equals(principal) ? roles : new ArrayList<IRole>();
	}

	/** {@inheritDoc} */
	public IRole[] getRoles(IUserPrincipal principal) {
		return rolesOf(principal).toArray(new IRole[0]);
	}

	/** {@inheritDoc} */
	public boolean checkPermission(IUserPrincipal principal, String permissionName) {
		// A null name is never granted.
		return permissionName != null && getPermissionNames(principal).contains(permissionName);
	}

	/** {@inheritDoc} */
	public boolean checkPermission(IUserPrincipal principal, IPermission permission) {
		// A null permission means none is required, so this returns true even for a principal that
		// is not the owner.
		return permission == null || checkPermission(principal, permission.getName());
	}

	/** {@inheritDoc} */
	public boolean isUserInRole(IPrincipal principal, String roleName) {
		for (IRole role : rolesOf(principal)) {
			// Matches the role group's name exactly and case-sensitively; a null roleName never
			// matches.
			if (role.getPrincipal().getName().equals(roleName)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	public Set<String> getRoleNames(IUserPrincipal principal) {
		// The insertion-ordered set keeps the roles' order and drops repeated names.
		Set<String> names = new LinkedHashSet<String>();
		for (IRole role : rolesOf(principal)) {
			names.add(role.getPrincipal().getName());
		}
		return names;
	}

	/** {@inheritDoc} */
	public Set<String> getPermissionNames(IUserPrincipal principal) {
		Set<String> names = new LinkedHashSet<String>();
		for (IRole role : rolesOf(principal)) {
			for (IPermission permission : role.permissions()) {
				names.add(permission.getName());
			}
		}
		return names;
	}

	@Override
	public String toString() {
		return String.valueOf(getRoleNames(owner));
	}
}
