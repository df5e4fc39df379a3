package com.quatator.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Creates the locales of users and requests.
 */
public final class LocaleFactory {

	/** Session attribute in which the session keeps the user's locale. */
	private static final String LOCALE_SESSION_ATTRIBUTE = "LOCALE_SESSION_ID";

	private static final LocaleFactory INSTANCE = new LocaleFactory();

	private LocaleFactory() {
	}

	/**
	 * @return the factory
	 */
	public static LocaleFactory get() {
		return INSTANCE;
	}

	/**
	 * Determines the locale of a request: the locale kept in its session, else the locale the
	 * browser asks for, else the system locale. The locale becomes the locale of the current thread.
	 *
	 * @param request the request
	 * @return the locale of the request
	 */
	public Locale acquireLocale(HttpServletRequest request) {
		Locale locale = null;
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute(LOCALE_SESSION_ATTRIBUTE) instanceof Locale) {
			locale = (Locale) session.getAttribute(LOCALE_SESSION_ATTRIBUTE);
		}
		if (locale == null) {
			locale = request.getLocale();
		}
		if (locale == null) {
			locale = LocaleStore.getSystemLocale();
		}
		LocaleStore.setLocale(locale);
		return locale;
	}

	/**
	 * Creates a locale from its parts.
	 *
	 * @param parts language, then country, then variant; missing or blank parts are left out
	 * @return the locale, or the system locale when no language is given
	 */
	public Locale createLocale(String... parts) {
		String[] values = { "", "", "" };
		for (int ix = 0; parts != null && ix < parts.length && ix < values.length; ix++) {
			values[ix] = parts[ix] == null ? "" : parts[ix].trim();
		}
		if (values[0].isEmpty()) {
			return LocaleStore.getSystemLocale();
		}
		return new Locale(values[0], values[1], values[2]);
	}
}
