package com.quatator.pdf.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Use in a checkbox group use case that passes a field value and maps it to a checkbox field
 * on the PDF form.
 *
 */
public class CheckBoxGroup extends FormField implements Serializable {
    
	private static final long serialVersionUID = 7606702255165014927L;

	public CheckBoxGroup(String eLabel) {
		super(eLabel);
	}

	/**
	 * Kept in insertion order with duplicates allowed. getCheckBoxes returns this live list, so
	 * callers can change it directly.
	 */
	private List<CheckBox> checkBoxes = new ArrayList<CheckBox>();

    public List<CheckBox> getCheckBoxes() {
        return checkBoxes;
    }

    /**
     * Add a map between the checkbox label (selected on TRUE) and the on value of the
     * field.
     * 
     * @param checkBox Checkbox definition with on (true) value
     */
    public void addCheckBox(CheckBox checkBox) {
        this.checkBoxes.add(checkBox);
    }
}
