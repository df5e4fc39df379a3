package com.quatator.data.corrections;

import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.trandef.validation.ValidationResult;

/**
 * The primary interface used by classes that want to adjust a data value.
 * <p>
 * Validation rules and data provisioning mechanisms would use this class to broadcast
 * corrections to a piece of data.
 * 
 * 
 */
public interface IDataValueCorrector {

	/**
	 * Applies the change to the supplied {@link TransactionDataContainer}.
	 * <p>
	 * This method should update the following items:<br>
	 * 1) sourceDataContainer - this should be configured to be
	 * A) Securely stored if the correction element indicates that it must be, 
	 * B) encrypted at rest if the correction element indicates that it must be,
	 * C) of the same type as the field referenced by dataId, <br>
	 * 2) validationResult -
	 * A) updated with relevant configuration data about this corrector<br>
	 * 3) transactionCorrectionReport -
	 * A) participated in a transaction correction exercise<br>
	 * 
	 * @param uniqueFieldId
	 * 			The unique location of the field that needs adjusting.
	 * @param acordDataId
	 * 			The ACORD data id of the field.
	 * @param currentFieldValue
	 *            The current value of the field (may be null)
	 * @param sourceDataContainer
	 *            The data container within which the correction must be applied.
	 * @param correctionElement
	 *            The correction element that triggered this attempt to correct a value.
	 * @param relatedValidationResult
	 *            The validation result that needs adjusting based on the success of the
	 *            correction.
	 * @param sourceTransactionDataContainer
	 *            The master transaction data container that may be modified as a
	 *            result of the change that is occurring.
	 * @param protoTypeTransactionDataContainer
	 *            The clean prototype transaction data container that may be modified
	 *            as a result of the change that is occurring.
	 * @param transactionCorrectionReport
	 *            The report used to notify this corrector of potential dependencies
	 *            in the cascade of corrective actions that may be applied to a given
	 *            transaction.
	 * @return True if dataId was adjusted, false if it was not.
	 */
	public boolean correctDataValue(String uniqueFieldId,
			String acordDataId, 
			String currentFieldValue,
			AggregateDataContainer sourceDataContainer, 
			CorrectionElement correctionElement, 
			ValidationResult relatedValidationResult, 
			TransactionDataContainer sourceTransactionDataContainer, 
			TransactionDataContainer protoTypeTransactionDataContainer,
			TransactionCorrectionReport transactionCorrectionReport);
}
