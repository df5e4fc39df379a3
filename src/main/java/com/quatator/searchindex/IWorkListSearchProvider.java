package com.quatator.searchindex;

import com.quatator.api.worklist.pojo.WorkListView;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.workitem.model.WorkItemType;

import javax.ws.rs.core.MediaType;

/**
 * Defines the contract for a plug-able search provider
 */
public interface IWorkListSearchProvider
{
    /**
     * Initializes the search provider with the filter criteria, search fields and security profile.
     * 
     * @param mediaType
     *            The media type
     * @param workItemType
     *            The work item type to filter by or null if none are inferred.
     * @param view
     *            The work list view.
     * @param securityProfile
     *            The security profile the user has.
     */
    public void initialize(
        final MediaType mediaType,
        final WorkItemType workItemType,
        final WorkListView view,
        final ISecurityProfile securityProfile)
            throws APException;

    /**
     * Performs the search on the work list.
     * 
     * @return The query output sequence of results.
     */
    public IQueryResults search()
        throws APException;
}
