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
 * The REST API class to access work item lists.
 */
@Path("/worklists/workitems")
public final class WorkItemListResource extends BaseWorkItemListResource {

    /**
     * Gets the filter information for the view name.
     * <p>
     * @param viewName the given view name, String
     * @return request response
     */
    @GET
    @Path("/filter_infos")
    public Response getFilters(@QueryParam("view_name")  final String viewName) {
        // An empty view_name becomes "WorkItemsView", which is the default for the regular LOB
        // type.
        return getFilters(getAccepts(), WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, normalizeView(viewName, WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE));
    }

    /**
     * Gets the sort information for this view.
     * <p>
     * @param viewName the given view name, String 
     * @return request response
     */
    @GET
    @Path("/sort_info")
    public Response getSortInfo(@QueryParam("view_name")  final String viewName) {
        return getSortInfo(getAccepts(), WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, normalizeView(viewName, WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE));
    }

    /**
     * Gets the query information for this view.
     * <p>
     * @param viewName the view name
     * @return request response
     */
    @GET
    @Path("/query_info")
    public Response getQueryInfo(@QueryParam("view_name")  final String viewName) {
        return getQueryInfo(getAccepts(), WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, normalizeView(viewName, WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE));
    }

    /**
     * Gets the filter options, given a view name.
     * <p>
     * @param filterName the given filter name, String
     * @param viewName the given view name, String
     * @return request response
     */
    @GET
    @Path("/filter_infos/{filter_name}")
    public Response getFilterOptions(@PathParam("filter_name")  final String filterName,
            @QueryParam("view_name")  final String viewName) {
        // The view name is normalized with the regular LOB type, even though the base method takes
        // no work item type for options.
        return getFilterOptions(getAccepts(), filterName, normalizeView(viewName, WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE));
    }

    /**
     * Gets the configuration for a view.
     * <p>
     * @param viewName given view name, String
     * @param savedSearchId the saved search id, int
     * @return request response
     */
    @GET
    @Path("/views/{view_name}")
    public Response getView(@PathParam("view_name") final String viewName, 
            @QueryParam("saved_search_id") final int savedSearchId) {
        // No normalization, since the view name is a required path segment. When saved_search_id
        // is absent, JAX-RS passes 0 for this int parameter.
        return getView(getAccepts(), WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, viewName, savedSearchId);
    }

    /**
     * Saves a view.
     * <p>
     * @param viewName       the given view name, String
     * @param workListView   the content of the list view, String
     * @return request response
     */
    @PUT
    @Path("/views/{view_name}")
    public Response saveView(@PathParam("view_name") final String viewName, final String workListView) {
        // The body is parsed according to the request Content-Type. The saved view is returned in
        // the Accept format.
        return saveView(getAccepts(), getContentType(), WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, viewName, workListView);
    }
    
    /**
     * Deletes the Worklist View that corresponds to the given saved search id.
     * <p>
     * @param viewName given view name, String
     * @param savedSearchId the saved search id, int
     * @return request response
     */
    @DELETE
    @Path("/views/{view_name}")
    public Response deleteView(@PathParam("view_name") final String viewName, 
            @QueryParam("saved_search_id") final int savedSearchId) {
        // The response lists the saved searches remaining for this view. A failure while listing
        // them is reported separately from the delete.
        return deleteView(getAccepts(), WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, viewName, savedSearchId);
    }
    
    /**
     * Gets the operator information.
     *
     * @return {@link Response} response.
     */
    @GET
    @Path("/operator_infos")
    @Produces("application/json")
    public Response getOperators() {
        // Operators depend only on the work item type, so no view name is taken or verified.
        return getOperators(getAccepts(), WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);   
    }

    /**
     * Queries Work List Entries for this given view.
     * <p>
     * @param viewName  the given view name, String
     * @param view      the query view, serialized as the request content type
     * @return request response
     */
    @POST
    @Path("/views/{view_name}")
    public Response query(@PathParam("view_name") final String viewName, final String view) {
        // POST on the view path queries, while PUT on the same path saves. The body describes the
        // query and is verified before searching.
        return query(getAccepts(), getContentType(), WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, viewName, view);
    }

    /**
     * Gets the saved searches for this view.
     * <p>
     * @param viewName   given view name, String
     * @return request response 
     */
    @GET
    @Path("/saved_searches")
    public Response getSavedSearches(@QueryParam("view_name") final String viewName) {
        // Unlike the filter, sort and query info endpoints, an absent view_name is not replaced
        // with "WorkItemsView". It goes to verification as given.
        return getSavedSearches(getAccepts(), WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, viewName);
    }

}
