package com.quatator.pdf.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Schedule artifacts for the form overflow. 
 *
 */
public class OverflowSchedule implements Serializable {
    
	private static final long serialVersionUID = -6171421913429181338L;

    /** 
     * Name associated with the repeat 
     */
    private String name;
    
    /** 
     * Resource Identifier in terms of PDF form template 
     */
    private String scheduleResourceId;
    
    /** 
     * Size of the overflow schedule. 
     */
    private int size;
    

    /** 
     * Set if the overflow is a text field overflow 
     */
    private boolean textFieldOverlow = false;
    
    /** 
     * Schedule/table fields        
     */
    private List<FormField> formFields = new ArrayList<FormField>();
    
    /**
     * Checkbox Groups
     */
    private List<CheckBoxGroup> checkBoxGroups = new ArrayList<CheckBoxGroup>();
    
    /** 
     * current page 
     */
    private String currentPageElabel;
    
    /** 
     * total pages 
     */
    private String totalPageElabel;

    /** 
     * overflow indicator label 
     */
    private String overflowIndicatorELabel;


    /** 
     * Flag to indicate a form schedule targets this overflow schedule  
     */
    private boolean referencedByRepeat = false;

    /**
     * Only the resource id is fixed here. Form keys overflows by name and matches the name against
     * schedule targets, so the name must be set before the overflow is added to a form.
     */
    public OverflowSchedule(String scheduleResourceId) {
        this.scheduleResourceId = scheduleResourceId;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScheduleResourceId() {
        return scheduleResourceId;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {

        this.size = size;
    }

    public boolean isTextFieldOverlow() {

        return textFieldOverlow;
    }

    public void setTextFieldOverlow(boolean textFieldOverlow) {
        this.textFieldOverlow = textFieldOverlow;
    }

    /**
     * Return the current page label associated with the form.
     * 
     * @return currentPageElabel String
     */
    public String getCurrentPageElabel() {
        return currentPageElabel;
    }

    public void setCurrentPageElabel(String currentPageElabel) {
        this.currentPageElabel = currentPageElabel;
    }

    /**
     * Get the total pages label for the overflow form.
     * @return totalPageElabel as String
     */
    public String getTotalPageElabel() {
        return totalPageElabel;
    }

    public void setTotalPageElabel(String totalPageElabel) {
        this.totalPageElabel = totalPageElabel;
    }

    /**
     * Return the mark on the main page indicating the overflow exists.
     * 
     * @return overflowIndicatorELabel as String
     */
    public String getOverflowIndicatorELabel() {
        return overflowIndicatorELabel;
    }

    public void setOverflowIndicatorELabel(String overflowIndicatorELabel) {
        this.overflowIndicatorELabel = overflowIndicatorELabel;
    }

    public List<FormField> getFormFields() {
        return formFields;
    }

    /**
     * Fields are kept in insertion order with duplicates allowed. getFormFields returns this live
     * list.
     */
    public void addFormField(FormField field) {
        this.formFields.add(field);
    }

    public List<CheckBoxGroup> getCheckBoxGroups() {
        return checkBoxGroups;
    }

    public void addCheckBoxGroup(CheckBoxGroup checkBoxGroup) {
        this.checkBoxGroups.add(checkBoxGroup);
    }

    /**
     * Whether a form schedule of the form targets this overflow schedule.
     * @return boolean
     */
    public boolean isReferencedByRepeat() {
        return referencedByRepeat;
    }

    /**
     * Form.addOverflowSchedule only ever sets this to true, and only when a schedule already on
     * the form targets this name. It never clears the flag.
     */
    public void setReferencedByRepeat(boolean referencedByRepeat) {
        this.referencedByRepeat = referencedByRepeat;
    }
}
