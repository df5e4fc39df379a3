package com.quatator.rest.forwardwriter;

import com.quatator.rest.Serializer;

import java.io.Writer;

import javax.ws.rs.core.MediaType;

/**
 * Creates the forward writer for a media type: XML for XML media types, JSON for any other.
 */
public final class ForwardWriterFactory {

	private static final ForwardWriterFactory INSTANCE = new ForwardWriterFactory();

	private ForwardWriterFactory() {
	}

	/**
	 * @return the factory
	 */
	public static ForwardWriterFactory get() {
		return INSTANCE;
	}

	/**
	 * @param mediaType the media type the client accepts
	 * @param writer the writer the document goes to
	 * @return a forward writer for the media type
	 */
	public IForwardWriter create(MediaType mediaType, Writer writer) {
		return Serializer.isXml(mediaType) ? new XMLForwardWriter(writer) : new JSONForwardWriter(writer);
	}
}
