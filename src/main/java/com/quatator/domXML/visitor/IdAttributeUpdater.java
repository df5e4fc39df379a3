package com.quatator.domXML.visitor;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.RandomGUID;

import org.jdom2.Element;

/**
 * Gives every visited element that has an <code>id</code> attribute a new globally unique identifier.
 * References to the old identifier are not followed.
 */
public class IdAttributeUpdater implements IAPDataCollectionVisitor {

	/**
	 * Replaces the element's id, if it has one, with a new GUID; marks the collection dirty.
	 */
	@Override
	public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
		if (element.getAttribute("id") != null) {
			element.setAttribute("id", RandomGUID.generateGUID());
			apData.setDirtyFlag(true);
		}
		return true;
	}
}
