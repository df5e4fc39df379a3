package com.quatator.utils;

/**
 * One expected command line argument, <code>-name [value]</code>, identified by a key.
 */
public class CommandLineArgument {

	private final String name;
	private final int key;
	private final String defaultValue;
	private String value;
	private boolean present;

	/**
	 * @param name the argument name, written after '-'
	 * @param key the key by which the program asks for the argument
	 * @param defaultValue the value when the argument is absent or has no value (may be null)
	 */
	public CommandLineArgument(String name, int key, String defaultValue) {
		this.name = name;
		this.key = key;
		this.defaultValue = defaultValue;
	}

	/** @return the argument name */
	public String getName() {
		return name;
	}

	/** @return the key */
	public int getKey() {
		return key;
	}

	/** @return whether the argument was given */
	public boolean isPresent() {
		return present;
	}

	/** @return the given value, or else the default value */
	public String getValue() {
		return value != null ? value : defaultValue;
	}

	/** @return the value split at commas into its parts, empty when there is no value */
	public java.util.List<String> getMultiValues() {
		java.util.List<String> values = new java.util.ArrayList<String>();
		if (getValue() != null) {
			for (String part : getValue().split(",")) {
				if (part.trim().length() > 0) {
					values.add(part.trim());
				}
			}
		}
		return values;
	}

	void setPresent(String givenValue) {
		this.present = true;
		this.value = givenValue;
	}
}
