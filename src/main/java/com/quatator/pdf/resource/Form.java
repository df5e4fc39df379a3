package com.quatator.pdf.resource;

import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.utils.text.CoreVariableSubstitutor;
import com.quatator.utils.text.StringUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form artifacts associated with an individual form.
 *
 * Holds the fields, schedules and variables.
 *
 */
public class Form implements Serializable {


    private static final long serialVersionUID = -516732723407020641L;

    /**
     * Line of business
    */
    private String lobCode;

    /**
     * Resource identifier of the form.
     */
    private String formResourceId;

    /**
     * Indicate the variables supported by the form.
     */
    private Map<String, String> variables = new HashMap<>();

    /**
     * All the fields on the form
     */
    private List<FormField> formFields = new ArrayList<>();
    
    /**
     * All the checkbox fields on the form
     */
    private List<CheckBoxGroup> checkBoxGroups = new ArrayList<>();
    
    /**
     * All the table data groups on the form
     */
    private List<FormSchedule> formSchedules = new ArrayList<>();

    /**
     * All the overflow schedule artifacts for the form.
     */
    private Map<String, OverflowSchedule> overflowSchedules = new HashMap<>();

    /**
     * Java class associated with the form
     */
    private String className;

    /**
     * Path of the form resource
     */
    private String resourcePath;

    /**
     * java class used to transform the data collection
     */
    private IAPDataCollectionTransformer transformer;

    /**
     * form filtering criteria
     */
    private FormCriteria formCriteria;

    /**
     * logical form family name
     */
    private String formName;

    /**
     * Only the resource id is required. All lists and maps start empty and are returned live by
     * their getters.
     */
    public Form(String formResourceId) {
        this.formResourceId = formResourceId;
    }

    public String getLobCode() {
        return lobCode;
    }
    public void setLobCode(String lobCode) {
        this.lobCode = lobCode;
    }
    public String getFormResourceId() {
        return formResourceId;
    }
    public void setFormResourceId(String formResourceId) {
        this.formResourceId = formResourceId;
    }
    public Map<String, OverflowSchedule> getOverflowSchedules() {
        return overflowSchedules;
    }
    
    public OverflowSchedule getOverflowSchedule(String name) {
        return this.overflowSchedules.get(name);
    }
    /**
     * The referenced flag is set only from schedules already on this form. The overflow must
     * therefore be added after any schedule targeting it, and a schedule added later does not
     * update the flag. A repeated name replaces the earlier overflow. If schedules exist, a null
     * overflow name throws NullPointerException.
     */
    public void addOverflowSchedule(OverflowSchedule overflow) {
        for(FormSchedule repeat : this.formSchedules){
            if(overflow.getName().equals(repeat.getOverflowScheduleTarget())){
                overflow.setReferencedByRepeat(true);
            }
        }
        
        this.overflowSchedules.put(overflow.getName(), overflow);
    }
    public String getClassName() {
        return className;
    }
    public void setClassName(String className) {
        this.className = className;
    }
    public String getResourcePath() {
        return resourcePath;
    }
    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }
    public List<FormField> getFormFields() {
        return formFields;
    }
    public void addFormField(FormField field) {
        this.formFields.add(field);
    }
    public List<FormSchedule> getFormSchedules() {
        return formSchedules;
    }
    public FormSchedule getFormSchedule(String scheduleName) {
    	// Linear search that returns the first schedule with a matching name, or null. A schedule
    	// with a null name throws NullPointerException here.
    	for(FormSchedule schedule : formSchedules) {
    		if(schedule.getName().equals(scheduleName)) {
    			return schedule;
    		}
    	}
        return null;
    }
    public void addSchedule(FormSchedule formSchedule) {
        this.formSchedules.add(formSchedule);
    }

    public IAPDataCollectionTransformer getTransformer() {
        return transformer;
    }

    public void setTransformer(IAPDataCollectionTransformer transformer) {
        this.transformer = transformer;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    /**
     * Pairs with an empty name or value are dropped. A repeated name replaces the earlier value.
     */
    public void addVariables(String name, String value) {
        if(!StringUtilities.isEmpty(name) &&
                !StringUtilities.isEmpty(value))
            variables.put(name, value);
    }


    public FormCriteria getFormCriteria() {
        return formCriteria;
    }

    public void setFormCriteria(FormCriteria formCriteria) {
        this.formCriteria = formCriteria;
    }

    /**
     * Apply the defined variables to the xpath
     *
     * @param xpath The xpath to perform the substitution on
     * @return Resolved xpath
     */
    public String applyVariables(String xpath) {
        // The xpath is trimmed before substitution. With no variables it comes back trimmed but
        // otherwise unchanged, and null stays null.
        String updatedXpath = xpath;

        if (updatedXpath != null) {
            updatedXpath = updatedXpath.trim();
        }

        CoreVariableSubstitutor substitutor = CoreVariableSubstitutor.getStandardVariableSubstitor();

        if (!variables.isEmpty())
            updatedXpath = substitutor.applyVariableSubstitutions(updatedXpath, variables);

        return updatedXpath;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

	public List<CheckBoxGroup> getCheckBoxGroups() {
		return checkBoxGroups;
	}

	public void addCheckBoxGroup(CheckBoxGroup checkBoxGroup) {
		this.checkBoxGroups.add(checkBoxGroup);
	}

}
