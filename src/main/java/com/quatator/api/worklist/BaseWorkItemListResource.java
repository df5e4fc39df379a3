package com.quatator.api.worklist;

import com.quatator.api.BaseResource;
import com.quatator.api.outputter.PojoContainerOutputter;
import com.quatator.api.outputter.pojo.PojoCollectionContainer;
import com.quatator.api.outputter.pojo.PojoContainer;
import com.quatator.api.outputter.pojo.PojoObjectContainer;
import com.quatator.api.pojo.Operators;
import com.quatator.api.verification.Verifier;
import com.quatator.api.worklist.outputter.WorkListSearchResultsOutputter;
import com.quatator.api.worklist.pojo.Filter;
import com.quatator.api.worklist.pojo.FilterOption;
import com.quatator.api.worklist.pojo.QueryInfo;
import com.quatator.api.worklist.pojo.SavedSearch;
import com.quatator.api.worklist.pojo.SortInfo;
import com.quatator.api.worklist.pojo.WorkListView;
import com.quatator.api.worklist.verfication.WorkListViewNameVerifier;
import com.quatator.api.worklist.verfication.WorkListViewVerifier;
import com.quatator.factory.GenericFactory;
import com.quatator.factory.InstantiationInfo;
import com.quatator.rest.Serializer;
import com.quatator.rest.StandardOutputter;
import com.quatator.rest.Status;
import com.quatator.searchindex.IQueryResults;
import com.quatator.searchindex.IWorkListSearchProvider;
import com.quatator.searchindex.SearchIndexFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.PerfObject;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.worklist.view.IWorkListViewProvider;

import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The base class for the work list resources.
 * @see WorkItemListResource
 * @see AccountListResource
 */
public class BaseWorkItemListResource extends BaseResource {
        
    /**
     * Normalizes the view if a view name is not provided.
     * <p>
     * If the view name is empty, the default view for the work item type is returned.
     * 
     * @param viewName      the view name, String
     * @param workItemType  the type of work item, {@link WorkItemType}
     * @return              normalized view.
     */
    protected final String normalizeView(final String viewName, final WorkItemType workItemType) {
        // Only an empty name is replaced. Any non-empty name is returned unchanged and is checked
        // later by verifyViewName.
        if (StringUtilities.isEmpty(viewName)) {
            // Only REGULAR_LOB_WORK_ITEM_TYPE maps to "WorkItemsView". Every other type, including
            // the account type, gets "AccountsView".
            return workItemType.equals(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE) ? "WorkItemsView" : "AccountsView";            
        }
        return viewName;
    }
    
    /**
     * Verifies the view name.
     * @param viewName   the name of the view, String
     * @throws APException  if there is failure to verify the view name
     */
    public void verifyViewName(final String viewName) throws APException {
        // A failed check throws APException. Every caller invokes this inside its try block, so
        // the failure becomes an error response rather than escaping the resource.
        Verifier verifier = new WorkListViewNameVerifier(viewName);
        verifier.verify(this);
    }
    
    /**
     * Gets the filters associated with the view.
     * 
     * @param accepts       the accepts mime media type, {@link MediaType}.
     * @param workItemType  the type of work item, {@link WorkItemType}.
     * @param viewName      the view name, String.
     * @return              {@link Response} response.
     */    
    public Response getFilters(final MediaType accepts, final WorkItemType workItemType, final String viewName) { 
        String methodName = "getFilters";
        // The timer starts before the try block and stops in finally, so failed requests are timed
        // as well as successful ones.
        PerfObject perfObject = startPerfObject(methodName);
        try {
            // The name is verified before any provider is created, so an invalid name never
            // reaches a lookup.
            verifyViewName(viewName);
            final IWorkListViewProvider workListViewProvider = WorkItemFactory.createWorkListViewProvider();
            final List<Filter> filters = workListViewProvider.getFilters(workItemType, viewName, getSecurityProfile());
            final PojoContainer pojoContainer = new PojoCollectionContainer("filters", Filter.class, filters);
            return generateResponse(accepts, new PojoContainerOutputter(accepts, pojoContainer));              

        } catch (Exception exc) {
            // Every exception, including a failed view name check, is turned into a response with
            // FILTER_ACCESS_ISSUE. No exception leaves this method.
            return generateExceptionResponse(accepts, exc, Status.FILTER_ACCESS_ISSUE, methodName);
        } finally {
            perfObject.stop();            
        }        
    }
    
