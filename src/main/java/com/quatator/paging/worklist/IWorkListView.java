package com.quatator.paging.worklist;

import com.quatator.workitem.model.WorkItemType;

/**
 * A work list view: its ID, description, SQL, search setting, type and work
 * item type.
 */
public interface IWorkListView {

	/**
	 * Set the WorkListId
	 *
	 * @param workListId
	 */
	void setWorkListId(String workListId);

	/**
	 * Returns the worklist ID for this view.
	 *
	 * @return String
	 */
	String getWorkListId();

	void setDescription(String description);

	String getDescription();

	/**
	 * Sets the worklist SQL for this view.
	 *
	 * @param sql
	 *            String
	 */
	void setWorkListSql(String sql);

	/**
	 * Returns the worklist SQL for this view.
	 *
	 * @return String
	 */
	String getWorkListSql();

	void setSearchEnabled(int searchEnabled);
	
	int getSearchEnabled();

	void setWorkListType(String workListType);

	String getWorkListType();

	void setWorkItemType(WorkItemType workItemType);

	WorkItemType getWorkItemType();

}
