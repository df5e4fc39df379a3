package com.quatator.data.corrections;

import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.trandef.validation.ValidationResult;

/**
 * This class is responsible for deleting a field by blanking out its value.
 * 
 */
public class DeleteFieldCorrector extends BaseCorrector {

	/**
	 * One stateless instance is shared by all callers.
	 */
	private final static IDataValueCorrector SINGLETON = new DeleteFieldCorrector();

	/**
	 * Obtain the singleton instance of this class.
	 * @return The singleton instance.
	 */
	public static IDataValueCorrector getInstance() {
		return SINGLETON;	
	}
	
	/* (non-Javadoc)
	 * @see com.quatator.data.corrections.IDataValueCorrector#correctDataValue(
	 *    java.lang.String, java.lang.String, java.lang.String, 
	 *	  com.quatator.data.containers.AggregateDataContainer, 
	 *    com.quatator.html.elements.CorrectionElement, 
	 *    com.quatator.trandef.validation.ValidationResult, 
	 *    com.quatator.data.containers.TransactionDataContainer, 
	 *    com.quatator.data.containers.TransactionDataContainer, 
	 *    com.quatator.data.corrections.TransactionCorrectionReport)
	 * 
	 * This implementation will simply blank out the field.
	 * 
	 */
	@Override
	public boolean correctDataValue(String uniqueFieldId, String acordDataId, String currentFieldValue,
			AggregateDataContainer sourceDataContainer, CorrectionElement correctionElement, ValidationResult relatedValidationResult, 
			TransactionDataContainer sourceTransactionDataContainer, TransactionDataContainer protoTypeTransactionDataContainer,
			TransactionCorrectionReport transactionCorrectionReport){
		// An empty string blanks the value. Passing false forces imposition so the field is
		// actually removed.
		sourceDataContainer.setFieldValue(uniqueFieldId,
		     "",
			 transactionCorrectionReport,
			 correctionElement,
			 this,
			 relatedValidationResult,
			 // We cannot skip imposition here. We need to have this field
			 // removed!
			 false);
		// Success is reported unconditionally, without consulting the audit's applied flag.
		return true;
	}
}
