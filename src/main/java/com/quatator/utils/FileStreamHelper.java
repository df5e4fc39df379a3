package com.quatator.utils;

import com.quatator.logging.LoggingManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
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

	/**
	 * Reads a stream to its end; the stream is not closed.
	 * @param in the stream
	 * @return the bytes read
	 * @throws IOException if the stream cannot be read
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
