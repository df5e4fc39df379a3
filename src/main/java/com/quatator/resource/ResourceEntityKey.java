package com.quatator.resource;

import com.quatator.key.MultiPartKey;
import com.quatator.product.EntityType;
import com.quatator.version.VersionNumber;

/**
 * The key of an entity compiled from a resource: ordered parts (for example a resource key, a
 * version and an id within the resource), written as text with ":" between the parts unless
 * another delimiter is given. A part of type {@link VersionNumber} is the version of the key.
 */
public class ResourceEntityKey extends MultiPartKey {

	private static final long serialVersionUID = 3107652930386512217L;

	/** The delimiter of keys built without one. */
	public static final String DEFAULT_DELIMITER = ":";

	private EntityType entityType;

	/**
	 * Creates a key without parts.
	 */
	public ResourceEntityKey() {
		super(DEFAULT_DELIMITER);
	}

	/**
	 * @param keyString the key text, split into parts at the delimiter (null gives no parts)
	 * @param delimiter the delimiter; null for {@link #DEFAULT_DELIMITER}
	 */
	public ResourceEntityKey(String keyString, String delimiter) {
		super(delimiter == null ? DEFAULT_DELIMITER : delimiter);
		update(keyString);
	}

	/**
	 * @param parts the parts, in order
	 * @return a key of these parts
	 */
	public static ResourceEntityKey create(Comparable<?>... parts) {
		ResourceEntityKey key = new ResourceEntityKey();
		for (Comparable<?> part : parts) {
			key.addPart(part);
		}
		return key;
	}

	/**
	 * @param index a part index
	 * @return the part as it was added (not as text)
	 */
	public Comparable<?> getComparablePart(int index) {
		Object part = removePart(index);
		insertPart(part, index);
		return (Comparable<?>) part;
	}

	/**
	 * @return the version part of the key (the last part that is a {@link VersionNumber}), or null
	 */
	public VersionNumber getVersion() {
		for (int ix = getPartCount() - 1; ix >= 0; ix--) {
			Object part = getComparablePart(ix);
			if (part instanceof VersionNumber) {
				return (VersionNumber) part;
			}
		}
		return null;
	}

	/**
	 * @return whether the key has a version part
	 */
	public boolean containsVersion() {
		return getVersion() != null;
	}

	/**
	 * Replaces the version part, or adds the version as last part when the key has none.
	 *
	 * @param version the version
	 */
	public void setVersion(VersionNumber version) {
		for (int ix = getPartCount() - 1; ix >= 0; ix--) {
			if (getComparablePart(ix) instanceof VersionNumber) {
				setPart(version, ix);
				return;
			}
		}
		addPart(version);
	}

	/**
	 * @return the kind of entity the key names, or null
	 */
	public EntityType getEntityType() {
		return this.entityType;
	}

	/**
	 * @param entityType the kind of entity the key names
	 */
	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}
}
