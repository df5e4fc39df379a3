package com.quatator.dashboard.reporting.model;

import com.quatator.id.Id;

/**
 * This data implementation that describes a parameters that are found in resources 
 * related to the ReportProvider implementations. These properties are parsed out at
 * run-time.  
 * 
 */
public final class ReportParamProperty extends ReportProperty {

	private final String 	name;
	private final boolean	isDrilldownParam;
	
	/**
	 * Construct a ReportParamProperty.
	 * 
	 * @param id database identification
	 * @param number parameter number
	 * @param name value identifier 
	 * @param type parameter data type
	 * @param defaultValue parameter default value
	 * @param isDrilldownParam <code>true</code> when this parameter represents a drill down LOB parameter
	 */
	public ReportParamProperty(Id id, int number, String name, String type, String defaultValue, final boolean isDrilldownParam) {
		// The number, type and default value are held by ReportProperty. Only the name and the
		// drill-down flag live here.
		super(id, number, type, defaultValue);
		this.name = name;
		// When true, the parameter carries the LOB value used for a drill-down.
		this.isDrilldownParam = isDrilldownParam;
	}

	/**
	 * Get parameter name.
	 * 
	 * @return parameter name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Get a flag indicating whether this is a drill down parameter.
	 * 
	 * @return <code>true</code> when this parameter is the LOB parameters that been 
	 *		   used for a drill done operation. 
	 */
	public boolean isDrilldownParam() {
		return isDrilldownParam;
	}
	
	/**
	 * Get a textual representation of this object.
	 * 
	 * @return return textual representation of this object.
	 */
	@Override
	public String toString() {
		
		// The output has this class's name first, then ReportProperty's own text, closed by a
		// brace and a space. It is meant for log lines.
		final StringBuffer stateAsString = new StringBuffer();
		stateAsString.append("report parameter property { name: ");
		stateAsString.append(name);
		stateAsString.append(", ");
		stateAsString.append(super.toString());
		stateAsString.append("} ");
		
		return stateAsString.toString();
	}

}
