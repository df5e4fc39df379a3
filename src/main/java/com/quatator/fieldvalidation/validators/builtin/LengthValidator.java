/*
 * Requires a non-empty field value to have exactly the number of characters given in the
 * validation element's value; empty values pass. The server reads that number with
 * getValueAsInteger, the error message shows the element's raw value as ${length}, and the client
 * method receives it as the numeric parm.
 */
package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.fieldvalidation.validators.BaseValidator;

import java.util.Properties;

public class LengthValidator extends BaseValidator {

    private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} must be ${length} characters in length";

    @Override
    protected String getDefaultErrorMessageTemplate(ValidationContext validationContext) {
        return DEFAULT_ERROR_MESSAGE_TEMPLATE;
    }

    @Override
    protected Properties getVariableMapForErrorMessageTemplate(final ValidationContext validationContext) {
        final Properties variableMap = createStartingMapWithFieldLabelVariable(validationContext);

        variableMap.put("length", validationContext.getValidationElement().getValue());

        return variableMap;
    }

    @Override
    protected boolean isValid(ValidationContext validationContext) {
        int length = validationContext.getValidationElement().getValueAsInteger();
        String value = validationContext.getValue();

        if (!isEmpty(value)) {
            // Compares the Java string length, which counts UTF-16 code units; for example, with a
            // length of 5, "abcde" passes and "abcd" fails.
            return value.length() == length;
        }
        else {
            return true;
        }
    }

    @Override
    protected String getType() {
        return "length";
    }

    @Override
    protected int getJavaScriptParameterInfo() {
        return JavaScriptWriter.NUMERIC_PARAMETER;
    }

    @Override
    protected void appendJavaScriptValidationBody(final JavaScriptMethodBodyInfo jsmi) {
        final JavaScriptWriter jsw = jsmi.getMethodBodyWriter();

        jsw.beginLine(1);
        jsw.addContent("if (value.length == 0) return true;"); //$NON-NLS-1$
        jsw.endLine();

        jsw.beginLine(1);
        // parm is the numeric parameter requested by getJavaScriptParameterInfo, so the client
        // applies the same exact-length rule.
        jsw.addContent("return value.length == parm;");
        jsw.endLine();
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_length";
    }


}
