package com.quatator.domXML.widgets;

import com.quatator.domXML.APDataCollection;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.xml.XMLOutputterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Writes every document of a data collection to a debug directory, one file a view type:
 * <code>&lt;name&gt;_&lt;work item id&gt;_&lt;eye catcher&gt;_&lt;view description&gt;.xml</code>.
 */
public class APDataCollectionDebugOutputter {

	private static final Logger logger = LoggingManager.getLogger(APDataCollectionDebugOutputter.class.getPackage().getName());

	private final APDataCollection apData;

	private final File directory;

	private final String eyeCatcher;

	/**
	 * @param apData the data collection
	 * @param directory the directory written to (created when missing)
	 * @param eyeCatcher a text naming the stage the data is in, part of the file names
	 */
	public APDataCollectionDebugOutputter(APDataCollection apData, File directory, String eyeCatcher) {
		this.apData = apData;
		this.directory = directory;
		this.eyeCatcher = eyeCatcher == null ? "" : eyeCatcher.replaceAll("[^\\w.-]", "_");
	}

	/**
	 * Writes the document of every view type that has one; failures are logged.
	 */
	public void writeAllViews() {
		if (!this.directory.isDirectory() && !this.directory.mkdirs()) {
			logger.warning("Cannot create debug directory " + this.directory);
			return;
		}
		for (int viewType = 0; APDataCollection.getViewTypeFromDescription(APDataCollection.getViewTypeDescription(viewType)) >= 0; viewType++) {
			if (!this.apData.isDocumentAvailable(viewType)) {
				continue;
			}
			File file = new File(this.directory, this.apData.getName() + "_" + this.apData.getId() + "_" + this.eyeCatcher + "_"
					+ APDataCollection.getViewTypeDescription(viewType) + ".xml");
			try (OutputStream out = new FileOutputStream(file)) {
				XMLOutputterFactory.create("  ", true).output(this.apData.getDocument(viewType), out);
			} catch (IOException e) {
				ExceptionLogger.log(e, APDataCollectionDebugOutputter.class, "writeAllViews");
			}
		}
	}
}
