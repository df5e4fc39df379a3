package com.quatator.security.model;

import java.io.Serializable;
import java.util.Set;

/**
 * A role: a group whose members are granted the permissions of the role.
 */
public interface IRole extends Serializable {

	/** @return the group that carries the role (its name is the role name) */
	IGroup getPrincipal();

	/** @return the permissions granted by the role */
	Set<IPermission> permissions();
}
