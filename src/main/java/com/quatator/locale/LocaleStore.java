package com.quatator.locale;

import java.util.Locale;

/**
 * Holds the locale of the current thread (the user of the request being served).
 */
public final class LocaleStore {

	private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

	private LocaleStore() {
	}

	/**
	 * @return the locale of the current thread, or the system locale when none was set
	 */
	public static Locale getLocale() {
		Locale locale = LOCALE.get();
		return locale != null ? locale : getSystemLocale();
	}

	/**
	 * @param locale the locale of the current thread; null clears it
	 */
	public static void setLocale(Locale locale) {
		if (locale == null) {
			LOCALE.remove();
		} else {
			LOCALE.set(locale);
		}
	}

	/**
	 * @return the locale of the machine the program runs on
	 */
	public static Locale getSystemLocale() {
		return Locale.getDefault();
	}
}
