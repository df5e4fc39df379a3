package com.quatator.trandef.workitemassistant;

import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.resource.ResourceType;
import com.quatator.resource.SimpleXMLResourceProvider;
import com.quatator.trandef.searching.WorkItemAssistantSearchProvider;

/**
 * Loads the work item assistants from the resource files for this transactions.
 *
 **/
public class WorkItemAssistantResourceProvider extends SimpleXMLResourceProvider {

    /**
     * Constructor
     */
    public WorkItemAssistantResourceProvider() {
        this(ResourceType.WORK_ITEM_ASSISTANT);
    }

    /**
     * Constructor
     *
     * @param resourceType name of the provider
     */
    public WorkItemAssistantResourceProvider(ResourceType resourceType) {
        super(resourceType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceSearchEntry[] getResourceSearchProviderEntries() {
        return WorkItemAssistantSearchProvider.getResourceSearchProviderEntries();
    }
}
