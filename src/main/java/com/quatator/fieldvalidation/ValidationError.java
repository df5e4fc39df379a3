package com.quatator.fieldvalidation;

import com.quatator.fieldvalidation.validators.IValidator;
import com.quatator.html.elements.ValidationElement;

/**
 * The ValidationError class conveys any validation errors that may occur.
 */
public class ValidationError {

	private String textMessage;
	private IValidator rootValidator;
	private String offendingDataValue;
	private ValidationElement validationElement;
	private String offendingFieldId;
	private String offendingFieldLabel;

	/**
	 * ValidationError Constructor
	 * 
	 * @param textMessage
	 *            the validation error message
	 * @param rootValidator
	 *            the Validator that identified this error.
	 * @param validationContext
	 *            provides the necessary data needed as the subject of a validation.
	 */
	public ValidationError(String textMessage, IValidator rootValidator, ValidationContext validationContext) {
		this.textMessage = textMessage;
		this.rootValidator = rootValidator;
		// The value and element are captured now; later changes to the context are not reflected
		// in this error.
		this.offendingDataValue = validationContext.getValue();
		// The context must carry a validation element, or the label lookup below throws
		// NullPointerException.
		this.validationElement = validationContext.getValidationElement();
		// we get the field label from the validation element
		this.offendingFieldLabel = this.validationElement.getFieldLabel();
		this.offendingFieldId = this.validationElement.getFieldId();
	}

	/**
	 * ValidationError Constructor which expects an explicit field label
	 * 
	 * @param textMessage
	 *            the validation error message
	 * @param rootValidator
	 *            the Validator that identified this error.
	 * @param offendingValue
	 *            the data value the with offending error
	 * @param offendingFieldId
	 *            the field's id attribute with the offending error
	 * @param offendingFieldLabel
	 *            the field label with the offending error
	 */
	public ValidationError(String textMessage, IValidator rootValidator, String offendingValue, String offendingFieldId
			,String offendingFieldLabel) {
		// This constructor leaves validationElement null, so getValidationElement returns null and
		// toString prints "null" for it.
		this.textMessage = textMessage;
		this.rootValidator = rootValidator;
		this.offendingDataValue = offendingValue;
		this.offendingFieldLabel = offendingFieldLabel;
		this.offendingFieldId = offendingFieldId;
	}

	/**
	 * @return the offending data value
	 */
	public String getOffendingDataValue() {
		return offendingDataValue;
	}

	/**
	 * @return the validator that identified this error
	 */
	public IValidator getRootValidator() {
		return rootValidator;
	}

	/**
	 * @return the validation error message
	 */
	public String getTextMessage() {
		return textMessage;
	}

	/**
	 * @return the validationElement
	 */
	public ValidationElement getValidationElement() {
		return validationElement;
	}

	/**
	 * The id of the field that caused the offending error.
	 * 
	 * @return the offendingFieldId
	 */
	public String getOffendingFieldId() {
		return offendingFieldId;
	}

	/**
	 * The label name of the field that caused the offending error.
	 * 
	 * @return the offendingFieldLabel
	 */
	public String getOffendingFieldLabel() {
		return offendingFieldLabel;
	}

	/**
	 * @return a display value of the state of this class.
	 */
	@Override
	public String toString() {
		// Null parts print as "null". For example: "validation error { offending field id: f1,
		// offending field label: Name, offending value: x, error message: m, configured validation
		// element: null }".
		StringBuilder stateAsString = new StringBuilder("validation error { ");

		stateAsString.append("offending field id: ");
		stateAsString.append(getOffendingFieldId());

		stateAsString.append(", offending field label: ");
		stateAsString.append(getOffendingFieldLabel());

		stateAsString.append(", offending value: ");
		stateAsString.append(getOffendingDataValue());

		stateAsString.append(", error message: ");
		stateAsString.append(getTextMessage());

		stateAsString.append(", configured validation element: ");
		stateAsString.append(getValidationElement());

		stateAsString.append(" }");

		return stateAsString.toString();
	}
}
