package com.quatator.data.corrections;

import com.quatator.data.IndexManager;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.trandef.validation.ValidationResult;

/**
 * This is the base LIST Corrector class.
 * It provides access to an OptionMap for list based correctors.
 * @see BestMatchCorrector
 *
 */
public abstract class BaseListCorrector extends BaseCorrector {

	/**
	 * Local implementation of getting the list. The option list reference tag
	 * of the correction element, if present, takes precedence over the one of
	 * the field element.
	 *
	 * @param correctionElement The CorrectionElement associated with this correction
	 * @param sourceDataContainer the AggregateDataContainer being corrected
	 * @param sourceTransactionDataContainer the TransactionDataContainer corresponding to sourceDataContainer
	 * @return The List of Options for use by this Corrector.
	 */
	protected static OptionEntry[] getList(final CorrectionElement correctionElement,
										   final AggregateDataContainer sourceDataContainer,
										   final TransactionDataContainer sourceTransactionDataContainer) {
		// Check at runtime that the field this correction is associated with is a list element.
		final BaseElement baseelement = correctionElement.getParent();
		// Only list fields carry an option list. Any other parent raises IllegalArgumentException,
		// which propagates out of correctDataValue.
		if (baseelement instanceof BaseListElement) {

			/* Set the context of IndexManager */
			IndexManager indexManagerRestorePoint = sourceDataContainer.setIndexManagerState(true);
			
			// The finally block restores the index manager state even when the option lookup
			// throws.
			try {
				final BaseListElement baseListElement = (BaseListElement) baseelement;
				// The field's own tag is kept so that the temporary override below can be undone.
				final String listReferenceTag = baseListElement.getOptionListReferenceTag();
				String correctionListReferenceTag = null;
				correctionListReferenceTag = correctionElement.getCorrectionXMLElement().getAttributeValue("optionListReferenceTag");
				// A tag on the correction element replaces the field's tag only for the duration
				// of the lookup.
				if (correctionListReferenceTag != null) {
					baseListElement.setOptionListReferenceTag(correctionListReferenceTag);
				}
				try {
					return OptionsMap.getOptionsListAsArray(baseListElement.getOptionListReferenceTag(),
																baseListElement);
				} finally {
					if (correctionListReferenceTag != null) {
						// Putting the field's tag back keeps the override from carrying into later
						// uses of the same element.
						baseListElement.setOptionListReferenceTag(listReferenceTag);
					}
				}
			} finally {
				/* Restore the context of IndexManager */
				sourceDataContainer.restoreIndexManagerState(indexManagerRestorePoint);
			}
		} else {
			throw new IllegalArgumentException(
						"A Correction element of type '" + correctionElement.getType() +
						"' can only be related to a field element whose type is selectlist or filterlist");
		}
	}

	/**
	 * Intended for use by subclasses.
	 * This method takes a currentValue (the value the Correction is trying to fix)
	 * and a list of Entries to find a match. The correctionElement is provided for
	 * reference.
	 *
	 * @param currentValue
	 * @param list
	 * @param correctionElement
	 * @return The match if found, null otherwise.
	 */
	protected abstract OptionEntry findMatch(String currentValue, OptionEntry[] list, CorrectionElement correctionElement);

	/**
	 * This class specific implementation requires a different process.
	 *
	 * A list is retrieved from the BaseElement associated with the correctionElement.
	 *
	 * The abstract method findMatch(currentValue, list, correctionElement)
	 * is invoked. If something is found by findMatch then the value is used to
	 * update the data.
	 */
	@Override
	public boolean correctDataValue(
			final String uniqueFieldId,
			final String acordDataId,
			final String currentFieldValue,
			final AggregateDataContainer sourceDataContainer,
			final CorrectionElement correctionElement,
            final ValidationResult relatedValidationResult,
            final TransactionDataContainer sourceTransactionDataContainer,
            final TransactionDataContainer prototypeTransactionDataContainer,
            final TransactionCorrectionReport transactionCorrectionReport) {

		final OptionEntry[] list = getList(correctionElement, sourceDataContainer, sourceTransactionDataContainer);

		final OptionEntry closestEntry = findMatch(currentFieldValue, list, correctionElement);

		if (closestEntry != null) {

			// Writing only when the match differs avoids recording a correction that changes
			// nothing. A null current value always counts as different.
			if (currentFieldValue == null || !currentFieldValue.equals(closestEntry.getValue())) {

				final CorrectiveActionAudit caa = sourceDataContainer.setFieldValue(uniqueFieldId, closestEntry.getValue(), transactionCorrectionReport, correctionElement, this, relatedValidationResult, false);

				// The field counts as corrected only when the audit reports its applied flag as 1.
				return caa.getCorrectiveActionAppliedFlag() == CorrectiveActionAudit.CORRECTIVE_ACTION_APPLIED;
			}
		}
		// Reached when no entry matches, or when the match already equals the current value.
		return false;
	}

}
