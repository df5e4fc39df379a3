/*
 * Holds a user's name parts and email address as plain mutable fields, and joins the non-blank
 * name parts into one display name on request.
 */
package com.quatator.security.model.impl;

import com.quatator.security.model.IUserInfo;

/**
 * The personal data of a user.
 */
public class UserInfo implements IUserInfo {

	private static final long serialVersionUID = -8001391616305938772L;

	private String firstName;

	private String middleName;

	private String lastName;

	private String emailAddress;

	/** {@inheritDoc} */
	public String getFullName() {
		// Trims the first, middle and last parts, skips null or blank ones, and joins the rest
		// with single spaces. For example, (" Ann", null, "Lee ") gives "Ann Lee", and all-blank
		// parts give an empty string.
		StringBuilder name = new StringBuilder();
		for (String part : new String[] { firstName, middleName, lastName }) {
			if (part != null && part.trim().length() > 0) {
				// A separator is added only once the builder holds text, so there is never a
				// leading space.
				name.append(name.length() > 0 ? " " : "").append(part.trim());
			}
		}
		return name.toString();
	}

	/** {@inheritDoc} */
	public String getFirstName() {
		return firstName;
	}

	/** {@inheritDoc} */
	public String getMiddleName() {
		return middleName;
	}

	/** {@inheritDoc} */
	public String getLastName() {
		return lastName;
	}

	/** {@inheritDoc} */
	public void setName(String lastName, String firstName, String middleName) {
		// The arguments come in last, first, middle order, unlike the getters, so callers must
		// pass them in that order.
		this.lastName = lastName;
		this.firstName = firstName;
		this.middleName = middleName;
	}

	/** {@inheritDoc} */
	public String getEmailAddress() {
		return emailAddress;
	}

	/** {@inheritDoc} */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
}
