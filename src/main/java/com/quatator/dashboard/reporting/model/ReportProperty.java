package com.quatator.dashboard.reporting.model;

import com.quatator.id.Id;

public abstract class ReportProperty {
	
	private final Id id;
	
	/**
	 * 1-based precedence number for assigning parameters and selecting result fields.
	 * Note that this property is only useful when the report will list its parameters
	 * and return fields in the order the query returns them. If this is to be driven
	 * by value names in the result set, then these items have no influence over the
	 * framework processing. 
	 */
	private final int number;
	private final ReportDataType type;
	private final String defaultValue;

	/**
	 * Constructor for default populated parameter properties.
	 * @param id
	 * @param number
	 * @param type
	 * @param defaultValue
	 */
	public ReportProperty(Id id, int number, String type, String defaultValue) {
		this.id = id;
		this.number = number;
		this.type = Enum.valueOf(ReportDataType.class,type);
		this.defaultValue = defaultValue;
	}
	
	/**
	 * @return Returns the id.
	 */
	public Id getId() {
		return id;
	}

	/**
	 * @return Returns the number.
	 */
	public int getNumber() {
		return number;
	}
	
	/**
	 * @return Returns the parameter defined type.
	 */
	public ReportDataType getType() {
		return type;
	}

	/**
	 * @return Returns the defaultValue.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public String toString() {
		StringBuffer stateAsString = new StringBuffer();
		stateAsString.append("number: ");
		stateAsString.append(number);
		stateAsString.append(", type: ");
		stateAsString.append(type);
		stateAsString.append(", default value: ");
		stateAsString.append(defaultValue);
		return stateAsString.toString();
	}

}
