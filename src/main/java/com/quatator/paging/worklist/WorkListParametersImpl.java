/*
 * Holds the inputs of one paged work list request as plain mutable state: security profile,
 * filter, offset, page size, sort condition, work list type and reference account id. Each setter
 * only stores its argument, with no checks.
 */
package com.quatator.paging.worklist;

import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;

public class WorkListParametersImpl implements IWorkListParameters  {

	private ISecurityProfile securityProfile;

	private Object filter = null;

	/**
	 * Stays 0 until setOffset is called, as pageSize does until setPageSize.
	 */
	private int offSet;

	private int pageSize;

	private Object sortCondition;
	
	private String viewType;
	
	private Id referenceAccountId;

	public ISecurityProfile getSecurityProfile() {
		return securityProfile;
	}

	public void setSecurityProfile(ISecurityProfile securityProfile) {
		this.securityProfile = securityProfile;
	}
	
	public Object getFilter() {
		return this.filter;
	}
	
	public int getOffSet() {
		return this.offSet;
	}

	public int getPageSize() {
		return this.pageSize;
	}

	public Object getSortCondition() {
		return this.sortCondition;
	}

	public void setFilter(Object filter) {
		this.filter = filter;

	}

	public void setOffset(int offSet) {
		this.offSet = offSet;

	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;

	}

	public void setSortCondition(Object condition) {
		sortCondition = condition;
	}

	/**
	 * The work list type is kept in the viewType field, which getWorkListType reads back.
	 */
	public void setWorkListType(String type) {
		viewType = type;

	}

	public String getWorkListType() {
		return viewType;
	}
	public Id getReferenceAccountId() {
		return referenceAccountId;
	}
	public void setReferenceAccountId(Id accountReferenceId) {
		referenceAccountId = accountReferenceId;
	}
}
