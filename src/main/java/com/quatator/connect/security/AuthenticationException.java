package com.quatator.connect.security;

import com.quatator.connect.conversion.shared.AgencyConnectException;

/**
 * Exception classification that extends AgencyConnectException and represents
 * exceptions that occur from within a security module during authentication.
 * 
 */
public class AuthenticationException extends AgencyConnectException {

	/**
	 * Fixed so that serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 607735286626014728L;

	/**
	 * Message IDs passed as msgId. Each value is the same text as its constant name, so changing a
	 * value changes the ID handed to AgencyConnectException.
	 */
	public static final String AUTHENTICATION_FAILED_MSG_ID = "AUTHENTICATION_FAILED_MSG_ID";

	public static final String ERROR_PASSWORD_CHANGE_REQUIRED_MSG_ID = "ERROR_PASSWORD_CHANGE_REQUIRED_MSG_ID";

	public static final String WARNING_PASSWORD_CHANGE_REQUIRED_MSG_ID = "WARNING_PASSWORD_CHANGE_REQUIRED_MSG_ID";

	public static final String AUTHENTICATION_INTERNAL_ERROR_MSG_ID = "AUTHENTICATION_INTERNAL_ERROR_MSG_ID";

	public static final String ENCRYPTION_TYPE_NOT_SUPPORTED_MSG_ID = "ENCRYPTION_TYPE_NOT_SUPPORTED_MSG_ID";

	public static final String AUTHENTICATION_USER_CREDENTIALS_TIMEOUT = "AUTHENTICATION_USER_CREDENTIALS_TIMEOUT";

	/**
	 * @param msgId
	 *            message id of the error.
	 * @param errorMessage
	 *            error message text.
	 */
	public AuthenticationException(final String msgId, final String errorMessage) {
		// Both values go to AgencyConnectException unchanged.
		super(msgId, errorMessage);

	}

}
