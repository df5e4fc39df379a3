package com.quatator.rest;

import com.quatator.shared.APException;

import java.io.IOException;
import java.io.StringWriter;

import javax.ws.rs.core.MediaType;

/**
 * The content of a standard REST response: its status, a message and the results.
 */
public final class StandardResponseEntity {

	private final Status status;
	private final Object results;
	private final String message;

	private StandardResponseEntity(Status status, Object results, String message) {
		this.status = status;
		this.results = results;
		this.message = message;
	}

	/**
	 * @return a successful response whose results the outputter writes
	 */
	public static StandardResponseEntity create() {
		return new StandardResponseEntity(Status.SUCCESS, null, null);
	}

	/**
	 * @param status the status
	 * @return a response with the status and no results
	 */
	public static StandardResponseEntity create(Status status) {
		return new StandardResponseEntity(status, null, null);
	}

	/**
	 * @param status the status of the failure
	 * @param exception the failure, whose message becomes the message of the response
	 * @return a response reporting the failure
	 */
	public static StandardResponseEntity create(Status status, Exception exception) {
		return new StandardResponseEntity(status, null, exception.getMessage());
	}

	/**
	 * @param status the status
	 * @param results the results, written as a field named results
	 * @param message the message, or null for the name of the status
	 * @return the response
	 */
	public static StandardResponseEntity create(Status status, Object results, String message) {
		return new StandardResponseEntity(status, results, message);
	}

	/**
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * @return the results, or null
	 */
	public Object getResults() {
		return results;
	}

	/**
	 * @return the message, or the name of the status when none was given
	 */
	public String getMessage() {
		return message != null ? message : status.name();
	}

	/**
	 * @param mediaType the media type to write
	 * @return the response document
	 * @throws APException when the document cannot be written
	 */
	public String generate(MediaType mediaType) throws APException {
		return generate(mediaType, new StandardOutputter(mediaType));
	}

	/**
	 * @param mediaType the media type to write
	 * @param outputter the outputter that writes the results
	 * @return the response document
	 * @throws APException when the document cannot be written
	 */
	public String generate(MediaType mediaType, StandardOutputter outputter) throws APException {
		StringWriter writer = new StringWriter();
		try {
			outputter.render(mediaType, writer, this);
		} catch (IOException | RuntimeException exception) {
			throw new APException("Cannot write the " + mediaType + " response", exception);
		}
		return writer.toString();
	}
}
