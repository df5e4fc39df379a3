package com.quatator.trandef.provider.builtin;

import com.quatator.domXML.Aggregate;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.locale.ResourceBundleName;
import com.quatator.preconditions.PreConditions;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleAssistant;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceType;
import com.quatator.trandef.provider.IModifier;
import com.quatator.utils.text.VariableSubstitutor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * A base class for entities (Renderers/Elements/Connectors/etc.)
 * that can be modified/overridden.
 */
public abstract class PageEntityModifier implements IModifier {
	
	private static final long serialVersionUID = 3692163152385937569L;

	/**
	 * Implements VariableSubstitutor to work with PreConditions.getFieldValue
	 */
	private static final class PreConditionVariableSubstitutor extends VariableSubstitutor {
		
		private final PreConditions preConditions;

		/**
		 * Constructor
		 * @param pcs
		 */
		public PreConditionVariableSubstitutor(PreConditions pcs) {
			preConditions = pcs;
		}

		/**
		 * @see VariableSubstitutor#getTokenValue(String)
		 */
		protected String getTokenValue(String key) {
			// The "" default covers a missing field. Any value that is not a String yields null
			// instead of its text.
			Object value = preConditions.getFieldValue(key, ""); //$NON-NLS-1$
			if (value instanceof String) {
				return value.toString();
			}
			return null;
		}
	}

	/**
	 * Set in one piece by initializeResourceBundleInfo, so the three keys always belong together.
	 */
	private static final class ResourceBundleInfo implements Serializable {
		
		private static final long serialVersionUID = -2237674375342471220L;
		private final ResourceBundleName resourceBundleName;
		private final ResourceEntityKey resourceBundleNameKey;
		private final ResourceBundleEntryKey resourceBundleEntryKey;
		
		private ResourceBundleInfo(final ResourceBundleName resourceBundleName, 
				final ResourceEntityKey resourceBundleNameKey, 
				final ResourceBundleEntryKey resourceBundleEntryKey) {
			this.resourceBundleName = resourceBundleName;
			this.resourceBundleNameKey = resourceBundleNameKey;
			this.resourceBundleEntryKey = resourceBundleEntryKey;
		}
	}

	/**
	 * The DTR property node to alter by this alteration instance.
	 */
	protected final String propertyNameToAlter;
	
	/**
	 * The value used to alter the property defined by the propertyToAlter value.
	 */
	private final String modificationValue;
	
	/**
	 * Stays null unless initializeResourceBundleInfo runs on a localizable modifier. While it is
	 * null, the raw modification value is used and getEntries is empty.
	 */
	private ResourceBundleInfo resourceBundleInfo;

	/**
	 * Constructor
	 * @param propertyNameToAlter
	 * @param modificationValue
	 */
	public PageEntityModifier(String propertyNameToAlter, String modificationValue) {
		this.propertyNameToAlter = propertyNameToAlter;
		this.modificationValue = modificationValue;
	}

