/*
 * Streams XML to the writer, keeping the names of open elements on a stack for their end tags and
 * leaving the newest start tag open so attributes can still be added to it. The tag gets its '>'
 * as soon as child content starts, or becomes "/>" if the element ends empty. A field is an
 * attribute only inside an attribute sequence, while the start tag is open and the value is
 * scalar; otherwise it becomes a child element, with list items as repeated elements, map entries
 * named by their key and POJOs as attributes followed by children.
 */
package com.quatator.rest.forwardwriter;

import com.quatator.rest.Serializer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.output.XMLOutputter;
import org.json.JSONObject;

/**
 * Writes XML. Fields written before any element go into an implicit root element named
 * {@code response}; unnamed entities are {@code item} elements.
 */
final class XMLForwardWriter implements IForwardWriter {

	private static final String IMPLICIT_ROOT = "response";
	private static final String ITEM = "item";

	private final Writer writer;
	private final Deque<String> elements = new ArrayDeque<String>();

	/** True while the start tag of the current element still takes attributes. */
	private boolean tagOpen;
	private boolean attributeSequence;

	XMLForwardWriter(Writer writer) {
		this.writer = writer;
	}

	private void startElement(String name) throws IOException {
		// The parent's start tag must be finished before a child element begins.
		closeTag();
		writer.write('<');
		writer.write(name);
		elements.push(name);
		tagOpen = true;
	}

	private void closeTag() throws IOException {
		if (tagOpen) {
			writer.write('>');
			tagOpen = false;
		}
	}

	private void endElement() throws IOException {
		String name = elements.pop();
		// Nothing was written inside, so writeStartEntity("a") then writeEndObject gives <a/>.
		if (tagOpen) {
			writer.write("/>");
			tagOpen = false;
		} else {
			writer.write("</" + name + ">");
		}
	}

	private void ensureRoot() throws IOException {
		if (elements.isEmpty()) {
			// Fields and field entities written before any element are wrapped in a response
			// element.
			startElement(IMPLICIT_ROOT);
		}
	}

	@Override
	public void writeStartEntity(String name) throws IOException {
		// No implicit root here: a named entity at top level becomes the root itself.
		startElement(name);
	}

	@Override
	public void writeStartObject() throws IOException {
		// At top level an unnamed entity becomes the root; deeper it is an item element.
		startElement(elements.isEmpty() ? IMPLICIT_ROOT : ITEM);
	}

	@Override
	public void writeObjectFieldStart(String name) throws IOException {
		ensureRoot();
		startElement(name);
	}

	@Override
	public void writeArrayFieldStart(String name) throws IOException {
		ensureRoot();
		startElement(name);
	}

	@Override
	public void writeEndObject() throws IOException {
		endElement();
	}

	@Override
	public void writeEndArray() throws IOException {
		endElement();
	}

	@Override
	public void startAttributeSequence() {
		attributeSequence = true;
	}

	@Override
	public void endAttributeSequence() {
		attributeSequence = false;
	}

	@Override
	public void writeObjectField(String name, Object value) throws IOException {
		if (value == null) {
			// Null values leave no trace in XML, unlike JSON, which writes null.
			return;
		}
		// Once child content has closed the start tag, scalar fields become child elements even
		// inside an attribute sequence.
		if (attributeSequence && tagOpen && Serializer.isScalar(value)) {
			writeAttribute(name, Serializer.scalarText(value));
		} else {
			ensureRoot();
			writeValue(name, value);
		}
	}

	private void writeAttribute(String name, String value) throws IOException {
		writer.write(' ');
		writer.write(name);
		writer.write("=\"");
		writer.write(escape(value, true));
		writer.write('"');
	}

	private void writeValue(String name, Object value) throws IOException {
		if (value == null) {
			return;
		}
		List<Object> items = Serializer.items(value);
		// Each branch either writes content after closing the tag or writes nothing, so an empty
		// list, map or bean ends as a self-closing element.
		startElement(name);
		if (value instanceof Document || value instanceof Content) {
			closeTag();
			XMLOutputter outputter = new XMLOutputter();
			// Only the root element of a document is written, with no XML declaration.
			writer.write(value instanceof Document ? outputter.outputString(((Document) value).getRootElement())
					: outputter.outputString(Collections.singletonList((Content) value)));
		} else if (items != null) {
			for (Object item : items) {
				writeValue(ITEM, item);
			}
		} else if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				writeValue(String.valueOf(entry.getKey()), entry.getValue());
			}
		} else if (Serializer.isScalar(value) || value instanceof JSONObject) {
			closeTag();
			writer.write(escape(Serializer.scalarText(value), false));
		} else {
			writeBean(value);
		}
		endElement();
	}

	private void writeBean(Object bean) throws IOException {
		List<Serializer.Property> properties = Serializer.properties(bean.getClass());
		// Attribute properties must be written first, while the start tag opened by writeValue is
		// still open; any child element would close it.
		for (Serializer.Property property : properties) {
			Object value = property.isXmlIgnored() || !property.isXmlAttribute() ? null : property.get(bean);
			if (value != null && Serializer.isScalar(value)) {
				writeAttribute(property.getXmlName(), Serializer.scalarText(value));
			}
		}
		for (Serializer.Property property : properties) {
			Object value = property.isXmlIgnored() ? null : property.get(bean);
			// Scalars already written as attributes are skipped; a non-scalar attribute property
			// falls through and becomes an element.
			if (value == null || property.isXmlAttribute() && Serializer.isScalar(value)) {
				continue;
			}
			List<Object> items = Serializer.items(value);
			if (items == null) {
				writeValue(property.getXmlName(), value);
				continue;
			}
			// List items become repeated elements named by the property, inside the wrapper
			// element when one is set, otherwise directly in the bean element.
			if (property.getXmlWrapper() != null) {
				startElement(property.getXmlWrapper());
			}
			for (Object item : items) {
				writeValue(property.getXmlName(), item);
			}
			if (property.getXmlWrapper() != null) {
				endElement();
			}
		}
	}

	private static String escape(String text, boolean attribute) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				// Quotes are escaped only in attribute values, which are delimited by double
				// quotes; apostrophes are never escaped.
				escaped.append(attribute ? "&quot;" : "\"");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	@Override
	public void close() throws IOException {
		// Every open element, including the implicit root, is ended innermost first; the writer is
		// flushed but stays open.
		while (!elements.isEmpty()) {
			endElement();
		}
		writer.flush();
	}

	@Override
	public Writer getWriter() {
		return writer;
	}
}
