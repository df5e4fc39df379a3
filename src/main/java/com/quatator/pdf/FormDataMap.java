package com.quatator.pdf;

import com.quatator.pdf.resource.FormField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds Formdata that needs to fill in the pdf form.
 * Contains fieldData and schedule data.
 *
 */
public class FormDataMap {
	/**
	 * Key is formField and value is actual value of the form field.
	 */
	private Map<FormField, FieldValue> fieldDataMap = new HashMap<FormField, FieldValue>();
	/*
	 * List of schedule.
	 */
	private List<ScheduleDataMap> scheduleDataMap = new ArrayList<ScheduleDataMap>();

	/*
	 * List of Overflow data map in case overflow PFD schedule has field.
	 */
	private List<OverflowDataMap> overflowDataMap = new ArrayList<OverflowDataMap>();

	/**
	 * Returns the live map. Only entries that have a value are added by addFieldData.
	 */
	public Map<FormField, FieldValue> getFieldDataMap() {
		return fieldDataMap;
	}

	public void addFieldData(FormField field, FieldValue fieldValue) {
		// Values without a value are dropped, so every stored entry has a value.
		if(fieldValue.hasValue()){
			fieldDataMap.put(field, fieldValue);
		}
	}

	/**
	 * 
	 * @param scheduleName
	 * @return field values
	 * 
	 * @return Map of values with key as Form field and value can be 
	 * CheckBoxValue value or formField with string value.
	 */
	public Map<FormField, FieldValue> getOverflowFieldDataMap(String scheduleName) {
		// The first overflow whose schedule name matches wins.
		for (OverflowDataMap overflow : overflowDataMap) {
			if (overflow.getOverflowSchedule().getName().equals(scheduleName)) {
				return overflow.getOverflowFieldDataMap();
			}
		}
		// Returns an empty map when nothing matches, rather than null.
		return new HashMap<FormField, FieldValue>();
	}

	public List<ScheduleDataMap> getScheduleDataMap() {
		return scheduleDataMap;
	}

	public void addScheduleDataMap(ScheduleDataMap scheduleDataMap) {
		this.scheduleDataMap.add(scheduleDataMap);
	}

	public List<OverflowDataMap> getOverflowDataMap() {
		return overflowDataMap;
	}

	public void addOverflowDataMap(OverflowDataMap overflowData) {
		this.overflowDataMap.add(overflowData);
	}

}
