package com.quatator.data.corrections;

import com.quatator.data.IndexManager;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.view.IView;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.logging.LoggingManager;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.utils.AppProperties;

import java.util.logging.Logger;

/**
 *
 * This is the base corrector class, which implements the basic
 * IDataValueCorrector and provides helpers shared by the correctors.
 *
 */
public abstract class BaseCorrector implements IDataValueCorrector {
	/**
	 * One logger named after the package is shared by every corrector in it.
	 */
	protected static final Logger LOGGER = LoggingManager
			.getLogger(BaseCorrector.class.getPackage().getName());

	// A constant defined for the case where correction attempts are to be
	// performed in the "DOWN"
	// direction.
	public static final int DIRECTION_DOWN = -1;
	// A constant defined for the case where correction attempts are to be
	// performed in the "UP"
	// direction.
	public static final int DIRECTION_UP = 1;
	// The default setting of Direction.
	public static final int DEFAULT_DIRECTION = DIRECTION_UP;
	// A constant defined for the case where correction attempts are at the
	// higher conservative
	// (least sloppy) direction
	public static final int LIBERTY_CONSERVATIVE = 1;
	// A constant defined for the case where correction attempts are within
	// norms of reason, but
	// not the most conservative approach
	public static final int LIBERTY_MODERATE = 2;
	// A constant defined for the case where correction attempts are at the
	// higher liberal (most
	// likely to be sloppy) direction
	public static final int LIBERTY_LIBERAL = 3;
	// The default setting of Liberty is on the conservative side.
	public static final int DEFAULT_LIBERTY = LIBERTY_CONSERVATIVE;
	// A constant defined for the case where the default value acts as the
	// source of corrective action.
	public static final int SOURCE_SUBSTITUTE_DEFAULT_VALUE = 1;
	// A constant defined for the case where the document acting as the source
	// of corrective action
	// is the document acting as the use-case model or prototype.
	public static final int SOURCE_SUBSTITUTE_PROTOTYPE_DOCUMENT = 2;
	// A constant defined for the case where the document acting as the source
	// of correction is the
	// same document being corrected.
	public static final int SOURCE_SUBSTITUTE_SELF = 3;
	// The default setting of Source is the default value
	public static final int DEFAULT_SOURCE_SUBSTITUTE = SOURCE_SUBSTITUTE_DEFAULT_VALUE;

	/**
	 * Determine the table direction from the input CorrectionElement
	 * @param correctionElement the input CorrectionElement
	 * @return the table direction as one of DIRECTION_DOWN or DIRECTION_UP
	 */
	public static int determineDirection(final CorrectionElement correctionElement) {
		String directionStringValue = correctionElement
				.getCorrectionXMLElement().getAttributeValue("direction");
		// If there's no direction indicated, drop through and use the
		// default
		// value of DEFAULT_DIRECTION.
		if (directionStringValue == null) {
			return DEFAULT_DIRECTION;
		}
		// Surrounding whitespace is ignored, so " Down " selects DIRECTION_DOWN. Any other text
		// falls back to DEFAULT_DIRECTION, just as a missing attribute does.
		directionStringValue = directionStringValue.trim();
		// Pick up the string indicating which direction to look for
		// invocations to correct.
		if (directionStringValue.equalsIgnoreCase("up")) {
			return DIRECTION_UP;
		} else if (directionStringValue.equalsIgnoreCase("down")) {
			return DIRECTION_DOWN;
		}
		// We only reach this point if there was a direction specified, but
		// it was something other
		// than "up" or "down".
		return DEFAULT_DIRECTION;
	}


	/**
	 * Determine the liberty from the input CorrectionElement
	 * @param correctionElement the input CorrectionElement
	 * @return the liberty as one of LIBERTY_CONSERVATIVE, LIBERTY_MODERATE, LIBERTY_LIBERAL
	 */
	public static int determineLiberty(final CorrectionElement correctionElement) {
		String libertyStringValue = correctionElement
				.getCorrectionXMLElement().getAttributeValue("liberty");
		// If there's no liberty indicated, drop through and use the
		// default
		// value of DEFAULT_LIBERTY.
		if (libertyStringValue == null) {
			return DEFAULT_LIBERTY;
		}
		// Matching ignores case and surrounding whitespace. Unrecognised text such as "strict"
		// yields DEFAULT_LIBERTY rather than an error.
		libertyStringValue = libertyStringValue.trim();
		// Pick up the string indicating how liberal the correction
		// may be.
		if (libertyStringValue.equalsIgnoreCase("liberal")) {
			return LIBERTY_LIBERAL;
		} else if (libertyStringValue.equalsIgnoreCase("moderate")) {
			return LIBERTY_MODERATE;
		} else if (libertyStringValue.equalsIgnoreCase("conservative")) {
			return LIBERTY_CONSERVATIVE;
		}

		// We only reach this point if there was a liberty specified, but
		// it was something other
		// than "liberal", "moderate", or "conservative".
		return DEFAULT_LIBERTY;
	}

	/**
	 * Converts a string representation to a double
	 *
	 * @param currentValue some generic string representation that is possibly numeric
	 * @return a numeric representation of currentValue as a Double, or null if it is not numeric
	 */
	protected static Double getNumericEquivalent(final String currentValue) {
		Double retValue = null;
		try {
			// Any parse failure, including a null input, is swallowed and yields null. Strings
			// such as "1e2" or " 100 " parse, and both give 100.0.
			retValue = Double.valueOf(currentValue);
		} catch (final Exception e) {
		}
		return retValue;
	}

