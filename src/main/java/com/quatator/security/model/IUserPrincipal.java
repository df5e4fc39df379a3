package com.quatator.security.model;

/**
 * The principal of a user.
 */
public interface IUserPrincipal extends IPrincipal {

	/** @return the login id of the user */
	String getLoginId();
}
