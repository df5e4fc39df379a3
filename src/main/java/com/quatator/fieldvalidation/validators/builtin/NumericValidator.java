package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.fieldvalidation.validators.BaseValidator;

import java.util.Properties;

/**
 * <p>
 * NumericValidator rejects the entered content if it isn't a number.
 * Example invokation in the xml configuration file:
 * </p>
 * 
 * <pre>
 * <validation_element mode="numeric"/>
 * </pre>
 * 
 * 
 */
public class NumericValidator extends BaseValidator {

    /** The default error message template */
    private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} must be numeric";

    /**
     * The JavaScript to ensure that a value is numeric.
     */
    protected static final String IS_NUMERIC_JAVA_SCRIPT_TEST[] = { "\tif (value.indexOf(' ') > -1) return false;",
            "\tif (value.search(/\\d/) == -1) return false;", "\tvar testNumber = new Number(value);",
            "\tif (isNaN(testNumber)) return false;", };

    /**
     * This is the same array object as IS_NUMERIC_JAVA_SCRIPT_TEST, not a copy. Each line carries
     * its own tab and a return false, so subclasses emit the lines before their final return.
     */
    protected static final String isNumericJavaScriptTest[] = IS_NUMERIC_JAVA_SCRIPT_TEST;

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
        // Empty input counts as numeric. The result is false only for a non-empty value that does
        // not parse.
        boolean isNumeric = true;
        final String value = validationContext.getValue();
        if (!isEmpty(value)) {
            isNumeric = isNumeric(value);
        }
        return isNumeric;
    }

    /**
     * Tests the string to determine if it is numeric.
     * 
     * @param value
     *            Text to test.
     * @return Returns true if the string is numeric.
     */
    public static boolean isNumeric(final String value) {
        try {
            // This accepts whatever Double.parseDouble accepts, including surrounding whitespace
            // and exponents such as 1e3, except text with no digit, such as the words NaN and
            // Infinity, as in the JavaScript test. A null argument throws
            // NullPointerException, which is not caught here. isValid checks isEmpty first.
            Double.parseDouble(value);
            return value.matches("(?s).*\\d.*");
        }
        catch (final NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Tests the string to determine if it is a whole number.
     * 
     * @param value
     *            Text to test.
     * @return Returns true if the string is an integer.
     */
    public static boolean isInteger(final String value) {
        try {
            // Only a decimal value within int range passes: "42" passes, while "1.0" and
            // "2147483648" return false.
            Integer.parseInt(value);
            return true;
        }
        catch (final NumberFormatException nfe) {
            return false;
        }
    }

    @Override
    protected String getType() {
        return "numeric";
    }

    @Override
    protected void appendJavaScriptValidationBody(final JavaScriptMethodBodyInfo jsmi) {

        final JavaScriptWriter jsw = jsmi.getMethodBodyWriter();

        jsw.beginLine(1);
        // Empty input passes. The shared numeric lines then reject anything else that fails, so
        // reaching the final return means the value is numeric.
        jsw.addContent("if (value.length == 0) return true;");
        jsw.endLine();
        jsw.addContent(IS_NUMERIC_JAVA_SCRIPT_TEST);

        jsw.beginLine(1);
        jsw.addContent("return true;");
        jsw.endLine();
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_numeric";
    }
}
