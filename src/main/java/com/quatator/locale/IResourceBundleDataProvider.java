package com.quatator.locale;

import java.util.Locale;
import java.util.Map;

/**
 * Supplies the entries of a bundle whose data source is
 * {@link ResourceBundleName.DataSourceType#DATABASE}. Implementations need a public no-argument
 * constructor.
 */
public interface IResourceBundleDataProvider {

	/**
	 * Loads the entries of a bundle.
	 *
	 * @param resourceBundleName the bundle to load
	 * @param locale the locale of the entries
	 * @return the entries, key to text, or null when they could not be loaded
	 */
	Map<String, String> load(ResourceBundleName resourceBundleName, Locale locale);
}
