/*
 * Holds a user's sign-on credentials, turning the password into plain text on entry and encoding
 * it again on the way out. The three-argument setPassword decodes a password given as plain text,
 * base64, hex, or Blowfish, DESede or AES cipher text with a key, and init(Element) feeds it from
 * a Signon XML element. appendXML writes that element back, either masked or encoded again in the
 * recorded format. authenticate and buildProfile pass the plain user id and password to the
 * security framework and keep the resulting subject. A nested subclass backs the shared
 * EMPTY_USER_CREDENTIALS instance, whose overridden setters, init, appendXML and login methods
 * throw.
 */
package com.quatator.connect.security;

import com.quatator.base64.Base64;
import com.quatator.connect.conversion.shared.XMLHelper;
import com.quatator.connect.logging.ILog;
import com.quatator.connect.logging.LoggerFactory;
import com.quatator.connect.logging.LoggingLevel;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.security.encryption.IEncryptionAgent.EncryptionType;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Element;

/**
 * UserCredentials object
 *
 */
public class UserCredentials implements Serializable {

	private static final long serialVersionUID = -6377339413480234064L;

	/**
	 * Stored as given; isNull treats an empty value as meaning there are no credentials.
	 */
	private String userId;

	/**
	 * The three-argument setPassword stores only its decoded result here, while the one-argument
	 * setPassword stores its value unchanged.
	 */
	private String password;

	/**
	 * Creation time of these credentials.
	 */
	private long creationTime = -1;

	/**
	 * Plain text format.
	 */
	public static final String ENCRYTION_TYPE_PLAIN_TEXT = "NONE";

	/**
	 * Base64 encoded format.
	 */
	public static final String ENCRYTION_TYPE_BASE_64 = "base64";

	/**
	 * Hex encoded format.
	 */
	public static final String ENCRYTION_TYPE_HEX = "hex";

	/**
	 * Represents the way the password is formatted
	 */
	private String encryptionType = ENCRYTION_TYPE_PLAIN_TEXT;

	/**
	 * Key used for the password encryption.
	 */
	private String key;

	/**
	 * User credentials authorization information.
	 */
	private AuthorizationInfo authorizationInfo = new AuthorizationInfo();

	/**
	 * Name of the root's child element that init(Element) reads and appendXML writes; the next
	 * four constants name its children.
	 */
	private static final String SIGNON_TAG_NAME = "Signon";

	private static final String USERID_TAG_NAME = "UserId";

	private static final String ENCRYPTION_TYPE_TAG_NAME = "EncryptionType";

	private static final String KEY_TAG_NAME = "Key";

	private static final String PASSWORD_TAG_NAME = "Password";

	/**
	 * Named after this class's package; used by init(Element) when no Signon element is present.
	 */
	private static final ILog LOGGER = LoggerFactory.getLogger(UserCredentials.class.getPackage().getName());

	private static final String CLASSNAME = UserCredentials.class.getName();

	/**
	 * Set only by authenticate, so it stays null until a login has been made through this
	 * instance.
	 */
	private ISubject authenticatedSubject;

	public UserCredentials() {

	}

	/**
	 * Copy constructor; it copies only the fields that init(UserCredentials) copies.
	 */
	public UserCredentials(final UserCredentials src) {
		this.init(src);
	}

	/**
	 * The password goes through setPassword, so an unsupported encryption type or a missing key
	 * makes construction throw AuthenticationException.
	 */
	public UserCredentials(final String userId, final String password, final String encryptionType, final String key) throws AuthenticationException {
		this.setUserId(userId);
		this.setPassword(password, encryptionType, key);
	}

	public String getPassword() {
		return this.password;
	}

