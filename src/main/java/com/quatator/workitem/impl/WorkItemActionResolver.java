/*
 * Action resolver bound to the "regular" work item type string, which it passes to
 * BasicActionResolver when constructed.
 */
package com.quatator.workitem.impl;

/**
 * Work Item Action Resolver
 */
public class WorkItemActionResolver extends BasicActionResolver{


	private static final String REGULAR_LOB_WORK_ITEM_TYPE = "regular";

	public WorkItemActionResolver() {
		super(REGULAR_LOB_WORK_ITEM_TYPE);
	}

}
