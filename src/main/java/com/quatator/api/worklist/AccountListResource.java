package com.quatator.api.worklist;

import com.quatator.workitem.model.WorkItemType;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * The REST API class to access account work lists.
 */
@Path("/worklists/accounts")
public final class AccountListResource extends BaseWorkItemListResource {

    /**
     * Gets the filter information for the view name.
     *
     * @param viewName the given view name, String
     * @return request response
     */
    @GET
    @Path("/filter_infos")
    public Response getFilters(@QueryParam("view_name")  final String viewName) {
        // An empty view_name is replaced with "AccountsView", because normalizeView gives
        // "WorkItemsView" only to the regular LOB type.
        return getFilters(getAccepts(), WorkItemType.ACCOUNT_WORK_ITEM_TYPE, normalizeView(viewName, WorkItemType.ACCOUNT_WORK_ITEM_TYPE));
    }

    /**
     * Gets the sort information for this view.
     *
     * @param viewName the given view name, String
     * @return request response
     */
    @GET
    @Path("/sort_info")
    public Response getSortInfo(@QueryParam("view_name")  final String viewName) {
        return getSortInfo(getAccepts(), WorkItemType.ACCOUNT_WORK_ITEM_TYPE, normalizeView(viewName, WorkItemType.ACCOUNT_WORK_ITEM_TYPE));
    }

    /**
     * Gets the query information for this view.
     *
     * @param viewName the given view name, String
     * @return request response
     */
    @GET
    @Path("/query_info")
    public Response getQueryInfo(@QueryParam("view_name")  final String viewName) {
        return getQueryInfo(getAccepts(), WorkItemType.ACCOUNT_WORK_ITEM_TYPE, normalizeView(viewName, WorkItemType.ACCOUNT_WORK_ITEM_TYPE));
    }

    /**
     * Gets the filter options, given a view name.
     * 
     * @param filterName the given filter name, String
     * @param viewName the given view name, String
     * @return request response
     */
    @GET
    @Path("/filter_infos/{filter_name}")
    public Response getFilterOptions(@PathParam("filter_name") final String filterName, 
            @QueryParam("view_name")  final String viewName) {
        return getFilterOptions(getAccepts(), filterName, normalizeView(viewName, WorkItemType.ACCOUNT_WORK_ITEM_TYPE));
    }

    /**
     * Gets the configuration for a view.
     * 
     * @param viewName given view name, String
     * @param savedSearchId the saved search id, int
     * @return request response
     */
    @GET
    @Path("/views/{view_name}")
    public Response getView(@PathParam("view_name") final String viewName, 
            @QueryParam("saved_search_id") final int savedSearchId) {
        // No normalization here, since the view name is a required path segment. When
        // saved_search_id is absent, JAX-RS passes 0 for this int parameter.
        return getView(getAccepts(), WorkItemType.ACCOUNT_WORK_ITEM_TYPE, viewName, savedSearchId);
    }

    /**
     * Saves a view.
     * 
     * @param viewName given view name, String
     * @param view the configuration to save, serialized as the request content type
     * @return request response
     */
    @PUT
    @Path("/views/{view_name}")
    public Response saveView(@PathParam("view_name") final String viewName, final String view) {
        // PUT on this path saves the view, while POST on the same path runs a query. The body is
        // deserialized according to the request Content-Type.
        return saveView(getAccepts(), getContentType(), WorkItemType.ACCOUNT_WORK_ITEM_TYPE, viewName, view);
    }
    
    /**
     * Deletes the Worklist View that corresponds to the given saved search id.
     *
     * @param viewName given view name, String
     * @param savedSearchId the saved search id, int
     * @return request response
     */
    @DELETE
    @Path("/views/{view_name}")
    public Response deleteView(@PathParam("view_name") final String viewName, 
            @QueryParam("saved_search_id") final int savedSearchId) {
        // On success, the response lists the saved searches that remain for this view, not the
        // deleted one.
        return deleteView(getAccepts(), WorkItemType.ACCOUNT_WORK_ITEM_TYPE, viewName, savedSearchId);
    }
    
    /**
     * Gets the operator information.
     * 
     * @return {@link Response}
     */
    @GET
    @Path("/operator_infos")
    @Produces("application/json")
    public Response getOperators() {
        // Only the work item type is needed. No view name is read or verified.
        return getOperators(getAccepts(), WorkItemType.ACCOUNT_WORK_ITEM_TYPE);   
    }

    /**
     * Queries Work List Entries for this configured view.
     *   
     * @param viewName      given view name, String
     * @param view          the query view, serialized as the request content type
     * @return request response
     */
    @POST
    @Path("/views/{view_name}")
    public Response query(@PathParam("view_name") final String viewName, final String view) {
        // The body is a serialized view that describes the query. It is verified against the
        // account type and the caller's security profile before any search runs.
        return query(getAccepts(), getContentType(), WorkItemType.ACCOUNT_WORK_ITEM_TYPE, viewName, view);
    }

    /**
     * Gets the saved searches for this view.
     *
     * @param viewName given view name, String
     * @return request response
     */
    @GET
    @Path("/saved_searches")
    public Response getSavedSearches(@QueryParam("view_name") final String viewName) {
        // Unlike the filter, sort and query info endpoints, an absent view_name is not replaced
        // with the default view. It goes to verification as given.
        return getSavedSearches(getAccepts(), WorkItemType.ACCOUNT_WORK_ITEM_TYPE, viewName);
    }

}
