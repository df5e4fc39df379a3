package com.quatator.paging.worklist;

/**
 * Provider class for the work items view.
 */
public class WorkItemWorkListProviderImpl extends AbstractWorkListProvider {
    
    /**
     * Work item lists require a view permission and read from the work_item table.
     */
    @Override
    protected boolean isPermissionRequiredForView() {
        return true;
    }
    
    @Override
    protected String getPrimaryTableName() {
        return "work_item";
    }
}
