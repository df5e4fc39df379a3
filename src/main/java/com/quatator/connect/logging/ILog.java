package com.quatator.connect.logging;

/**
 * The logger that connect classes write to, independent of the logging system behind it.
 */
public interface ILog {

	/**
	 * @param level the level of the entry
	 * @param message the text of the entry
	 * @param thrown the failure to record with the entry
	 */
	void log(LoggingLevel level, String message, Throwable thrown);

	/**
	 * @param level the level of the entry
	 * @param sourceClass the name of the class that logs
	 * @param sourceMethod the name of the method that logs
	 * @param message the text of the entry
	 */
	void logp(LoggingLevel level, String sourceClass, String sourceMethod, String message);

	/**
	 * @param level the level of the entry
	 * @param sourceClass the name of the class that logs
	 * @param sourceMethod the name of the method that logs
	 * @param message the text of the entry
	 * @param thrown the failure to record with the entry
	 */
	void logp(LoggingLevel level, String sourceClass, String sourceMethod, String message, Throwable thrown);

	/**
	 * @param message the text of a {@link LoggingLevel#SEVERE} entry
	 */
	void severe(String message);
}
