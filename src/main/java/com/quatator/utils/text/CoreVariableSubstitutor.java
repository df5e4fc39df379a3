package com.quatator.utils.text;

import java.util.Map;

/**
 * Replaces the variables <code>${name}</code> in a text by the values of a map; variables that
 * the map does not hold stay as they are.
 */
public final class CoreVariableSubstitutor {

	private static final CoreVariableSubstitutor STANDARD = new CoreVariableSubstitutor();

	private CoreVariableSubstitutor() {
	}

	/** @return the shared substitutor */
	public static CoreVariableSubstitutor getStandardVariableSubstitor() {
		return STANDARD;
	}

	/**
	 * @param text a text (null gives null)
	 * @param variables the values by variable name
	 * @return the text with the known variables replaced
	 */
	public String applyVariableSubstitutions(String text, final Map<String, String> variables) {
		return new VariableSubstitutor() {
			@Override
			protected String getTokenValue(String token) {
				String value = variables.get(token);
				return value != null ? value : "${" + token + "}";
			}
		}.normalize(text);
	}
}
