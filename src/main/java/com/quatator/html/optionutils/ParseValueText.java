package com.quatator.html.optionutils;

/**
 * This tiny class provides utility methods for parsing text in the format used with the "value-text" attribute of the control tag. 
 * The value-text attribute provides a simple method to prepackage static text options. 
 * The format is: value|text. 
 */
public final class ParseValueText {

	/**
	 * Not instantiable; all methods are static.
	 */
	private ParseValueText() {
	}

	/**
	 * returns the value portion from a string in the format: value|text
	 * @param valueText The string containing the value portion and the text portion.
	 * @return The value portion or null if no separator is found. 
	 */
	public static String getValue(String valueText) {
		// Only the first '|' splits the string, so the text may itself contain '|'. For example,
		// "A|B|C" gives value "A" and text "B|C".
		int x = valueText.indexOf('|');
		return ((x < 0) ? null : valueText.substring(0, x));
	}

	/**
	 * returns the text portion from a string in the format: value|text
	 * @param valueText The string containing the value portion and the text portion.
	 * @return The text portion or null if no separator is found. 
	 */
	public static String getText(String valueText) {
		int x = valueText.indexOf('|');
		return ((x < 0) ? null : valueText.substring(x + 1));
	}

	/**
	 * Takes the value portion and text portion as parameters and formats them into a single string for use with the 
	 * value-text attribute.
	 * @param value The value to put into the string.
	 * @param text The text to put into the string.
	 * @return A formatted string in the format: value|text.
	 */
	public static String createValueTextPair(String value, String text) {
		// Nothing is escaped. createValueTextPair("A|B", "C") gives "A|B|C", which getValue reads
		// back as "A". A null argument becomes the text "null".
		return value + "|" + text;
	}

}
