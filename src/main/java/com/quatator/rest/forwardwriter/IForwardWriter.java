package com.quatator.rest.forwardwriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a response document forward, without building it in memory first, in the format the
 * client asked for. The same calls give JSON or XML: an entity is a JSON object or an XML element;
 * a field is a JSON member or an XML child element, or an XML attribute when it is written within
 * an attribute sequence; an array is a JSON array or an XML element holding the items. A field
 * written before any entity opens an implicit root entity.
 */
public interface IForwardWriter {

	/**
	 * Opens an entity: a named member (or an item, inside an array) in JSON, an element in XML.
	 * @param name the name of the entity
	 * @throws IOException when the output cannot be written
	 */
	void writeStartEntity(String name) throws IOException;

	/**
	 * Opens an unnamed entity, such as an item of an array.
	 * @throws IOException when the output cannot be written
	 */
	void writeStartObject() throws IOException;

	/**
	 * Opens a named entity as a field of the current entity.
	 * @param name the field name
	 * @throws IOException when the output cannot be written
	 */
	void writeObjectFieldStart(String name) throws IOException;

	/**
	 * Opens a named array as a field of the current entity.
	 * @param name the field name
	 * @throws IOException when the output cannot be written
	 */
	void writeArrayFieldStart(String name) throws IOException;

	/**
	 * Closes the current entity.
	 * @throws IOException when the output cannot be written
	 */
	void writeEndObject() throws IOException;

	/**
	 * Closes the current array.
	 * @throws IOException when the output cannot be written
	 */
	void writeEndArray() throws IOException;

	/**
	 * From here on, scalar fields of the current entity are XML attributes, as long as no child
	 * content has been written to it. JSON is not affected.
	 */
	void startAttributeSequence();

	/**
	 * Ends the attribute sequence; further fields are child elements. Ending it twice is harmless.
	 */
	void endAttributeSequence();

	/**
	 * @param name the field name
	 * @param value the text, or null
	 * @throws IOException when the output cannot be written
	 */
	default void writeStringField(String name, String value) throws IOException {
		writeObjectField(name, value);
	}

	/**
	 * @param name the field name
	 * @param value the whole number
	 * @throws IOException when the output cannot be written
	 */
	default void writeNumberField(String name, long value) throws IOException {
		writeObjectField(name, Long.valueOf(value));
	}

	/**
	 * @param name the field name
	 * @param value the truth value
	 * @throws IOException when the output cannot be written
	 */
	default void writeBooleanField(String name, boolean value) throws IOException {
		writeObjectField(name, Boolean.valueOf(value));
	}

	/**
	 * Writes any value: text, numbers, booleans and enum constants as scalars; arrays and
	 * iterables as lists; maps and POJOs (see {@link com.quatator.rest.Serializer}) as entities;
	 * JDOM documents and elements as XML (as text in JSON); JSON objects as they are (as text in
	 * XML). Null values are written as JSON null and left out of XML.
	 * @param name the field name
	 * @param value the value
	 * @throws IOException when the output cannot be written
	 */
	void writeObjectField(String name, Object value) throws IOException;

	/**
	 * Closes every open entity and array and flushes the writer; the writer itself stays open.
	 * @throws IOException when the output cannot be written
	 */
	void close() throws IOException;

	/**
	 * @return the writer the document goes to
	 */
	Writer getWriter();
}
