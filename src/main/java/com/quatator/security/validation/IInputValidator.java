package com.quatator.security.validation;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks the value of one input (request parameter or request document field).
 */
public interface IInputValidator {

	/**
	 * @param parameterName the input name
	 * @param parameterValue the value
	 * @param request the request
	 * @return true if the value is acceptable
	 */
	boolean isValid(String parameterName, String parameterValue, HttpServletRequest request);
}
