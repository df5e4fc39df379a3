package com.quatator.dashboard.reporting;

import com.quatator.paging.IParameters;
import com.quatator.servlets.base.RequestHelper;
import com.quatator.webshared.HTMLDataContainer;

import javax.servlet.http.HttpServletRequest;

/**
 * Standard request parameter implementation, uses HTML name value pairs.
 */
public class StandardRequestParameters implements IRequestParameters {

	private final HTMLDataContainer dataContainer;
	private final HttpServletRequest request;

	/**
	 * Construct this request parameter object.
	 * 
	 * @param request the incoming request that this object represents
	 */
	public StandardRequestParameters(HttpServletRequest request) {
		this.request = request;
		// Request parameters are copied into the container once. Later lookups read only the
		// container, never the request.
		RequestHelper requestHelper = new RequestHelper(this.request, false);
		this.dataContainer = new HTMLDataContainer(requestHelper.getRequestParameters());
	}

	/**
	 * Get a parameter value.
	 * 
	 * @return the parameter value; if one cannot be found return defaultValue
	 */
	@Override
	public String getValue(String paramName, String defaultValue) {

		return dataContainer.getStringValue(paramName, defaultValue);
	}

	/**
	 * Get the incoming HTTP request.
	 * 
	 * @return the incoming HTTP request
	 */
	@Override
	public HttpServletRequest getRequest() {

		return request;
	}
	
	/**
	 * Do nothing, not supported in this implementation.
	 */
	@Override
	public IParameters getWorkListParameters() {

		// Always null here. Callers of getWorkListParameters must handle null from this
		// implementation.
		return null;
	}

}
