package com.quatator.worklist;

import com.quatator.resource.AggregatedXMLResourceProvider;
import com.quatator.resource.ResourceType;

/**
 * The Class WorkListDefinitionResourceProvider 'tunnels' worklist.xml files from the portals into the app server aggregation
 */
public class WorkListDefinitionResourceProvider extends AggregatedXMLResourceProvider {

    /**
     * Instantiates a new work list definition resource provider.
     */
    public WorkListDefinitionResourceProvider() {
        // Ties this provider to the work list definition resource type, which the aggregated XML
        // base class then collects.
        super(ResourceType.WORK_LIST_DEFINITION);
    }

}
