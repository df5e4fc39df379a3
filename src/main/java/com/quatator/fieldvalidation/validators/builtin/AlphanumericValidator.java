/*
 * Rejects a field value that contains any non-word character, on the server and in generated
 * JavaScript, and lets an empty value pass. The server check in isValid and the client body
 * written by appendJavaScriptValidationBody both use REG_EXPRESSION, so changing it changes both
 * sides. The error message substitutes only the field label.
 */
package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;

import java.util.Properties;

public class AlphanumericValidator extends RegExValidator {

    /**
     * Matches one character outside [A-Za-z0-9_], so an underscore counts as allowed; for example
     * "ab_1" passes while "ab-1" fails.
     */
    private static final String REG_EXPRESSION = "\\W";

    private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} must be alphanumeric";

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
        boolean isAlphanumeric = true;
        String value = validationContext.getValue();

        // An empty value is valid here, matching the client body's length-zero early return.
        if ( !isEmpty(value) ) {
            isAlphanumeric = !findPattern(REG_EXPRESSION, value);
        }

        return isAlphanumeric;
    }

    @Override
    protected String getType() {
        return "alphanumeric";
    }

    @Override
    protected int getJavaScriptParameterInfo() {
        return JavaScriptWriter.NO_PARAMETER;
    }

    @Override
    protected void appendJavaScriptValidationBody(JavaScriptMethodBodyInfo jsmi) {
        JavaScriptWriter jsw = jsmi.getMethodBodyWriter();

        jsw.beginLine(1);
        jsw.addContent("if (value.length == 0) return true;");
        jsw.endLine();

        jsw.beginLine(1);
        // The expression is written inside a JavaScript regex literal, so it must not contain a
        // forward slash.
        jsw.addContent("if (value.search(/");
        jsw.addContent( REG_EXPRESSION );
        jsw.addContent( "/) > -1) return false;" );
        jsw.endLine();

        jsw.beginLine(1);
        jsw.addContent("return true;");
        jsw.endLine();
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_alphanumeric";
    }

}
