package com.quatator.html.elements;

import com.quatator.locale.ResourceBundleName;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;
import com.quatator.resource.ResourceEntityKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * The CorrectionElement class represents the correction associated with an
 * element. A correction is basically a 'fix' that can be made that converts
 * 'bad' data to 'good' data.
 */
public class CorrectionElement implements IResourceBundleInfoProvider {

	/**
	 * String used to represent a &lt;correction&gt; tag when read from the raw
	 * xml.
	 */
	public static final String CORRECTION_TAG = "correction";

	/**
	 * String used to represent a <code>type</code> tag when read from the raw
	 * xml.
	 */
	public static final String TYPE_TAG = "type";

	/**
	 * String used to represent a <code>source</code> tag when read from the raw
	 * xml.
	 */
	public static final String SOURCE_TAG = "source";

	// -----------------------------------------------------------------------
	// Correction Types
	// -----------------------------------------------------------------------

	/**
	 * Correction Type: use substitute
	 * <p/>
	 * This correction type will replace the marked data with the data found in
	 * the substitute portion. This correction can be configured to take effect
	 * when the data is either missing or incorrect such as not being a valid
	 * date.
	 */
	public static final String USE_SUBSTITUTE = "useSubstitute";

	/**
	 * Type literal compared against the type attribute read in the constructor.
	 */
	public static final String FIND_CLOSEST = "findClosest";

	public static final String BEST_MATCH = "bestMatch";

	/**
	 * Correction Type: delete
	 * <p/>
	 * This correction type will remove the data from the user. This correct is
	 * usually applied when a 'non-value' is present as data such as '0' when a
	 * zip code is required.
	 */
	public static final String DELETE_FIELD = "delete";

	/**
	 * Correction Type: phone
	 * <p/>
	 * This correction type will try and messaging the data into a phone format
	 * by stripping unnecessary characters from the marked phone numbers.
	 */
	public static final String PHONE_NUMBER = "phone";

	/**
	 * Correction Type: max Length
	 * <p/>
	 * This correction will trim the data down to the maximum length specified
	 * in the validation section of a field.
	 */
	public static final String MAX_LENGTH = "maxLength";

	/**
	 * Correction Type: Custom
	 * <p/>
	 * This correction allows an application to supply its own correction logic
	 * through a class named in the <code>className</code> attribute.
	 */
	public static final String CUSTOM = "custom";

	// -----------------------------------------------------------------------
	// Condition Types
	// -----------------------------------------------------------------------
	/**
	 * String used to represent a <code>condition</code> tag when read from the
	 * raw xml
	 */
	public static final String CONDITION_NAME_TAG = "condition";

	/**
	 * String used to represent a <code>condition</code> tag with a setting of
	 * 'missing' when read from the raw xml
	 */
	public static final String CONDITION_WHEN_MISSING_TAG = "missing";

	/**
	 * String used to represent a <code>condition</code> tag with a setting of
	 * 'incorrect' when read from the raw xml
	 */
	public static final String CONDITION_WHEN_INCORRECT_TAG = "incorrect";

	/**
	 * 'or' string used to represent a <code>condition</code> tag with a setting
	 * of 'missing' or 'incorrect' when read from the raw xml
	 */
	public static final String CONDITION_WHEN_EITHER_MISSING_OR_INCORRECT_TAG = "missing or incorrect";

	/**
	 * Int constant used to represent a <code>condition</code> tag with a
	 * setting of 'missing' when read from the raw xml
	 */
	public static final int CONDITION_WHEN_MISSING = 1;

	/**
	 * Int constant used to represent a <code>condition</code> tag with a
	 * setting of 'incorrect' when read from the raw xml
	 */
	public static final int CONDITION_WHEN_INCORRECT = 2;

	/**
	 * Int constant used to represent a <code>condition</code> tag with a
	 * setting 'missing' or 'incorrect' when read from the raw xml
	 */
	public static final int CONDITION_WHEN_EITHER_MISSING_OR_INCORRECT = CONDITION_WHEN_MISSING | CONDITION_WHEN_INCORRECT;

	/**
	 * Default int constant used to represent a <code>condition</code> tag that
	 * is specified without the condition attribute.
	 */
	public static final int DEFAULT_CONDITION = CONDITION_WHEN_EITHER_MISSING_OR_INCORRECT;

	/**
	 * String used to represent a message text tag when read from the raw xml.
	 */
	public static final String MESSAGE_TAG = "message";

	/**
	 * Attribute naming the class for a custom correction; its value is exposed through
	 * getDataValueAdjustorClassName.
	 */
	public static final String CLASS_NAME_TAG = "className";

	public static final String CAP = "cap";

	/**
	 * BaseElement this correction was specified for (i.e. the parent)
	 */
	private final BaseElement parent;

	/**
	 * String representing the correction type
	 */
	private final String type;

	/**
	 * String representing the correction source
	 */
	private final String source;

	/**
	 * String representing the actual value of the correction (i.e. could be a
	 * replacement value, etc)
	 */
	private final String value;

	/**
	 * An int flag that identifies the condition for when this correction is
	 * applied
	 */
	private int conditionMask = DEFAULT_CONDITION;

	private final String dataValueAdjustorClassName;

	/**
	 * Kept after construction so the message key can later read the optional id attribute.
	 */
	private final Element correctionElementXML;

	/**
	 * Built from the message attribute. It is marked immutable when that attribute is absent, and
	 * then no resource bundle entry is published for it.
	 */
	private final LocalizedValue message;

