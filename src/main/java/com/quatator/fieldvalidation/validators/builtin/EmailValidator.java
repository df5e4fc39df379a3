/*
 * Checks a field value against one anchored e-mail pattern on the server and writes the same
 * pattern into a generated JavaScript function, so both sides test addresses alike; empty values
 * pass.
 */
package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;

import java.util.Properties;

/**
 * The built-in validation "email": a value, when given, must be an e-mail address (a local part,
 * an @ and a domain with a dot, without spaces).
 */
public class EmailValidator extends RegExValidator {

	private static final String EMAIL_PATTERN = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

	private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} must be a valid e-mail address";

	@Override
	protected String getDefaultErrorMessageTemplate(ValidationContext validationContext) {
		return DEFAULT_ERROR_MESSAGE_TEMPLATE;
	}

	@Override
	protected Properties getVariableMapForErrorMessageTemplate(ValidationContext validationContext) {
		return createStartingMapWithFieldLabelVariable(validationContext);
	}

	@Override
	protected boolean isValid(ValidationContext validationContext) {
		String value = validationContext.getValue();
		// An empty value passes, so a missing value is not rejected here.
		return isEmpty(value) || findPattern(EMAIL_PATTERN, value);
	}

	@Override
	protected String getType() {
		return "email";
	}

	@Override
	protected int getJavaScriptParameterInfo() {
		return JavaScriptWriter.NO_PARAMETER;
	}

	@Override
	protected void appendJavaScriptValidationBody(JavaScriptMethodBodyInfo jsmi) {
		JavaScriptWriter jsw = jsmi.getMethodBodyWriter();
		jsw.beginLine(1);
		// search gives -1 when nothing matches, so > -1 means the address fits.
		jsw.addContent("return value.length == 0 || value.search(/" + EMAIL_PATTERN + "/) > -1;");
		jsw.endLine();
	}

	@Override
	protected String getJavaScriptMethodName() {
		return "validation_email";
	}
}
