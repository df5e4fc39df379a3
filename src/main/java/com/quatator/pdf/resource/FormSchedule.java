package com.quatator.pdf.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Table schedule artifacts for a form. This class supports the repeat capabilities.
 * 
 *  It is dependent upon formFields to selectively populate the field values for each row.
 *  The schedule fields represent "Row 0" and should contain the index references 
 *  to the collection data source. 
 *
 */
public class FormSchedule implements Serializable {
    
	private static final long serialVersionUID = -6782618627778095802L;

    /** 
     * Schedule name 
     */
    private String name;
    
    /** 
     * Overflow name to direct to overflow artifact.  
     */
    private String overflowScheduleTarget;
    
    /** 
     * Xpath with in the IDataCollection for the collection.
     */
    private String dataSource;
    
    /** 
     * Maps for schedule 
     */
    private List<FormField> formFields = new ArrayList<FormField>();
    
    /**
     * Checkbox Groups
     */
    private List<CheckBoxGroup> checkBoxGroups = new ArrayList<CheckBoxGroup>();

    /** 
     * Contains information for the repeat items.  
     * The absence of the data indicates a fixed schedule.
     */
    private FormRepeat formRepeat;

    /**
     * Return the name associated with the schedule.
     * 
     * @return name 
     */
    public String getName() {
        return name;
    }

    /**
     * Form.getFormSchedule looks schedules up by this name, and a null name makes that lookup
     * throw.
     */
    public void setName(String name) {
        this.name = name;
    }
    
 	/**
 	 * A schedule without a FormRepeat is fixed and reports size 0. Otherwise the repeat supplies
 	 * the row count.
 	 */
 	public int getSize() {
        if( this.formRepeat != null )
            return this.formRepeat.getSize();
        return 0;
   }

    /**
     * Name of the overflow schedule associated with
     * this schedule.
     * @return name
     */
    public String getOverflowScheduleTarget() {
        return overflowScheduleTarget;
    }

    /**
     * Must equal the name of an OverflowSchedule on the same form. It has to be set before that
     * overflow is added to the form, because the referenced flag is computed only at that moment.
     */
    public void setOverflowScheduleTarget(String overflowScheduleTarget) {
        this.overflowScheduleTarget = overflowScheduleTarget;
    }

    public List<FormField> getFormFields() {
        return formFields;
    }

    /**
     * These fields describe row 0 and carry the index references into the data source collection.
     * They are kept in insertion order.
     */
    public void addFormField(FormField field) {
        this.formFields.add(field);
    }

    /**
     * Return the Xpath on the IDataCollection for the collection 
     * @return dataSource
     */
    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public FormRepeat getFormRepeat() {
        return formRepeat;
    }

    public void setFormRepeat(FormRepeat formRepeat) {
        this.formRepeat = formRepeat;
    }

    public List<CheckBoxGroup> getCheckBoxGroups() {
    	return checkBoxGroups;
    }

    public void addCheckBoxGroup(CheckBoxGroup checkBoxGroup) {
    	this.checkBoxGroups.add(checkBoxGroup);
	}

}
