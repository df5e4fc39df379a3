package com.quatator.data.apdata;

import com.quatator.data.Bucket;
import com.quatator.data.DataManager;
import com.quatator.data.FieldElementName;
import com.quatator.data.IDataConstants;
import com.quatator.data.IndexManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.domXML.changemanagement.ids.comprehensive.IdTrackingItemKey;
import com.quatator.domXML.view.IView;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.ButtonElement;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.shared.APException;
import com.quatator.turnstile.IdValueGrabber;
import com.quatator.turnstile.SnippetData;
import com.quatator.utils.text.StringUtilities;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * <p>The StandardReader class is used to read data from the dataSource/APData document
 * and assign read values to corresponding fields in memory.  </p>
 * 
 * <p>On each page view field (e.g. text box, select box), a field is assigned
 * a SValue and an OValue. The OValue (typed as object) is normally assigned the
 * field and the SValue (typed as string) tracks the string representation
 * of the value assigned to the field.  To build or initialize a page the fields ovalue
 * and svalue need to be assigned values from the data document.</p>
 * 
 *
 */
public class StandardReader {

	/**
	 * The <code>Logger</code> used to deliver logging messages for the
	 * <code>StandardReader</code> class
	 */
	private static final Logger LOGGER = LoggingManager.getLogger(StandardReader.class.getPackage().getName());

	/**
	 * The name of the function used in exception logging
	 */
	private static final String FILL_FIELDS_FOR_READ_FUNC_NAME = "fillFieldsForRead";

	/**
	 * The data document being read
	 */
	private final APDataCollection data;

	/**
	 * The document to extract the snippet content for this object.
	 * 
	 */
	private final APDataCollection snippetData;

	/**
	 * The dataSource path associated with the page
	 */
	private final String dataSource;

	/**
	 * The page being read
	 */
	private final Page page;

	/**
	 * The <code>IndexManager</code> for the data document
	 */
	private final IndexManager indexMgr;

	/**
	 * <p>
	 * the default source value to assign to the SValue on the field if one is
	 * not found in the data document
	 * </p>
	 * 
	 * <p>
	 * By default, when the source value is not found, it is set to "". When the
	 * initialization flag is 3, null is used instead.
	 * </p>
	 * 
	 */
	private final String defaultSourceValue;

	/**
	 * Creates a new StandardReader instance
	 * 
	 * @param data
	 *            the dataSource
	 * @param dataMgr
	 *            the data manager
	 * @param page
	 *            the page to read from <code>data</code>
	 * @param initializationFlag
	 *            the read mode, used to determine the default value the
	 *            SValue is set to
	 * @param snippetData
	 *            the document to extract the snipped content for this object.
	 */
	StandardReader(APDataCollection data, DataManager dataMgr, Page page, int initializationFlag,
			APDataCollection snippetData) {
		this.data = data;
		this.indexMgr = dataMgr.getIndexManager();
		this.page = page;
		this.dataSource = page.getDataSource();

		// The default is fixed here, so every bucket read by this instance falls back to the same
		// value: null for flag 3, the empty string for any other flag.
		if (initializationFlag == IDataConstants.DATA_VALUES_ONLY_INITIALIZATION) {
			defaultSourceValue = null;
		} else {
			defaultSourceValue = "";
		}
		this.snippetData = snippetData;
	}

	/**
	 * Creates a new StandardReader instance
	 * 
	 * @param data
	 *            the dataSource
	 * @param dataMgr
	 *            the data manager
	 * @param page
	 *            the page to read from <code>data</code>
	 * @param initializationFlag
	 *            the read mode, used to determine the default value the
	 *            SValue is set to
	 */
	StandardReader(APDataCollection data, DataManager dataMgr, Page page, int initializationFlag) {
		// Without snippet data no IdValueGrabber is installed, and setSnippetData does nothing for
		// any bucket.
		this(data, dataMgr, page, initializationFlag, null);
	}

	/**
	 * Read data from the data source for the specified buckets and load the
	 * data from the document
	 * 
	 * @param buckets
	 *            the field buckets associated with the page that matched the
	 *            dataSource path
	 */
	void read(List<Bucket> buckets) {
		// Indices stay null for non-roster pages, so those reads use the unindexed paths.
		int[] indices = null;
		if (page.isRoster()) {
			indices = indexMgr.getCurrentIdArray(dataSource);
			// A roster with no current entry is treated as adding a new one. Only the next index
			// is generated, and no field values are read.
			if (indices == null) {
				generateNextIndex(buckets);
				return;
			} else {
				// On edit, an index field holding the current entry's XPath is added. Flag 1 makes
				// fillFieldsForRead skip reading a value into it.
				if (page.isPageActionEdit()) {
					String pathOut = indexMgr.buildXPathExpression(dataSource, indices);
					Bucket bucket = IndexManager.addDynamicIndexField(dataSource, pathOut, buckets, page);
					bucket.setFlag1(1);
				}
			}
		}
		// Values are read before the copy index is generated. Copied fields keep the source
		// entry's values, while the index bucket ends up pointing at a new slot.
		fillFieldsForRead(buckets, indices);
		if (page.isRoster() && page.isPageActionCopy()) {
			generateNextIndex(buckets);
		}
	}

