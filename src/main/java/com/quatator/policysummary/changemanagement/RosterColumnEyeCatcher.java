package com.quatator.policysummary.changemanagement;

/**
 * One column of a roster row that identifies the changed entry: the column label and the row's
 * value in that column.
 */
public class RosterColumnEyeCatcher {

	private final String label;
	private final String value;

	/**
	 * @param label the column label
	 * @param value the value of the row in the column
	 */
	public RosterColumnEyeCatcher(String label, String value) {
		this.label = label;
		this.value = value;
	}

	/**
	 * @return the column label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the value of the row in the column
	 */
	public String getValue() {
		return value;
	}
}
