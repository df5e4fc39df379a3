package com.quatator.dashboard.reporting.engine;

import com.quatator.dashboard.reporting.Results;
import com.quatator.dashboard.reporting.model.Report;
import com.quatator.dashboard.reporting.model.ReportException;
import com.quatator.security.profile.ISecurityProfile;

import javax.servlet.http.HttpServletRequest;

/**
 * The ReportEngine component provides a method to generate Reports.
 * <p>
 * The engine component should be launched with a request parameter indicating the desired report.
 */
public interface IReportEngine {
	
	/**
	 * This operation runs the engine, returning the result of that engine.
	 * 
	 * @param report report data that this engine is to process
	 * @param request HTTP request data to process
	 * @param securityProfile security profile associated with this request
	 * 
	 * @return the {@link com.quatator.dashboard.reporting.Results Results} of running the report
	 * 
	 * @throws ReportException
	 */
	Results run(Report report, HttpServletRequest request, ISecurityProfile securityProfile) throws ReportException;
}
