package com.quatator.logging;

import java.io.PrintStream;

/**
 * Writes to the console; used while the logging subsystem is not (yet) available.
 */
public final class ConsoleAppLogger {

	/** Informational output on standard out. */
	public static final ConsoleAppLogger INFO = new ConsoleAppLogger(System.out);

	/** Error output on standard error. */
	public static final ConsoleAppLogger ERROR = new ConsoleAppLogger(System.err);

	private final PrintStream out;

	private ConsoleAppLogger(PrintStream out) {
		this.out = out;
	}

	/** Prints an empty line. */
	public void print() {
		out.println();
	}

	/** @param message the line to print */
	public void print(String message) {
		out.println(message);
	}

	/**
	 * @param message the text to print
	 * @param endLine whether a line break follows it
	 */
	public void print(String message, boolean endLine) {
		if (endLine) {
			out.println(message);
		}
		else {
			out.print(message);
		}
	}

	/** @param throwable the exception whose stack trace is printed */
	public void print(Throwable throwable) {
		throwable.printStackTrace(out);
	}

	/** Flushes the console stream. */
	public void flush() {
		out.flush();
	}
}
