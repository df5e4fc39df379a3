package com.quatator.dashboard.reporting;

import com.quatator.paging.IParameters;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface defines how to access report parameters values.
 */
public interface IRequestParameters {
	
	/** Key for accessing report id. */
	String REPORT_ID 		= "report_id";
	/** Key for accessing chart id. */
	String CHART_ID 		= "chart_id";
	
	/** 
	 * Get a parameter value.
	 * 
	 * @param tag is parameter tag value
	 * @param defaultValue is parameter default value
	 * 
	 * @return the parameter value; if one cannot be found return defaultValue
	 */
	String getValue(String tag, String defaultValue);
	
	/**
	 * Get the incoming HTTP request.
	 * 
	 * @return the incoming HTTP request
	 */
	HttpServletRequest getRequest();
	
	/**
	 * Get the worklist parameters for this request.
	 * 
	 * @return worklist parameters associated with this request or null if no worklist parameters are associated
	 *         with this request
	 */
	IParameters getWorkListParameters();

}
