package com.quatator.trandef.intrapage;

import com.quatator.utils.AppProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * A field taking part in intra-page DTR processing. It carries the field's
 * value, whether it is hot or an origin field, its relative position and a map
 * of analytics field data.
 */

public class IntraPageDTRField extends IntraPageDTREntity {
	/**
	 * The IS_PENDING key.
	 */
	public static final String IS_PENDING_IPDTR_ATTR_NAME = "isPendingIPDTR"; //$NON-NLS-1$

	/**
	 * The ANALYTICS field value key.
	 */
	public static final String ANALYTICS_FIELD_VALUE_ATTR_NAME = "analyticsFieldValue"; //$NON-NLS-1$

	/**
	 * The value of this field.
	 */
	private String value;

	/**
	 * Whether this field is hot.
	 */
	private final boolean isHot;

	/**
	 * Whether this field is an origin field.
	 */
	private final boolean isOrigin;

	/**
	 * The relative position of this field.
	 */
	private final int relativePosition;

	/**
	 * The map containing the analytics field data.
	 */
	private final Map<String, String> analyticsFieldData = new HashMap<>();

	/**
	 * Construct a new field
	 * <p>
	 * 
	 * @param value           The current value
	 * @param uniqueId        The unique id of this object
	 * @param isHot           Whether a field is hot
	 * @param isOrigin        Whether a field is an origin field.
	 * @param currentInterestLevel   The current interest level, as per
	 *                        {@link com.quatator.trandef.provider.TransactionDefinitionProvider}
	 * @param relativePosition The relative position
	 */
	IntraPageDTRField(String value, String uniqueId, boolean isHot, boolean isOrigin, int currentInterestLevel, int relativePosition) {
		// Only the value can change later; hot, origin and relative position are fixed here.
		super(uniqueId, currentInterestLevel);
		this.value = value;
		this.isHot = isHot;
		this.isOrigin = isOrigin;
		this.relativePosition = relativePosition;
	}

	/**
	 * Whether this field is hot
	 * 
	 * @return Whether this field is hot
	 */
	public boolean isHot() {
		return isHot;
	}

	/**
	 * Whether this field is an origin field.
	 * 
	 * @return Whether this field is an origin field.
	 */
	public boolean isOrigin() {
		return isOrigin;
	}

	/**
	 * Get the current value
	 * 
	 * @return The current value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set the current value.
	 * 
	 * @param value The value to set.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Determine if the field is IPDTR pending
	 * 
	 * @return Is the field pending IPDTR
	 */
	public boolean isPendingIPDTR() {
		String value = getAnalyticsFieldData(IS_PENDING_IPDTR_ATTR_NAME);
		// An absent attribute counts as false, so a field is pending only when the attribute holds
		// a true value.
		return (AppProperties.determineTrueFalseValue(value, false));
	}

	/**
	 * Obtains the analytics field value which may have previously been set.
	 * <p>
	 * If this value is null, then simply return the actual value
	 * 
	 * @return The analytics field value or actual value
	 */
	public String getAnalyticsFieldValue() {
		String value = getAnalyticsFieldData(ANALYTICS_FIELD_VALUE_ATTR_NAME);
		// Only a null entry falls back to the field value, including one stored with
		// setAnalyticsFieldData(name, null); any other stored string is returned instead.
		if (value == null) {
			return getValue();
		}
		return value;
		
	}

	/**
	 * Set an attribute's value
	 * 
	 * @param attrName  The attribute name
	 * @param attrValue The attribute value
	 */
	public void setAnalyticsFieldData(String attrName, String attrValue) {
		// Overwrites any earlier value under the same name; entries are never removed.
		analyticsFieldData.put(attrName, attrValue);
	}

	/**
	 * Get an attribute's value
	 * 
	 * @param attrName The attribute name
	 * 
	 * @return The attribute value
	 */
	public String getAnalyticsFieldData(String attrName) {
		return analyticsFieldData.get(attrName);
	}

	@Override
	public String toString() {
		// Builds on the entity's text, so the output starts with the unique id and interest level.
		StringBuilder stateAsString = new StringBuilder(super.toString());
		stateAsString.append(", isHot="); //$NON-NLS-1$
		stateAsString.append(isHot);
		stateAsString.append(", isOrigin="); //$NON-NLS-1$
		stateAsString.append(isOrigin);
		stateAsString.append(", value="); //$NON-NLS-1$
		stateAsString.append(value);
		stateAsString.append(", relative position="); //$NON-NLS-1$
		stateAsString.append(relativePosition);
		return stateAsString.toString();
	}

	/**
	 * The relative position of this field.
	 * 
	 * @return The relative position
	 */
	public int getRelativePosition() {
		return relativePosition;
	}
}
