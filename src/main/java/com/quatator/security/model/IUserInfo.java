package com.quatator.security.model;

import java.io.Serializable;

/**
 * The personal data of a user.
 */
public interface IUserInfo extends Serializable {

	/** @return first, middle and last name separated by blanks (missing parts left out) */
	String getFullName();

	/** @return the first name, or null */
	String getFirstName();

	/** @return the middle name, or null */
	String getMiddleName();

	/** @return the last name, or null */
	String getLastName();

	/**
	 * @param lastName the last name
	 * @param firstName the first name
	 * @param middleName the middle name
	 */
	void setName(String lastName, String firstName, String middleName);

	/** @return the e-mail address, or null */
	String getEmailAddress();

	/** @param emailAddress the e-mail address */
	void setEmailAddress(String emailAddress);
}
