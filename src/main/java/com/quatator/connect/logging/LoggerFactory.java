package com.quatator.connect.logging;

import com.quatator.logging.LoggingManager;

import java.util.logging.Logger;

/**
 * Hands out {@link ILog} loggers that write to the application's package loggers.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	/**
	 * @param name the logger name, usually the package name of the calling class
	 * @return a logger writing to the application logger of that name
	 */
	public static ILog getLogger(String name) {
		final Logger logger = LoggingManager.getLogger(name);
		return new ILog() {
			@Override
			public void log(LoggingLevel level, String message, Throwable thrown) {
				logger.log(level.getLevel(), message, thrown);
			}

			@Override
			public void logp(LoggingLevel level, String sourceClass, String sourceMethod, String message) {
				logger.logp(level.getLevel(), sourceClass, sourceMethod, message);
			}

			@Override
			public void logp(LoggingLevel level, String sourceClass, String sourceMethod, String message,
					Throwable thrown) {
				logger.logp(level.getLevel(), sourceClass, sourceMethod, message, thrown);
			}

			@Override
			public void severe(String message) {
				logger.severe(message);
			}
		};
	}
}
