package com.quatator.product.locale;

import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleName;

import java.io.Serializable;

/**
 * A text of a product definition that is translated through the bundle of its entity. An
 * immutable value (a default taken from a core bundle, or no text at all) and a value altered at
 * run time (by a behavior) are shown as they are.
 */
public class LocalizedValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;
	private final boolean immutable;
	private boolean altered;

	/**
	 * @param value the text as defined
	 */
	public LocalizedValue(String value) {
		this(value, false);
	}

	/**
	 * @param value the text
	 * @param immutable true when the text is not translated through the entity's bundle
	 */
	public LocalizedValue(String value, boolean immutable) {
		this.value = value;
		this.immutable = immutable;
	}

	/**
	 * @return true when the text is not translated through the entity's bundle
	 */
	public boolean isImmutable() {
		return this.immutable;
	}

	/**
	 * @return the text as defined or altered, untranslated
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * Replaces the text; the new text is shown as given.
	 *
	 * @param newValue the new text
	 */
	public void alter(String newValue) {
		this.value = newValue;
		this.altered = true;
	}

	/**
	 * @param key the entry key of the text
	 * @param bundleName the bundle of the entity
	 * @return the text in the locale of the current thread
	 */
	public String getLocalizedValue(ResourceBundleEntryKey key, ResourceBundleName bundleName) {
		if (this.immutable || this.altered) {
			return this.value;
		}
		return getLocalizedValue(key, bundleName, this.value);
	}

	/**
	 * Looks a text up in a product bundle when the program is locale aware.
	 *
	 * @param key the entry key of the text
	 * @param bundleName the bundle, may be null
	 * @param defaultValue the text as defined, returned when there is no translation
	 * @return the text in the locale of the current thread
	 */
	public static String getLocalizedValue(ResourceBundleEntryKey key, ResourceBundleName bundleName, String defaultValue) {
		if (!ResourceBundleAssistant.isLocaleAware() || bundleName == null || key == null
				|| key.getPartCount() == 0) {
			return defaultValue;
		}
		return ResourceBundleManager.get().getString(bundleName, key.asString(), defaultValue);
	}

	@Override
	public String toString() {
		return this.value;
	}
}
