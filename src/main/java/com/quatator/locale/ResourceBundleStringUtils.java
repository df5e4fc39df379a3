package com.quatator.locale;

import com.quatator.utils.text.HtmlTransliterator;

import java.text.MessageFormat;

/**
 * Helpers for the texts of resource bundles.
 */
public final class ResourceBundleStringUtils {

	private ResourceBundleStringUtils() {
	}

	/**
	 * Replaces the placeholders {0}, {1}, ... of a bundle text by the arguments
	 * ({@link MessageFormat} rules, in the locale of the current thread).
	 *
	 * @param template the bundle text, may be null
	 * @param arguments the values of the placeholders, by position
	 * @return the text with its placeholders replaced; the template itself when it is null or no
	 *         argument is given (so texts such as report settings keep their braces and quotes)
	 */
	public static String makeSubstitutions(String template, Object... arguments) {
		if (template == null || arguments == null || arguments.length == 0) {
			return template;
		}
		return new MessageFormat(template, LocaleStore.getLocale()).format(arguments);
	}

	/**
	 * Looks a text up in a bundle (locale of the current thread) and replaces its placeholders.
	 *
	 * @param bundleName the bundle
	 * @param key the entry key; the key itself is used as text when the bundle has no such entry
	 * @param htmlEncode true to HTML-encode the text and the arguments (for output into pages)
	 * @param arguments the values of the placeholders, by position
	 * @return the text with its placeholders replaced
	 */
	public static String makeSubstitutions(ResourceBundleName bundleName, String key, boolean htmlEncode, Object... arguments) {
		if (!htmlEncode) {
			return makeSubstitutions(ResourceBundleManager.get().getString(bundleName, key, key), arguments);
		}
		Object[] encoded = new Object[arguments == null ? 0 : arguments.length];
		for (int ix = 0; ix < encoded.length; ix++) {
			encoded[ix] = arguments[ix] == null ? null : HtmlTransliterator.encode(String.valueOf(arguments[ix]));
		}
		return makeSubstitutions(ResourceBundleManager.get().getHTMLEncodedResourceBundle(bundleName).getString(key,
				HtmlTransliterator.encode(key)), encoded);
	}
}
