package com.quatator.utils.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the variables <code>${name}</code> in a text by values that a subclass supplies.
 */
public abstract class VariableSubstitutor {

	/** A variable: <code>${name}</code>; group 1 is the name. */
	protected static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * @param token the name of a variable
	 * @return its value; null stands for an empty value
	 */
	protected abstract String getTokenValue(String token);

	/**
	 * @param text a text (may be null)
	 * @return whether the text holds at least one variable
	 */
	public static boolean containsVariables(String text) {
		return text != null && VARIABLE.matcher(text).find();
	}

	/**
	 * @param text a text (null gives null)
	 * @return the text with each variable replaced by its value
	 */
	public String normalize(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String value = getTokenValue(matcher.group(1));
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
