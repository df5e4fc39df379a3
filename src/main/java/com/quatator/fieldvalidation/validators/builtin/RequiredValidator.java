/*
 * Rejects an empty entry unless the element's value reads as false, which turns the check off on
 * the server. The generated browser script checks only that the value is non-empty.
 */
package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.fieldvalidation.validators.BaseValidator;

import java.util.Properties;

/**
 * <p>
 * RequiredValidator rejects empty entry of data.
 * Example invocation in the xml configuration file:
 * </p>
 * 
 * <pre>
 * <validation_element mode="required" control_type="text" />
 * </pre>
 * 
 * 
 */
public class RequiredValidator extends BaseValidator {

    private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} is required";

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

        // When the configured value reads as false, the rule is off, and any input, blank
        // included, passes.
        if (!validationContext.getValidationElement().getValueAsBoolean(true)) {
            return true;
        }
        final String value = validationContext.getValue();
        // Unlike the other validators, emptiness itself is the failure here rather than an
        // automatic pass.
        return !isEmpty(value);
    }

    @Override
    protected String getType() {
        return "required";
    }

    @Override
    protected void appendJavaScriptValidationBody(final JavaScriptMethodBodyInfo jsmi) {

        final JavaScriptWriter jsw = jsmi.getMethodBodyWriter();

        jsw.beginLine(1);
        // The script has no empty shortcut, since an empty value is exactly what it rejects.
        jsw.addContent("return value.length > 0;");
        jsw.endLine();
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_required";
    }
}
