package com.quatator.cache;

import com.quatator.version.VersionNumber;

import java.io.Serializable;

/**
 * An item that a {@link CacheManager} keeps: in memory while it is used, serialized to disk
 * otherwise.
 */
public interface ICacheableItem extends Serializable {

	/**
	 * @return the id of the item; with {@link #getVersion()} it identifies the item in its cache
	 */
	String getId();

	/**
	 * @return the version of the item, or null when the id alone identifies it
	 */
	default VersionNumber getVersion() {
		return null;
	}

	/**
	 * @return whether the item is stored on disk
	 */
	boolean isPersisted();

	/**
	 * @param isPersisted whether the item is stored on disk
	 */
	void setIsPersisted(boolean isPersisted);
}
