/*
 * Streams JSON straight to the writer, with two parallel stacks: whether each open container is an
 * object or an array, and whether it already holds a value. Every value goes through prefix, which
 * opens an implicit root object when nothing is open, writes the comma separator and, inside an
 * object, the quoted member name; inside an array the name is dropped. Whole values are written
 * recursively by writeValue, and close ends whatever is still open.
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes JSON. Names of entities inside arrays are dropped.
 */
final class JSONForwardWriter implements IForwardWriter {

	private final Writer writer;

	/** Open containers: true for an object, false for an array. */
	private final Deque<Boolean> objects = new ArrayDeque<Boolean>();

	/** Whether the open containers already hold a value, parallel to {@link #objects}. */
	private final Deque<Boolean> filled = new ArrayDeque<Boolean>();

	JSONForwardWriter(Writer writer) {
		this.writer = writer;
	}

	private void open(char bracket) throws IOException {
		writer.write(bracket);
		// An opening '[' pushes false, so later values in it get no member name.
		objects.push(bracket == '{');
		filled.push(Boolean.FALSE);
	}

	/**
	 * Positions the output for a value of the given name, opening the implicit root object when
	 * nothing is open.
	 */
	private void prefix(String name) throws IOException {
		if (objects.isEmpty()) {
			open('{');
		}
		// The first value of a container writes no comma and marks it filled; later ones are
		// preceded by ',', so fields a=1 then b=2 give {"a":1,"b":2}.
		if (filled.pop().booleanValue()) {
			writer.write(',');
		}
		filled.push(Boolean.TRUE);
		// A null name is rejected only inside an object; inside an array any name is ignored.
		if (objects.peek().booleanValue()) {
			if (name == null) {
				throw new IllegalStateException("An object member needs a name");
			}
			writer.write(JSONObject.quote(name));
			writer.write(':');
		}
	}

	private void close(char bracket) throws IOException {
		objects.pop();
		filled.pop();
		writer.write(bracket);
	}

	@Override
	public void writeStartEntity(String name) throws IOException {
		prefix(name);
		open('{');
	}

	@Override
	public void writeStartObject() throws IOException {
		// At top level the object is the root itself and no implicit root wraps it; elsewhere it
		// is an unnamed value, which prefix rejects inside an object.
		if (objects.isEmpty()) {
			open('{');
		} else {
			prefix(null);
			open('{');
		}
	}

	@Override
	public void writeObjectFieldStart(String name) throws IOException {
		writeStartEntity(name);
	}

	@Override
	public void writeArrayFieldStart(String name) throws IOException {
		prefix(name);
		open('[');
	}

	@Override
	public void writeEndObject() throws IOException {
		close('}');
	}

	@Override
	public void writeEndArray() throws IOException {
		close(']');
	}

	@Override
	public void startAttributeSequence() {
		// JSON has no attributes.
	}

	@Override
	public void endAttributeSequence() {
		// JSON has no attributes.
	}

	@Override
	public void writeObjectField(String name, Object value) throws IOException {
		prefix(name);
		writeValue(value);
	}

	private void writeValue(Object value) throws IOException {
		// The JSON and JDOM checks come before the items check, so those values are written as
		// themselves rather than as lists.
		List<Object> items = value == null ? null : Serializer.items(value);
		if (value == null) {
			writer.write("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			writer.write(JSONObject.valueToString(value));
		} else if (value instanceof JSONObject || value instanceof JSONArray) {
			writer.write(value.toString());
		} else if (value instanceof Document || value instanceof Content) {
			XMLOutputter outputter = new XMLOutputter();
			// A document is written whole; a single node goes through the list overload; either
			// way the XML ends up as one quoted JSON string.
			writer.write(JSONObject.quote(value instanceof Document ? outputter.outputString((Document) value)
					: outputter.outputString(Collections.singletonList((Content) value))));
		} else if (items != null) {
			writer.write('[');
			for (int ix = 0; ix < items.size(); ix++) {
				writer.write(ix > 0 ? "," : "");
				writeValue(items.get(ix));
			}
			writer.write(']');
		} else if (value instanceof Map) {
			writer.write('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				writer.write(first ? "" : ",");
				first = false;
				// Keys go through String.valueOf, so a null key is written as "null".
				writer.write(JSONObject.quote(String.valueOf(entry.getKey())));
				writer.write(':');
				writeValue(entry.getValue());
			}
			writer.write('}');
		} else if (Serializer.isScalar(value)) {
			writer.write(JSONObject.quote(Serializer.scalarText(value)));
		} else {
			writeBean(value);
		}
	}

	private void writeBean(Object bean) throws IOException {
		writer.write('{');
		boolean first = true;
		for (Serializer.Property property : Serializer.properties(bean.getClass())) {
			// Ignored properties and null values are both left out, so a bean never gets null
			// members, unlike writeObjectField, which writes null.
			Object value = property.isJsonIgnored() ? null : property.get(bean);
			if (value != null) {
				writer.write(first ? "" : ",");
				first = false;
				writer.write(JSONObject.quote(property.getJsonName()));
				writer.write(':');
				writeValue(value);
			}
		}
		writer.write('}');
	}

	@Override
	public void close() throws IOException {
		while (!objects.isEmpty()) {
			// Containers close innermost first with the matching bracket; the writer is flushed
			// but not closed.
			close(objects.peek().booleanValue() ? '}' : ']');
		}
		writer.flush();
	}

	@Override
	public Writer getWriter() {
		return writer;
	}
}
