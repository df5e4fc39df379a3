/*
 * Date validator fixed to the yyyy-MM-dd format, reported under its own type and client-side
 * method name.
 */
package com.quatator.fieldvalidation.validators.builtin;

public class ACORDDateValidator extends DateValidator {

    @Override
    protected String getDateFormat() {
        return "yyyy-MM-dd";
    }

    @Override
    protected String getType() {
        return "ACORDDateFormat";
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_ACORDDate";
    }


}
