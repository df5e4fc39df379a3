package com.quatator.pdf;

import com.quatator.pdf.resource.FormField;

/**
 * Format the string value extract from XML to entered date format.
 */
public interface IFieldValueFormatter {
	
	/**
	 * The locale is passed as a string, and a formatted string is returned.
	 */
	public String getFormattedValue(FormField field, String value, String locale);

}