	/**
	 * Read the APData element value for the specified buckets and field
	 * relative xpath and indices
	 * 
	 * @param elementName
	 *            the xpath for the current field relative to the data source
	 * @param currentBucket
	 *            the current indexed bucket
	 * @param currentIndices
	 *            the current indices to use for the read
	 * @param defaultValueToUse
	 *            the default string value to use when the data on the dataSource
	 *            document is null
	 * @return the value as a string read from the dataSource
	 * @throws APException
	 *             if an error occurs during the read
	 */
	private String readValue(FieldElementName elementName, Bucket currentBucket, int[] currentIndices,
			String defaultValueToUse) throws APException {
		// A bucket's view takes over the read. Without a view the value comes straight from the
		// document by its unqualified name.
		IView view = currentBucket.getView();
		if (view != null) {
			return view.read(data, currentIndices, defaultValueToUse, elementName.getUnqualifiedFieldElementName());
		}
		return data.getFieldValue(elementName.getUnqualifiedFieldElementName(), currentIndices, defaultValueToUse);
	}

	/**
	 * Determines whether or not an exception that occurs when reading the value
	 * for the bucket should be logged
	 * 
	 * @param bucket
	 *            the current bucket
	 * @return true if the error should be logged, false otherwise
	 */
	private static boolean shouldLogIssue(Bucket bucket) {
		// Unnamed buckets and names starting with "SP." never log. Neither do buttons or excluded
		// fields. A named bucket with no field object does log.
		if (bucket.getName() != null && !bucket.getName().startsWith("SP.")) {
			BaseElement field = (BaseElement) bucket.getOValue();
			if (field != null) {
				if (field instanceof ButtonElement) {
					return false;
				}
				return !field.isExcluded();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Load the SValue and original value for the specified bucket from the specified
	 * xpath and array of index values
	 * 
	 * @param elementName
	 *            the xpath for the current field relative to the data source
	 * @param currentBucket
	 *            the bucket to load the data into
	 * @param currentIndices
	 *            the current indices to use for the read
	 * @param originalIndices
	 *            the original indices to use for the read
	 */
	private void loadValueIntoBucket(FieldElementName elementName, Bucket currentBucket, int[] currentIndices,
			int[] originalIndices) {
		try {
			// The current value falls back to this reader's default. The original value below
			// falls back to null instead.
			currentBucket.setSValue(readValue(elementName, currentBucket, currentIndices, defaultSourceValue));
			// The original value is read only when an original document exists. For a page with a
			// data source, original indices must also have been found.
			if (data.hasOriginalDocument() && (dataSource == null || originalIndices != null)) {
				// Switch to the original document view while reading the original value
				int save = data.changeViewType(APDataCollection.VIEW_ORIGINAL);
				try {
					currentBucket.setOriginalValue(readValue(elementName, currentBucket, originalIndices, null));
				} finally {
					// This runs in a finally block so the view type is restored even when the read
					// throws, and later reads see the current document again.
					data.changeViewType(save);
				}
			}
		} catch (RuntimeException rtEx) {
			// Runtime failures are logged only for buckets that pass shouldLogIssue, while
			// APExceptions are always logged. Neither is rethrown, so the remaining buckets are
			// still read.
			if (shouldLogIssue(currentBucket)) {
				ExceptionLogger.log(rtEx, StandardReader.class, FILL_FIELDS_FOR_READ_FUNC_NAME);
			}
		} catch (APException apEx) {
			ExceptionLogger.log(apEx, StandardReader.class, FILL_FIELDS_FOR_READ_FUNC_NAME);
		}
	}

	/**
	 * Reads in data from the data source and populates the svalue fields with the data
	 * @param buckets The data buckets to fill  
	 * @param currentIndices The current indices to use when filling out the buckets
	 */
	private void fillFieldsForRead(List<Bucket> buckets, int[] currentIndices) {
		// These stay null when there is no original document or the page has no data source.
		int[]originalIndices = null;
		
		if (data.hasOriginalDocument() && dataSource != null) {
			// The entry's indices are looked up in view type 2, the same view type
			// loadValueIntoBucket switches to when reading original values.
			originalIndices = indexMgr.getCurrentIdArray(dataSource, data, 2);
		}

		// A single FieldElementName is reused for all buckets and re-initialized for each one.
		FieldElementName elementName = new FieldElementName();
		IIdAttributePreserver idPreserver = data.getIdPreserver();
		boolean saveIdPreserverContext = false;

		// The per-field context is set only when the preserver asks for it, and it is cleared to
		// null after the loop.
		if (idPreserver != null) {
			saveIdPreserverContext = idPreserver.requiresContext();
		}
		IdValueGrabber idGrabber = null;
		if (snippetData != null) {
			// The grabber stays installed across the whole loop, and setSnippetData consults it
			// after each bucket's read.
			idGrabber = IdValueGrabber.install(data);
		}
		try {
			for (Bucket currentBucket : buckets) {
				elementName.initialize(currentBucket.getName(), data.getName());
				// Buckets with flag 1, such as the index field added for edit, are not read.
				if (elementName.isValid() && currentBucket.getFlag1() != 1) {
					// Set the id preserver context for the field of this bucket
					if (saveIdPreserverContext) {
						BaseElement field = (BaseElement) currentBucket.getOValue();
						if (field != null) {
							idPreserver.setContext(field.createIdAttributePreserverContext());
						}
					}
					loadValueIntoBucket(elementName, currentBucket, currentIndices, originalIndices);
					setSnippetData(currentBucket, snippetData, idGrabber);
				}
			}
		} finally {
			if (idGrabber != null) {
				IdValueGrabber.uninstall(idGrabber, data);
			}
			if (saveIdPreserverContext) {
				idPreserver.setContext(null);
			}
		}
	}

	/**
	 * Sets snippet data for specific field elements.
	 * 
	 * When a grabber is installed, get the set of the
	 * <code>IdTrackingItemKey</code>s it collected. See if any of those ids
	 * indicate a snippet. If so set up the snippetData in the bucket's field.
	 * 
	 * @param currentBucket
	 *            The bucket for which the snippet data may be set
	 * @param snippetData
	 *            the document holding the snippets
	 * @param idGrabber
	 *            the installed id grabber, or null if none
	 */
	protected void setSnippetData(Bucket currentBucket, APDataCollection snippetData, IdValueGrabber idGrabber) {
		// With no grabber installed, no snippet is ever set.
		if (idGrabber != null) {
			Set<IdTrackingItemKey> snippetIds = idGrabber.getIds(true);
			LOGGER.finest(snippetIds.toString());
			BaseElement field = (BaseElement) currentBucket.getOValue();
			for (IdTrackingItemKey snippetId : snippetIds) {
				String snippetIdValue = snippetId.getDataValue();
				if (snippetData.exists("snippet[@id=\'" + snippetIdValue + "\']")) {
					// Each matching id replaces the previous snippet, so the last match wins.
					field.setSnippetData(new SnippetData(snippetData, snippetIdValue));
				}
			}
		}
	}

	/**
	 * Generate the next available index for buckets associated with the
	 * specified dataSource path and populate the data source with the index
	 * value
	 * 
	 * @param buckets
	 *            the field buckets associated with the page that matched the
	 *            dataSource path
	 */
	private void generateNextIndex(List<Bucket> buckets) {
		try {
			// With more than one repeating level the parent entry cannot be determined, so no
			// index is assigned.
			int numberOfRepeatingLevels = indexMgr.getNumberOfRepeatingLevels(dataSource);
			if (numberOfRepeatingLevels > 1) {
				LOGGER.fine("Could not predict parentage for " + dataSource + " Add or Copy action. "
						+ "Assuming custom code will rectify.");
				return;
			}
			int count = data.getCount(dataSource);
			// An empty roster promotes first time defaults before its first index is built.
			if (count == 0) {
				moveFirstTimeDefaults(buckets);
			}
			// The new entry takes the current count as its single-level index. For example, 3
			// existing entries give index 3, and an empty roster gives 0.
			int[] path = IndexManager.appendToIdArray(null, count);
			String pathOut = indexMgr.buildXPathExpression(dataSource, path);
			String indexBucketName = IndexManager.generateIndexFieldName(dataSource);
			// An existing index bucket is reused. Otherwise a dynamic one is added to the bucket
			// list.
			Bucket bucket = Bucket.find(buckets, indexBucketName);
			if (bucket != null) {
				bucket.setSValue(pathOut);
			} else {
				IndexManager.addDynamicIndexField(dataSource, pathOut, buckets, page);
			}

		} catch (RuntimeException ex) {
			// Failures are logged and not rethrown, so the read finishes without an index.
			LOGGER.severe(ex.getMessage());
			ExceptionLogger.log(ex, this.getClass(), "generateNextIndex");
		}
	}

	/**
	 * Moves the first time default value (if set) of each field into its
	 * default value. Used when the roster has no entries yet.
	 * 
	 * Buckets whose OValue is not a <code>BaseElement</code> are logged.
	 * 
	 * @param buckets
	 *            the field buckets associated with the page
	 */
	private void moveFirstTimeDefaults(List<Bucket> buckets) {
		for (Bucket bucket : buckets) {
			Object bucketObject = bucket.getOValue();
			if (bucketObject instanceof BaseElement) {
				BaseElement baseElement = (BaseElement) bucketObject;
				String firstTimeDefaultValue = baseElement.getFirstTimeDefaultValue();
				// Only a non-blank first time default replaces the default. A blank one leaves the
				// existing default untouched.
				if (!StringUtilities.isEmptyOnTrim(firstTimeDefaultValue)) {
					baseElement.setDefaultValue(firstTimeDefaultValue);
				}
			} else {
				LOGGER.severe("Expecting a BaseElement instance from the "
						+ " Bucket instance but did not receive one. Bucket: "
						+ bucket.toString() );
			}
		}
	}		
}
