package com.quatator.audit.core.events;

/**
 * One message of a rule that fired.
 */
public class RuleEventData {

	private final String ruleName;
	private String pageId;
	private final String severity;
	private final String message;
	private String messageClass;

	/**
	 * @param ruleName the rule name
	 * @param pageId the page the rule ran for
	 * @param severity the severity, e.g. "error", "warning" or "info"
	 * @param message the message
	 */
	public RuleEventData(String ruleName, String pageId, String severity, String message) {
		this.ruleName = ruleName;
		this.pageId = pageId;
		this.severity = severity;
		this.message = message;
	}

	/** @return the rule name */
	public String getRuleName() {
		return ruleName;
	}

	/** @return the page the rule ran for (or its title once resolved for display) */
	public String getPageId() {
		return pageId;
	}

	/** @param pageId the page, or its title for display */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/** @return the severity */
	public String getSeverity() {
		return severity;
	}

	/** @return the message */
	public String getMessage() {
		return message;
	}

	/** @return the message class, may be null */
	public String getMessageClass() {
		return messageClass;
	}

	/** @param messageClass the message class */
	public void setMessageClass(String messageClass) {
		this.messageClass = messageClass;
	}
}
