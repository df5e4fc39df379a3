package com.quatator.locale;

/**
 * A property (entry key) within a named resource bundle.
 */
public class ResourceBundleProperty {

	private final ResourceBundleName bundleName;
	private final String key;

	/**
	 * @param bundleName the bundle holding the property
	 * @param key the entry key within the bundle
	 */
	public ResourceBundleProperty(ResourceBundleName bundleName, String key) {
		this.bundleName = bundleName;
		this.key = key;
	}

	/**
	 * @return the bundle holding the property
	 */
	public ResourceBundleName getBundleName() {
		return this.bundleName;
	}

	/**
	 * @return the entry key within the bundle
	 */
	public String getKey() {
		return this.key;
	}

	@Override
	public String toString() {
		return this.bundleName + ":" + this.key;
	}
}
