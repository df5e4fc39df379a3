package com.quatator.workitem.impl;

import com.quatator.resource.AggregatedXMLResourceProvider;
import com.quatator.resource.ResourceType;

/**
 * 
 * Aggregated XML resource provider for the work item status resources.
 * 
 * 
 * @see com.quatator.resource.AggregatedXMLResourceProvider
 */
public class WorkItemStatusResourceProvider extends AggregatedXMLResourceProvider {
	
    /**
     * Default constructor
     * 
     */
	public WorkItemStatusResourceProvider() {
		// Binds this provider to WORK_ITEM_STATUS, the type the status manager looks up and casts
		// to this class.
		super(ResourceType.WORK_ITEM_STATUS);
	}
}
