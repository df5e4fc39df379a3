/*
 * Checks that a field's text, when present, is a number no greater than the configured limit, both
 * on the server in isValid and in the browser through the generated script body. isValid runs the
 * inherited numeric check first, then compares, and stores the chosen error template in the
 * context's user-defined slot. getDefaultErrorMessageTemplate returns that stored template in
 * place of the constant, so isValid must run before the message is built.
 */
package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.fieldvalidation.validators.BaseValidator;

import java.util.Properties;

/**
 * <p>
 * MaxValueValidator rejects the entered content if it is not a number smaller than or equal to a defined value.
 * Example invokation in the xml configuration file:
 * </p>
 * 
 * <pre>
 * <validation_element mode="maxValue" control_type="text" value="100"/>
 * </pre>
 * 
 * 
 */
public class MaxValueValidator extends NumericValidator {

    private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} must be a number less than or equal to ${max_value}";

    @Override
    protected String getDefaultErrorMessageTemplate(final ValidationContext validationContext) {
        // A template stored by isValid wins, and the constant is used only while the slot is still
        // null.
        return (String) validationContext.getUserDefined() != null ? (String) validationContext.getUserDefined()
                : DEFAULT_ERROR_MESSAGE_TEMPLATE;
    }

    @Override
    protected Properties getVariableMapForErrorMessageTemplate(final ValidationContext validationContext) {
        final Properties variableMap = super.getVariableMapForErrorMessageTemplate(validationContext);
        // max_value gets the configured text as written, for example "100", not the parsed number;
        // Properties rejects a null value, so the element needs a value here.
        variableMap.put("max_value", validationContext.getValidationElement().getValue());
        return variableMap;
    }

    @Override
    protected boolean isValid(final ValidationContext validationContext) {
        // Empty text passes the inherited numeric check, while text such as "abc" fails it.
        boolean isValid = super.isValid(validationContext);
        /**
         * This is kicking back the check for numeric above
         */
        if (!isValid) {
            validationContext.setUserDefined(getDefaultErrorMessageTemplate(validationContext,
                    BaseValidator.getDefaultErrorMessageTemplateResourceBundleProperty("numeric")));
            return isValid;
        }
        final String value = validationContext.getValue();
        if (!isEmpty(value)) {
            final double maxValueLimit = validationContext.getValidationElement().getValueAsNumeric();
            // This parse cannot throw, because the text already passed isNumeric, which parses it
            // the same way. With a limit of 100, "100" passes and "150" fails, since only a
            // strictly greater number is rejected.
            final double dblValue = Double.parseDouble(validationContext.getValue());
            if (dblValue > maxValueLimit) {
                isValid = false;
                validationContext.setUserDefined(getLocalizedDefaultErrorMessageTemplate(validationContext));
            }
        }
        return isValid;
    }

    @Override
    protected String getType() {
        return "maxValue";
    }

    @Override
    protected int getJavaScriptParameterInfo() {
        return JavaScriptWriter.NUMERIC_PARAMETER;
    }

    @Override
    protected void appendJavaScriptValidationBody(final JavaScriptMethodBodyInfo jsmi) {

        final JavaScriptWriter jsw = jsmi.getMethodBodyWriter();

        jsw.beginLine(1);
        jsw.addContent("if (value.length == 0) return true;");
        jsw.endLine();

        jsw.addContent(IS_NUMERIC_JAVA_SCRIPT_TEST);

        jsw.beginLine(1);
        jsw.addContent("return value <= parm;");
        jsw.endLine();
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_maxValue";
    }
}
