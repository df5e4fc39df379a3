package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.utils.APDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;

/**
 * This implementation of the BaseValidator base class works to verify whether the value associated with
 * ValidationContext is a valid time entered in the correct time format for the active locale for the session.
 *
 */
public class TimeValidator extends BaseValidator {

	/**
	 * default error message template.
	 */
	private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE
	= "${field_label} must be a valid time entered in ${time_format} format";
	/**
	 * the default time format string.
	 */
	public static final String DEFAULT_TIME_DISPLAY_FORMAT_PATTERN = "kk:mm";
	/**
	 * the current time display.
	 */
	static private String DISPLAY_FORMAT = DEFAULT_TIME_DISPLAY_FORMAT_PATTERN;

	/**
	 * the JavaScript method entry points
	 */
	private static final String[] VERIFY_TIME_JAVA_SCRIPT_CODE = {
		"function verifyTime(value, timeFormat){return ap.verifyTime(value, timeFormat);}"
	};

	/**
	 * This function verifies that the value associated with the supplied ValidationContext is correct
	 * time data entered in the given time format for the provided locate.
	 * it uses the DateFormat class in a lenient = false mode to prevent the parsing logic from changing data to
	 * make it fit regardless of input..
	 * @param validationContext The ValidationContext being validated.
	 * @return true of valid.
	 */
	@Override
	protected boolean isValid(ValidationContext validationContext) {
		String value = validationContext.getValue();
		if (!this.isEmpty(value)) {
			try {
				// Today's date is put in front so the time can be parsed with a date-time pattern.
				// With the default pattern, "14:30" becomes "<today> 14:30" and is parsed with
				// "MM-dd-yyyy kk:mm".
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy", LocaleStore.getLocale());
				dateFormat.setLenient(false);
				value = dateFormat.format(new java.util.Date())+ " " + value;
				// This pattern must start with the same "MM-dd-yyyy " prefix used to build the
				// value above, or every value fails to parse.
				DateFormat dtDateFormat = APDate.createDateFormat("MM-dd-yyyy " + this.getTimeFormat(), false);
				// The APDate is not kept; only whether parsing throws ParseException decides the
				// result.
				new APDate(value, dtDateFormat);
			} catch (java.text.ParseException pe) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This method returns 6 as the JavaScript parameter info for this validator.
	 */
	@Override
	protected int getJavaScriptParameterInfo() {
		return JavaScriptWriter.CUSTOM_STRING_PARAMETER;
	}

	/**
	 * This method returns the time format associated with this locale but it can be overridden by subclasses.
	 */
	@Override
	protected String getCustomParameterValue(ValidationContext vc){
		// The client function gets the same time format as its parm, so browser and server check
		// the same pattern.
		return getTimeFormat();
	}

	/**
	 * This method returns the JavaScript function we générate is validation_time.  Subclasses must override
	 * if they use this as a super class but wish to generate a different JavaScript function.
	 */
	@Override
	protected String getJavaScriptMethodName() {
		return "validation_time";
	}
	/**
	 * This method generates JavaScript method information for this validator as well as the JavaScript method
	 * information for the verifyTime JavaScript function which is a dependency.
	 *
	 */
	@Override
	protected JavaScriptMethodBodyInfo generateJavaScriptValidationMethod() {
		JavaScriptMethodBodyInfo mainFunction = super.generateJavaScriptValidationMethod();
		// validation_time calls this.verifyTime, so that function must be emitted as a dependency
		// alongside it.
		mainFunction.addDependency( generateVerifyTimeCallTree() );
		return mainFunction;
	}

	/**
	 * This method appends the body of the JavaScript method for this validator
	 */
	@Override
	protected void appendJavaScriptValidationBody(JavaScriptMethodBodyInfo jsmi) {
		JavaScriptWriter jsw = jsmi.getMethodBodyWriter();
		jsw.beginLine(1);
		// An empty value passes, as it does in isValid on the server.
		jsw.addContent("if (value.length == 0) return true;");
		jsw.endLine();
		jsw.beginLine(1);
		jsw.addContent("return this.verifyTime(value, parm);");
		jsw.endLine();
	}

	/**
	 * This method returns the default variable map for this validator.  It starts with the field_label variable and also
	 * adds in a time_format variable which can be used in the error message template.
	 */
	@Override
	protected Properties getVariableMapForErrorMessageTemplate( ValidationContext validationContext ) {
		Properties variableMap = createStartingMapWithFieldLabelVariable(validationContext);
		variableMap.put( "time_format", getTimeFormat() );
		return variableMap;
	}

	/**
	 * This method returns the apropriate time format for the current locale.
	 * @return String - The time format for the current locale.
	 */
	protected String getTimeFormat(){
		// The locale bundle's time format is used only when locale sensitive formats are on.
		// DISPLAY_FORMAT is used otherwise, and when the bundle has no entry for the key.
		return
		(APDate.usesLocaleSensitiveDateFormats())
		?
		ResourceBundleManager.get().getString( ILocaleConstants.TIME_FORMAT_PROPERTY, DISPLAY_FORMAT )
		:
		DISPLAY_FORMAT;
	}

	/**
	 * This method returns the default error message template to use for this validator.
	 */
	@Override
	protected String getDefaultErrorMessageTemplate(ValidationContext validationContext) {
		return DEFAULT_ERROR_MESSAGE_TEMPLATE;
	}

	/**
	 * This method generates JavaScript method info for the main Verify Time JavaScript function.
	 */
	public static JavaScriptMethodBodyInfo generateVerifyTimeCallTree() {
		// The name given here must match the function defined in VERIFY_TIME_JAVA_SCRIPT_CODE.
		return new JavaScriptMethodBodyInfo( "verifyTime", VERIFY_TIME_JAVA_SCRIPT_CODE );
	}

	/**
	 * This method returns the type for this validator which is time.
	 */
	@Override
	protected String getType() {
		return "time";
	}
}
