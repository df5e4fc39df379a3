package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;

/**
 * This validator is a DateValidator that always uses the MM-dd-yyyy date format.
 *
 */
public class USDateValidator extends DateValidator  {

	/**
	 * the definitive error message template..
	 */
    private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} must be a valid date entered in mm-dd-yyyy format";


	/**
	 * Returns the fixed US date format.
	 * @return The date format.
	 */
	@Override
	protected String getDateFormat(){
		// The pattern is fixed whatever the session locale; the default error message spells out
		// mm-dd-yyyy, so the two must change together.
		return "MM-dd-yyyy";
	}

	/**
	 * Returns the type for this validator.
	 * @return The type.
	 */
	@Override
	protected String getType() {
		return "USDateFormat";
	}

	/**
	 * Returns the default error message for this class.
	 * @return The default message.
	 */
	@Override
	protected String getDefaultErrorMessageTemplate(ValidationContext validationContext) {
		return DEFAULT_ERROR_MESSAGE_TEMPLATE;
	}

	/**
	 * Returns the JavaScript method name for this class.
	 * @return The method name.
	 */
	@Override
	protected String getJavaScriptMethodName() {
		return "validation_USDateFormat";
	}

}
