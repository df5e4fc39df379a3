package com.quatator.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs exceptions, with their stack traces, to the logger of the reporting class's package.
 */
public final class ExceptionLogger {

	private ExceptionLogger() {
	}

	/**
	 * Logs the exception at level SEVERE.
	 * @param throwable the exception
	 * @param sourceClass the class reporting it
	 * @param sourceMethod the method reporting it
	 */
	public static void log(Throwable throwable, Class<?> sourceClass, String sourceMethod) {
		Package pkg = sourceClass == null ? null : sourceClass.getPackage();
		Logger logger = LoggingManager.getLogger(pkg == null ? LoggingManager.ROOT_LOGGER_NAME : pkg.getName());
		logger.logp(Level.SEVERE, sourceClass == null ? null : sourceClass.getName(), sourceMethod,
				String.valueOf(throwable), throwable);
	}

	/**
	 * @param throwable an exception
	 * @return the innermost cause of the exception (the exception itself when it has no cause)
	 */
	public static Throwable getRootCause(Throwable throwable) {
		Throwable root = throwable;
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}
}
