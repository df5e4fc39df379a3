package com.quatator.trandef.provider.builtin;

import com.quatator.connector.model.XArcConnector;
import com.quatator.connector.model.XArcRules;
import com.quatator.preconditions.PreConditions;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.utils.AppProperties;

import org.jdom2.Element;

/**
 * Responsible for altering aspects of a connector property. The connector properties
 * are determined by the ITransactionEntity used to update it's property values. In
 * the case of a CONNECTOR DTR modifier property, the type of the expected property values
 * is XArcConnector and the values are of type XArcRules.
 * 
 * Properties of the connector defined in the DTR via the modifier block are set to 
 * the connector property defined on the ITransactionEntity instance.
 * 
 * If the remove attribute is present on the modifier block , the connector property
 * is removed from the ITransactionEntity based object.
 */
public class SubConnectorModifier extends PageEntityModifier {

	
	private static final long serialVersionUID = 3150493739346586731L;
	
	private static final String[] SUPPORTED_CONNECTOR_ALTERATION_TYPES = {"xarcRules"};//$NON-NLS-1$

	/**
	 * @param propertyName 
	 * @return boolean
	 */
	public static boolean isSupportedPropertyName (String propertyName){
		
		return isPropertyInList(SUPPORTED_CONNECTOR_ALTERATION_TYPES, propertyName);
	}

	/**
	 * Creates an instance.
	 * @param propertyNameToAlter
	 * @param modificationElement
	 */
	public SubConnectorModifier(String propertyNameToAlter, Element modificationElement) {
		// There is no text value; the element holds the change, so toString shows a null
		// modification value.
		super(propertyNameToAlter, null);
		// Copied so that stripping "remove" leaves the caller's configuration element intact. A
		// null element throws here.
		this.modificationElement = modificationElement.clone();
		// Defaults to false when the attribute is absent.
		this.remove = AppProperties.determineTrueFalseValue(this.modificationElement.getAttributeValue("remove"), //$NON-NLS-1$
				false);
		// Stripped so the flag is not carried into the XArcRules built from this element.
		this.modificationElement.removeAttribute("remove"); //$NON-NLS-1$
	}
	
	private final Element modificationElement;
	private final boolean remove;

	/**
	 * @see IModifier#alter(ITransactionEntity, PreConditions)
	 */
	@Override
	public void alter(ITransactionEntity pageEntity, PreConditions preconditions) {

		if (pageEntity instanceof XArcConnector == false) {
			return;
		}
		XArcConnector connector = (XArcConnector) pageEntity;

		if (remove) {

			// Remove the property. A connector property is an XArcRules element,
			// built here to obtain its id.
			//
			XArcRules r = new XArcRules(modificationElement, -1);
			// Removal uses the id of the stored element as configured, before any variable
			// substitution.
			connector.remove(r.getId());

		} else {

			// Normalize the text and attributes of the modification element.
			//
			Element replacementElement = cloneAndNormalizeElement(preconditions, modificationElement);

			// Set the property.
			//
			XArcRules r = new XArcRules(replacementElement, -1);
			// Built from a fresh normalized copy on each call, so the stored element keeps its
			// variables.
			connector.update(r);
		}
	}
}
