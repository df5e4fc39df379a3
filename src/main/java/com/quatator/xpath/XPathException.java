package com.quatator.xpath;

import com.quatator.shared.APException;

/**
 * Reports an XPath expression that cannot be compiled or evaluated.
 */
public class XPathException extends APException {

	private static final long serialVersionUID = 4780318257710913841L;

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public XPathException(String message, Throwable cause) {
		super(message, cause);
	}
}
