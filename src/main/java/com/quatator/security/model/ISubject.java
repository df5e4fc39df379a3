package com.quatator.security.model;

import com.quatator.id.Id;
import com.quatator.utils.APDate;

import java.io.Serializable;

/**
 * A person (or system) using the application, with its principal, personal data and credentials.
 */
public interface ISubject extends Serializable {

	/** @return the id, null for a subject not read from the security store */
	Id getId();

	/** @return the login id */
	String getLoginId();

	/** @return the user principal */
	IUserPrincipal getPrincipal();

	/** @return the personal data */
	IUserInfo getUserInfo();

	/** @return the date the password expires, or null if it never does */
	APDate getPasswordExpirationDate();

	/** @param expirationDate the date the password expires, or null */
	void setPasswordExpirationDate(APDate expirationDate);

	/** @return true if the password expiration date has passed */
	boolean hasPasswordExpired();

	/**
	 * @return true for a subject read from the security store or proven by a verified token;
	 *         false for one built from credentials that still have to be checked
	 */
	boolean isAuthenticated();
}
