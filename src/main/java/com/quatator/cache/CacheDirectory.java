package com.quatator.cache;

import com.quatator.logging.LoggingManager;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * A folder for files kept for a while (uploads, attachments, serialized cache items). Acquiring it
 * creates it when missing and removes the files in it that are older than the given age (0 keeps
 * all files).
 */
public final class CacheDirectory {

	private static final Logger logger = LoggingManager.getLogger(CacheDirectory.class.getPackage().getName());

	private static final Map<File, CacheDirectory> DIRECTORIES = new HashMap<File, CacheDirectory>();

	private final File directory;

	private CacheDirectory(File directory) {
		this.directory = directory;
	}

	/**
	 * @param directoryProperty the property naming the folder
	 * @param defaultDirectoryName the folder when the property is not set; a relative folder lies in
	 *            the system's temporary folder
	 * @param maxFileAgeInHours files older than this are removed (0: none)
	 * @return the cache folder
	 */
	public static CacheDirectory acquire(String directoryProperty, String defaultDirectoryName, long maxFileAgeInHours) {
		File folder = new File(AppProperties.getAppProperties().getStringProperty(directoryProperty, defaultDirectoryName));
		if (!folder.isAbsolute()) {
			folder = new File(System.getProperty("java.io.tmpdir"), folder.getPath());
		}
		return acquire(folder, maxFileAgeInHours);
	}

	/**
	 * @param directory the folder
	 * @param maxFileAgeInHours files older than this are removed (0: none)
	 * @return the cache folder
	 */
	public static CacheDirectory acquire(File directory, long maxFileAgeInHours) {
		File folder = directory.getAbsoluteFile();
		CacheDirectory cacheDirectory;
		synchronized (DIRECTORIES) {
			cacheDirectory = DIRECTORIES.get(folder);
			if (cacheDirectory == null) {
				if (!folder.isDirectory() && !folder.mkdirs()) {
					throw new IllegalStateException("Cache folder " + folder + " cannot be created.");
				}
				cacheDirectory = new CacheDirectory(folder);
				DIRECTORIES.put(folder, cacheDirectory);
			}
		}
		if (maxFileAgeInHours > 0) {
			final long oldest = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(maxFileAgeInHours);
			cacheDirectory.clear(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.lastModified() < oldest;
				}
			});
		}
		return cacheDirectory;
	}

	/**
	 * @return the folder
	 */
	public File getDirectory() {
		return this.directory;
	}

	/**
	 * Removes the files (and folders, with their content) of the folder that the filter accepts.
	 *
	 * @param filter selects the files to remove
	 */
	public void clear(FileFilter filter) {
		File[] files = this.directory.listFiles(filter);
		if (files != null) {
			for (File file : files) {
				delete(file);
			}
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (!file.delete()) {
			logger.warning("Cached file " + file + " cannot be removed.");
		}
	}
}
