package com.quatator.utils;

import com.quatator.shared.APException;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * A point in time with the conversions the application needs. The application's own date text is
 * the ACORD/XML form {@value #DATE_FORMAT}; date-times are {@value #DATE_TIME_FORMAT} and
 * {@value #XML_DATE_TIME_FORMAT}.
 */
public class APDate {

	/** The application's date format (as stored in XML data). */
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	/** The application's date-time format. */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** The XML date-time format. */
	public static final String XML_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/** Property: whether dates are shown in the formats of the user's locale. */
	public static final String LOCALE_SENSITIVE_PROPERTY = "use_locale_sensitive_date_formats";

	/**
	 * The formats recognized when parsing text; an index into this list selects one format
	 * ({@link #APDate(String, int)}, {@link #getStringDate(int)}).
	 */
	private static final String[] KNOWN_FORMATS = { DATE_FORMAT, "MM/dd/yyyy", DATE_TIME_FORMAT,
			XML_DATE_TIME_FORMAT, "yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd'T'HH:mm:ss.SSS", "MM/dd/yyyy HH:mm:ss",
			"MM-dd-yyyy" };

	private final Calendar calendar;
	private final Locale locale;

	/** The current time, in the default locale. */
	public APDate() {
		this(Locale.getDefault());
	}

	/** @param locale the locale for localized text; the time is now */
	public APDate(Locale locale) {
		this.locale = locale;
		this.calendar = new GregorianCalendar(locale);
	}

	/** @param date the time (null for now) */
	public APDate(Date date) {
		this();
		if (date != null) {
			set(date);
		}
	}

	/** @param millis the time in milliseconds since the epoch */
	public APDate(long millis) {
		this(new Date(millis));
	}

	/**
	 * @param text a date in one of the recognized formats (see {@link #set(String)})
	 * @throws ParseException when no recognized format matches
	 */
	public APDate(String text) throws ParseException {
		this();
		set(text);
	}

	/**
	 * @param text a date
	 * @param format the format of the text
	 * @throws ParseException when the text does not match the format
	 */
	public APDate(String text, DateFormat format) throws ParseException {
		this();
		set(text, format);
	}

	/**
	 * @param text a date
	 * @param formatIndex the index of one of the recognized formats (0 = {@value #DATE_FORMAT})
	 * @throws ParseException when the text does not match that format
	 */
	public APDate(String text, int formatIndex) throws ParseException {
		this();
		set(text, machineFormat(knownFormat(formatIndex)));
	}

	private static String knownFormat(int index) {
		if (index < 0 || index >= KNOWN_FORMATS.length) {
			throw new IllegalArgumentException("Unknown date format index " + index);
		}
		return KNOWN_FORMATS[index];
	}

	private static DateFormat machineFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
		format.setLenient(false);
		return format;
	}

	/**
	 * @param pattern a SimpleDateFormat pattern
	 * @param lenient whether the format accepts out-of-range values
	 * @return the date format
	 */
	public static DateFormat createDateFormat(String pattern, boolean lenient) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(lenient);
		return format;
	}

	/**
	 * @param text a date in one of the recognized formats (see {@link #set(String)})
	 * @return the date
	 * @throws APException when no recognized format matches
	 */
	public static APDate parse(String text) throws APException {
		try {
			return new APDate(text);
		}
		catch (ParseException ex) {
			throw new APException(ex.getMessage(), ex);
		}
	}

	/** @return whether dates are shown in the formats of the user's locale (property {@value #LOCALE_SENSITIVE_PROPERTY}) */
	public static boolean usesLocaleSensitiveDateFormats() {
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty(LOCALE_SENSITIVE_PROPERTY, false);
	}

	/** @return the current time */
	public static APDate now() {
		return new APDate();
	}

	/**
	 * @param first a date
	 * @param second another date
	 * @return a negative number, zero or a positive number as the first is before, at or after the second
	 */
	public static int compare(APDate first, APDate second) {
		return Long.compare(first.getTime(), second.getTime());
	}

	/**
	 * Sets the date from text in the first recognized format that matches all of it:
	 * yyyy-MM-dd, MM/dd/yyyy, yyyy-MM-dd HH:mm:ss, yyyy-MM-dd'T'HH:mm:ss (with or without fractions
	 * of seconds), MM/dd/yyyy HH:mm:ss, MM-dd-yyyy.
	 * @param text the date text
	 * @throws ParseException when no format matches
	 */
	public void set(String text) throws ParseException {
		if (text != null) {
			String trimmed = text.trim();
			for (String pattern : KNOWN_FORMATS) {
				Date date = parseFully(trimmed, machineFormat(pattern));
				if (date != null) {
					set(date);
					return;
				}
			}
		}
		throw new ParseException("Unrecognized date: '" + text + "'", 0);
	}

	/**
	 * @param text the date text
	 * @param format its format
	 * @throws ParseException when the text (all of it) does not match the format
	 */
	public void set(String text, DateFormat format) throws ParseException {
		Date date = text == null ? null : parseFully(text.trim(), format);
		if (date == null) {
			throw new ParseException("Date '" + text + "' does not match the expected format", 0);
		}
		set(date);
	}

	private static Date parseFully(String text, DateFormat format) {
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(text, position);
		return date != null && position.getIndex() == text.length() ? date : null;
	}

	/** @param date the new time */
	public void set(Date date) {
		calendar.setTime(date);
	}

	/** @return the underlying calendar; changing it changes this date */
	public Calendar get() {
		return calendar;
	}

	/** @param years the number of years to add (may be negative) */
	public void addYears(int years) {
		calendar.add(Calendar.YEAR, years);
	}

	/** @param seconds the number of seconds to add (may be negative) */
	public void addSeconds(int seconds) {
		calendar.add(Calendar.SECOND, seconds);
	}

	/** @return milliseconds since the epoch */
	public long getTime() {
		return calendar.getTimeInMillis();
	}

	/** @return the time as java.util.Date */
	public Date getUtilDate() {
		return calendar.getTime();
	}

	/** @return the time as SQL timestamp */
	public java.sql.Timestamp getTimestamp() {
		return new java.sql.Timestamp(getTime());
	}

	/** @return the time as SQL date */
	public java.sql.Date getSQLDate() {
		return new java.sql.Date(getTime());
	}

	/** @return the date as {@value #DATE_FORMAT} */
	public String getStringDate() {
		return getStringDate(machineFormat(DATE_FORMAT));
	}

	/**
	 * @param formatIndex the index of a recognized format (0 = {@value #DATE_FORMAT})
	 * @return the date in that format
	 */
	public String getStringDate(int formatIndex) {
		return getStringDate(machineFormat(knownFormat(formatIndex)));
	}

	/**
	 * @param pattern a SimpleDateFormat pattern
	 * @return the date in that pattern, with this date's locale
	 */
	public String getStringDate(String pattern) {
		return getStringDate(new SimpleDateFormat(pattern, locale));
	}

	/**
	 * @param format a date format
	 * @return the date in that format
	 */
	public String getStringDate(DateFormat format) {
		return format.format(getUtilDate());
	}

	/** @return the date-time as {@value #DATE_TIME_FORMAT} */
	public String getStringDateTime() {
		return getStringDate(machineFormat(DATE_TIME_FORMAT));
	}

	/** @return the date-time as {@value #XML_DATE_TIME_FORMAT} */
	public String getXMLDateTime() {
		return getStringDate(machineFormat(XML_DATE_TIME_FORMAT));
	}

	/** @return the date in the locale's short style */
	public String getLocalizedDate() {
		return getStringDate(DateFormat.getDateInstance(DateFormat.SHORT, locale));
	}

	/** @return the date and time in the locale's short style */
	public String getLocalizedDateTime() {
		return getStringDate(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale));
	}

	/**
	 * @param abbreviated whether short names are wanted
	 * @return the twelve month names of this date's locale
	 */
	public String[] getMonthsOfYear(boolean abbreviated) {
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
		return nonEmpty(abbreviated ? symbols.getShortMonths() : symbols.getMonths());
	}

	/**
	 * @param abbreviated whether short names are wanted
	 * @return the seven day names of this date's locale, Sunday first
	 */
	public String[] getDaysOfWeek(boolean abbreviated) {
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
		return nonEmpty(abbreviated ? symbols.getShortWeekdays() : symbols.getWeekdays());
	}

	private static String[] nonEmpty(String[] names) {
		List<String> result = new ArrayList<String>();
		for (String name : names) {
			if (name != null && !name.isEmpty()) {
				result.add(name);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof APDate && ((APDate) obj).getTime() == getTime();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(getTime());
	}

	@Override
	public String toString() {
		return getStringDateTime();
	}
}
