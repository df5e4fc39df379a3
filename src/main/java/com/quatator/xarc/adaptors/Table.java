package com.quatator.xarc.adaptors;

import java.util.List;
import java.util.Map;

/**
 * Base interface for Tables used in ReferenceManager.
 */

public interface Table
{
	/**
	 * Returns the name of the table represented by this object
	 * @return the name of the table
	 */
	public String getName();
	
	/**
	 * Return all rows matching the criteria in the the TableKey.  This is an AND
	 * @param keys The TableKeys for the enquiry
	 * @return a list of rows that match the criteria
	 */
	public List<List<String>> getRows( final List<TableKey> keys);
	
	/**
	 * Returns all of the rows in the table, without selection
	 * @return all of the rows in the table, without selection
	 */
	public List<List<String>> getRows();
	
	/**
	 * Given a set of keys to select a row and a column, returns the value at that column of the 
	 * row that matches the key values.
	 * @param keys The table keys to find the row
	 * @param columnName The column to be looked up.
	 * @return the value from the cell.
	 */
	public String getValue(final List<TableKey> keys,final String columnName);
	
	/**
	 * Update a single row of the table identified by the match with the keys.
	 * @param keys  The TableKeys to select the row
	 * @param columnName  The column to be updated
	 * @param value  The new value to be placed in the column.
	 */
	public void update(final List<TableKey> keys,final String columnName, final String value);
	
	/**
	 * Retrieve a column of data from a matched set of rows.
	 * @param keys    The TableKeys to select the row
	 * @param columnName The column name to be retrieved
	 * @return A list of the cell in the column specified.
	 */
	public List<String> getColumn(final List<TableKey> keys,final String columnName);
		
	/**
	 * Returns a printable form of the table.
	 * @return string
	 */
	public String dump();
	
	/**
	 * Return the column names mapped to column sequence number.
	 * @return Map<String,Integer>
	 */
	public Map<String,Integer> getColumnNamesMap();
	
	/**
	 * Return a list of the columns name.
	 * @return List<String>
	 */
	public List<String> getColumnNamesList();
}
