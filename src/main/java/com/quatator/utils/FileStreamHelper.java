package com.quatator.utils;

import com.quatator.logging.LoggingManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for streams and other closeable resources.
 */
public final class FileStreamHelper {

	private static final Logger logger = LoggingManager.getLogger(FileStreamHelper.class.getPackage().getName());

	private FileStreamHelper() {
	}

	/**
	 * Closes the resource, if any; a failure to close is logged, not thrown.
	 * @param closeable the resource (may be null)
	 */
	public static void safeClose(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		}
		catch (IOException ex) {
			logger.log(Level.WARNING, "Cannot close " + closeable, ex);
		}
	}
}
