/*
 * Accepts either an empty value or a number written as two digits, a hyphen and seven digits,
 * checking the same rule on the server and in the generated JavaScript. Both sides test the length
 * against EXACT_LENGTH before the pattern, and both return early on an empty value.
 */
package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;

import java.util.Properties;

public class FEINValidator extends RegExValidator {

    private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} must be a valid FEIN with a format of nn-nnnnnnn";

    private static final String REG_EXPRESSION = "\\d{2}-\\d{7}";

    /**
     * Equals the number of characters the pattern matches (2 + 1 + 7), so a length of 10 plus a
     * match means the whole value is the pattern. For example, 12-3456789 passes, while
     * x12-3456789 fails on length even though the pattern occurs inside it.
     */
    private static final int EXACT_LENGTH = 10;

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

        if ( !isEmpty(value) ) {
            //The value must be exactly EXACT_LENGTH characters long and match the expression.
            if ( value.length() != EXACT_LENGTH || !findPattern(REG_EXPRESSION, value) )
                return false;
        }

        return true;
    }

    @Override
    protected String getType() {
        return "fein";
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
        jsw.addContent("if (value.length != ");
        jsw.addContent(EXACT_LENGTH);
        jsw.addContent(") return false;");
        jsw.endLine();

        jsw.beginLine(1);
        // Uses search, which finds the pattern anywhere, so the preceding length line is what pins
        // the match to the whole value.
        jsw.addContent("if (value.search(/");
        jsw.addContent( REG_EXPRESSION );
        jsw.addContent( "/) == -1) return false;" );
        jsw.endLine();

        jsw.beginLine(1);
        jsw.addContent("return true;");
        jsw.endLine();
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_fein";
    }

}
