package com.quatator.locale;

import java.util.Map;

/**
 * The entries of one resource bundle in one locale.
 */
public interface IResourceBundle {

	/**
	 * @return the bundle name
	 */
	ResourceBundleName getName();

	/**
	 * @return all entries, key to text (a copy)
	 */
	Map<String, String> getEntries();

	/**
	 * @param key the entry key
	 * @return the text of the entry, or null when the bundle has no such entry
	 */
	String getString(String key);

	/**
	 * @param key the entry key
	 * @param defaultValue returned when the bundle has no such entry
	 * @return the text of the entry, or the default
	 */
	String getString(String key, String defaultValue);
}
