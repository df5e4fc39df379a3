/*
 * Checks that a field value is a real calendar date in a configured format, on the server through
 * APDate parsing and in the browser through generated JavaScript. getDateFormat supplies the
 * format to three consumers: the server parse, the ${date_format} message variable and the string
 * parameter handed to the client method. A subclass that overrides it, as ACORDDateValidator does,
 * therefore changes all three together. The client method validation_date calls verifyDate, which
 * calls getDatePart, and that chain is registered as dependencies so the helper functions are
 * emitted with it.
 */
package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.utils.APDate;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Properties;

public class DateValidator extends BaseValidator {

    private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} must be a valid date entered in ${date_format} format";

    /**
     * verifyDate first requires the value to have the format's length and its delimiter ('/' if
     * the format has one, otherwise '-') at the same positions. It then reads MM, dd and yyyy as
     * digits and rebuilds a Date from them. A date that rolls over fails the final comparison:
     * 02-30-2021 becomes March 2, so the day and month differ. Month is reduced by one because
     * JavaScript months start at zero.
     */
    private static final String [] VERIFY_DATE_JAVA_SCRIPT_CODE = {
        "function verifyDate(value, dateFormat){",
        "\tif (value.length != dateFormat.length) return false;",
        "\tvar delimiter = \'-\';",
        "\tif ( dateFormat.indexOf(\'/\') > -1 ) delimiter = \'/\';",
        "\tvar slashPos = -1;",
        "\tvar slashPos2 = -1;",
        "\twhile ((slashPos = dateFormat.indexOf(delimiter, slashPos + 1)) > -1 ) {",
        "\t\tslashPos2 = value.indexOf(delimiter, slashPos2 + 1);",
        "\t\tif (slashPos2 != slashPos) return false;",
        "\t}",
        "",
        "\tvar month = this.getDatePart(value, dateFormat, 'MM');",
        "\tif (month.search(/[^0-9]/) > -1) return false;",
        "\tvar day = this.getDatePart(value, dateFormat, 'dd');",
        "\tif (day.search(/[^0-9]/) > -1) return false;",
        "\tvar year = this.getDatePart(value, dateFormat, 'yyyy');",
        "\tif (year.search(/[^0-9]/) > -1) return false;",
        "\tmonth = month - 1;",
        "\tvar dteDate = new Date(year,month,day);",
        "\treturn ((day==dteDate.getDate()) && (month==dteDate.getMonth()) && (year==dteDate.getFullYear()))",
        "}"
    };


    /**
     * Returns the substring of value at the position where part occurs in the format, so it relies
     * on value and format being aligned character by character.
     */
    private static final String [] GET_DATE_PART_JAVASCRIPT_CODE = {
        "function getDatePart(value, dataFormat, part){",
        "\tvar partStart = dataFormat.indexOf(part);",
        "\treturn new String(value.substr(partStart, part.length));",
        "}"

    };

    @Override
    protected String getDefaultErrorMessageTemplate(ValidationContext validationContext) {
        return DEFAULT_ERROR_MESSAGE_TEMPLATE;
    }

    @Override
    protected Properties getVariableMapForErrorMessageTemplate(ValidationContext validationContext) {
        Properties variableMap = createStartingMapWithFieldLabelVariable(validationContext);

        variableMap.put("date_format", getDateFormat());

        return variableMap;
    }

    @Override
    protected boolean isValid(ValidationContext validationContext) {
        String value = validationContext.getValue();

        if ( !isEmpty(value) ) {
            try {
                String dateFormat = getDateFormat();
                // A ParseException from the APDate constructor marks the value invalid; the
                // constructed date itself is discarded.
                DateFormat dtDateFormat = APDate.createDateFormat(dateFormat, false );
                new APDate(value, dtDateFormat);
                return true;
            }
            catch(ParseException pe) {
                return false;
            }
        }

        return true;
    }

    protected String getDateFormat() {
        return ResourceBundleManager.get().getDefaultDateDisplayFormat( "MM-dd-yyyy" );
    }

    @Override
    protected String getType() {
        return "date";
    }

    @Override
    protected int getJavaScriptParameterInfo() {
        return JavaScriptWriter.CUSTOM_STRING_PARAMETER;
    }

    @Override
    protected String getCustomParameterValue(ValidationContext vc) {
        return getDateFormat();
    }

    @Override
    protected void appendJavaScriptValidationBody(JavaScriptMethodBodyInfo jsmi) {
        JavaScriptWriter jsw = jsmi.getMethodBodyWriter();

        jsw.beginLine(1);
        jsw.addContent("if (value.length == 0) return true;");
        jsw.endLine();

        jsw.beginLine(1);
        jsw.addContent("return this.verifyDate(value, parm);");
        jsw.endLine();
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_date";
    }

    @Override
    protected JavaScriptMethodBodyInfo generateJavaScriptValidationMethod() {
        JavaScriptMethodBodyInfo mainFunction = super.generateJavaScriptValidationMethod();

        mainFunction.addDependency(generateVerifyDateCallTree());

        return mainFunction;
    }

    /**
     * Builds a fresh verifyDate node with getDatePart as its dependency on each call, so callers
     * get the helper pair without sharing nodes.
     */
    public static JavaScriptMethodBodyInfo generateVerifyDateCallTree() {
        JavaScriptMethodBodyInfo verifyDate = new JavaScriptMethodBodyInfo("verifyDate", VERIFY_DATE_JAVA_SCRIPT_CODE);

        JavaScriptMethodBodyInfo getDatePart = new JavaScriptMethodBodyInfo("getDatePart", GET_DATE_PART_JAVASCRIPT_CODE);

        verifyDate.addDependency(getDatePart);

        return verifyDate;
    }

}