	/**
	 * Determine the source substitute from the input CorrectionElement
	 * @param correctionElement the input CorrectionElement
	 * @return the source substitute as one of SOURCE_SUBSTITUTE_SELF, SOURCE_SUBSTITUTE_PROTOTYPE_DOCUMENT, SOURCE_SUBSTITUTE_DEFAULT_VALUE
	 */
	public static int determineSource(final CorrectionElement correctionElement) {
		// A missing or unrecognised source attribute leaves the default value substitute in place.
		int retValue = DEFAULT_SOURCE_SUBSTITUTE;
		String sourceStringValue = correctionElement
				.getCorrectionXMLElement().getAttributeValue("source");
		if (sourceStringValue == null) {
			return retValue;
		}
		sourceStringValue = sourceStringValue.trim();
		// Pick up the string indicating which documnet set is to be
		// treated as the
		// supplemental data source to use for the correction.
		if (sourceStringValue.equalsIgnoreCase("self")) {
			retValue = SOURCE_SUBSTITUTE_SELF;
		} else if (sourceStringValue.equalsIgnoreCase("prototype")) {
			retValue = SOURCE_SUBSTITUTE_PROTOTYPE_DOCUMENT;
		} else if (sourceStringValue.equalsIgnoreCase("defaultValue")) {
			retValue = SOURCE_SUBSTITUTE_DEFAULT_VALUE;
		}
		return retValue;
	}

	/**
	 * Determine if a cap is to be applied
	 *
	 * Default behaviour is false since the attribute must exist
	 */
	public static boolean applyCap(final CorrectionElement correctionElement){
		String capStringValue = correctionElement.getCorrectionXMLElement().getAttributeValue("cap");
		// A missing cap attribute counts as false, so capping is applied only when the attribute
		// is present.
		return AppProperties.determineTrueFalseValue(capStringValue, false);
	}

	/**
	 * Get the document Id array from the original document indicated by the prototype document array
	 * @param indexManager the TransactionDataContainer's index manager
	 * @param apData the data within the TransactionDataContainer
	 * @param acordDataId the element path the Id array belongs to
	 * @param currentDocumentIdArray the prototype document Id array
	 * @return the original document Id array from the original document indicated by the prototype document array
	 */
	protected static int[] getOriginalDocumentIdArray(IndexManager indexManager,
													  final APDataCollection apData,
	                                                  final String acordDataId,
	                                                  final int[] currentDocumentIdArray){
		try {
			int[] originalDocIdArray;
			// Null is returned before the index manager is touched, so its state is left as it
			// was.
			if (currentDocumentIdArray == null){
				return null;
			}
			// This changes the index manager's current Id array for acordDataId, so callers that
			// need the prior state must save it beforehand. Any exception from this call or the
			// next yields null.
			indexManager.setCurrentIdArray(acordDataId, currentDocumentIdArray);
			originalDocIdArray = indexManager.getCurrentIdArray(acordDataId, apData, 2);
			return originalDocIdArray;
		} catch (Exception ie) {
			// Deliberately ignored; null signals that no original Id array could be resolved.
			return null;
		}
	}

	/**
	 * Update the concrete Id in the data based on results from resolving {@link #getOriginalDocumentIdArray(IndexManager, APDataCollection, String, int[])}
	 * @param sourceTransactionDataContainer the TransactionDataContainer in which the data value resides
	 * @param sourceDataContainer the AggregateDataContainer itself
	 * @param acordDataId the "ACORD" based Id for the AggregateDataContainer
	 * @param correctionElement the CorrectionElement
	 */
	protected static void updateOriginalValue(TransactionDataContainer sourceTransactionDataContainer,
											  AggregateDataContainer sourceDataContainer,
											  String acordDataId,
											  CorrectionElement correctionElement){
		APDataCollection dataCollection = sourceTransactionDataContainer.getDataSource();
		// Nothing is written unless preconditions exist, they are in upload writer mode, and the
		// data collection has an original document.
		if (PreConditionsStore.hasPreConditions() && 
			PreConditionsStore.getPreConditions().isInUploadWriterMode()) {
			if (dataCollection.hasOriginalDocument()) {
				// The corrected value is read from the HTML data container before the view type is
				// switched.
				String newValue = sourceDataContainer.getHTMLDataContainer().getStringValue(acordDataId);

				IndexManager indexManager = sourceTransactionDataContainer.getIndexManager();
				// The copy is taken before getOriginalDocumentIdArray changes the index manager,
				// and the finally block restores it.
				IndexManager saveIndexManager = (IndexManager)indexManager.clone();
				// The Id array is resolved against the page's roster data source rather than
				// acordDataId. It is null when it cannot be resolved.
				final int[] originalDocIdArray = getOriginalDocumentIdArray(indexManager ,
																			dataCollection,
																			sourceDataContainer.getParentPageDataContainer().getRosterDataSource(),
																			sourceDataContainer.getSourceIdArray());
				// changeViewType returns the previous view type, which the finally block puts back
				// so later reads see the collection as before.
				int saveViewType = dataCollection.changeViewType(APDataCollection.VIEW_ORIGINAL);
				try {
					BaseElement parentElement = correctionElement.getParent();
					IView view = parentElement.getView();

					// Without a view, the value is written straight to acordDataId; otherwise the
					// view performs the write.
					if (view == null) {
						dataCollection.setFieldValue(acordDataId,
							                         originalDocIdArray,
													 newValue);
					} else {
						view.update(dataCollection, originalDocIdArray, newValue, acordDataId);
					}
				} catch (IllegalArgumentException iae) {
					// Ignored; the original value is left unchanged.
				} finally {
					dataCollection.changeViewType(saveViewType);
					indexManager.reset(saveIndexManager);
				}
			}
		}
	}
}
