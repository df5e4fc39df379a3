package com.quatator.product.locale;

/**
 * One translatable text of a product definition entity.
 */
public class ResourceBundleEntry {

	private final ResourceBundleEntryKey key;
	private final String value;
	private final IResourceBundleInfoProvider resourceBundleInfoProvider;

	/**
	 * @param key the entry key within the bundle
	 * @param value the text
	 * @param resourceBundleInfoProvider the entity the text belongs to
	 */
	public ResourceBundleEntry(ResourceBundleEntryKey key, String value, IResourceBundleInfoProvider resourceBundleInfoProvider) {
		this.key = key;
		this.value = value;
		this.resourceBundleInfoProvider = resourceBundleInfoProvider;
	}

	/**
	 * @return the entry key within the bundle
	 */
	public ResourceBundleEntryKey getKey() {
		return this.key;
	}

	/**
	 * @return the text
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * @return the entity the text belongs to
	 */
	public IResourceBundleInfoProvider getResourceBundleInfoProvider() {
		return this.resourceBundleInfoProvider;
	}

	@Override
	public String toString() {
		return this.key + "=" + this.value;
	}
}
