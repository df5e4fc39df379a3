package com.quatator.shared;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text for log messages.
 */
public final class LoggableStackTrace {

	private LoggableStackTrace() {
	}

	/**
	 * @param throwable an exception
	 * @return its stack trace, with its causes, as printed by printStackTrace
	 */
	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
