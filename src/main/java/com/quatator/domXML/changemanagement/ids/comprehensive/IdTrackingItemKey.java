package com.quatator.domXML.changemanagement.ids.comprehensive;

import com.quatator.domXML.APDataCollection;

import java.util.Arrays;

/**
 * A field instance (field id and index) together with an id value found for it.
 */
public final class IdTrackingItemKey {

	private final String fieldId;
	private final int[] index;
	private final String dataValue;

	/**
	 * @param fieldId the field
	 * @param index the index of the field instance, or null
	 * @param dataValue the id value
	 */
	public IdTrackingItemKey(APDataCollection.FieldId fieldId, int[] index, String dataValue) {
		this.fieldId = String.valueOf(fieldId.getElementPathExpression())
				+ (fieldId.isAttribute() ? ".@" + fieldId.getAttributeName() : "");
		this.index = index == null ? null : index.clone();
		this.dataValue = dataValue;
	}

	/**
	 * @return the id value
	 */
	public String getDataValue() {
		return dataValue;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof IdTrackingItemKey)) {
			return false;
		}
		IdTrackingItemKey key = (IdTrackingItemKey) other;
		return fieldId.equals(key.fieldId) && Arrays.equals(index, key.index) && dataValue.equals(key.dataValue);
	}

	@Override
	public int hashCode() {
		return (fieldId.hashCode() * 31 + Arrays.hashCode(index)) * 31 + dataValue.hashCode();
	}

	@Override
	public String toString() {
		return fieldId + Arrays.toString(index) + "=" + dataValue;
	}
}
