package com.quatator.security.model.impl;

import com.quatator.security.model.IGroup;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A role: its group and the permissions it grants. Roles are equal when their groups are.
 */
public class Role implements IRole {

	private static final long serialVersionUID = 1340526186926120101L;

	private final IGroup principal;

	private final Set<IPermission> permissions;

	/**
	 * @param principal the group carrying the role
	 * @param permissions the permissions granted
	 */
	public Role(IGroup principal, Set<IPermission> permissions) {
		this.principal = principal;
		this.permissions = new LinkedHashSet<IPermission>(permissions);
	}

	/** {@inheritDoc} */
	public IGroup getPrincipal() {
		return principal;
	}

	/** {@inheritDoc} */
	public Set<IPermission> permissions() {
		return Collections.unmodifiableSet(permissions);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IRole && principal.equals(((IRole) obj).getPrincipal());
	}

	@Override
	public int hashCode() {
		return principal.hashCode();
	}

	@Override
	public String toString() {
		return "role:" + principal.getName() + permissions;
	}
}
