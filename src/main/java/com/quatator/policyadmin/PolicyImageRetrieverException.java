/*
 * Carries a failed policy-image lookup as a message, an integer reason code and an optional
 * redirect page. Each constructor sets some of these, plus an optional cause; fields it skips stay
 * 0 or null.
 */
package com.quatator.policyadmin;

import com.quatator.shared.APException;

public class PolicyImageRetrieverException extends APException {
	private static final long serialVersionUID = -675892934310828941L;

	/** Possible error codes */
	public static int REASON_CODE_POLICY_NUMBER_MISMATCH = 0;

	public static int REASON_CODE_INVALID_EFFECTIVE_DATE = 1;

	public static int REASON_CODE_SECURITY = 2;

	/**
	 * Codes travel as text in the simulator's ErrorCode element and are parsed back, so each value
	 * must stay distinct; a PAS error without that element maps here.
	 */
	public static int REASON_CODE_SYSTEM_ERROR = 3;

	private int errorCode;

	private String redirectUrl;

	/**
	 * Leaves errorCode 0, which reads as the policy-number-mismatch reason.
	 */
	public PolicyImageRetrieverException() {
		super();

	}

	public PolicyImageRetrieverException(String messageIn, int errorCodeIn, String redirectUrlIn) {
		super(messageIn);
		this.errorCode = errorCodeIn;
		this.redirectUrl = redirectUrlIn;
	}

	public PolicyImageRetrieverException(String messageIn, int errorCodeIn) {
		super(messageIn);
		this.errorCode = errorCodeIn;

	}

	public PolicyImageRetrieverException(String messageIn, int errorCodeIn, String redirectUrlIn, Throwable rootCauseIn) {
		super(messageIn);
		this.initCause(rootCauseIn);
		this.errorCode = errorCodeIn;
		this.redirectUrl = redirectUrlIn;
	}

	public PolicyImageRetrieverException(String messageIn, int errorCodeIn, Throwable rootCauseIn) {
		super(messageIn);
		this.initCause(rootCauseIn);
		this.errorCode = errorCodeIn;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public String getRedirectUrl() {
		return this.redirectUrl;
	}

}