    /**
     * Gets the filter options.
     * 
     * @param accepts       the accepts mime media type, {@link MediaType}
     * @param filterName    the filter name, String
     * @param viewName      the view name, String
     * @return              {@link Response} response
     */
    public Response getFilterOptions(final MediaType accepts, final String filterName, final String viewName) { 
        String methodName = "getFilterOptions";
        PerfObject perfObject = startPerfObject(methodName);
        try {
            verifyViewName(viewName);

            IWorkListViewProvider workListViewProvider = WorkItemFactory.createWorkListViewProvider();
            // The filter is built from its name alone. Options are looked up by filter, view and
            // profile, without the work item type.
            Filter filter = new Filter(filterName);
            ISecurityProfile securityProfile = getSecurityProfile();
            
            List<FilterOption> filterOptions = workListViewProvider.getFilterOptions(filter, viewName, securityProfile);
            PojoContainer pojoContainerInfo = new PojoCollectionContainer("filterOptions", FilterOption.class, filterOptions);
            
            return generateResponse(accepts, new PojoContainerOutputter(accepts, pojoContainerInfo));
            
        } catch (Exception exc) {
            return generateExceptionResponse(accepts, exc, Status.FILTER_ACCESS_ISSUE, methodName);
        } finally {
            perfObject.stop();            
        }
    }
    
    /**
     * Gets the sort information.
     * 
     * @param accepts      the accepts mime media type, {@link MediaType}
     * @param workItemType the work item type, {@link WorkItemType}
     * @param viewName     the view name, String
     * @return             {@link Response} response
     */
    public Response getSortInfo(final MediaType accepts, final WorkItemType workItemType, final String viewName) {
        String methodName = "getSortInfo";
        PerfObject perfObject = startPerfObject(methodName);
        try {
            verifyViewName(viewName);
            
            IWorkListViewProvider workListViewProvider = WorkItemFactory.createWorkListViewProvider();
            SortInfo sortInfo = workListViewProvider.getSortInfo(workItemType, viewName, getSecurityProfile());
            PojoContainer pojoContainer = new PojoObjectContainer("sortinfo", sortInfo);
            
            return generateResponse(accepts, new PojoContainerOutputter(accepts, pojoContainer));              
            
        } catch (Exception exc) {
            return generateExceptionResponse(accepts, exc, Status.SORT_INFO_ACCESS_ISSUE, methodName);
        } finally {
            perfObject.stop();
        }
    }
    
    /**
     * Gets the query information.
     * 
     * @param accepts      the accepts mime media type, {@link MediaType}
     * @param workItemType the work item type, {@link WorkItemType}
     * @param viewName     the view name, String
     * @return             {@link Response} response
     */
    public Response getQueryInfo(final MediaType accepts, final WorkItemType workItemType, final String viewName) {
        String methodName = "getQueryInfo";
        PerfObject perfObject = startPerfObject(methodName);
        try {
            verifyViewName(viewName);            

            IWorkListViewProvider workListViewProvider = WorkItemFactory.createWorkListViewProvider();
            QueryInfo queryInfo = workListViewProvider.getQueryInfo(workItemType, viewName, getSecurityProfile());
            PojoContainer pojoContainer = new PojoObjectContainer("queryinfo", queryInfo);
            
            return generateResponse(accepts, new PojoContainerOutputter(accepts, pojoContainer));              
            
        } catch (Exception exc) {
            return generateExceptionResponse(accepts, exc, Status.QUERY_INFO_ACCESS_ISSUE, methodName);
        } finally {
            perfObject.stop();            
        }
    }
    
