/*
 * Rejects a non-empty field value longer than the maximum given in the validation element's value;
 * empty values pass. Before counting, the server collapses each CR LF pair to one character. The
 * error message shows the element's raw value as ${max_length}, and the generated client method
 * compares value.length against the numeric parm.
 */
package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.fieldvalidation.validators.BaseValidator;

import java.util.Properties;

public class MaxLengthValidator extends BaseValidator {

    private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} can't exceed ${max_length} characters in length";

    @Override
    protected String getDefaultErrorMessageTemplate(ValidationContext validationContext) {
        return DEFAULT_ERROR_MESSAGE_TEMPLATE;
    }

    @Override
    protected Properties getVariableMapForErrorMessageTemplate(ValidationContext validationContext) {
        Properties variableMap = createStartingMapWithFieldLabelVariable(validationContext);

        variableMap.put("max_length", validationContext.getValidationElement().getValue());

        return variableMap;
    }

    /**
     * For example, "ab\r\ncd" is six characters raw but counts as five after replacement, so it
     * passes a maximum of 5; a lone CR or LF still counts as one.
     */
    private String adjustValue(final String value) {
    	// count each carriage return / line feed pair as a single line break character
    	return value.replaceAll("\r\n", "\n");
    }
    
    @Override
    protected boolean isValid(final ValidationContext validationContext) {
        int maxLength = validationContext.getValidationElement().getValueAsInteger();
        String value = validationContext.getValue();

        if (!isEmpty(value)) {
        	value = adjustValue(value);
            // A value exactly at the maximum is valid because the comparison is inclusive.
            return value.length() <= maxLength;
        }
        else {
            return true;
        }
    }

    @Override
    protected String getType() {
        return "maxLength";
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
        jsw.addContent("return value.length <= parm;");
        jsw.endLine();
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_maxLength";
    }
}
