package com.quatator.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Writes XML to a stream one element at a time.
 */
public class XMLWriter {

	private static final XMLOutputter ESCAPER = new XMLOutputter(Format.getRawFormat());

	private final Writer out;

	/** Names of the elements started and not yet ended. */
	private final Deque<String> open = new ArrayDeque<String>();

	/**
	 * @param out the stream written to
	 */
	public XMLWriter(Writer out) {
		this.out = out;
	}

	/**
	 * Starts an element; end it with {@link #endElement()}.
	 *
	 * @param name the element name
	 * @throws IOException if the stream fails
	 */
	public void startElement(String name) throws IOException {
		this.out.write("<" + name + ">");
		this.open.push(name);
	}

	/**
	 * Ends the last element started.
	 *
	 * @throws IOException if the stream fails
	 */
	public void endElement() throws IOException {
		this.out.write("</" + this.open.pop() + ">");
	}

	/**
	 * Writes a whole element holding text.
	 *
	 * @param name the element name
	 * @param text the text, escaped; null for an empty element
	 * @throws IOException if the stream fails
	 */
	public void addElement(String name, String text) throws IOException {
		addElement(name, null, text);
	}

	/**
	 * Writes a whole element with attributes holding text.
	 *
	 * @param name the element name
	 * @param attributes the attribute values by name, may be null
	 * @param text the text, escaped; null for an empty element
	 * @throws IOException if the stream fails
	 */
	public void addElement(String name, Map<String, Object> attributes, String text) throws IOException {
		StringBuilder element = new StringBuilder("<").append(name);
		if (attributes != null) {
			for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
				element.append(' ').append(attribute.getKey()).append("=\"")
						.append(ESCAPER.escapeAttributeEntities(String.valueOf(attribute.getValue()))).append('"');
			}
		}
		if (text == null) {
			element.append("/>");
		} else {
			element.append('>').append(ESCAPER.escapeElementEntities(text)).append("</").append(name).append('>');
		}
		this.out.write(element.toString());
	}

	/**
	 * Writes content inside the current element.
	 *
	 * @param content the content
	 * @param escape true to write it as text, false to write it as is (e.g. XML markup)
	 * @throws IOException if the stream fails
	 */
	public void addContent(String content, boolean escape) throws IOException {
		this.out.write(escape ? ESCAPER.escapeElementEntities(content) : content);
	}

	/**
	 * Flushes the stream.
	 *
	 * @throws IOException if the stream fails
	 */
	public void flush() throws IOException {
		this.out.flush();
	}
}
