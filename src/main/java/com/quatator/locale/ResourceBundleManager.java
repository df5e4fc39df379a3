package com.quatator.locale;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.FileStreamHelper;
import com.quatator.utils.text.HtmlTransliterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Reads the resource bundles of the program. A file based bundle named N is read from the
 * properties files N.properties, N_fr.properties, N_fr_CA.properties, ... in the directory named
 * by the property <code>resource_bundle_directory</code> (when set) or else on the class path
 * under <code>locale/</code>. The entries of a locale fall back to those of its language and then
 * to those of the base file (fr_CA, fr, base). Bundles are cached per locale.
 */
public final class ResourceBundleManager {

	private static final Logger logger = LoggingManager.getLogger(ResourceBundleManager.class.getPackage().getName());

	/** Property naming the directory of the bundle files. */
	static final String RESOURCE_BUNDLE_DIRECTORY_PROPERTY = "resource_bundle_directory";

	/** Class path folder of the bundle files. */
	static final String CLASSPATH_FOLDER = "locale/";

	private static final ResourceBundleManager INSTANCE = new ResourceBundleManager();

	private final Map<String, IResourceBundle> cache = new ConcurrentHashMap<String, IResourceBundle>();

	private ResourceBundleManager() {
	}

	/**
	 * @return the manager
	 */
	public static ResourceBundleManager get() {
		return INSTANCE;
	}

	/**
	 * @param name the bundle name
	 * @return the bundle in the locale of the current thread
	 */
	public IResourceBundle getBundle(ResourceBundleName name) {
		return getBundle(name, LocaleStore.getLocale(), false);
	}

	/**
	 * @param name the bundle name
	 * @return the bundle in the locale of the current thread, its texts HTML encoded
	 */
	public IResourceBundle getHTMLEncodedResourceBundle(ResourceBundleName name) {
		return getBundle(name, LocaleStore.getLocale(), true);
	}

	/**
	 * @param name the bundle name
	 * @param key the entry key
	 * @param defaultValue returned when the bundle has no such entry
	 * @return the text in the locale of the current thread
	 */
	public String getString(ResourceBundleName name, String key, String defaultValue) {
		return getString(name, key, defaultValue, LocaleStore.getLocale());
	}

	/**
	 * @param name the bundle name
	 * @param key the entry key
	 * @param defaultValue returned when the bundle has no such entry
	 * @param locale the locale of the text
	 * @return the text
	 */
	public String getString(ResourceBundleName name, String key, String defaultValue, Locale locale) {
		return getBundle(name, locale, false).getString(key, defaultValue);
	}

	/**
	 * @param property the bundle and key of the entry
	 * @param defaultValue returned when the bundle has no such entry
	 * @return the text in the locale of the current thread
	 */
	public String getString(ResourceBundleProperty property, String defaultValue) {
		return getString(property.getBundleName(), property.getKey(), defaultValue);
	}

	/**
	 * @param key the entry key in the exceptions bundle
	 * @return the text in the locale of the current thread, or the key when there is none
	 */
	public String getExceptionText(String key) {
		return getExceptionText(key, LocaleStore.getLocale());
	}

	/**
	 * @param key the entry key in the exceptions bundle
	 * @param locale the locale of the text
	 * @return the text, or the key when there is none
	 */
	public String getExceptionText(String key, Locale locale) {
		return getString(ILocaleConstants.EXCEPTIONS_BUNDLE, key, key, locale);
	}

	/**
	 * @param defaultFormat returned when the locale defines no date pattern
	 * @param locale the locale
	 * @return the date display pattern of the locale
	 */
	public String getDateDisplayFormat(String defaultFormat, Locale locale) {
		return getString(ILocaleConstants.DATE_FORMAT_PROPERTY.getBundleName(), ILocaleConstants.DATE_FORMAT_PROPERTY.getKey(),
				defaultFormat, locale);
	}

	/**
	 * @param defaultFormat returned when the locale defines no date pattern
	 * @return the date display pattern of the locale of the current thread
	 */
	public String getDefaultDateDisplayFormat(String defaultFormat) {
		return getDateDisplayFormat(defaultFormat, LocaleStore.getLocale());
	}

