/*
 * Rewrites a field's value into the normalized form given by the first "phone" validation element
 * on the field that owns the correction element. PhoneValidator.getInstructions reads that
 * element, and the value is changed only when exactly one instruction set comes back. The
 * normalized value goes through the aggregate data container's setFieldValue, and then
 * updateOriginalValue is called with the master transaction container. getInstance always returns
 * the same shared instance.
 */
package com.quatator.data.corrections;

import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.fieldvalidation.validators.builtin.PhoneValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.html.elements.ValidationElement;
import com.quatator.trandef.validation.ValidationResult;

import java.util.List;

/**
 * Normalizes the field value according to the field's phone validation instructions.
 * 
 */
public class PhoneNumberCorrector extends BaseCorrector {

	/**
	 * Singleton.
	 */
	private final static IDataValueCorrector SINGLETON = new PhoneNumberCorrector();
	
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
	protected PhoneNumberCorrector() {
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
		// A null value becomes empty, so normalize always receives a string.
		if (null == currentFieldValue) {
			currentFieldValue = "";
		}
		BaseElement parentField = correctionElement.getParent();
		ValidationElement[] validationElements = parentField.getValidationElements();
		ValidationElement phoneValidationElement = null;
		for (ValidationElement validationElement : validationElements) {
			if (validationElement.getType().equals("phone")) {
				phoneValidationElement = validationElement;
				// Only the first "phone" element is used, and any later ones are ignored.
				break;
			}
		}
		if( phoneValidationElement != null  ) {
			final List<PhoneValidator.Instructions> instructionsList = PhoneValidator.getInstructions(phoneValidationElement);
			// With zero instruction sets, or more than one, no single normalization can be chosen,
			// so nothing is written and false is returned.
			if (instructionsList.size() == 1) {
				final PhoneValidator.Instructions instructions = instructionsList.get(0);
				final String newValue = instructions.normalize(currentFieldValue);
				// The value is written even when normalization leaves it unchanged, and the
				// returned audit decides whether this counts as applied.
				final CorrectiveActionAudit caa = 
					sourceDataContainer.setFieldValue(uniqueFieldId,
						newValue,
						 transactionCorrectionReport,
						 correctionElement,
						 this,
						 relatedValidationResult,
						 // We cannot skip imposition here.
						 false);	
				
				// This runs after setFieldValue, so it works with the container that already holds
				// the normalized value.
				updateOriginalValue(sourceTransactionDataContainer,
						 sourceDataContainer, acordDataId, correctionElement);
				// Success comes from the audit's applied flag, so a write that the container did
				// not apply returns false.
				return caa.getCorrectiveActionAppliedFlag() == 
					CorrectiveActionAudit.CORRECTIVE_ACTION_APPLIED;
			}
		}

		// Reached when there is no "phone" element or the instruction count is not exactly one.
		return false;
	}
		
}
