package com.quatator.utils;

import com.quatator.shared.APException;

import java.io.File;

/**
 * Creates directories on the file system.
 */
public final class FileDirectory {

	/** The path names a file: its parent directories are created. */
	public static final int FILE = 1;
	/** The path names a directory: it is created with its parents. */
	public static final int DIRECTORY = 2;

	private FileDirectory() {
	}

	/**
	 * @param path a path
	 * @param kind {@link #FILE} or {@link #DIRECTORY}
	 * @throws APException when a directory cannot be created
	 */
	public static void buildDirectory(File path, int kind) throws APException {
		if (kind != FILE && kind != DIRECTORY) {
			throw new IllegalArgumentException("Unknown path kind " + kind);
		}
		File directory = kind == DIRECTORY ? path : path.getAbsoluteFile().getParentFile();
		if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
			throw new APException("Cannot create directory '" + directory + "'");
		}
	}
}
