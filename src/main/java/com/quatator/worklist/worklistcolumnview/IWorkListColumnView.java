package com.quatator.worklist.worklistcolumnview;

import com.quatator.shared.APException;

import java.util.Map;

/**
 * Classes that implement this can be used to find the display value of value from the database.
 * 
 * <p>For example, we might have a field that stores "P" or "N".  We want to display "Policy" or "Policy Number".</p>
 * 
 *
 */
public interface IWorkListColumnView {
	
	/**
	 * Gets a map of all possible values and display values that this might translate. 
	 * @return A map of possible values (Key) and their display values (Values).
	 * @throws APException Thrown if there is a problem building the map.
	 */
	public Map<String, String> getPossibleValuesMap() throws APException;
	
	/**
	 * Gets the display value for a value from the database.
	 * @param value The value from the database.
	 * @return The value in UI format.
	 * @throws APException Thrown if there is a problem looking up the display value.
	 */
	public String getDisplayValue(String value) throws APException;

}
