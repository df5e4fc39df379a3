package com.quatator.api.worklist.verfication;

import com.quatator.api.BaseResource;
import com.quatator.api.verification.Verifier;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.rest.RestValidationException;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.worklist.view.CompiledWorkListView;
import com.quatator.worklist.view.WorkListViewResourceProvider;

/**
 * Verifies a view name is valid.
 *
 */
public class WorkListViewNameVerifier extends Verifier {

	/** Ref to work list view that this verifier relates to. */
	protected final CompiledWorkListView workListViewResource;
	
	/** the name of the view that this verifier relates to. */
	private final String viewName;

	/**
	 * Constructor.
	 * 
	 * @param viewName
	 *     the work list view name
	 * @throws ResourceException
	 *     if there is a problem locating and reading from the view name's resource.
	 */
	public WorkListViewNameVerifier(String viewName) throws ResourceException {
		this.viewName = viewName;
		// The cast assumes that the provider registered for WORK_LIST_VIEW_DEFINITION is a
		// WorkListViewResourceProvider; any other type fails here with ClassCastException.
		WorkListViewResourceProvider resourceProvider = (WorkListViewResourceProvider) ResourceProvider
				.getResourceProvider(ResourceType.WORK_LIST_VIEW_DEFINITION);
		// The lookup happens once, at construction. A null result is kept and reported only when
		// validateParameters runs.
		workListViewResource = resourceProvider.getWorkListViewResource(viewName);
	}

	@Override
	public void validateParameters(BaseResource resource) throws RestValidationException {
		// An unknown view name becomes a validation error that quotes the requested name.
		if (workListViewResource == null) {
			throw new RestValidationException(String.format("Unrecognized view name '%s'", viewName));
		}
	}

	@Override
	public void checkAuthorization(BaseResource resource, ISecurityProfile securityProfile)
			throws com.quatator.security.exception.SecurityException {
		// no-op, right now there is no authorization that applies to view names.
	}
}
