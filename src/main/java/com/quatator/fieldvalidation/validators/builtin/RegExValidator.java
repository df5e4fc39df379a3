/*
 * Rejects non-empty text according to whether the configured regular expression occurs in it, with
 * an optional negation flag that inverts the result. isValid passes the value, the pattern and the
 * flag to validatePattern, which relies on findPattern. The generated browser script makes the
 * same decision: search first, then invert.
 */
package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.fieldvalidation.validators.BaseValidator;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * RegExValidator rejects the entered content if it does not conform to a regular
 * expression.
 * Example invocation in the xml configuration file:
 * </p>
 * 
 * <pre>
 * <validation_element mode="format" control_type="text" value="\w+"/>
 * </pre>
 * 
 * 
 */
public class RegExValidator extends BaseValidator {
	/** The default error message template */
	private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} does not conform to the expected format";

	@Override
	protected String getDefaultErrorMessageTemplate(final ValidationContext validationContext) {
		return DEFAULT_ERROR_MESSAGE_TEMPLATE;
	}

	@Override
	protected Properties getVariableMapForErrorMessageTemplate(final ValidationContext validationContext) {
		return createStartingMapWithFieldLabelVariable(validationContext);
	}

	@Override
	protected boolean isValid(final ValidationContext validationContext) {
		final String value = validationContext.getValue();
		if (!isEmpty(value)) {
			// The element's value is used as the regular expression exactly as written; a null
			// pattern makes Pattern.compile throw.
			return validatePattern(value, validationContext.getValidationElement().getValue(),
				validationContext.getValidationElement().isNegationOn());
		}
		return true;
	}

	protected boolean validatePattern(final String value, final String regEx, final boolean negationOn) {
		if (!isEmpty(value)) {
			final boolean patternFound = findPattern(regEx, value);
			// XOR inverts the match when negation is on. A match without negation passes, a match
			// with negation fails, and no match with negation passes.
			return patternFound ^ negationOn;
		}
		return true;
	}

	protected boolean findPattern(final String expression, final String value) {
		// The pattern is compiled anew on each call, and bad syntax throws PatternSyntaxException.
		final Pattern pattern = Pattern.compile(expression);
		final Matcher matcher = pattern.matcher(value);

		// find() matches anywhere in the text, so "\w+" accepts "a!"; anchors ^ and $ are needed
		// to test the whole value.
		return matcher.find();
	}

	@Override
	protected String getType() {
		return "format";
	}

	@Override
	protected int getJavaScriptParameterInfo() {
		return 10;
	}

	@Override
	protected void appendJavaScriptValidationBody(final JavaScriptMethodBodyInfo jsmi) {

		final JavaScriptWriter jsw = jsmi.getMethodBodyWriter();

		jsw.beginLine(1);
		jsw.addContent("if (value.length == 0) return true;");
		jsw.endLine();

		jsw.beginLine(1);
		jsw.addContent("var foundPattern = value.search(parm) > -1;");
		jsw.endLine();

		jsw.beginLine(1);
		// In JavaScript, ^ on two booleans yields the number 1 or 0 rather than a boolean.
		jsw.addContent("return (foundPattern ^ negationOn);");
		jsw.endLine();
	}

	@Override
	protected String getJavaScriptMethodName() {
		return "validation_format";
	}
}
