/*
 * Creates one shared IWorkItemFilteringManager when the class is initialized, by asking
 * GenericFactory with the key "work_item_filtering_manager" and the WorkItemFilteringManager class
 * name. Every get() call returns that same instance.
 */
package com.quatator.worklist.filter;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.solr.manager.SolrManager;

/**
 * Factory class for WorkItemFilteringManager 
 *
 */
public class WorkItemFilteringManagerFactory
{	
	private static final IWorkItemFilteringManager manager = createWorkItemFilteringManager();
		

	private static IWorkItemFilteringManager createWorkItemFilteringManager() 
    {
        IWorkItemFilteringManager workItemFilteringManager = null;
        try
        {
            workItemFilteringManager = (IWorkItemFilteringManager)GenericFactory.create(
                                                                                        "work_item_filtering_manager", 
                                                                                        "com.quatator.worklist.filter.WorkItemFilteringManager");
        }
        catch ( APException e )
        {
        	ExceptionLogger.log(e, SolrManager.class, "createWorkItemFilteringManager");
        	// A static initializer cannot throw the checked APException, so the failure is logged
        	// and rethrown as an unchecked exception. This makes class initialization fail, and
        	// any later use of the class fails too.
        	throw new IllegalStateException("Unable to instantiate instance of WorkItemFilteringManager.", e);
        }
        return workItemFilteringManager;
    }
	
	/**
     * Get the instance of the IWorkItemFilteringManager
     * @return An implementation of IWorkItemFilteringManager.
     */
    public static IWorkItemFilteringManager get() 
    {
        return manager;
    }
    
}
