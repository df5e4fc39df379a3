package com.quatator.security.credentials;

import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.security.encryption.IEncryptionAgent;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.impl.Subject;
import com.quatator.utils.AppProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Handles the credentials of subjects and encrypts security tokens.
 * <p>
 * Passwords are never kept in plain text: a supplied value is hashed with PBKDF2 (HMAC-SHA256)
 * and a random salt, stored as "pbkdf2$iterations$salt$hash". A value supplied for a credential
 * the subject already has a hash of is hashed with that hash's salt, so the two can be compared.
 * The iteration count for new hashes is "security.password_hash_iterations" (default 120000);
 * passwords must have "security.password_min_length" characters (default 8), a letter and a digit.
 */
public class CredentialsAgent implements IEncryptionAgent {

	/** The name of the password credential. */
	public static final String PASSWORD = "epassword";

	/** The name of the credential holding a new password chosen by the user. */
	public static final String NEW_PASSWORD = "new_epassword";

	private static final String SCHEME = "pbkdf2";

	private static final int SALT_BYTES = 16;

	private static final int HASH_BITS = 256;

	private static final CredentialsAgent INSTANCE = new CredentialsAgent();

	private final SecureRandom random = new SecureRandom();

	/** @return the agent */
	public static CredentialsAgent get() {
		return INSTANCE;
	}

	private static Subject asSubject(ISubject subject) {
		if (!(subject instanceof Subject)) {
			throw new IllegalArgumentException("Unsupported subject type: " + subject);
		}
		return (Subject) subject;
	}

	/**
	 * Records a plain value supplied by the user for a credential of the subject.
	 *
	 * @param subject the subject; none (an unknown user) records nothing
	 * @param name the credential name, e.g. {@link #PASSWORD}
	 * @param value the plain value
	 */
	public void setCredentialValue(ISubject subject, String name, String value) {
		if (subject != null) {
			asSubject(subject).setSuppliedCredential(name, value);
		}
	}

	/**
	 * Returns the hashed form of a credential. A value supplied since the last call is hashed now
	 * (with the salt of the stored hash if there is one) and replaces the stored one.
	 *
	 * @param subject the subject, or null for an unknown user
	 * @param name the credential name
	 * @return the hash, or null if there is no subject or it has no such credential
	 * @throws SecurityException if hashing fails
	 */
	public String getEncryptedCredentialValue(ISubject subject, String name) throws SecurityException {
		if (subject == null) {
			return null;
		}
		Subject s = asSubject(subject);
		String supplied = s.getSuppliedCredential(name);
		if (supplied != null) {
			String stored = s.getCredential(name);
			s.setCredential(name, stored != null ? hash(supplied, stored) : hash(supplied));
			s.setSuppliedCredential(name, null);
		}
		return s.getCredential(name);
	}

	/**
	 * @param subject the subject
	 * @param name the credential name
	 * @param hashedValue the hashed form (as read from the security store), or null
	 */
	public void setEncryptedCredentialValue(ISubject subject, String name, String hashedValue) {
		asSubject(subject).setCredential(name, hashedValue);
	}

	/**
	 * @param subject the subject
	 * @param name the credential name
	 * @return true if the user supplied a value for the credential (not yet hashed)
	 */
	public boolean hasSuppliedValue(ISubject subject, String name) {
		return asSubject(subject).getSuppliedCredential(name) != null;
	}

	/**
	 * Checks the value the user supplied for a credential against the password policy.
	 *
	 * @param subject the subject
	 * @param name the credential name, e.g. {@link #NEW_PASSWORD}
	 * @throws SecurityException if it does not comply
	 */
	public void validateSuppliedValue(ISubject subject, String name) throws SecurityException {
		validatePassword(asSubject(subject).getSuppliedCredential(name));
	}

	/**
	 * Compares the value a candidate supplied for a credential with the hash a stored subject holds.
	 *
	 * @param candidate the subject claiming the credential
	 * @param stored the subject read from the security store
	 * @param name the credential name
	 * @return true only if both exist and match
	 * @throws SecurityException if hashing fails
	 */
	public boolean verifyCredentialValue(ISubject candidate, ISubject stored, String name) throws SecurityException {
		String supplied = asSubject(candidate).getSuppliedCredential(name);
		String storedHash = asSubject(stored).getCredential(name);
		if (supplied == null || storedHash == null || !storedHash.startsWith(SCHEME + "$")) {
			return false;
		}
		return MessageDigest.isEqual(hash(supplied, storedHash).getBytes(StandardCharsets.US_ASCII),
				storedHash.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Hashes a password with a new random salt.
	 *
	 * @param password the plain password
	 * @return the hash "pbkdf2$iterations$salt$hash"
	 * @throws SecurityException if hashing fails
	 */
	public String hash(String password) throws SecurityException {
		byte[] salt = new byte[SALT_BYTES];
		random.nextBytes(salt);
		int iterations = AppProperties.getAppProperties().getIntProperty("security.password_hash_iterations", 120000);
		return hash(password, salt, iterations);
	}

	private String hash(String password, String existingHash) throws SecurityException {
		String[] parts = existingHash.split("\\$");
		if (parts.length != 4 || !SCHEME.equals(parts[0])) {
			return hash(password);
		}
		try {
			return hash(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]));
		} catch (IllegalArgumentException badHash) {
			throw new SecurityException("Stored credential has an invalid format", badHash);
		}
	}

	private static String hash(String password, byte[] salt, int iterations) throws SecurityException {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
		try {
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			Base64.Encoder encoder = Base64.getEncoder();
			return SCHEME + "$" + iterations + "$" + encoder.encodeToString(salt) + "$" + encoder.encodeToString(hash);
		} catch (GeneralSecurityException exception) {
			throw new SecurityException("Unable to hash the credential", exception);
		} finally {
			spec.clearPassword();
		}
	}

	/**
	 * Checks a new password against the password policy.
	 *
	 * @param password the new password
	 * @throws SecurityException if it does not comply
	 */
	public void validatePassword(String password) throws SecurityException {
		int minLength = AppProperties.getAppProperties().getIntProperty("security.password_min_length", 8);
		if (password == null || password.length() < minLength) {
			throw new SecurityException("The password must have at least " + minLength + " characters.");
		}
		boolean letter = false;
		boolean digit = false;
		for (char c : password.toCharArray()) {
			letter |= Character.isLetter(c);
			digit |= Character.isDigit(c);
		}
		if (!letter || !digit) {
			throw new SecurityException("The password must contain letters and digits.");
		}
	}

	/** {@inheritDoc} */
	public String encrypt(String value, EncodingType encodingType) throws SecurityException {
		return encrypt(value, null, encodingType);
	}

	/**
	 * @param value the plain text
	 * @param key the AES key to use, or null for the application's key
	 * @param encodingType how the result is written
	 * @return the encrypted text
	 * @throws SecurityException if encryption fails
	 */
	public String encrypt(String value, Key key, EncodingType encodingType) throws SecurityException {
		try {
			return helper(key).encrypt(value, encodingType);
		} catch (IllegalStateException exception) {
			throw new SecurityException(exception.getMessage(), exception);
		}
	}

	/** {@inheritDoc} */
	public String decrypt(String value, EncodingType encodingType) throws SecurityException {
		try {
			return helper(null).decrypt(value, encodingType);
		} catch (IllegalStateException exception) {
			throw new SecurityException("Invalid encrypted value", exception);
		}
	}

	private static EncryptionHelper helper(Key key) {
		return key == null ? EncryptionHelper.get() : new EncryptionHelper(key, EncryptionType.AES);
	}
}
