package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;

/**
 * <p>
 * PatternValidator rejects the entered content if it does not conform to a regular
 * expression. The value for the pattern can be written with or without the
 * delimiting slashes.
 * Example invocation in the xml configuration file:
 * <p>
 * 
 * <pre>
 * <validation_element mode="pattern" control_type="text" value="/\w+/"/>
 * 
 * or
 * 
 * <validation_element mode="pattern" control_type="text" value="\w+"/>
 * 
 * or
 * 
 * <validation_element mode="pattern" control_type="text" value="\w+" negateValidator="true"/>
 * </pre>
 * 
 * 
 */
public class PatternValidator extends RegExValidator {

    @Override
    protected int getJavaScriptParameterInfo() {
        return 12;
    }

    @Override
    protected boolean isValid(final ValidationContext validationContext) {
        final String value = validationContext.getValue();
        if (!isEmpty(value)) {
            // One leading slash and one trailing slash are removed, so "/\w+/" and "\w+" compile
            // to the same pattern. No trimming is done here.
            String regExp = validationContext.getValidationElement().getValue();
            if (regExp != null) {
                if (regExp.startsWith("/")) {
                    regExp = regExp.substring("/".length());
                }
                if (regExp.endsWith("/")) {
                    regExp = regExp.substring("".length(), regExp.length() - 1);
                }
            }
            // Matching and negation follow RegExValidator.validatePattern.
            return validatePattern(value, regExp, validationContext.getValidationElement().isNegationOn());
        }
        return true;
    }

    @Override
    protected String getCustomParameterValue(final ValidationContext validationContext) {
        String regExp = validationContext.getValidationElement().getValue();
        if (isEmpty(regExp)) {
            return regExp;
        }
        // The value is trimmed and wrapped in slashes to form a JavaScript regex literal. "\w+"
        // becomes "'+/\w+/+'", splicing the literal into the surrounding quoted script text. An
        // empty or null value is returned unchanged.
        regExp = regExp.trim();
        if (!regExp.startsWith("/")) {
            regExp = "/" + regExp;
        }
        if (!regExp.endsWith("/")) {
            regExp = regExp + "/";
        }
        return "'+" + regExp + "+'";
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_pattern";
    }
}
