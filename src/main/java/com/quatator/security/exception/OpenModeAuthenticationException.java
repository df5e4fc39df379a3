package com.quatator.security.exception;

/**
 * Raised when the subject may not open a work item, or not on the requested page.
 */
public class OpenModeAuthenticationException extends SecurityException {

	private static final long serialVersionUID = 5108871520323427707L;

	/** False when the client asked for an open mode it is not entitled to. */
	private final boolean validOpenMode;

	/** Where the user may go instead (e.g. the summary page), or null. */
	private final String url;

	/**
	 * @param message the message
	 * @param validOpenMode false when the requested open mode itself was invalid
	 * @param url the page the user may open instead, or null
	 */
	public OpenModeAuthenticationException(String message, boolean validOpenMode, String url) {
		super(message);
		this.validOpenMode = validOpenMode;
		this.url = url;
	}

	/** @return the page the user may open instead, or null */
	public String getUrl() {
		return url;
	}

	@Override
	public boolean isSecurityRisk() {
		return !validOpenMode;
	}
}
