/*
 * Signs a subject in through the security provider and then enforces password expiry. A sign-in
 * that also supplies a new password stores its hash with a fresh expiration date and persists it.
 * A sign-in without one is refused once the stored password has expired.
 */
package com.quatator.security.profile.builtin;

import com.quatator.logging.LoggingManager;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;

import java.util.Calendar;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The profile manager of the application: subjects are signed in by the security provider
 * against the security tables of the database. A subject whose password has expired must send a
 * new one (NEW_PASSWORD); it then lives "security.password_lifespan_months" (default 3) months.
 */
public class DatabaseSecurityProfileManager extends PortalSecurityProfileManager {

	private static final Logger LOGGER = LoggingManager.getLogger(DatabaseSecurityProfileManager.class.getPackage().getName());

	@Override
	protected ISubject authenticateSubject(ISecurityProvider securityProvider, ISubject unauthenticatedSubject,
			HttpServletRequest request) throws SecurityException {
		// Authentication comes first, so a wrong current password fails before any supplied new
		// password is looked at.
		ISubject subject = securityProvider.authenticate(unauthenticatedSubject);
		CredentialsAgent credentials = CredentialsAgent.get();
		if (credentials.hasSuppliedValue(unauthenticatedSubject, CredentialsAgent.NEW_PASSWORD)) {
			credentials.validateSuppliedValue(unauthenticatedSubject, CredentialsAgent.NEW_PASSWORD);
			String newHash = credentials.getEncryptedCredentialValue(unauthenticatedSubject, CredentialsAgent.NEW_PASSWORD);
			// The new hash is read from the unauthenticated candidate, which holds the supplied
			// values, and copied onto the authenticated subject that modifySubject persists.
			credentials.setEncryptedCredentialValue(subject, CredentialsAgent.NEW_PASSWORD, newHash);
			APDate expiration = new APDate();
			// Expiry is now plus the configured number of months; with the default, a password
			// changed now expires three calendar months later.
			expiration.get().add(Calendar.MONTH, AppProperties.getAppProperties().getIntProperty("security.password_lifespan_months", 3));
			subject.setPasswordExpirationDate(expiration);
			// No actor profile exists yet during sign-in, so none is passed.
			securityProvider.modifySubject(null, subject);
			// The provider's update makes the new hash the subject's PASSWORD value, so it is
			// cleared again and the subject kept in the session carries no hash.
			credentials.setEncryptedCredentialValue(subject, CredentialsAgent.PASSWORD, null);
			LOGGER.info("New password set at sign-in for " + subject.getLoginId());
		} else if (subject.hasPasswordExpired()) {
			// Without a supplied new password, an expired password blocks sign-in; the client must
			// retry and send NEW_PASSWORD.
			throw new AuthenticationFailedException("The password has expired; a new password is required.");
		}
		return subject;
	}
}
