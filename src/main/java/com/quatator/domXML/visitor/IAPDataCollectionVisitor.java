package com.quatator.domXML.visitor;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;

import org.jdom2.Element;

/**
 * Visits the elements of a data collection's current document, see {@link APDataCollection#accept}.
 */
public interface IAPDataCollectionVisitor {

	/**
	 * Visits one element.
	 *
	 * @param apData the data collection
	 * @param element the element
	 * @param elementPath the element's path without indexes
	 * @param elementSchemaInfo the schema meta information of the path, or null when there is none
	 * @return true to visit the element's children, false to skip them
	 */
	boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo);
}