	/**
	 * Determines that given property name can be altered/overridden by this class.
	 * @param propertyName
	 * @return <code>true</code> if the given property name can be altered
	 */
	public static boolean propertyIsAlterable(final String propertyName) {

		// Only field and page element properties count here, while create also accepts sub-field,
		// connector, sub-connector and page properties.
		if (FieldElementModifier.isSupportedPropertyName(propertyName)) {
			return true;
		}
		if (PageElementModifier.isSupportedPropertyName(propertyName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * @param propertyList
	 * @param propertyName
	 * @return <code>true</code> if the property name is contained in the property list
	 */
	protected static boolean isPropertyInList (String [] propertyList, String propertyName){
		
		// A null propertyName matches nothing. A null entry in propertyList would throw.
		for (int ix = 0; ix < propertyList.length; ix++){
			if (propertyList[ix].equals(propertyName)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates a specialized PageEntityModifier which will alter the target page entity as
	 * specified by the propertyNameToAlter value.
	 * @param propertyAggregate
	 * @return an implementation of PageEntityModifier
	 */
	public static PageEntityModifier create(Aggregate propertyAggregate) {
		Element jdomElement = propertyAggregate.getElement();
		String propertyName = jdomElement.getAttributeValue("name"); //$NON-NLS-1$
		
		// First match wins, so a name listed by two modifiers goes to the one checked earlier.
		if ( FieldElementModifier.isSupportedPropertyName(propertyName)) {
			String modificationValue = jdomElement.getTextTrim();
			return new FieldElementModifier(propertyName, modificationValue);
		}
		
		if ( PageElementModifier.isSupportedPropertyName(propertyName)) {
			String modificationValue = jdomElement.getTextTrim();
			return new PageElementModifier(propertyName, modificationValue, jdomElement);
		}
		
		if (SubFieldElementModifier.isSupportedPropertyName(propertyName)) {
			// The configuration must hold a child named after the property, e.g. <validation> for
			// "validation". Without it getChild returns null and the constructor's clone throws.
			Element subFieldElement = jdomElement.getChild(propertyName);
			return new SubFieldElementModifier(propertyName, subFieldElement);
		}
		
		if (ConnectorModifier.isSupportedPropertyName(propertyName)) {
			String modificationValue = jdomElement.getTextTrim();
			return new ConnectorModifier(propertyName, modificationValue);
		}

		if (SubConnectorModifier.isSupportedPropertyName(propertyName)) {
			Element subFieldElement = jdomElement.getChild(propertyName);
			return new SubConnectorModifier(propertyName, subFieldElement);
		}
		
		if (PageModifier.isSupportedPropertyName(propertyName)){
			String modificationValue = jdomElement.getTextTrim();
			return new PageModifier(propertyName, modificationValue);
		}
		throw new IllegalArgumentException("Property name: '" + propertyName + "' is not alterable. Not a recognized DTR property.");//$NON-NLS-1$  //$NON-NLS-2$
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Modifier property: '" + propertyNameToAlter + "', modification value: '" + modificationValue + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLocalizable() {
		return false;
	}
	
	/**
	 * Returns the modification value associated to this modifier, localized when resource bundle
	 * information has been initialized.
	 *
	 * @param preConditions PreConditions supplying the values of substitution variables; may be <code>null</code>
	 * @return normalized modification value
	 */
	protected String getNormalizedModificationValue(final PreConditions preConditions) {
		// With bundle info, the raw value is handed to the lookup along with the keys.
		// Localization happens before substitution, so translated text may carry variables too.
		String localizedValue = modificationValue;
		if (resourceBundleInfo != null) {
			localizedValue = LocalizedValue.getLocalizedValue(resourceBundleInfo.resourceBundleEntryKey, 
					resourceBundleInfo.resourceBundleName, modificationValue);
		}
		return getNormalizedValue(preConditions, localizedValue);
	}
	
	/**
	 * Normalizes the given value with a preCondition as a substitution variable.
	 *
	 * @param preConditions PreConditions supplying the values of the variables within the given input value
	 * @param valueToNormalize original value to normalize
	 * @return normalized value
	 */
	protected static String getNormalizedValue(final PreConditions preConditions, final String valueToNormalize) {
		// Null or empty input, or no pre-conditions, is returned unchanged without building a
		// substitutor, so the variables stay in the text.
		if (preConditions == null || BaseValidator.checkIsEmpty(valueToNormalize)) {
			return valueToNormalize;
		}
		final PreConditionVariableSubstitutor variableSubstitutor = new PreConditionVariableSubstitutor(preConditions);
		return variableSubstitutor.normalize(valueToNormalize);
	}
	
	/**
	 * Clones element and normalizes value.
	 *
	 * @param preConditions preCondition's to use
	 * @param element element to clone
	 * @return clone element with normalized value
	 */
	protected static Element cloneAndNormalizeElement(final PreConditions preConditions, final Element element) {
		// Works on a copy so the stored element, reused on every alter call, keeps its variables.
		// Only this element's own text and attributes are normalized; child elements are copied as
		// they are.
		Element clone = element.clone();
		String value = clone.getText();
		if (!BaseValidator.checkIsEmpty(value)) {
			String replacementValue = PageEntityModifier.getNormalizedValue(preConditions, value);
			// Text is rewritten only when substitution changed it.
			if (!value.equals(replacementValue)) {
				clone.setText(replacementValue);
			}
		}
		List<Attribute> attributes = clone.getAttributes();
		for (Attribute attribute : attributes) {
			value = attribute.getValue();
			if (!BaseValidator.checkIsEmpty(value)) {
				String replacementValue = PageEntityModifier.getNormalizedValue(preConditions, value);
				if (!value.equals(replacementValue)) {
					attribute.setValue(replacementValue);
				}
			}
		}
		return clone;
	}
	
	/**
	 * Initializes the localization information pertaining to localization assistant's.
	 *
	 * @param resource resource
	 * @param id id used as part of a key. Typically, the id of the element this instance is modifying
	 */
	final public void initializeResourceBundleInfo(final Resource resource, final String id) {
		// Non-localizable modifiers keep resourceBundleInfo null, so the getters return null and
		// getEntries returns an empty list.
		if (!isLocalizable()) {
			return;
		}
		final ResourceBundleAssistant rba = ResourceBundleAssistant.getInstance();
		final ResourceEntityKey resourceBundleNameKey = rba.createResourceBundleNameKey(ResourceType.DTR_BEHAVIOR, resource.getKey());
		final ResourceBundleName resourceBundleName = rba.register(resourceBundleNameKey);
		// Keyed by element id and property name, so each modified property of each element gets
		// its own bundle entry.
		final ResourceBundleEntryKey resourceBundleEntryKey = ResourceBundleEntryKey.create(id, this.propertyNameToAlter);
		resourceBundleInfo = new ResourceBundleInfo(resourceBundleName, resourceBundleNameKey, resourceBundleEntryKey);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ResourceBundleName getResourceBundleName() {
		if (resourceBundleInfo != null) {
			return resourceBundleInfo.resourceBundleName;
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ResourceEntityKey getResourceBundleNameKey() {
		if (resourceBundleInfo != null) {
			return resourceBundleInfo.resourceBundleNameKey;
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<ResourceBundleEntry> getEntries() {
		// Holds at most one entry, the localized value of this modifier.
		final List<ResourceBundleEntry> entries = new ArrayList<ResourceBundleEntry>(1);
		if (resourceBundleInfo != null) {
			// Null is passed for preconditions, so no page field values are available while
			// building the entry.
			entries.add(new ResourceBundleEntry(resourceBundleInfo.resourceBundleEntryKey, getNormalizedModificationValue(null), this));
		}
		return entries;
	}
}
