package com.quatator.product;

import com.quatator.version.VersionNumber;

import java.io.Serializable;

/**
 * Identifies a versioned definition: a key (a product type, transaction id, ...) and a version.
 */
public final class VersionKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final VersionNumber version;

	/**
	 * @param key the key (product type, transaction id, ...)
	 * @param version the version
	 */
	public VersionKey(String key, VersionNumber version) {
		this.key = key;
		this.version = version;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return this.key;
	}

	/**
	 * @return the version
	 */
	public VersionNumber getVersion() {
		return this.version;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VersionKey)) {
			return false;
		}
		VersionKey other = (VersionKey) obj;
		return (this.key == null ? other.key == null : this.key.equals(other.key))
				&& (this.version == null ? other.version == null : this.version.equals(other.version));
	}

	@Override
	public int hashCode() {
		return 31 * (this.key == null ? 0 : this.key.hashCode()) + (this.version == null ? 0 : this.version.hashCode());
	}

	@Override
	public String toString() {
		return this.key + "/" + this.version;
	}
}
