package com.quatator.dashboard.reporting.model;

/**
 * Provides the type of data in a report resource.
 */
public enum ReportDataType {
	
	/** this is a special case data type. it indicates a parameter that is represents the LOB for a selected report. */
	LOB,
 	/** this is a special case data type. it indicates the type of data represented by parameter is a status value. */
	status,
	/** supports using string params in sql files */   
	string,	
	/** supports using numeric params in sql files */   
	numeric,
	/** supports using decimal params in sql files */   
	decimal,
	/** supports using date params in sql files */   
	date,
	/** supports using user group ids in sql files */
	user_groups;
}
