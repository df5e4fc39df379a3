package com.quatator.security.model;

import java.io.Serializable;

/**
 * A named right, granted to users through the roles (groups) they belong to.
 */
public interface IPermission extends Serializable {

	/** @return the unique name */
	String getName();
}