	private IResourceBundle getBundle(ResourceBundleName name, Locale locale, boolean htmlEncoded) {
		String cacheKey = name.getName() + '|' + locale + '|' + htmlEncoded;
		IResourceBundle bundle = this.cache.get(cacheKey);
		if (bundle == null) {
			Map<String, String> entries = load(name, locale);
			if (entries == null) {
				// Not cached, so that a later call may find the data.
				return new Bundle(name, new HashMap<String, String>());
			}
			if (htmlEncoded) {
				for (Map.Entry<String, String> entry : entries.entrySet()) {
					if (entry.getValue() != null) {
						entry.setValue(HtmlTransliterator.encode(entry.getValue()));
					}
				}
			}
			bundle = new Bundle(name, entries);
			this.cache.put(cacheKey, bundle);
		}
		return bundle;
	}

	private static Map<String, String> load(ResourceBundleName name, Locale locale) {
		if (name.getDataSourceType() == ResourceBundleName.DataSourceType.DATABASE) {
			try {
				IResourceBundleDataProvider provider = (IResourceBundleDataProvider) Class
						.forName(name.getDataProviderClassName()).getDeclaredConstructor().newInstance();
				Map<String, String> entries = provider.load(name, locale);
				return entries == null ? null : new HashMap<String, String>(entries);
			} catch (ReflectiveOperationException | RuntimeException exception) {
				ExceptionLogger.log(exception, ResourceBundleManager.class, "load");
				return null;
			}
		}
		Map<String, String> entries = new HashMap<String, String>();
		List<String> suffixes = getCandidateSuffixes(locale);
		// From the base file to the most specific one, so that specific entries win.
		for (int ix = suffixes.size() - 1; ix >= 0; ix--) {
			Properties properties = readBundleFile(name.getName() + suffixes.get(ix) + ".properties");
			if (properties != null) {
				for (String key : properties.stringPropertyNames()) {
					entries.put(key, properties.getProperty(key));
				}
			}
		}
		return entries;
	}

	/**
	 * @param locale a locale, may be null
	 * @return the file name suffixes of the locale, most specific first, the base ("") last
	 */
	static List<String> getCandidateSuffixes(Locale locale) {
		List<String> suffixes = new ArrayList<String>();
		if (locale != null && !locale.getLanguage().isEmpty()) {
			String language = "_" + locale.getLanguage();
			if (!locale.getCountry().isEmpty()) {
				if (!locale.getVariant().isEmpty()) {
					suffixes.add(language + "_" + locale.getCountry() + "_" + locale.getVariant());
				}
				suffixes.add(language + "_" + locale.getCountry());
			}
			suffixes.add(language);
		}
		suffixes.add("");
		return suffixes;
	}

	/**
	 * Reads a properties file of the bundle directory or, when it is not there, of the class path.
	 *
	 * @param fileName the file name
	 * @return the properties, or null when there is no such file
	 */
	public static Properties readBundleFile(String fileName) {
		InputStream in = null;
		try {
			String directory = AppProperties.getAppProperties().getStringProperty(RESOURCE_BUNDLE_DIRECTORY_PROPERTY, null);
			if (directory != null && !directory.trim().isEmpty()) {
				File file = new File(directory.trim(), fileName);
				if (!file.isAbsolute() && AppProperties.getContextPath() != null) {
					file = new File(new File(AppProperties.getContextPath(), directory.trim()), fileName);
				}
				if (file.isFile()) {
					in = new FileInputStream(file);
				}
			}
			if (in == null) {
				in = ResourceBundleManager.class.getClassLoader().getResourceAsStream(CLASSPATH_FOLDER + fileName);
			}
			if (in == null) {
				return null;
			}
			Properties properties = new Properties();
			properties.load(in);
			return properties;
		} catch (IOException ioException) {
			logger.warning("Resource bundle file " + fileName + " could not be read: " + ioException);
			return null;
		} finally {
			FileStreamHelper.safeClose(in);
		}
	}

	/**
	 * The entries of one bundle in one locale.
	 */
	private static final class Bundle implements IResourceBundle {
		private final ResourceBundleName name;
		private final Map<String, String> entries;

		Bundle(ResourceBundleName name, Map<String, String> entries) {
			this.name = name;
			this.entries = Collections.unmodifiableMap(entries);
		}

		@Override
		public ResourceBundleName getName() {
			return this.name;
		}

		@Override
		public Map<String, String> getEntries() {
			return new HashMap<String, String>(this.entries);
		}

		@Override
		public String getString(String key) {
			return this.entries.get(key);
		}

		@Override
		public String getString(String key, String defaultValue) {
			String value = this.entries.get(key);
			return value != null ? value : defaultValue;
		}
	}
}
