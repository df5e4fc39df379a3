/*
 * Shortens a field's value to the limit set by the first "maxLength" validation element, on the
 * field that owns the correction element, that the value exceeds. The shorter value is written
 * through the aggregate data container's setFieldValue, which returns a CorrectiveActionAudit, and
 * then updateOriginalValue is called with the master transaction container. getInstance always
 * returns the same shared instance.
 */
package com.quatator.data.corrections;

import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.html.elements.ValidationElement;
import com.quatator.trandef.validation.ValidationResult;

/**
 * Truncates the field value when the field length is too long and the max length validation element can be found.
 * 
 */
public class MaxLengthCorrector extends BaseCorrector {

	/**
	 * Singleton.
	 */
	private final static IDataValueCorrector SINGLETON = new MaxLengthCorrector();
	
	/**
	 * Obtain the singleton instance of this class.
	 * @return The singleton instance.
	 */
	public static IDataValueCorrector getInstance() {
		return SINGLETON;	
	}
	
	/**
	 * Singleton
	 */
	protected MaxLengthCorrector() {
		// Singleton
	}	
		
	
	/*
	 * (non-Javadoc)
	 * @see com.quatator.data.corrections.BaseCorrector#correctDataValue(java.lang.String, java.lang.String, java.lang.String, 
	 *   com.quatator.data.containers.AggregateDataContainer, 
	 *   com.quatator.html.elements.CorrectionElement, 
	 *   com.quatator.trandef.validation.ValidationResult, 
	 *   com.quatator.data.containers.TransactionDataContainer, 
	 *   com.quatator.data.containers.TransactionDataContainer, 
	 *   com.quatator.data.corrections.TransactionCorrectionReport)
	 */
	@Override
	public boolean correctDataValue(String uniqueFieldId,
			String acordDataId, 
			String currentFieldValue,
			AggregateDataContainer sourceDataContainer, 
			CorrectionElement correctionElement, 
			ValidationResult relatedValidationResult, 
			TransactionDataContainer sourceTransactionDataContainer, 
			TransactionDataContainer protoTypeTransactionDataContainer,
			TransactionCorrectionReport transactionCorrectionReport) {
		// A null value becomes empty, so the length check can run, and an empty value never
		// exceeds the limit.
		if (null == currentFieldValue) {
			currentFieldValue = "";
		}
		BaseElement parentField = correctionElement.getParent();
		ValidationElement[] validationElements = parentField.getValidationElements();
		for (ValidationElement validationElement : validationElements) {
			if (validationElement.getType().equals("maxLength")) {
				// The validation element's value must parse as an int, or parseInt throws
				// NumberFormatException.
				int maxlength = Integer.parseInt(validationElement.getValue());
				// A value within this limit is left alone, and the loop goes on to any later
				// "maxLength" element. For example, with a limit of 5, "Springfield" (11
				// characters) becomes "Sprin".
				if (currentFieldValue.length() > maxlength) {
					final String newValue = currentFieldValue.substring(0, maxlength);
					final CorrectiveActionAudit caa = 
						sourceDataContainer.setFieldValue(uniqueFieldId,
							newValue,
							 transactionCorrectionReport,
							 correctionElement,
							 this,
							 relatedValidationResult,
							 // We cannot skip imposition here.
							 false);	
					// This runs after setFieldValue, so it works with the container that already
					// holds the shortened value.
					updateOriginalValue(sourceTransactionDataContainer,
							 sourceDataContainer, acordDataId, correctionElement);
					// Success comes from the audit's applied flag, not from the shortening itself,
					// so a write that the container did not apply returns false.
					return caa.getCorrectiveActionAppliedFlag() == 
						CorrectiveActionAudit.CORRECTIVE_ACTION_APPLIED;
				}
			}
		}

		// Reached when the field has no "maxLength" element or the value fits every limit.
		return false;
	}	
}
