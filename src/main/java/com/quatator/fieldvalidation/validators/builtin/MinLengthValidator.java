/*
 * Rejects non-empty text shorter than the configured minimum length, both on the server in isValid
 * and in the browser through the generated script, which applies the same rule that empty input
 * passes.
 */
package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.fieldvalidation.validators.BaseValidator;

import java.util.Properties;

/**
 * <p>
 * MinLengthValidator rejects the entered content if it is not at least the defined length.
 * Use the minLength parameter to specify the value that defines the length.
 * Example invokation in the xml configuration file:
 * </p>
 * 
 * <pre>
 * <validation_element mode="minLength" control_type="text" value="8"/>
 * </pre>
 * 
 * 
 */
public class MinLengthValidator extends BaseValidator {

    private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} must be at least ${min_length} characters in length";

    @Override
    protected String getDefaultErrorMessageTemplate(final ValidationContext validationContext) {
        return DEFAULT_ERROR_MESSAGE_TEMPLATE;
    }

    @Override
    protected Properties getVariableMapForErrorMessageTemplate(final ValidationContext validationContext) {
        final Properties variableMap = createStartingMapWithFieldLabelVariable(validationContext);
        // min_length is the configured text as written, such as "8".
        variableMap.put("min_length", validationContext.getValidationElement().getValue());
        return variableMap;
    }

    @Override
    protected boolean isValid(final ValidationContext validationContext) {
        // The limit is read before the empty check, so it is read even for empty input.
        final int minLength = validationContext.getValidationElement().getValueAsInteger();
        final String value = validationContext.getValue();
        if (!isEmpty(value)) {
            // length() counts UTF-16 chars, as the script's value.length does. With a minimum of
            // 8, "secret" (6) fails, "password1" (9) passes, and exactly 8 passes.
            return (value.length() >= minLength);
        }
        // Empty input passes, which leaves rejecting a blank field to RequiredValidator.
        return true;
    }

    @Override
    protected String getType() {
        return "minLength";
    }

    @Override
    protected int getJavaScriptParameterInfo() {
        return JavaScriptWriter.NUMERIC_PARAMETER;
    }

    @Override
    protected void appendJavaScriptValidationBody(final JavaScriptMethodBodyInfo jsmi) {

        final JavaScriptWriter jsw = jsmi.getMethodBodyWriter();

        jsw.beginLine(1);
        // The empty shortcut mirrors isValid, so both the server and the script accept a blank
        // field.
        jsw.addContent("if (value.length == 0) return true;");
        jsw.endLine();

        jsw.beginLine(1);
        jsw.addContent("return value.length >= parm;");
        jsw.endLine();
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_minLength";
    }
}
