package com.quatator.logging;

import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sets up and hands out the application's loggers (java.util.logging). All application loggers
 * live beneath the root logger {@link #ROOT_LOGGER_NAME}.
 * Properties: {@code logging_level} (a java.util.logging level name, default INFO) and
 * {@code logging_file} (a FileHandler file pattern; when empty the log goes to the console).
 */
public final class LoggingManager {

	/** Name of the application's root logger. */
	public static final String ROOT_LOGGER_NAME = "com.quatator";

	private static final String LEVEL_PROPERTY = "logging_level";
	private static final String FILE_PROPERTY = "logging_file";

	private LoggingManager() {
	}

	/**
	 * @param name the logger name, usually a package name
	 * @return the java.util.logging logger of that name
	 */
	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	/**
	 * (Re)initializes the application's root logger from the application properties: its level
	 * and its handler (a log file or the console). Earlier handlers are closed.
	 * @throws APException when the level is unknown or the log file cannot be opened
	 */
	public static synchronized void initialize() throws APException {
		AppProperties props = AppProperties.getAppProperties();
		Level level;
		try {
			level = Level.parse(props.getStringProperty(LEVEL_PROPERTY, Level.INFO.getName()).trim().toUpperCase());
		}
		catch (IllegalArgumentException ex) {
			throw new APException("Invalid value for property '" + LEVEL_PROPERTY + "'", ex);
		}
		String file = props.getStringProperty(FILE_PROPERTY, null);
		Handler handler;
		if (file == null || file.trim().isEmpty()) {
			handler = new ConsoleHandler();
		}
		else {
			try {
				handler = new FileHandler(file.trim(), true);
			}
			catch (IOException ex) {
				throw new APException("Cannot open log file '" + file + "'", ex);
			}
		}
		handler.setFormatter(new SimpleFormatter());
		handler.setLevel(level);
		Logger root = Logger.getLogger(ROOT_LOGGER_NAME);
		for (Handler old : root.getHandlers()) {
			root.removeHandler(old);
			old.close();
		}
		root.addHandler(handler);
		root.setUseParentHandlers(false);
		root.setLevel(level);
	}
}
