package com.quatator.workitem.impl;

/**
 * The type indicating how the data in the WorkItem is stored.
 */
public enum WorkItemDataValueType{
	/**
	 * Used when storing data of the type APDate
	 */
	date,
	/**
	 * Used when string data needs to be stored
	 */
	string,
	/**
	 * Used when a numeric data needs to be stored
	 */
	numeric,
	/**
	 * Used when a decimal data use to be stored
	 */
	decimal,
	/**
	 * Used when storing bigdecimal type of data
	 */
	bigdecimal,
	/**
	 * Type of data stored when a long value needs to be stored.
	 */
	id_integer,
	/**
	 * Used when a status data needs storage
	 */
	status,
	/**
	 * Type of data stored when a boolean value needs to be stored
	 */
	bool,
	/**
	 * Type of data stored when an arbitrary type needs to be stored to represent
	 * some data element type external to work item
	 */
	id_string,
	/**
	 * Custom type stored as a string. In this case, the value should be stored as a string and the implementation
	 * should be made responsible to transform values when is needed.
	 */
	custom
}
