package com.quatator.email.exception;

/**
 * Thrown when the mail server does not accept an e-mail.
 */
public class EmailFailedSendException extends EmailException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param cause the failure reported while sending
	 */
	public EmailFailedSendException(Throwable cause) {
		super(cause);
	}
}
