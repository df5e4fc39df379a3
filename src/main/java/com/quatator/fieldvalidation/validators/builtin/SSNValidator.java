package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;

import java.util.Properties;

/**
 * <p>
 * SSNValidator rejects the entered content if it is not a valid social security number.
 * Social security numbers (or SSNs) in the US are formed as follows:
 * </p>
 * <ul>
 * <li>Nine digits long</li>
 * <li>Stored in the nnn-nn-nnnn format</li>
 * <li>Numbers such as 123-45-6789 and 000-00-0000 are rejected</li>
 * </ul>
 * Validator pattern:
 * 
 * <pre>
 * <validation_element mode="ssn" control_type="text"/>
 * </pre>
 * 
 * 
 */
public class SSNValidator extends RegExValidator {
	
	/**
	 * The pattern is unanchored, but with the exact-length check it can only match the whole
	 * value.
	 */
	private static final String REG_EXPRESSION = "\\d{3}-\\d{2}-\\d{4}";
	/**
	 * These entries are compiled as regular expressions. They hold only digits and dashes, so they
	 * match literally.
	 */
	private static final String   BAD_SSN_REG_EXS[] = {
		"123-45-6789",
		"000-00-0000",
	};
	/**
	 * 11 is 9 digits plus 2 dashes, as in nnn-nn-nnnn.
	 */
	private static final int    EXACT_LENGTH    = 11;
	/** The default error message template */
	private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} must be a valid SSN with a format of nnn-nn-nnnn";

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
			// Length is checked first, so an 11-character value must be entirely nnn-nn-nnnn for
			// the find to succeed. For example, "123-45-67890" fails on length alone.
			if( (value.length() != EXACT_LENGTH) || (!findPattern(REG_EXPRESSION, value) )) {
				return false;
			}
			for( int ix = 0; ix < BAD_SSN_REG_EXS.length; ++ix) {
				// Only well-formed values reach the listed rejects, so each entry matches exactly
				// one full value.
				if (findPattern(BAD_SSN_REG_EXS[ix], value)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected String getType() {
		return "ssn";
	}

	@Override
	protected int getJavaScriptParameterInfo() {
		return JavaScriptWriter.NO_PARAMETER;
	}

	@Override
	protected void appendJavaScriptValidationBody(final JavaScriptMethodBodyInfo jsmi) {

		final JavaScriptWriter jsw = jsmi.getMethodBodyWriter();

		jsw.beginLine(1);
		jsw.addContent("if (value.length == 0) return true;");
		jsw.endLine();

		jsw.beginLine(1);
		jsw.addContent("if (value.length != ");
		// The same constant is used in the script, so the browser and server length rules agree.
		jsw.addContent(EXACT_LENGTH);
		jsw.addContent(") return false;");
		jsw.endLine();
		jsw.beginLine(1);
		jsw.addContent("if (value.search(/");
		jsw.addContent(REG_EXPRESSION);
		jsw.addContent("/) == -1) return false;");
		jsw.endLine();

		for( int ix = 0; ix < BAD_SSN_REG_EXS.length; ++ix) {
			jsw.beginLine(1);
			jsw.addContent("if (value.search(/");
			jsw.addContent( BAD_SSN_REG_EXS[ix] );
			jsw.addContent("/) > -1) return false;");
			jsw.endLine();
		}
		jsw.beginLine(1);
		jsw.addContent("return true;");
		jsw.endLine();
	}

	@Override
	protected String getJavaScriptMethodName() {
		return "validation_ssn";
	}
}
