package com.quatator.servlets.base;

import com.quatator.workitem.model.WorkItemType;

/**
 *         <p>
 *         Title: QuataTor
 *         </p>
 * 
 *         <p>
 *         Description: QuataTor System.
 *         </p>
 * 
 *         <b>Subsystem: Servlets</b> <b>Executed: By dispatcher servlet</b>
 * 
 *         <p>
 *         <b>Purpose: Perform tasks specific to the account work item
 *         command</b>.
 *         </p>
 * 
 */
public class AccountWorkItemCommand extends AbstractWorkItemCommand {

	/**
	 * This binds the shared work item flow to account work items; every Command built by the base
	 * class carries this type.
	 */
	@Override
	protected WorkItemType appliesTo() {
		return WorkItemType.ACCOUNT_WORK_ITEM_TYPE;
	}
}