	/**
	 * Records the stated format and key, then decodes passwordIn into plain text for the password
	 * field; format names are matched ignoring case.
	 */
	public void setPassword(final String passwordIn, final String encryptionTypeIn, final String keyIn) throws AuthenticationException {
		// Type and key are assigned before the checks below, so when the method throws they
		// already hold the new values while password keeps its previous one.
		this.encryptionType = encryptionTypeIn;
		this.key = keyIn;
		final String encryStringValue;
		// An empty type or NONE means the input already is the plain password.
		if (StringUtilities.isEmpty(this.encryptionType) || this.encryptionType.equalsIgnoreCase(UserCredentials.ENCRYTION_TYPE_PLAIN_TEXT)) {
			encryStringValue = passwordIn;
		} else if (this.encryptionType.equalsIgnoreCase(UserCredentials.ENCRYTION_TYPE_BASE_64)) {
			// encried type is base64
			encryStringValue = new String(Base64.decode(passwordIn));
		} else if (this.encryptionType.equalsIgnoreCase(UserCredentials.ENCRYTION_TYPE_HEX)) {
			// encried type is hex
			encryStringValue = UserCredentials.hexStringToAsciiString(passwordIn);
		} else {

			// Cipher names are compared, ignoring case, with the EncryptionType constant names, so
			// "aes" selects AES; any other value leaves encryType null.
			EncryptionType encryType = null;
			if (this.encryptionType.equalsIgnoreCase(EncryptionType.Blowfish.name())) {
				// encrypte type is Blowfish
				encryType = EncryptionType.Blowfish;
			} else if (this.encryptionType.equalsIgnoreCase(EncryptionType.DESede.name())) {
				// encrypte type is Triple DES
				encryType = EncryptionType.DESede;
			} else if (this.encryptionType.equalsIgnoreCase(EncryptionType.AES.name())) {
				// encrypte type is AES
				encryType = EncryptionType.AES;
			}
			// Reached only for a type other than empty, NONE, base64 or hex; an unknown cipher
			// name or a null key fails here before any decryption.
			if (null == encryType || null == this.key) {
				throw new AuthenticationException(AuthenticationException.ENCRYPTION_TYPE_NOT_SUPPORTED_MSG_ID,
						"Unrecognized password encryption type or key is missing");
			}
			// The key string is passed unchanged to the helper, whose decrypt result becomes the
			// stored plain password.
			final EncryptionHelper encryptionHelper = EncryptionHelper.createEncryptionHelper(encryType, this.key);
			encryStringValue = encryptionHelper.decrypt(passwordIn);
		}

		this.password = encryStringValue;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	/**
	 * Initialize this UserCredentials from another.
	 * 
	 * @param src
	 *            UserCredentials source
	 */
	public void init(final UserCredentials src) {

		// Copies user id, password, encryption type and key; creation time, authorization info and
		// the authenticated subject keep their current values. A null src throws
		// NullPointerException on the first field access.
		this.setUserId(src.userId);
		this.password = src.password;
		this.encryptionType = src.encryptionType;
		this.key = src.key;

	}

	/**
	 * Reads credentials from the Signon child of rootElement; when that child is absent, every
	 * field keeps its current value.
	 */
	public void init(final Element rootElement) throws APException, AuthenticationException {

		final String funcName = "init";

		final Element signonElement = rootElement.getChild(UserCredentials.SIGNON_TAG_NAME);
		if (signonElement != null) {
			this.setUserId(XMLHelper.getElementValue(signonElement, UserCredentials.USERID_TAG_NAME, false, null));

			final String passwordEncrypted = XMLHelper.getElementValue(signonElement, UserCredentials.PASSWORD_TAG_NAME, false, null);

			final String theKey = XMLHelper.getElementValue(signonElement, UserCredentials.KEY_TAG_NAME, false, null);

			final String theEncryptionType = XMLHelper.getElementValue(signonElement, UserCredentials.ENCRYPTION_TYPE_TAG_NAME, false, null);

			// Without a Password element setPassword is skipped, so the encryption type and key
			// read above are not stored either.
			if (passwordEncrypted != null) {
				this.setPassword(passwordEncrypted, theEncryptionType, theKey);
			}

		} else {

			// A missing Signon element is only logged and is not treated as an error.
			UserCredentials.LOGGER.logp(LoggingLevel.WARNING, UserCredentials.CLASSNAME, funcName, "No user credentials detected for this request.");
		}
	}

	/**
	 * Determines if this UserCredentials is empty or not.
	 *
	 * @return true if it is empty, false otherwise.
	 */
	public boolean isNull() {

		// Either part being empty counts as no credentials, so a user id with no password gives
		// true.
		return StringUtilities.isEmpty(this.userId) || StringUtilities.isEmpty(this.password);

	}

	/**
	 * Appends a Signon element to rootElement unless isNull is true, in which case nothing is
	 * added.
	 */
	public void appendXML(final Element rootElement, final boolean exposePassword) {
		if (!this.isNull()) {
			final Element signonElement = new Element(UserCredentials.SIGNON_TAG_NAME);
			signonElement.addContent(XMLHelper.addNode(UserCredentials.USERID_TAG_NAME, this.getUserId()));

			// Masked output writes a fixed run of asterisks and, when a type is set, declares the
			// type as NONE; this branch never writes the key.
			if (!exposePassword) {
				signonElement.addContent(XMLHelper.addNode(UserCredentials.PASSWORD_TAG_NAME, "*********"));

				if (this.encryptionType != null) {
					signonElement.addContent(XMLHelper.addNode(UserCredentials.ENCRYPTION_TYPE_TAG_NAME, UserCredentials.ENCRYTION_TYPE_PLAIN_TEXT));
				}
			} else {
				// Exposed output encodes the plain password again in the recorded format,
				// following the same branches as setPassword; for hex, "AB" is written as "4142".
				String exposedPassword = this.password;
				if (StringUtilities.isEmpty(this.encryptionType) || this.encryptionType.equalsIgnoreCase(UserCredentials.ENCRYTION_TYPE_PLAIN_TEXT)) {
					exposedPassword = this.password;
				} else if (this.encryptionType.equalsIgnoreCase(UserCredentials.ENCRYTION_TYPE_BASE_64)) {
					// encried type is base64
					exposedPassword = Base64.encodeBytes(this.password.getBytes());
				} else if (this.encryptionType.equalsIgnoreCase(UserCredentials.ENCRYTION_TYPE_HEX)) {
					// encried type is hex
					exposedPassword = UserCredentials.asciiToHexidecimal(this.password);
				} else if (this.key != null) {
					// This branch runs only when a key is present; an unrecognised cipher name
					// leaves exposedPassword as the plain password, while the recorded type is
					// still written below.
					EncryptionType encryType = null;
					if (this.encryptionType.equalsIgnoreCase(EncryptionType.Blowfish.name())) {
						// encrypte type is Blowfish
						encryType = EncryptionType.Blowfish;
					} else if (this.encryptionType.equalsIgnoreCase(EncryptionType.DESede.name())) {
						// encrypte type is Triple DES
						encryType = EncryptionType.DESede;
					} else if (this.encryptionType.equalsIgnoreCase(EncryptionType.AES.name())) {
						// encrypte type is AES
						encryType = EncryptionType.AES;
					}
					if (null != encryType) {
						final EncryptionHelper encryptionHelper = EncryptionHelper.createEncryptionHelper(encryType, this.key);
						exposedPassword = encryptionHelper.encrypt(this.password);
					}
				}
				signonElement.addContent(XMLHelper.addNode(UserCredentials.PASSWORD_TAG_NAME, exposedPassword));
				// Type and key are each written only when they are non-null.
				if (this.encryptionType != null) {
					signonElement.addContent(XMLHelper.addNode(UserCredentials.ENCRYPTION_TYPE_TAG_NAME, this.encryptionType));
				}

				if (this.key != null) {
					signonElement.addContent(XMLHelper.addNode(UserCredentials.KEY_TAG_NAME, this.key));
				}
			}

			rootElement.addContent(signonElement);
		}
	}

	/**
	 * Decodes a hex string into its ASCII characters.
	 * 
	 * @param inValue
	 *            hex encoded string.
	 * @return the decoded string.
	 */
	public static String hexStringToAsciiString(final String inValue) {

		// Assumes the input length is even.
		final StringBuilder buf = new StringBuilder(inValue.length());
		// Each pair of hex digits becomes one char, so "4142" gives "AB"; a pair that is not hex
		// makes Integer.valueOf throw NumberFormatException.
		for (int ix = 0; ix < inValue.length(); ix += 2) {
			String nextPart = inValue.substring(ix, ix + 2);
			Integer value = Integer.valueOf(nextPart, 16);
			// Values above 7F map directly, so "E9" yields U+00E9.
			char asciiValue = (char) value.intValue();
			buf.append(asciiValue);
		}
		return buf.toString();
	}

	/**
	 * convert ascii to Hexidecimal.
	 * 
	 * @param inValue
	 *            string to convert.
	 * @return the hex encoded string.
	 */
	private static String asciiToHexidecimal(final String inValue) {

		// Sized for two digits per char, which is the output length for chars up to FF; for those
		// chars the result is the inverse of hexStringToAsciiString.
		final StringBuilder buf = new StringBuilder(inValue.length() * 2);
		for (int ix = 0; ix < inValue.length(); ix++) {
			int aChar = inValue.charAt(ix);
			// Padded to at least two digits: a tab (9) gives "09", 'A' (65) gives "41", and
			// characters above FF give more than two digits.
			buf.append(String.format("%02x", aChar));
		}
		return buf.toString();
	}

	public String getUserIdPasswordAsBasicAuthenticationFormat() {
		/*
		 * format for Basic Authentication concatenate user id and password with ":" Prepend with literal "Basic" then base 64 entire string. */

		final String userIdColonPassword = this.userId + ":" + this.password;
		// The bytes use the platform default charset, and a null user id or password shows up as
		// the text "null" before encoding.
		return "Basic " + Base64.encodeBytes(userIdColonPassword.getBytes());
	}

	public String getEncryptionType() {
		return this.encryptionType;
	}

	public void setEncryptionType(final String encryptionType) {
		this.encryptionType = encryptionType;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(final String key1) {
		this.key = key1;
	}

	/**
	 * Stores the value unchanged, without decoding it and without touching encryptionType or key.
	 */
	public void setPassword(final String password) {
		this.password = password;
	}

	/**
	 * Set the credentials creation time.
	 * 
	 * @param creationTime
	 *            The time the credentials were created or must have been valid from.
	 */
	public void setCreationTime(final long creationTime) {
		// Replaces the initial value of -1; the value is not checked.
		this.creationTime = creationTime;
	}

	/**
	 * Returns the credentials creation date
	 * 
	 * @return The time the credentials were created or must have been valid from.
	 */
	public long getCreationTime() {
		return this.creationTime;
	}

	/**
	 * Sets the authorization information
	 * 
	 * @param authorizationInfo
	 *            the authorization information (Insurance line of business, transaction type, etc)
	 */
	public void setAuthorizationInfo(final AuthorizationInfo authorizationInfo) {
		// Replaces the empty AuthorizationInfo that each instance starts with; a null argument is
		// stored as given.
		this.authorizationInfo = authorizationInfo;
	}

	/**
	 * Returns the authorization information
	 * 
	 * @return the authorization information (Insurance line of business, transaction type, etc)
	 */
	public AuthorizationInfo getAuthorizationInfo() {
		return this.authorizationInfo;
	}

	/**
	 * Same result as isNull here; the empty subclass overrides this method to return true without
	 * checking anything.
	 */
	public boolean isEmpty() {
		return this.isNull();
	}

	public ISubject createSubject() throws com.quatator.security.exception.SecurityException {
		// Builds a subject that is not yet authenticated from the plain user id and password.
		final SecurityModelFactory factory = SecurityModelFactory.get();
		return factory.createSubject(this.userId, this.password);
	}

	public ISubject authenticate(final HttpServletRequest request, final HttpServletResponse response) throws com.quatator.security.exception.SecurityException {
		final ISecurityProfileManager securityProfileManager = SecurityProfileManager.get();
		final ISubject unauthenticatedSubject = this.createSubject();
		// The login result is kept so that getAuthenticatedSubject returns it afterwards; if login
		// throws SecurityException, the previous value stays.
		this.authenticatedSubject = securityProfileManager.login(unauthenticatedSubject, request, response);
		return this.authenticatedSubject;
	}

	public ISecurityProfile buildProfile(final HttpServletRequest request, final HttpServletResponse response) throws com.quatator.security.exception.SecurityException {
		final ISecurityProfileManager securityProfileManager = SecurityProfileManager.get();

		// Each call logs in again through authenticate before building the profile, and the
		// profile is then initialized with the same request and response.
		final ISubject authSubject = this.authenticate(request, response);
		final ISecurityProfile securityProfile = securityProfileManager.buildProfile(authSubject);
		securityProfile.initialize(request, response);
		return securityProfile;
	}

	/**
	 * Null until authenticate or buildProfile has succeeded.
	 */
	public ISubject getAuthenticatedSubject() {
		return this.authenticatedSubject;
	}

	/**
	 * A null object for UserCredentials.
	 */
	private static final class EmptyUserCredentials extends UserCredentials {
		/**
		 * Serialization version id.
		 */
		private static final long serialVersionUID = 7573579163459653002L;

		/**
		 * The exception to always throw when mutating a new object.
		 */
		private static final UnsupportedOperationException UNSUPPORTED_OPERATION_EXCEPTION = new UnsupportedOperationException(
				"Immutable empty UserCredentials does not support current operation.");

		/**
		 * Constructor for class.
		 */
		private EmptyUserCredentials() {
			// The base field initializers run, so the empty instance has a null user id and
			// password, type NONE and an empty AuthorizationInfo.
			super();
		}

		/**
		 * Returns true without checking any fields; the overridden setters below throw, so those
		 * fields cannot be set through them.
		 */
		@Override
		public boolean isEmpty() {
			return true;
		}

		/**
		 * This override and each override below throw the same shared
		 * UnsupportedOperationException instance.
		 */
		@Override
		public void setPassword(final String passwordIn, final String encryptionTypeIn, final String keyIn) throws AuthenticationException {
			throw EmptyUserCredentials.UNSUPPORTED_OPERATION_EXCEPTION;
		}

		@Override
		public void setUserId(final String userId) {
			throw EmptyUserCredentials.UNSUPPORTED_OPERATION_EXCEPTION;
		}

		@Override
		public void init(final UserCredentials src) {
			throw EmptyUserCredentials.UNSUPPORTED_OPERATION_EXCEPTION;
		}

		@Override
		public void init(final Element rootElement) throws APException, AuthenticationException {
			throw EmptyUserCredentials.UNSUPPORTED_OPERATION_EXCEPTION;
		}

		@Override
		public void appendXML(final Element rootElement, final boolean exposePassword) {
			throw EmptyUserCredentials.UNSUPPORTED_OPERATION_EXCEPTION;
		}

		@Override
		public void setEncryptionType(final String encryptionType) {
			throw EmptyUserCredentials.UNSUPPORTED_OPERATION_EXCEPTION;
		}

		@Override
		public void setKey(final String key) {
			throw EmptyUserCredentials.UNSUPPORTED_OPERATION_EXCEPTION;
		}

		@Override
		public void setCreationTime(final long creationTime) {
			throw EmptyUserCredentials.UNSUPPORTED_OPERATION_EXCEPTION;
		}

		@Override
		public ISubject createSubject() throws com.quatator.security.exception.SecurityException {
			throw EmptyUserCredentials.UNSUPPORTED_OPERATION_EXCEPTION;
		}

		@Override
		public ISubject authenticate(final HttpServletRequest request, final HttpServletResponse response) throws com.quatator.security.exception.SecurityException {
			throw EmptyUserCredentials.UNSUPPORTED_OPERATION_EXCEPTION;
		}

		/**
		 * This override leaves out the base throws clause; it throws only the unchecked
		 * UnsupportedOperationException.
		 */
		@Override
		public ISecurityProfile buildProfile(final HttpServletRequest request, final HttpServletResponse response) {
			throw EmptyUserCredentials.UNSUPPORTED_OPERATION_EXCEPTION;
		}
	}

	/**
	 * The empty user credentials.
	 */
	public static final UserCredentials EMPTY_USER_CREDENTIALS = new EmptyUserCredentials();
}
