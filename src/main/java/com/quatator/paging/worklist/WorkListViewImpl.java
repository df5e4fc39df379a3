/*
 * Describes one work list definition: id, description, the SQL behind it, a search flag, a type
 * string and a work item type, each in a field with a plain getter and setter.
 */
package com.quatator.paging.worklist;

import com.quatator.workitem.model.WorkItemType;

public class WorkListViewImpl implements IWorkListView  {

	private String workListId;
	
	private String description;
	
	private String workListSql;
	
	/**
	 * Held as an int; FilterManager.bindParameters maps code list display values to stored values
	 * only when the search flag it is given is 0.
	 */
	private int searchEnabled;
	
	private String workListType;
	
	private WorkItemType workItemType;

	public void setWorkListId(String workListId) {
		this.workListId = workListId;

	}

	public String getWorkListId() {
		return this.workListId;
	}

	public void setDescription(String description) {
		this.description = description;

	}

	public String getDescription() {
		return this.description;
	}

	public void setWorkListSql(String workListSql) {
		this.workListSql = workListSql;

	}

	public String getWorkListSql() {
		return this.workListSql;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Lists only workListId, description and workListSql, each on its own line, for example
		// "workListId ==>42"; the other fields are left out.
		final StringBuffer out = new StringBuffer();
		out.append("workListId ==>" + workListId + "\n" );
		out.append("description ==>" + description + "\n" );
		out.append("workListSql ==>" + workListSql + "\n" );
		return out.toString();
	}


	public int getSearchEnabled() {
		return searchEnabled;
	}

	public void setSearchEnabled(int flag) {
		searchEnabled = flag;
	}
	
	public void setWorkListType(String workListType) {
		this.workListType =workListType;
		
	}
	
	public String getWorkListType() {
		return workListType;
	}
	
	public void setWorkItemType(WorkItemType workItemType) {
		this.workItemType =workItemType;
	}
	
	public WorkItemType getWorkItemType() {
		return workItemType;
	}

}
