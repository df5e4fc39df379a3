package com.quatator.workitem.impl;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.resource.SimpleXMLResourceProvider;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * A resource provider for acord to work item map resources.
 *  
 * The simple version reads in the XML Files and creates the JDOM document.
 * 
 *
 */
public class AcordToWorkItemMapResourceProvider extends SimpleXMLResourceProvider 
{
	
	/**
	 * Default Constructor
	 */
	public AcordToWorkItemMapResourceProvider(){
		// The default type is the one AbstractWorkItemManager.transfer loads its maps from.
		this(ResourceType.ACORD_TO_WORKITEM_MAP);
	}
	
	public AcordToWorkItemMapResourceProvider(final ResourceType resourceType){
		
		super(resourceType);
		
	}
	
   
    /**
     * @param valueResource the resource from which to obtain the id.
     * @param resourceDocument the xml resource document.
     * @return The id of the resource as determined by the id attribute from the root node.
     * @throws ResourceException if there is an error reading the resource
     */
    @Override
    protected ResourceEntityKey getKey(final Resource valueResource, final Document resourceDocument) throws ResourceException
    {

        final Element rootElement = resourceDocument.getRootElement();

        // The root id attribute becomes the key transfer looks the map up by, a transaction's
        // mapping id or its id. A missing or empty id stops loading with a ResourceException
        // naming the resource.
        final String id = rootElement.getAttributeValue("id");
         
        if(BaseValidator.checkIsEmpty(id)){
            throw new ResourceException(" The acordtoworkitemmap ==> " + valueResource.getResourceId() + " does not have a valid value " +
                            "for the attribute id.");
        }
          
        return new ResourceEntityKey(id,null);
        
    }
 
	
}
