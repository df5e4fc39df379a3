/*
 * Converts a date field between a storage pattern and a display pattern. read parses stored text
 * with the storage pattern and formats it for display, and update does the reverse before storing;
 * init must run first so the definition's attributes replace the defaults.
 */
package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.jdom2.Element;

/**
 * Shows a date kept in the data in one format (attribute <code>storageFormat</code>, default
 * <code>yyyy-MM-dd</code>) in another (attribute <code>displayFormat</code>, default
 * <code>MM/dd/yyyy</code>).
 */
public class DateFormatView extends View {

	private String displayFormat = "MM/dd/yyyy";

	private String storageFormat = "yyyy-MM-dd";

	@Override
	public void init(Element viewElement) throws APException {
		super.init(viewElement);
		this.displayFormat = viewElement.getAttributeValue("displayFormat", this.displayFormat);
		this.storageFormat = viewElement.getAttributeValue("storageFormat", this.storageFormat);
	}

	/**
	 * @return the display format (a {@link SimpleDateFormat} pattern)
	 */
	public String getDisplayFormat() {
		return this.displayFormat;
	}

	@Override
	public String read(APDataCollection data, int[] idArray, String defaultValue, String associatedElementPath) throws APException {
		// Passes null as the default so an absent value reaches the emptiness check and the
		// caller's default is returned without being parsed as a date.
		String stored = super.read(data, idArray, null, associatedElementPath);
		return isEmptyValue(stored) ? defaultValue : convert(stored, this.storageFormat, this.displayFormat);
	}

	/**
	 * @throws IllegalArgumentException when the value does not match the display format
	 */
	@Override
	public void update(APDataCollection data, int[] idArray, String value, String associatedElementPath) {
		try {
			// A blank input stores an empty string rather than being parsed.
			super.update(data, idArray, isEmptyValue(value) ? "" : convert(value, this.displayFormat, this.storageFormat), associatedElementPath);
		} catch (APException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static String convert(String value, String fromFormat, String toFormat) throws APException {
		SimpleDateFormat from = new SimpleDateFormat(fromFormat);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
		// the following year.
		from.setLenient(false);
		try {
			return new SimpleDateFormat(toFormat).format(from.parse(value.trim()));
		} catch (ParseException e) {
			throw new APException("Date '" + value + "' does not match the format " + fromFormat, e);
		}
	}
}
