package com.quatator.api.worklist.verfication;

import com.quatator.api.BaseResource;
import com.quatator.api.verification.Verifier;
import com.quatator.api.worklist.pojo.Filter;
import com.quatator.api.worklist.pojo.FilterOption;
import com.quatator.api.worklist.pojo.WorkListView;
import com.quatator.rest.RestValidationException;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.WorkItemType;

/**
 * Verifies a work list view sent by a client against the view the provider holds for the user:
 * the fields and filters must be ones the view offers, with their titles; the search text and
 * filter values must not carry script; the page must not start below 0.
 */
public class WorkListViewVerifier extends Verifier {

	private final WorkListView incoming;
	private final WorkListView basis;

	/**
	 * @param incoming the view sent by the client
	 * @param workItemType the type of work items listed
	 * @param securityProfile the profile of the user
	 * @throws APException when the user's view cannot be read
	 */
	public WorkListViewVerifier(WorkListView incoming, WorkItemType workItemType, ISecurityProfile securityProfile)
			throws APException {
		this.incoming = incoming;
		this.basis = WorkItemFactory.createWorkListViewProvider().getView(workItemType, incoming.getName(),
				incoming.getSavedSearchId(), securityProfile, true);
	}

	@Override
	protected void validateParameters(BaseResource baseResource) throws RestValidationException {
		if (basis == null) {
			throw new RestValidationException(String.format("Unrecognized view name '%s'", incoming.getName()));
		}
		if (incoming.getStart() < 0 || incoming.getRows() < 0) {
			throw new RestValidationException(String.format("Invalid page start %d or size %d", incoming.getStart(),
					incoming.getRows()));
		}
		if (incoming.getSearchText() != null) {
			validateSuspiciousContent(incoming.getSearchText(), "searchText");
		}
		validateKeyedItems(incoming.getFields(), basis.getFields());
		validateKeyedItems(incoming.getFilters(), basis.getFilters());
		for (Filter filter : incoming.getFilters()) {
			for (FilterOption option : filter.getOptions()) {
				if (option.getValue() != null) {
					validateSuspiciousContent(option.getValue(), filter.getName());
				}
			}
		}
	}

	@Override
	protected void checkAuthorization(BaseResource baseResource, ISecurityProfile securityProfile) {
		// The basis view is read with the user's profile, so it holds only what the user may see.
	}
}
