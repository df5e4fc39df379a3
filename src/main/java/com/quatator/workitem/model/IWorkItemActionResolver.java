package com.quatator.workitem.model;

import com.quatator.security.profile.ISecurityProfile;
import com.quatator.workitem.impl.WorkItemAction;
import com.quatator.workitem.impl.WorkItemOpenMode;

import java.util.List;

/**
 * Common interface used to retrieve a list of actions available to a given
 * Security Role for the {@link WorkItem}, {@link IAccount}: default 
 * technical interface to be used with {@link IWorkItem}
 * 
 * 
 */
public interface IWorkItemActionResolver {
	/**
	 * Get a list of actions associated with a given security profile for a given
	 * {@link IWorkItem}.
	 * 
	 * @param profile
	 *            the security profile to query for.
	 * @param theWorkItem
	 *            the {@link WorkItem} to query.
	 * @return a List of actions for the given WorkItem and profile, never null.
	 */
	List<WorkItemAction> getActions(ISecurityProfile profile, IWorkItem theWorkItem);

	/**
	 * Returns the appropriate WorkItemOpen Mode as determined by the action
	 * resolver.
	 * 
	 * @param securityProfile
	 *            the active security profile.
	 * @param theWorkItem
	 *            the {@link WorkItem}
	 * @return the appropriate work item open mode
	 */
	WorkItemOpenMode getWorkItemOpenMode(ISecurityProfile securityProfile, IWorkItem theWorkItem);
}
