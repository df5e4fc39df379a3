package com.quatator.dynamiclists;

import com.quatator.factory.GenericFactory;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.resource.ResourceException;
import com.quatator.shared.APException;

import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * DynamicListTemplate loads an individual dynamic list definition. Does parsing of XML node to ensure key values are found. Has everything needed to
 * generate an OptionList.
 * 
 *
 */
public final class DynamicListTemplate {
	private final String id;
	private final String title;
	private final String returnValueId;
	private final String groupId;
	private final DynamicListField[] fieldList;
    private final String listBuilderClassName;
    /**
     * One builder instance is shared by every template that names no builder class. It must
     * therefore hold no per-call state, and DynamicBaseListBuilder has no instance fields.
     */
    private static final IDynamicListBuilder DEFAULT_LIST_BUILDER = new DynamicBaseListBuilder();
    	
    /**
     * Construct a new DynamicListTemplate
     * @param dynamicListTemplate the JDom element representing the dynamicListTemplate being defined.
     * @throws ResourceException for missing or invalid template content.
     */
    public DynamicListTemplate(final Element dynamicListTemplate) throws ResourceException {

    	id = dynamicListTemplate.getAttributeValue("id");		
		// The id is required, but title may be null.
		if(id == null) {
			throw new ResourceException("Required 'id' attribute missing");
		}
	
        title = dynamicListTemplate.getAttributeValue("title");
        
        final Element groupdIdElement = dynamicListTemplate.getChild("groupId");
		if (groupdIdElement == null) { 
			throw new ResourceException("Required groupId child element is missing for dynamic list template with id: '" + id + "'");
		} 
        // The text is trimmed. An empty element yields "" rather than an error.
        groupId = groupdIdElement.getTextTrim();

        final Element returnValueIdElement = dynamicListTemplate.getChild("returnValueId");
		if (returnValueIdElement == null) { 
			throw new ResourceException("Required returnValueId child element is missing for dynamic list template with id: '" + id + "'");
		} 
        // The value may be the USE_DISPLAY_ITEM keyword rather than an element path.
        returnValueId = returnValueIdElement.getTextTrim();
	
        //Get all the elements that have name field.  This retrieves separate elements that have the same name.
	 	final List<Element> fieldElements = dynamicListTemplate.getChildren("field");
	 	final int numberOfFields = fieldElements.size();
		// At least one field is required, because the display text is built only from fields.
		if (numberOfFields < 1) {
			throw new ResourceException("No elements with name field found for dynamic list template with id: '" + id + "'");
		}
		
		fieldList = new DynamicListField[numberOfFields];
		//Process all the field elements.
		final Iterator<Element> it = fieldElements.iterator();
		// The array is sized from the same list, so the index never exceeds it. The XML order of
		// the fields is the order in which they are concatenated for display.
		for (int ix = 0; it.hasNext(); ix++) {
			final Element fieldElement = it.next();
			fieldList[ix] = new DynamicListField(fieldElement);
		}
		
		final Element listBuilderClassNameElement = dynamicListTemplate.getChild("listBuilderClassName");
		if ( listBuilderClassNameElement != null ) {
			listBuilderClassName = listBuilderClassNameElement.getTextTrim();
		} else {
			// Null means the shared default builder is used.
			listBuilderClassName = null;
		}
    }

    /**
	 * Gets an array of data elements which need to be populated in the 
	 * option list.
	 * @return the field list.
	 */
	public DynamicListField[] getFieldList() {
		return fieldList;
	}
	
	/**
	 * Gets the id of the group currently being processed into list.
	 * @return the id value.
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * Gets the id of the template.
	 * @return the id of the template.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Gets the title of the template.
	 * @return the title of the template.
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Gets the id of the return value.
	 * @return the id of the return value.
	 */
	public String getReturnValueId() {
		return returnValueId;
	}
	
	/**
	 * Returns a reference to the list builder.  If the list builder class name was not 
	 * set up, simply return a reference to the default base list builder.
	 * @return an instance of IDynamicListBuilder.
	 * @throws APException for any errors during instantiation.
	 */
	public IDynamicListBuilder getListBuilder () throws APException { 
		// When no class name is configured, the shared default builder is returned.
		if ( BaseValidator.checkIsEmpty(listBuilderClassName) ) {
			return DEFAULT_LIST_BUILDER;
		}
		// A new instance is created on each call. The configured class must implement
		// IDynamicListBuilder, or the cast fails.
		return (IDynamicListBuilder)GenericFactory.create(listBuilderClassName);
	}
}
