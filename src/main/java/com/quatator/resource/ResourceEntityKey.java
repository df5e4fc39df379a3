package com.quatator.resource;

import com.quatator.key.MultiPartKey;
import com.quatator.product.EntityType;
import com.quatator.version.VersionNumber;

import java.util.ArrayList;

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

	/** The parts as they were added (the base class keeps them for their text). */
	private ArrayList<Object> rawParts = new ArrayList<Object>();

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
		return (Comparable<?>) this.rawParts.get(index);
	}

	@Override
	public void update(String key) {
		super.update(key);
		this.rawParts.clear();
		for (int ix = 0; ix < getPartCount(); ix++) {
			this.rawParts.add(getPart(ix));
		}
	}

	@Override
	public void addPart(Object part) {
		super.addPart(part);
		this.rawParts.add(part);
	}

	@Override
	public void insertPart(Object part, int index) {
		super.insertPart(part, index);
		this.rawParts.add(index, part);
	}

	@Override
	public void setPart(Object part, int index) {
		super.setPart(part, index);
		this.rawParts.set(index, part);
	}

	@Override
	public Object removePart(int index) {
		Object part = super.removePart(index);
		this.rawParts.remove(index);
		return part;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() throws CloneNotSupportedException {
		ResourceEntityKey clone = (ResourceEntityKey) super.clone();
		clone.rawParts = (ArrayList<Object>) this.rawParts.clone();
		return clone;
	}

	/**
	 * @return the version part of the key (the last part that is a {@link VersionNumber}), or null
	 */
	public VersionNumber getVersion() {
		for (int ix = this.rawParts.size() - 1; ix >= 0; ix--) {
			if (this.rawParts.get(ix) instanceof VersionNumber) {
				return (VersionNumber) this.rawParts.get(ix);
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
		for (int ix = this.rawParts.size() - 1; ix >= 0; ix--) {
			if (this.rawParts.get(ix) instanceof VersionNumber) {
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
