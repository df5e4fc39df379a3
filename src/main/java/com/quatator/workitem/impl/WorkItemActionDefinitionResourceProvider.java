/*
 * Provider for work item action definitions, set up by handing the WORK_ITEM_ACTION_DEFINITION
 * resource type to the aggregated XML provider.
 */
package com.quatator.workitem.impl;

import com.quatator.resource.AggregatedXMLResourceProvider;
import com.quatator.resource.ResourceType;

public class WorkItemActionDefinitionResourceProvider
extends AggregatedXMLResourceProvider {

	public WorkItemActionDefinitionResourceProvider( ) {
		super( ResourceType.WORK_ITEM_ACTION_DEFINITION );
	}

}
