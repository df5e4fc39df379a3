package com.quatator.domXML.web;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.visitor.IdAttributeUpdater;
import com.quatator.html.elements.BaseElement;
import com.quatator.pagebuilder.Page;
import com.quatator.trandef.Transaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * 
 * Assigns globally unique identifiers (GUID) to selected entities within an APDataCollection instance. The selected
 * entities are found by passing the designated Transaction instance to the class constructor. This transaction object
 * contains all the pages that will be presented to the user as they enter their form inputs. This transaction also 
 * identifies all BaseElement objects that will be rendered and contain the form data in the form requests and responses 
 * These page elements provide a default value that will be rendered in the form and returned to the server as the 
 * form input.
 * 
 * When this transaction object is supplied all the base elements are scanned. If the base element refers to an id
 * attribute and has "GUID()" defined as the default value, a related entity reference expression is created and saved. When
 * a subsequent call to the visit method is made from the domXML framework, and the entity reference expression related
 * to the call is found in the saved list, then the identifier is permitted to change. Calls to the visit method using
 * entity reference expressions that are not in the list do not modify the identifier, and continue on to process
 * any remaining entities.
 * 
 * 
 */
public class TransactionBasedIdAttributeUpdater extends IdAttributeUpdater {

	/**
	 * Map used to hold element paths which need to have new ids assigned to them.
	 */
	private final Map<String,BaseElement> relatedBaseElements = new HashMap<String,BaseElement>();
	
	
	
	/**
	 * Populate a lookup map with the paths related to entities which need 
	 * to have ids assigned. Converts the elementpath value to remove any 
	 * index values. 
	 * @param tran the transaction with collection of pages and base elements.
	 */
	public TransactionBasedIdAttributeUpdater(final Transaction tran) {
		// A page with no fields is skipped; every field on every page is checked, and only those
		// that pass all three filters below are recorded.
		final Page[] pagesInTransaction = tran.getAllPages();
	    // One FieldId is reused for every field. getAttributeName and getElementPathExpression
	    // take no argument, so they must be called only after this element's parseFieldId.
	    final APDataCollection.FieldId fieldId = new APDataCollection.FieldId();
		for ( int ix = 0; ix < pagesInTransaction.length; ix ++) {
			
			final List<BaseElement> baseElementList = pagesInTransaction[ix].getFields();
			
			// if the list is not empty, look for elements that need updating
			if(baseElementList.size() != 0) {
	    		final Iterator<BaseElement> iter = baseElementList.iterator();
	    		while (iter.hasNext()) {
	        		final BaseElement element = iter.next();
	
	                final String id = element.getId();
	                
	                // Filter out APData paths that are not handled by this processing.
	                if ( fieldId.parseFieldId(id) == null ) {
	                	continue;
	                }
	                
	                // Condition id field to only allow processing of elements using 
	                // the designated id attributes.
	                final String attributeName = fieldId.getAttributeName();
	                // Only the attribute named exactly "id" qualifies; the match is
	                // case-sensitive.
	                if (attributeName == null || !attributeName.equals("id") ) {
	                	continue;
	                }
	                
	                // Add the basic element with a element path that needs processed to the list if 
	                // the default value signals that it is case for processing
	                final String defaultValue = element.getDefaultValue();
	                // The default must be exactly "GUID()", with no trimming or case folding.
	                if ( defaultValue != null && defaultValue.equals("GUID()") ) {
	                	final ElementPathExpression expression = fieldId.getElementPathExpression();
	                	// Index values are removed so one key covers every occurrence of the
	                	// entity. visit compares its elementPath argument to these keys exactly,
	                	// so only paths in this index-free form will match.
	                	final String keyToMap = expression.getExpressionWithOnlyElementHierarchy();
	                	// If two fields give the same key, the later one replaces the earlier.
	                	// Only the presence of the key is used later.
	                	this.relatedBaseElements.put(keyToMap, element);
	                }
	    		
	            }
			}
		}
	}

	/**
	 * Replace the identifier if the element path is found in the list created during construction of 
	 * this visitor instance.
	 * @param apData the data collection object.
	 * @param element the current element being visited.
	 * @param elementPath the element path related to the current element.
	 * @param elementSchemaInfo the schema meta info object for the current element.
	 */
	@Override
    public boolean visit(	final APDataCollection apData,
							final Element element,
							final String elementPath,
							final APDOMMetaInfo elementSchemaInfo ) {

		// Only paths recorded by the constructor reach the base class id update.
		if ( this.relatedBaseElements.containsKey(elementPath) ) {
			return super.visit(apData, element, elementPath, elementSchemaInfo);
		}
		// An unrecorded path keeps its id, and returning true lets the visit carry on to the
		// remaining entities.
		return true;
	}
	
	/**
	 * Update the identifiers related to the elements designated in the Transaction object
	 * where the element entity is the supplied APDataCollection object.
	 * @param apData the data collection object.
	 * @param tran the transaction object that identifies the pages with the base elements
	 */
	public static void updateIdAttributes(final APDataCollection apData, final Transaction tran) {
		// The lookup map is rebuilt from the transaction on every call.
		final TransactionBasedIdAttributeUpdater idAttributeUpdater = new TransactionBasedIdAttributeUpdater(tran);
		apData.accept(idAttributeUpdater);
	}
}
