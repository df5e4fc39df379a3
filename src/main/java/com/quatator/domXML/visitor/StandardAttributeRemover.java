package com.quatator.domXML.visitor;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;

import java.util.ArrayList;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Removes the attributes the application adds to a document for its own bookkeeping: the roster
 * flags <code>saved</code> and <code>action_code</code> (also in their per-page forms
 * <code>saved_&lt;page&gt;</code>, <code>action_code_&lt;page&gt;</code>) and attributes whose names
 * start with an underscore, such as <code>_uid</code>.
 */
public class StandardAttributeRemover implements IAPDataCollectionVisitor {

	/**
	 * Removes the attributes of the element that {@link #removeAttribute(Attribute)} selects.
	 */
	@Override
	public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
		if (element.hasAttributes()) {
			for (Attribute attribute : new ArrayList<Attribute>(element.getAttributes())) {
				if (removeAttribute(attribute)) {
					element.removeAttribute(attribute);
				}
			}
		}
		return true;
	}

	/**
	 * @param attrib the attribute
	 * @return whether the attribute is a bookkeeping attribute to remove
	 */
	protected boolean removeAttribute(Attribute attrib) {
		return isStandardAttribute(attrib.getName());
	}

	/**
	 * @param name an attribute name
	 * @return whether the application adds attributes of this name for its bookkeeping
	 */
	public static boolean isStandardAttribute(String name) {
		return name.startsWith("_") || name.equals("saved") || name.startsWith("saved_")
				|| name.equals("action_code") || name.startsWith("action_code_");
	}
}
