package com.quatator.workflow;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;

public class WorkflowFactory {
	
	/**
	 * A null key falls back to the "workflow.manager_classname" setting, with
	 * com.quatator.workflow.WorkflowManager as the default class. Only APException is wrapped; a
	 * failed cast propagates unchanged.
	 */
	public static IWorkflowManager create(WorkflowContext context, String classNameReferenceKey) throws WorkflowException {
		try{
			IWorkflowManager workflowMgr = null;
			if (classNameReferenceKey == null){
				workflowMgr = (IWorkflowManager) GenericFactory.create("workflow.manager_classname", "com.quatator.workflow.WorkflowManager");
			} else {
				workflowMgr = (IWorkflowManager) GenericFactory.create(classNameReferenceKey);
			}
			// The context is set before the manager is returned, so callers never receive a
			// manager without one.
			workflowMgr.setContext(context);
			return workflowMgr;
		}catch(APException apException){
			throw new WorkflowException("Unable to create work flow manager class", apException);
		}
	}
}
