package com.quatator.audit;

import com.quatator.id.Id;

/**
 * A reference to something an audit record names: its key, the type of the key and a short
 * name for display.
 */
public final class AuditLink {

	private static final AuditLink SYSTEM = new AuditLink(new Id("system"), "system", "system");

	private final Id key;
	private final String type;
	private final String shortName;

	private AuditLink(Id key, String type, String shortName) {
		this.key = key;
		this.type = type;
		this.shortName = shortName;
	}

	/**
	 * @param key the key
	 * @param type the type of the key, e.g. "workItemId" or "subjectId"
	 * @param shortName the short name
	 * @return the link
	 */
	public static AuditLink create(Id key, String type, String shortName) {
		return new AuditLink(key, type, shortName);
	}

	/**
	 * @return the link to the system itself, the actor when no user acts
	 */
	public static AuditLink createSystemLink() {
		return SYSTEM;
	}

	/** @return the key */
	public Id getKey() {
		return key;
	}

	/** @return the type of the key */
	public String getType() {
		return type;
	}

	/** @return the short name */
	public String getShortName() {
		return shortName;
	}

	@Override
	public String toString() {
		return type + ":" + key + " (" + shortName + ")";
	}
}
