package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IUserPrincipal;

/**
 * The principal of a user; its name is the login id.
 */
public class UserPrincipal extends Principal implements IUserPrincipal {

	private static final long serialVersionUID = 2218861873604317540L;

	/**
	 * @param id the user id, may be null
	 * @param loginId the login id
	 */
	public UserPrincipal(Id id, String loginId) {
		super(id, loginId);
	}

	/** {@inheritDoc} */
	public String getLoginId() {
		return getName();
	}

	@Override
	protected String kind() {
		return "user";
	}
}
