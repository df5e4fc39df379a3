package com.quatator.pdf;

import com.quatator.pdf.resource.CheckBoxGroup;
import com.quatator.pdf.resource.FormField;
import com.quatator.pdf.resource.OverflowSchedule;
import com.quatator.utils.text.StringUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains overflow data for a overflows.
 */
public class OverflowDataMap {
	/**
	 * The overflow name is matched by FormDataMap.getOverflowFieldDataMap.
	 */
	private OverflowSchedule overflowSchedule;
	/*
	 * Fields with value. Key . FormField and value is FIeldValue
	 */
	private Map<FormField, FieldValue> overflowFieldDataMap = new HashMap<FormField, FieldValue>();

	public OverflowSchedule getOverflowSchedule() {
		return overflowSchedule;
	}

	public void setOverflowSchedule(OverflowSchedule overflowSchedule) {
		this.overflowSchedule = overflowSchedule;
	}

	public Map<FormField, FieldValue> getOverflowFieldDataMap() {
		return overflowFieldDataMap;
	}

	public void addOverflowFieldDataMap(FormField field,
			FieldValue fieldValue) {
		// Only values that have a value and a non-empty eLabel, or a check box group (whose boxes
		// carry the eLabels), are kept. Adding the same field again replaces its earlier value.
		if (fieldValue.hasValue() && (field instanceof CheckBoxGroup || !StringUtilities.isEmpty(field.geteLabel()))) {
			overflowFieldDataMap.put(
					field, fieldValue);
		}
	}
	


}