    /**
     * Gets the current workListView for this view.
     * 
     * @param accepts        the accepts mime media type, {@link MediaType}
     * @param workItemType   the work item type, {@link WorkItemType}
     * @param viewName       the view name, String
     * @param savedSearchId  the saved search id, int
     * @return               {@link Response} response
     */
    public Response getView(final MediaType accepts, final WorkItemType workItemType, final String viewName, final int savedSearchId) {
        String methodName = "getView";
        PerfObject perfObject = startPerfObject(methodName);
        try {
            verifyViewName(viewName);
            
            IWorkListViewProvider workListViewProvider = WorkItemFactory.createWorkListViewProvider();
            WorkListView workListView = workListViewProvider.getView(workItemType, viewName, savedSearchId, getSecurityProfile(), true);
            PojoContainer pojoContainer = new PojoObjectContainer("workListView", workListView);
            
            return generateResponse(accepts, new PojoContainerOutputter(accepts, pojoContainer));              

        } catch (Exception exc) {
            return generateExceptionResponse(accepts, exc, Status.VIEW_ACCESS_ISSUE, methodName);
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Saves the WorkListView after deserializing it from the given content type.
     * <p>
     * Returns the saved view.
     * 
     * @param accepts           the accepts mime media type, {@link MediaType}
     * @param contentType       the content type, {@link MediaType}
     * @param workItemType      the work item type {@link WorkItemType}
     * @param viewName          the view name, String
     * @param workListViewSolr  the view to save as contentType, String
     * @return                  {@link Response} response
     */
    public Response saveView(final MediaType accepts, final MediaType contentType, final WorkItemType workItemType, final String viewName, final String workListViewSolr) {
        String methodName = "saveView";
        PerfObject perfObject = startPerfObject(methodName);
        try {
            verifyViewName(viewName);            
            
            IWorkListViewProvider workListViewProvider = WorkItemFactory.createWorkListViewProvider();
            
            final Serializer serializer = Serializer.get(contentType);
            // The body is parsed with the serializer for the request content type. The result is
            // then cast to WorkListView.
            WorkListView workListView = (WorkListView) serializer.deserialize(workListViewSolr, WorkListView.obtainClassInfo());
            ISecurityProfile securityProfile = getSecurityProfile();
            
            // Verification runs after deserialization and before saving, so a view that fails it
            // is never passed to the provider.
            verify(WorkListViewVerifier.class, methodName, InstantiationInfo.create(workListView, workItemType, securityProfile, ISecurityProfile.class));

            workListViewProvider.saveView(workItemType, viewName, securityProfile, workListView);
            
            // The response holds the same view object that was handed to saveView.
            PojoContainer pojoContainer = new PojoObjectContainer("workListView", workListView);
            
            return generateResponse(accepts, new PojoContainerOutputter(accepts, pojoContainer));              

        } catch (Exception exc) {
            return generateExceptionResponse(accepts, exc, Status.VIEW_ACCESS_ISSUE, methodName);
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Deletes the WorkListView associated with the saved search id.
     * <p>
     * Returns the remaining saved searches.
     * 
     * @param accepts        the accepts mime media type, {@link MediaType}
     * @param workItemType   the work item type, {@link WorkItemType}
     * @param viewName       the view name, String
     * @param savedSearchId  the saved search id, int
     * @return               {@link Response} response
     */
    public Response deleteView(final MediaType accepts, final WorkItemType workItemType, final String viewName, final int savedSearchId) {
        String methodName = "deleteView";
        PerfObject perfObject = startPerfObject(methodName);
        try {
            verifyViewName(viewName);
            
            IWorkListViewProvider workListViewProvider = WorkItemFactory.createWorkListViewProvider();
            
            // The deletion is done before the remaining searches are read. If that read fails, the
            // delete has already happened.
            workListViewProvider.deleteView(workItemType, viewName, savedSearchId, getSecurityProfile());            
            
            // This call keeps its own timer and its own error handling. A failure while listing
            // comes back as SAVED_SEARCHES_ACCESS_ISSUE, not VIEW_ACCESS_ISSUE, and the view name
            // is verified a second time.
            return getSavedSearches(accepts, workItemType, viewName);
            
        } catch (Exception exc) {
            return generateExceptionResponse(accepts, exc, Status.VIEW_ACCESS_ISSUE, methodName);
        } finally {
            perfObject.stop();
        }
    }
    
    /**
     * Gets the operator information.
     * 
     * @param accepts       the accepts mime media type, {@link MediaType}
     * @param workItemType  the work item type, {@link WorkItemType}
     * @return              {@link Response} response
     */
    public Response getOperators(final MediaType accepts, final WorkItemType workItemType) {
        String methodName = "getOperators";
        PerfObject perfObject = startPerfObject(methodName);
        try {            
            // No view name is involved, so no view name verification is done for operators.
            Operators operators = Operators.create(workItemType);            
            PojoContainer pojoContainer = new PojoObjectContainer("operatorinfo", operators);
            
            return generateResponse(accepts, new PojoContainerOutputter(accepts, pojoContainer));              
            
        } catch (Exception exc) {
            // Failures here are reported with the view access status, because no operator-specific
            // status is used.
            return generateExceptionResponse(accepts, exc, Status.VIEW_ACCESS_ISSUE, methodName);
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Queries the worklist items.
     * <p>
     * The query is described with the serialized workListViewSolr, within the context of the calling user's security profile.
     * 
     * @param accepts           the accepts mime media type, {@link MediaType}
     * @param contentType       the content type, {@link MediaType}
     * @param workItemType      the work item type, {@link WorkItemType}
     * @param viewName          the view name, String
     * @param workListViewSolr  the view serialized as contentType, String
     * @return                  {@link Response} response
     */
    public Response query(final MediaType accepts, final MediaType contentType, final WorkItemType workItemType, final String viewName, final String workListViewSolr) {
        String methodName = "query";
        PerfObject perfObject = startPerfObject(methodName);
        try {        
            verifyViewName(viewName);
            
            final Serializer serializer = Serializer.get(contentType);            
            WorkListView workListViewDeserial = (WorkListView) serializer.deserialize(workListViewSolr, WorkListView.obtainClassInfo());
            ISecurityProfile securityProfile = getSecurityProfile();
            
            // The same verifier as saveView runs here, so a view that could not be saved cannot be
            // queried either.
            verify(WorkListViewVerifier.class, methodName, InstantiationInfo.create(workListViewDeserial, workItemType, securityProfile, ISecurityProfile.class));
            
            // The provider receives the accepts type along with the view and the profile, so the
            // search is scoped to the calling user.
            IWorkListSearchProvider workListSearchProvider = SearchIndexFactory.get().createWorkListSearchProvider(accepts, workItemType, workListViewDeserial, securityProfile);
            IQueryResults iQueryResults = workListSearchProvider.search();
            
            // The outputter class is found through the setting key, and
            // WorkListSearchResultsOutputter's name is supplied as the fallback. The result is
            // cast to StandardOutputter, so any configured class must extend it or the request
            // ends as QUERY_ISSUE. The argument array must match that class's constructor in
            // order. IQueryResults.class gives the declared type of the results argument.
            StandardOutputter standardOutputter = (StandardOutputter) GenericFactory.create("application.worklist.searchresultsOutputter",
                    WorkListSearchResultsOutputter.class.getName(),
                    new Object[] { accepts, iQueryResults, IQueryResults.class, workListViewDeserial });
            
            return generateResponse(accepts, standardOutputter);
                        
        } catch (Exception exc) {
            return generateExceptionResponse(accepts, exc, Status.QUERY_ISSUE, methodName);
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Gets the saved searches.
     * 
     * @param accepts       the accepts mime media type, {@link MediaType}
     * @param workItemType  the work item type, {@link WorkItemType}
     * @param viewName      the view name, String
     * @return              {@link Response} response
     */
    public Response getSavedSearches(final MediaType accepts, final WorkItemType workItemType, final String viewName) {
        String methodName = "getSavedSearches";
        PerfObject perfObject = startPerfObject(methodName);
        try {
            verifyViewName(viewName);
            
            ISecurityProfile securityProfile = getSecurityProfile();
            IWorkListViewProvider workListProvider = WorkItemFactory.createWorkListViewProvider();       
            
            // Saved searches are looked up per type, view and security profile, so each user sees
            // only the searches the profile allows.
            List<SavedSearch> savedSearches = workListProvider.getSavedSearches(workItemType, viewName, securityProfile);
            PojoContainer pojoContainer = new PojoCollectionContainer("savedSearches", SavedSearch.class, savedSearches);
            
            return generateResponse(accepts, new PojoContainerOutputter(accepts, pojoContainer));              

        } catch (Exception exc) {
            return generateExceptionResponse(accepts, exc, Status.SAVED_SEARCHES_ACCESS_ISSUE, methodName);
        } finally {
            perfObject.stop();
        }
    }    
}
