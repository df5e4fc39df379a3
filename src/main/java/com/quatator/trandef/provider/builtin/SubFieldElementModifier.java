package com.quatator.trandef.provider.builtin;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.preconditions.PreConditions;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.utils.AppProperties;

import java.util.List;

import org.jdom2.Element;

/**
 * Responsible for altering aspects of a field element property. The field
 * element properties are determined by the 
 * ITransactionEntity instance's field element properties. In the case of a 
 * FIELD_ELEMENT DTR modifier property, the type of the expected property 
 * values is BaseElement.
 * 
 * A field element property node normally has an Element to represent the property 
 * value. The element is the child, named after the given property name, of the
 * aggregate configuration data block.
 * 
 * If the remove attribute is present on the modifier block , the field
 * property line item (as defined in the modifier block) is removed .
 */
public class SubFieldElementModifier extends PageEntityModifier {

	private static final long serialVersionUID = 7474238501712374783L;
	
	/**
	 * Matched exactly here, while alter compares these names ignoring case.
	 */
	private static final String[] SUPPORTED_FIELD_ELEMENT_ALTERATION_TYPES = {"validation", "correction", "formatMask"};//$NON-NLS-1$

	/**
	 * A private copy. alter inserts only clones of it, since an element can belong to one parent
	 * at a time.
	 */
	private final Element modificationElement;

	private final boolean remove;

	/**
	 * Creates a new instance.
	 * @param propertyNameToAlter
	 * @param modificationElement
	 */
	public SubFieldElementModifier(String propertyNameToAlter, Element modificationElement) {
		super(propertyNameToAlter, null);
		this.modificationElement = modificationElement.clone();
		// Defaults to false when the attribute is absent. The attribute is then stripped so it is
		// not copied into the field metadata.
		this.remove = AppProperties.determineTrueFalseValue(this.modificationElement.getAttributeValue("remove"), //$NON-NLS-1$
				false);
		this.modificationElement.removeAttribute("remove"); //$NON-NLS-1$
	}

	/**
	 * @param propertyName 
	 * @return boolean
	 */
	public static boolean isSupportedPropertyName (String propertyName){
		
		return isPropertyInList(SUPPORTED_FIELD_ELEMENT_ALTERATION_TYPES, propertyName);
	}

	/**
	 * @see IModifier#alter(ITransactionEntity, PreConditions)
	 */
	@Override
	public void alter(ITransactionEntity pageEntity, PreConditions preconditions) {

		if (pageEntity instanceof BaseElement == false) {
			return;
		}
		BaseElement baseElement = (BaseElement) pageEntity;
		// getChildren returns a live list, so every change below edits the field's metadata
		// directly.
		List<Element> subFieldElement = baseElement.getMetaFieldElement().getChildren(propertyNameToAlter);

		// special logic for format masks
		if ("formatMask".equalsIgnoreCase(propertyNameToAlter)) {
			// Simply clear previous entries and re-add the one we have.
			subFieldElement.removeAll(subFieldElement);
			// Format masks are cleared first, so at most one remains. With remove set, all masks
			// go regardless of id. The mask is added without variable substitution.
			if (remove == false) {
				subFieldElement.add(modificationElement.clone());
			}

		} else {
			// Block is found by the id assigned to the property element.
			int index = findElementInList(subFieldElement, "id", modificationElement.getAttributeValue("id"));//$NON-NLS-1$  //$NON-NLS-2$

			// If we did not find the element by id, validation elements are
			// next looked up by type.
			if (index == -1 && "validation".equalsIgnoreCase(propertyNameToAlter)) {//$NON-NLS-1$
				index = findElementInList(subFieldElement,"type", modificationElement.getAttributeValue("type")); //$NON-NLS-1$//$NON-NLS-2$
			}
			// Lookup is by id first; validation blocks without a matching id fall back to their
			// type. An empty id or type never matches. With remove set and no match, nothing
			// changes.
			if (remove) {
				if (index != -1) {
					subFieldElement.remove(index);
				}
			} else {
				// Normalize the text and attributes of the modification element.
				//
				Element replacement = cloneAndNormalizeElement(preconditions, modificationElement);
				if (index == -1) {
					// No match appends at the end; a match is replaced in place, keeping its
					// position.
					subFieldElement.add(replacement);
				} else {
					subFieldElement.set(index, replacement);
				}
			}
		}
	}

	/**
	 * Find the element within the list of elements.
	 * @param elementList
	 * @param searchAttributeName
	 * @param searchValue
	 * @return -1 when not found, otherwise zero based index is returned.
	 */
	private int findElementInList(List<Element> elementList, String searchAttributeName, final String searchValue) {
		// A null or empty search value matches nothing, not even elements lacking the attribute.
		if (!BaseValidator.checkIsEmpty(searchValue)) {
			int i = 0;
			for (Element element : elementList) {

				// Match on the value of the search attribute.
				//
				String id = element.getAttributeValue(searchAttributeName);
				// Only the first match is returned; later duplicates stay untouched.
				if (!BaseValidator.checkIsEmpty(id) && searchValue.equals(id)) {
					return i;
				}
				i++;
			}
		}
		return -1;
	}
}
