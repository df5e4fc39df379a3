/*
 * Contract for a source of work-list view configuration. Each method takes a work item type or a
 * filter, a view id and the caller's security profile. It returns or changes filters, filter
 * options, sort and query information, saved searches and views, and reports failures as
 * APException.
 */
package com.quatator.worklist.view;

import com.quatator.api.worklist.pojo.Filter;
import com.quatator.api.worklist.pojo.FilterOption;
import com.quatator.api.worklist.pojo.QueryInfo;
import com.quatator.api.worklist.pojo.SavedSearch;
import com.quatator.api.worklist.pojo.SortInfo;
import com.quatator.api.worklist.pojo.WorkListView;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.workitem.model.WorkItemType;

import java.util.List;

public interface IWorkListViewProvider {
	public List<Filter> getFilters(WorkItemType workItemType, String viewId, ISecurityProfile securityProfile) throws APException;
	
	/**
	 * Options are looked up from a Filter, such as one returned by getFilters, rather than from a
	 * work item type.
	 */
	public List<FilterOption> getFilterOptions(Filter filter, String viewId, ISecurityProfile securityProfile) throws APException;
	
	public SortInfo getSortInfo(WorkItemType workItemType, String viewId, ISecurityProfile securityProfile) throws APException;
	
	public QueryInfo getQueryInfo(WorkItemType workItemType, String viewId, ISecurityProfile securityProfile) throws APException;
	
	/**
	 * Here and in deleteView a view is addressed by both the view id and a layout id, while
	 * saveView takes only the view id and the WorkListView itself.
	 */
	public WorkListView getView(WorkItemType workItemType, String viewId, int layoutId, ISecurityProfile securityProfile, boolean getDetails) throws APException;
	
	public List<SavedSearch> getSavedSearches(WorkItemType workItemType, String viewId, ISecurityProfile securityProfile) throws APException;
	
	public void saveView(WorkItemType workItemType, String viewId, ISecurityProfile securityProfile, WorkListView workListView) throws APException;
	
	public void deleteView(WorkItemType workItemType, String viewId, int layoutId, ISecurityProfile securityProfile) throws APException;
}
