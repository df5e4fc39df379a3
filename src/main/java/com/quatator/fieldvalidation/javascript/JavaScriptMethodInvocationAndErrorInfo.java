package com.quatator.fieldvalidation.javascript;

import com.quatator.html.elements.ValidationElement;

/**
 * 
 * Contains a JavaScript method invocation (in the form of a string) along with a corresponding error message (which
 * represents the message displayed in the event that the JavaScript method returns a failure).  
 * 
 */

public class JavaScriptMethodInvocationAndErrorInfo {

	/**
	 * Represents the error message for a particular JavaScript validation routine.
	 */
	private String errorMessage;

	/**
	 * A string that represents a JavaScript call - which will have the JavaScript validation
	 * routine name and its arguments.
	 */
	private String javaScriptMethodInvocationHook;

	/**
	 * @return Returns the error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage The error message to set.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return Returns the javaScriptMethodInvocationHook.
	 */
	public String getJavaScriptMethodInvocationHook() {
		return javaScriptMethodInvocationHook;
	}

	/**
	 * @param javaScriptMethodHook The javaScriptMethodInvocationHook to set.
	 */
	public void setJavaScriptMethodHook(final String javaScriptMethodHook) {
		this.javaScriptMethodInvocationHook = javaScriptMethodHook;
	}
	
	/**
	 * Builds the call text. For example, name m with STRING_PARAMETER and element value 5 gives
	 * m(this.getValue(), "5"). Arguments follow the order of
	 * JavaScriptWriter.beginJavaScriptMethod: value, parm, negationOn.
	 */
	public static String generateConformantJavaScriptMethodInvocationHook(final ValidationElement validationElement, final String methodName, final int parameterType, final String customParmValue) {
		String value = validationElement.getValue();
		JavaScriptWriter jsw = new JavaScriptWriter(methodName.length() * 3);
		jsw.addContent(methodName);
		jsw.addContent('(');
		jsw.addContent("this.getValue()");
		if (parameterType != JavaScriptWriter.NO_PARAMETER) {
			jsw.addContent(", ");
			int startingLength = jsw.length();
			if ((parameterType & JavaScriptWriter.STRING_PARAMETER) > 0) jsw.addContent('"');
			if ((parameterType & JavaScriptWriter.CUSTOM_PARAMETER) > 0) {
				jsw.addContent(customParmValue);
			}
			else {
				// Without CUSTOM_PARAMETER the element's value is the second argument, and a null
				// value appends the text null.
				jsw.addContent(value);
			}
			if ((parameterType & JavaScriptWriter.STRING_PARAMETER) > 0) jsw.addContent('"');
			if ((parameterType & JavaScriptWriter.NEGATION_PARAMETER) > 0) {
				// if this is not the *first* parameter then add the comma in.
				if (jsw.length() > startingLength) 
					jsw.addContent(", ");
				// For example, NEGATION_PARAMETER alone with an empty element value gives
				// m(this.getValue(), true).
				jsw.addContent(validationElement.isNegationOn());
			}
		}
		jsw.addContent(")");
		return jsw.toString();
	}

	/**
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Java Script Method Invocation Hook: " + "'" +javaScriptMethodInvocationHook + "'; " + "Error Message: " + "'" + errorMessage + "'";
	}

}
