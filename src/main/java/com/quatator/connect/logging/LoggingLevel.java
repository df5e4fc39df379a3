package com.quatator.connect.logging;

import java.util.logging.Level;

/**
 * The levels at which the connect framework logs, each tied to its java.util.logging level.
 */
public enum LoggingLevel {
	/** A failure that stops the current operation. */
	SEVERE(Level.SEVERE),
	/** A problem that the operation survives. */
	WARNING(Level.WARNING),
	/** Progress information. */
	INFO(Level.INFO);

	private final Level level;

	LoggingLevel(Level level) {
		this.level = level;
	}

	/**
	 * @return the java.util.logging level of this level
	 */
	public Level getLevel() {
		return level;
	}
}
