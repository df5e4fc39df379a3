package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.utils.APDate;

import java.util.HashMap;
import java.util.Map;

/**
 * A subject. Its credentials are kept in two forms, managed by the CredentialsAgent: the stored
 * (hashed) values, and the plain values just supplied by the user, which are never serialized.
 */
public class Subject implements ISubject {

	private static final long serialVersionUID = -5616651010263225017L;

	private final IUserPrincipal principal;

	private final IUserInfo userInfo;

	/** Milliseconds, as APDate is not serializable; null when the password never expires. */
	private Long passwordExpiration;

	private boolean authenticated;

	private Id primaryUserGroupId;

	private final Map<String, String> credentials = new HashMap<String, String>();

	private transient Map<String, String> suppliedCredentials;

	/**
	 * @param principal the user principal (its id is the subject id)
	 * @param userInfo the personal data
	 */
	public Subject(IUserPrincipal principal, IUserInfo userInfo) {
		this.principal = principal;
		this.userInfo = userInfo;
	}

	/** {@inheritDoc} */
	public Id getId() {
		return principal.getId();
	}

	/** {@inheritDoc} */
	public String getLoginId() {
		return principal.getLoginId();
	}

	/** {@inheritDoc} */
	public IUserPrincipal getPrincipal() {
		return principal;
	}

	/** {@inheritDoc} */
	public IUserInfo getUserInfo() {
		return userInfo;
	}

	/** {@inheritDoc} */
	public APDate getPasswordExpirationDate() {
		return passwordExpiration != null ? new APDate(passwordExpiration.longValue()) : null;
	}

	/** {@inheritDoc} */
	public void setPasswordExpirationDate(APDate expirationDate) {
		this.passwordExpiration = expirationDate != null ? Long.valueOf(expirationDate.getTime()) : null;
	}

	/** {@inheritDoc} */
	public boolean hasPasswordExpired() {
		return passwordExpiration != null && passwordExpiration.longValue() < System.currentTimeMillis();
	}

	/** {@inheritDoc} */
	public boolean isAuthenticated() {
		return authenticated;
	}

	/** @param authenticated true once the subject is proven (read from the store or a verified token) */
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	/** @return the id of the primary user group, or null */
	public Id getPrimaryUserGroupId() {
		return primaryUserGroupId;
	}

	/** @param primaryUserGroupId the id of the primary user group, or null */
	public void setPrimaryUserGroupId(Id primaryUserGroupId) {
		this.primaryUserGroupId = primaryUserGroupId;
	}

	/**
	 * @param name the credential name
	 * @return the stored (hashed) value, or null
	 */
	public String getCredential(String name) {
		return credentials.get(name);
	}

	/**
	 * @param name the credential name
	 * @param value the stored (hashed) value; null removes it
	 */
	public void setCredential(String name, String value) {
		if (value == null) {
			credentials.remove(name);
		} else {
			credentials.put(name, value);
		}
	}

	/**
	 * @param name the credential name
	 * @return the plain value supplied by the user, or null
	 */
	public String getSuppliedCredential(String name) {
		return suppliedCredentials != null ? suppliedCredentials.get(name) : null;
	}

	/**
	 * @param name the credential name
	 * @param value the plain value supplied by the user; null removes it
	 */
	public void setSuppliedCredential(String name, String value) {
		if (suppliedCredentials == null) {
			suppliedCredentials = new HashMap<String, String>();
		}
		if (value == null) {
			suppliedCredentials.remove(name);
		} else {
			suppliedCredentials.put(name, value);
		}
	}

	@Override
	public String toString() {
		return "subject:" + principal;
	}
}