	/**
	 * 
	 * @param theParent
	 *            BaseElement with which this CorrectionElement is associated
	 * @param correctionElement
	 *            the XML element of this correction
	 */
	public CorrectionElement(BaseElement theParent, Element correctionElement) {
		super();
		parent = theParent;
		correctionElementXML = correctionElement;
		type = correctionElement.getAttributeValue(TYPE_TAG);
		// Surrounding whitespace in the element text is dropped before it is stored as the
		// correction value.
		value = correctionElement.getTextTrim();
		source = correctionElement.getAttributeValue(SOURCE_TAG);
		dataValueAdjustorClassName = correctionElement.getAttributeValue(CLASS_NAME_TAG);

		// Only "missing" and "incorrect" narrow the mask. An absent attribute, "missing or
		// incorrect" or any other text keeps the default mask of both bits, which is 1 | 2 = 3.
		String conditionValue = correctionElement.getAttributeValue(CONDITION_NAME_TAG);
		if (conditionValue != null) {
			// Lowercased so that "Missing" or "INCORRECT" in the XML still match the lowercase
			// tags.
			conditionValue = conditionValue.toLowerCase();
			if (conditionValue.equals(CONDITION_WHEN_MISSING_TAG)) {
				this.conditionMask = CONDITION_WHEN_MISSING;
			} else if (conditionValue.equals(CONDITION_WHEN_INCORRECT_TAG)) {
				this.conditionMask = CONDITION_WHEN_INCORRECT;
			}
		}

		String messageText = correctionElement.getAttributeValue(MESSAGE_TAG);
		// The second argument is true exactly when no message attribute was given.
		message = new LocalizedValue(messageText, messageText == null);

	}

	/**
	 * @return the XML element associated with this correction
	 */
	public Element getCorrectionXMLElement() {
		return correctionElementXML;
	}

	/**
	 * @return the correction type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the data used to perform the correction with
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @return the value that represents the correction itself - this is used to
	 *         specify things like use substitute
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Retrieves the associated <code>BaseElement</code>.
	 * 
	 * @return <code>BaseElement</code>
	 */
	public BaseElement getParent() {
		return parent;
	}

	public String getDataValueAdjustorClassName() {
		return this.dataValueAdjustorClassName;
	}

	/**
	 * Retrieves the 'condition' under which this correction will be performed.
	 * 
	 * @return an integer that represents a bit mask of the following values:
	 *         <ul>
	 *         <li>{@link #CONDITION_WHEN_EITHER_MISSING_OR_INCORRECT}</li>
	 *         <li>{@link #CONDITION_WHEN_MISSING}</li>
	 *         <li>{@link #CONDITION_WHEN_INCORRECT}</li>
	 *         </ul>
	 */
	public int getConditionMask() {
		return conditionMask;
	}

	/**
	 * With no message attribute the entry key is the null key, so the lookup does not resolve a
	 * bundle entry for this correction.
	 */
	public String getMessage() {
		return message.getLocalizedValue(getMessageEntryKey(), getResourceBundleName());
	}

	/**
	 * Builds a correction element in the shape the constructor reads. The map is applied after the
	 * type, so a "type" entry in the map replaces the type argument. A null map or a null element
	 * value is skipped.
	 */
	public static Element createCompliantJDOMBasedCorrectionElement(String type, Map<String, String> attributes,
																													String elementValue)
	{
		Element correctionEl = new Element(CORRECTION_TAG);
		correctionEl.setAttribute(TYPE_TAG, type);
		if (attributes != null) {
			Iterator<Map.Entry<String, String>> attrIt = attributes.entrySet().iterator();
			while (attrIt.hasNext()) {
				Map.Entry<String, String> attribute = attrIt.next();
				correctionEl.setAttribute(attribute.getKey(), attribute.getValue());
			}
		}
		if (elementValue != null) {
			correctionEl.setText(elementValue);
		}
		return correctionEl;
	}

	/**
	 * Returns at most one entry, and only when a message attribute was supplied; otherwise the
	 * list is empty.
	 */
	@Override
	public List<ResourceBundleEntry> getEntries() {
		// Capacity of one because this list never holds more than the single message entry.
		List<ResourceBundleEntry> entries = new ArrayList<ResourceBundleEntry>(1);
		if (!this.message.isImmutable()) {
			entries.add(new ResourceBundleEntry(getMessageEntryKey(), getMessage(), this));
		}

		return entries;
	}

	@Override
	public ResourceBundleName getResourceBundleName() {
		// Corrections have no bundle of their own; both the name and its key come from the parent
		// element.
		return this.parent.getResourceBundleName();
	}

	@Override
	public ResourceEntityKey getResourceBundleNameKey() {
		return this.parent.getResourceBundleNameKey();
	}

	/**
	 * The key suffix is "cor." plus the id attribute, or the type when no id is set. For example,
	 * a maxLength correction without an id gets "cor.maxLength" under the parent's key.
	 * Corrections of the same type on one parent therefore share a key unless each has an id.
	 */
	private ResourceBundleEntryKey getMessageEntryKey() {
		if (this.message.isImmutable()) {
			return ResourceBundleEntryKey.getNullKey();
		}

		String id = correctionElementXML.getAttributeValue("id");
		if (id == null) {
			id = this.type;
		}

		StringBuilder suffix = new StringBuilder("cor");
		suffix.append('.');
		suffix.append(id);
		return ResourceBundleEntryKey.create(this.parent.getKey(), BaseElement.RB_ENTRY_KEY_BASIS, suffix.toString());
	}
}
