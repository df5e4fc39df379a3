package com.quatator.pdf;

import com.quatator.pdf.resource.CheckBox;
import com.quatator.pdf.resource.CheckBoxGroup;
import com.quatator.utils.text.StringUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * A data model that represents data from a checkBoxGroup.
 * This class need not compensate for arrays.
 * 
 * 
 */
public class CheckBoxGroupValue extends FieldValue
{

	/**
	 * A Map for which the CheckBox as the key and the FieldValue is the value
	 * <p>
	 * Note: The FieldValue can be single value or multi valued
	 */
	private Map<CheckBox, FieldValue> checkBoxMap;

	/**
	 * Get the checkBoxMap.
	 * 
	 * @return the checkBoxMap
	 */
	public Map<CheckBox, FieldValue> getCheckBoxMap()
	{
		return checkBoxMap;
	}

	/**
	 * Construct an object of this class
	 */
	public CheckBoxGroupValue()
	{
		checkBoxMap = new HashMap<CheckBox, FieldValue>();
	}

	/**
	 * Adds the checkBox as the key and the fieldValue as the value to the
	 * checkBoxMap.
	 * 
	 * @param checkBox A CheckBox object0
	 * @param fieldValue A value of the CheckBox
	 */
	public void addCheckBoxMap(CheckBox checkBox, FieldValue fieldValue)
	{
		checkBoxMap.put(checkBox, fieldValue);
	}

	/**
	 * Get the CheckBox that is "turned on" for the group.
	 * 
	 * @param group A CheckBoxGroup object.
	 * @return The CheckBox marked as "checked".
	 */
	public CheckBox getCheckBox(CheckBoxGroup group)
	{
		String theValue = getValue();
		// A missing value is treated as empty, so the equals test below cannot fail on null and
		// can match a box whose true value is empty.
		if (theValue == null)
		{
			theValue = "";
		}

		for (CheckBox box : group.getCheckBoxes())
		{
			// On the first pass, in group order, an exact match on the true value wins, and an
			// empty value matches a box with an empty true value.
			if ((StringUtilities.isEmpty(theValue)
			        && StringUtilities.isEmpty(box.getTrueValue()))
			        || theValue.equals(box.getTrueValue()))
			{
				return box;
			}
		}

		// A value that matched no box falls back to the first box with an empty true value. If
		// there is none, null is returned.
		for (CheckBox box : group.getCheckBoxes())
		{
			if (StringUtilities.isEmpty(box.getTrueValue()))
			{
				return box;
			}
		}

		return null;
	}

	/**
	 * Gets the detail value stored for the given checkbox.
	 * 
	 * @param checkBox The checkbox whose detail is requested.
	 * @return The detail value, or null if none was stored.
	 */
	public FieldValue getCheckBoxDetail(CheckBox checkBox)
	{
		return checkBoxMap.get(checkBox);
	}
}
