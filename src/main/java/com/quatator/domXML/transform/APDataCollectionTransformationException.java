package com.quatator.domXML.transform;

import com.quatator.shared.APException;

/**
 * Signals a failed transformation of a data collection.
 */
public class APDataCollectionTransformationException extends APException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public APDataCollectionTransformationException(String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public APDataCollectionTransformationException(String message, Throwable cause) {
		super(message, cause);
	}
}
