package com.quatator.xml;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Creates the XML outputters of the application, all writing UTF-8.
 */
public final class XMLOutputterFactory {

	private XMLOutputterFactory() {
	}

	/**
	 * @return a new raw (unchanged whitespace, no line breaks added) UTF-8 format
	 */
	public static Format getBaseFormat() {
		return Format.getRawFormat().setEncoding("UTF-8");
	}

	/**
	 * Creates a format.
	 *
	 * @param indent the indent of each level when new lines are written (null for none)
	 * @param newLines true to put each element on its own line, with trimmed text
	 * @return the format
	 */
	public static Format createFormat(String indent, boolean newLines) {
		Format format = getBaseFormat();
		if (newLines) {
			format.setIndent(indent == null ? "" : indent);
			format.setTextMode(Format.TextMode.TRIM);
		}
		return format;
	}

	/**
	 * Creates an outputter, see {@link #createFormat(String, boolean)}.
	 *
	 * @param indent the indent of each level
	 * @param newLines true to put each element on its own line
	 * @return the outputter
	 */
	public static XMLOutputter create(String indent, boolean newLines) {
		return new XMLOutputter(createFormat(indent, newLines));
	}

	/**
	 * @param format the format
	 * @return an outputter using the format
	 */
	public static XMLOutputter create(Format format) {
		return new XMLOutputter(format);
	}
}
