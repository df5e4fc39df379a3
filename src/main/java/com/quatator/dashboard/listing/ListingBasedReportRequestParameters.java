package com.quatator.dashboard.listing;

import com.quatator.dashboard.reporting.StandardRequestParameters;
import com.quatator.paging.IPagingFactory;
import com.quatator.paging.IParameters;
import com.quatator.paging.worklist.IWorkListParameters;
import com.quatator.paging.worklist.WorkListHelper;
import com.quatator.security.profile.ISecurityProfile;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a default implementation for a piece of information to be used by report engines to retrieve the
 * required report parameters to be able to produce a report associated to a list. 
 * 
 */
public class ListingBasedReportRequestParameters extends StandardRequestParameters {

	/**
	 * Resolved once at construction. Both getters return this same object.
	 */
	private final IWorkListParameters listParameters;

	/**
	 * Constructs a report request parameter object that will contain the required parameter to run an associated
	 * report based upon the associated list parameters. The WorkListHelper#getWorkListParameter method is 
	 * used to retrieve the relevant list parameter that then need to be interrogate to apply state and 
	 * restrictions that could be applicable.
	 *
	 * @param request the current request
	 * @param factory an implementation of an IWorkListPagingFactory that is the easiest way to access the WorkListHelper
	 * @param securityProfile an implementation of the ISecurityProfile instance associated to the session
	 */
	public ListingBasedReportRequestParameters(HttpServletRequest request,
			IPagingFactory factory, final ISecurityProfile securityProfile) {
		super(request);
		listParameters = WorkListHelper.getWorkListParameter(factory, request, null);
		// The session's profile is attached for later list queries, though DashboardListProvider
		// returns its SQL without the predetermined filter.
		listParameters.setSecurityProfile(securityProfile);
	}

	/**
	 * Returns the specialized list parameter so the report engine can retrieve information that may be
	 * more easily retrievable on that object than more generic mechanism that would be used with the base class. 
	 */
	public IWorkListParameters getWorkListSpecificParameters() {
		// Same object as getWorkListParameters, typed as IWorkListParameters for list-specific
		// calls.
		return listParameters;
	}
	
	/**
	 * This method is implemented so the security filtering information can be 
	 * retrieved by the query generator. However, it should not be used by the structure in that 
	 * capacity for that information is retrieved directly from the listParameters attribute 
	 * of this object.
	 */
	@Override
	public IParameters getWorkListParameters() {
		return listParameters;
	}

}
