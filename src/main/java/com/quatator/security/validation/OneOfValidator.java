package com.quatator.security.validation;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Accepts only the values of a list given as text, separated by commas (blanks around them ignored).
 */
public class OneOfValidator implements IInputValidator {

	private final Set<String> validValues = new HashSet<String>();

	/** @param validValues the accepted values, comma separated; may be null or empty */
	public OneOfValidator(String validValues) {
		if (validValues != null) {
			for (String value : validValues.split(",")) {
				if (value.trim().length() > 0) {
					this.validValues.add(value.trim());
				}
			}
		}
	}

	/** {@inheritDoc} */
	public boolean isValid(String parameterName, String parameterValue, HttpServletRequest request) {
		return parameterValue != null && validValues.contains(parameterValue);
	}
}
