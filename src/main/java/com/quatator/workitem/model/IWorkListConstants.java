/*
 * Holds string keys and values for work list requests: the request parameter names, the action
 * names and the view type names.
 */
package com.quatator.workitem.model;

/**
 * This interface declares the constants used by the Work Item
 * 
 * 
 */
public interface IWorkListConstants {
	public static final String WORK_LIST_TYPE = "WorkListType";
	public static final String ACTION = "action";
	public static final String ACTION_GET_ROWS = "GetRows";
	public static final String ACCOUNT_DETAILS_WORK_LIST_TYPE = "AccountItemsView";
	public static final String WORK_ITEMS_LIST_TYPE = "WorkItemsView";
	/**
	 * The default is an alias of WORK_ITEMS_LIST_TYPE, so it follows any change to that value.
	 */
	public static final String DEFAULT_WORK_LIST_TYPE = WORK_ITEMS_LIST_TYPE;
	public static final String ACCOUNTS_WORK_LIST_TYPE = "AccountsView";
	public static final String ACTION_GET_WIP_META_DATA = "GetWIPMetaData";
}
