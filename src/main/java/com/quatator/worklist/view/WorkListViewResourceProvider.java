/*
 * Loads work-list view definitions as XML resources of type WORK_LIST_VIEW_DEFINITION. It keys
 * each one by its root element's viewName attribute and compiles it into a CompiledWorkListView,
 * which callers then fetch by that name.
 */
package com.quatator.worklist.view;

import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.resource.SimpleXMLResourceProvider;
import com.quatator.resource.XMLCompiledResourceEntity;

import org.jdom2.Document;
import org.jdom2.Element;

public class WorkListViewResourceProvider extends SimpleXMLResourceProvider
{
    
    public WorkListViewResourceProvider(){
        super(ResourceType.WORK_LIST_VIEW_DEFINITION);
    }
    
    @Override
    protected String readKey(Document document) {
        Element rootElement = document.getRootElement();
        // JDOM returns null when the root has no viewName attribute.
        return rootElement.getAttributeValue("viewName");
    }
    
    public CompiledWorkListView getWorkListViewResource(String viewName) throws ResourceException {
        // The key holds a single value, the view name, matching what readKey returns. The cast
        // holds because createCompileResourceEntity builds only CompiledWorkListView objects.
        ResourceEntityKey key = ResourceEntityKey.create(new Comparable[] { viewName });
        return (CompiledWorkListView)getCompiledEntity(key);
    }    
    
    @Override
    protected XMLCompiledResourceEntity createCompileResourceEntity(Resource resource, Document resourceContent) throws ResourceException {
        return new CompiledWorkListView(resource, resourceContent);
    }    

}
