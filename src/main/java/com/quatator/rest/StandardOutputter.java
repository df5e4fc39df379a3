package com.quatator.rest;

import com.quatator.rest.forwardwriter.ForwardWriterFactory;
import com.quatator.rest.forwardwriter.IForwardWriter;

import java.io.IOException;
import java.io.Writer;

import javax.ws.rs.core.MediaType;

/**
 * Writes a standard REST response: a {@code response} entity with the status number and message as
 * attributes, followed by the results. Subclasses write their own results.
 */
public class StandardOutputter {

	private final MediaType mediaType;
	private final Writer writer;
	private final StandardResponseEntity entity;

	/**
	 * @param mediaType the media type the client accepts
	 */
	public StandardOutputter(MediaType mediaType) {
		this(mediaType, null, StandardResponseEntity.create());
	}

	/**
	 * @param mediaType the media type the client accepts
	 * @param writer the writer {@link #render()} writes a successful response to
	 */
	public StandardOutputter(MediaType mediaType, Writer writer) {
		this(mediaType, writer, StandardResponseEntity.create());
	}

	/**
	 * @param mediaType the media type the client accepts
	 * @param writer the writer {@link #render()} writes to
	 * @param entity the response to write
	 */
	public StandardOutputter(MediaType mediaType, Writer writer, StandardResponseEntity entity) {
		this.mediaType = mediaType;
		this.writer = writer;
		this.entity = entity;
	}

	/**
	 * @return the media type of the written document: the accepted XML type, else JSON
	 */
	public MediaType getResponseMediaType() {
		return Serializer.isXml(mediaType) && !mediaType.isWildcardSubtype()
				? new MediaType(mediaType.getType(), mediaType.getSubtype()) : MediaType.APPLICATION_JSON_TYPE;
	}

	/**
	 * Writes the response given at construction to the writer given at construction.
	 * @throws IOException when the writer fails
	 */
	public void render() throws IOException {
		render(mediaType, writer, entity);
	}

	/**
	 * @param type the media type to write
	 * @param out the writer to write to
	 * @param response the response to write
	 * @throws IOException when the writer fails
	 */
	public void render(MediaType type, Writer out, StandardResponseEntity response) throws IOException {
		IForwardWriter fw = ForwardWriterFactory.get().create(type, out);
		fw.writeStartEntity("response");
		fw.startAttributeSequence();
		fw.writeNumberField("status", response.getStatus().getStatusValue());
		fw.writeStringField("message", response.getMessage());
		fw.endAttributeSequence();
		renderResults(fw, response);
		fw.writeEndObject();
		fw.close();
	}

	/**
	 * Writes the results of the response; by default the results of the entity, when it has any.
	 * @param fw the writer, positioned inside the response entity
	 * @param response the response
	 * @throws IOException when the writer fails
	 */
	protected void renderResults(IForwardWriter fw, StandardResponseEntity response) throws IOException {
		if (response.getResults() != null) {
			fw.writeObjectField("results", response.getResults());
		}
	}
}
