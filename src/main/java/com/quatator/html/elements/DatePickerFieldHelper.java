/*
 * Wraps the field helper built from the "DATEPICKER" template. The setters store the format and
 * default month and year, and replaceVariableInHtmlTemplate puts them in place of @format,
 * @defaultMonth and @defaultYear when the template is filled. @monthsOfYear and @daysOfWeek become
 * HTML-encoded JSON arrays of localized names taken from APDate, and any other variable goes to
 * the superclass.
 */
package com.quatator.html.elements;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.utils.APDate;
import com.quatator.utils.text.HtmlTransliterator;

import org.json.JSONArray;

/**
 * The DatePickerFieldHelper class provides a typed wrapper for the generated
 * Date Picker field helper.
 * 
 * 
 */
public class DatePickerFieldHelper extends BaseFieldHelper {

	private String format;
	private String defaultMonth;
	private String defaultYear;

	public DatePickerFieldHelper(BaseElement parent) {
		super(parent, "DATEPICKER");

	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setDefaultMonth(String defaultMonth) {
		this.defaultMonth = defaultMonth;
	}

	public void setDefaultYear(String defaultYear) {
		this.defaultYear = defaultYear;
	}

	/**
	 * A setter not called before rendering leaves its variable to be replaced by null.
	 */
	protected String replaceVariableInHtmlTemplate(String variable) {

		if (variable.equals("@format")) {
			return this.format;
		} else if (variable.equals("@defaultMonth")) {
			return this.defaultMonth;
		} else if (variable.equals("@defaultYear")) {
			return this.defaultYear;
		} else if (variable.equals("@monthsOfYear") || variable.equals("@daysOfWeek")) {
			return getLocalizedHTMLizedValue(variable);
		} else {
			return super.replaceVariableInHtmlTemplate(variable);
		}
	}

	public static String getLocalizedHTMLizedMonthsOfYear() {
		return getLocalizedHTMLizedValue("@monthsOfYear");
	}

	public static String getLocalizedHTMLizedDaysOfWeek() {
		return getLocalizedHTMLizedValue("@daysOfWeek");
	}

	@SuppressWarnings("nls")
	private static String getLocalizedHTMLizedValue(String variable) {
		APDate now = new APDate();
		// localeInfo stays null for any variable other than the two name lists, so the method
		// returns an empty string.
		String[] localeInfo = null;
		if (variable.equals("@monthsOfYear")) {
			localeInfo = now.getMonthsOfYear(false);
		} else if (variable.equals("@daysOfWeek")) {
			localeInfo = now.getDaysOfWeek(true);
		}
		if (localeInfo != null) {
			JSONArray jsonizedInfo = new JSONArray();
			for (String localeInfoItem : localeInfo) {
				// Null or empty names are dropped, so the array may hold fewer entries than APDate
				// returned.
				if (!BaseValidator.checkIsEmpty(localeInfoItem)) {
					jsonizedInfo.put(localeInfoItem);
				}
			}
			// The JSON text is HTML-encoded so its quotes can be placed into the HTML template.
			return HtmlTransliterator.encode(jsonizedInfo.toString());
		} else {
			return "";
		}
	}

	protected void specialHandling() {
		// nothing to do here
	}

	/**
	 * Date pickers are presented with the calendar CSS class
	 * 
	 * @return String
	 */
	public String getCSSClass() {
		return "fieldHelperCalendar"; //$NON-NLS-1$
	}

	public String getFormat() {
		return this.format;
	}
}
