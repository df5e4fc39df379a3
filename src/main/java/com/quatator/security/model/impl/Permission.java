package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IPermission;

/**
 * A permission; permissions are equal when their names are.
 */
public class Permission implements IPermission {

	private static final long serialVersionUID = -3001880938170004624L;

	private final Id id;

	private final String name;

	/**
	 * @param id the id
	 * @param name the unique name
	 */
	public Permission(Id id, String name) {
		this.id = id;
		this.name = name;
	}

	/** {@inheritDoc} */
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IPermission && name.equals(((IPermission) obj).getName());
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "permission:" + name + "(" + id + ")";
	}
}
