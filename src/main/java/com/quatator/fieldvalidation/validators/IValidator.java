package com.quatator.fieldvalidation.validators;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.ValidationError;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodInvocationAndErrorInfo;

/**
 * 
 * Interface to use when providing custom field validators.
 *
 */
public interface IValidator {

	/**
	 * The built in validation types.
	 */
	public static final String BUILTIN_REQUIRED_VALIDATOR_TYPE = "required";
	/**
	 * When used as a validator's type, each string becomes part of the default-message key
	 * (message.Error.Default.<type>) and of the generated JavaScript method name. Renaming one
	 * changes which bundle entry and function name are used, and matching is case-sensitive.
	 */
	public static final String BUILTIN_MAXLENGTH_VALIDATOR_TYPE = "maxLength";
	public static final String BUILTIN_MINLENGTH_VALIDATOR_TYPE = "minLength";
	public static final String BUILTIN_PHONE_VALIDATOR_TYPE = "phone";
	public static final String BUILTIN_SSN_VALIDATOR_TYPE = "ssn";
	public static final String BUILTIN_FEIN_VALIDATOR_TYPE = "fein";
	public static final String BUILTIN_MINVALUE_VALIDATOR_TYPE = "minValue";
	public static final String BUILTIN_MAXVALUE_VALIDATOR_TYPE = "maxValue";
	/**
	 * Mixed case stays in the key and method name; getJavaScriptMethodName lowercases only the
	 * class-name part.
	 */
	public static final String BUILTIN_ACORD_DATE_FORMAT_VALIDATOR_TYPE = "ACORDDateFormat";
	public static final String BUILTIN_DATE_FORMAT_VALIDATOR_TYPE = "date";
	public static final String BUILTIN_US_DATE_FORMAT_VALIDATOR_TYPE = "USDateFormat";
	public static final String BUILTIN_VERIFY_LIST_SELECTION_VALIDATOR_TYPE = "verifyListSelection";
	public static final String BUILTIN_FORMAT_VALIDATOR_TYPE = "format";
	public static final String BUILTIN_LENGTH_VALIDATOR_TYPE = "length";
	public static final String BUILTIN_NUMERIC_VALIDATOR_TYPE = "numeric";
	public static final String BUILTIN_ALPHANUMERIC_VALIDATOR_TYPE = "alphanumeric";
	public static final String BUILTIN_US_ZIPCODE_VALIDATOR_TYPE = "USZipCode";
	public static final String BUILTIN_EMAIL_VALIDATOR_TYPE = "email";
	public static final String BUILTIN_PATTERN_VALIDATOR_TYPE = "pattern";
	public static final String BUILTIN_DATE_COMPARE_VALIDATOR_TYPE = "dateCompare";
	public static final String BUILTIN_TIME_FORMAT_VALIDATOR_TYPE = "time";
	/**
	 * Custom validators sharing this type still get distinct method names from their class names.
	 */
	public static final String CUSTOM_VALIDATOR_TYPE = "custom";


	/**
	 * Returns the JavaScript method body (and its dependencies) that implements this validator on the client.
	 *
	 * @return  The JavaScript method body info
	 */
	public JavaScriptMethodBodyInfo getJavaScriptMethodInfo();

	/**
	 * 
	 * Method that evaluates if the value contained in the current field is valid or not.
	 * @param validationContext The context that contains the value to be validated (the context also contains the {@link ValidationElement} that is being validated)
	 * @return A validation error if the value is invalid, otherwise null
	 *
	 */
	public abstract ValidationError validate(ValidationContext validationContext);
	
	/**
	 * A {@link IValidator} may elect to render itself in JavaScript.
	 * 
	 * @return If the method determines that it can be implemented in JavaScript.
	 */
	public abstract boolean hasJavaScriptImplementation();


	/**
	 * Generate the JavaScript invocation and error message needed to run the validator on the client-side.
	 *
	 * @param validationContext The context that contains the value to be validated (the context also contains the {@link ValidationElement} that is being validated)
	 *
	 * @return 	A JavaScript method invocation and corresponding error object containing the information
	 *          needed to perform the validation on the client.
	 */
	public abstract JavaScriptMethodInvocationAndErrorInfo generateJavaScriptInfo(ValidationContext validationContext);
	
	/**
	 * This method returns whether or not our implementation is stateless. A 
	 * stateless class is one for which there is no field declaration (member variable) that is declared as non-static.
	 * 
	 * @return Returns true if this class is stateless otherwise false. If you want your class to be cached then it should be 
	 * stateless.
	 */
	public boolean isStateless();	
	
}
