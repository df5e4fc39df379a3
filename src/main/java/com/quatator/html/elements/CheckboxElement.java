package com.quatator.html.elements;

import com.quatator.fieldvalidation.validators.BaseValidator;

/**
 * This class represents the CHECKBOX HTML element
 *
 */
public class CheckboxElement extends BaseTextElement {

    /** Value of the checked value */
    private String checkedValue;

    /** Value of the unchecked value */
    private String uncheckedValue;

    /** Value of the displayed checked value */
    private String checkedDisplayValue;

    /** Value of the displayed unchecked value */
    private String uncheckedDisplayValue;

    /**
     * Constructs a <code>CheckboxElement</code>
     */
    public CheckboxElement() {
        this.templateName = this.getTemplateName("CHECKBOX"); //$NON-NLS-1$
    }

    /**
     * Override for {@link BaseElement#specialHandling()}
     **/
    @Override
    protected void specialHandling() {
        //no-op
    }

    /**
     * Gets the value of the checkbox selection; empty values map to the unchecked value
     *
     * @return The value of the checkbox selection
     */
    @Override
    public String getValue() {

        String checkBoxValue = value;

        // Values that BaseValidator.checkIsEmpty treats as empty map to the unchecked value. Any
        // other value is returned unchanged, even one that is not the checked value.
        if (BaseValidator.checkIsEmpty(value) || value.equals(this.uncheckedValue)) {
            checkBoxValue = this.uncheckedValue;
        }

        return checkBoxValue;

    }

    /**
     * Sets the checked value
     *
     * @param checkedValue
     *            The value of the checkedValue to set
     */
    public void setCheckedValue(String checkedValue) {
        this.checkedValue = checkedValue;
    }

    /**
     * Gets the checkedValue
     *
     * @return The checkedValue
     */
    public String getCheckedValue() {
        return this.checkedValue;
    }

    /**
     * Sets the unchecked value
     *
     * @param uncheckedValue
     *            The value of the uncheckedValue to set
     */
    public void setUncheckedValue(String uncheckedValue) {
        this.uncheckedValue = uncheckedValue;
    }

    /**
     * Gets the uncheckedValue
     *
     * @return The uncheckedValue
     */
    public String getUncheckedValue() {
        return this.uncheckedValue;
    }

    /**
     * Gets the displayed checked value
     * @return checkedDisplayValue
     */
    public String getCheckedDisplayValue() {
        return this.checkedDisplayValue;
    }

    /**
     * Sets the displayed checked value; null falls back to the checked value
     *
     * @param checkedDisplayValue
     *            The checkedDisplayValue to set
     */
    public void setCheckedDisplayValue(String checkedDisplayValue) {
        // The fallback copies checkedValue at call time, so setCheckedValue must come first. Later
        // changes to checkedValue are not followed.
        if(checkedDisplayValue == null) {
            this.checkedDisplayValue = this.checkedValue;
        }
        else {
            this.checkedDisplayValue = checkedDisplayValue;
        }
    }

    /**
     * Gets the displayed unchecked value
     *
     * @return uncheckedDisplayValue
     */
    public String getUncheckedDisplayValue() {
        return this.uncheckedDisplayValue;
    }

    /**
     * Sets the displayed unchecked value; null falls back to the unchecked value
     *
     * @param uncheckedDisplayValue
     *            The uncheckedDisplayValue to set
     */
    public void setUncheckedDisplayValue(String uncheckedDisplayValue) {
        // The fallback copies uncheckedValue at call time, so setUncheckedValue must come first.
        if(uncheckedDisplayValue == null) {
            this.uncheckedDisplayValue = this.uncheckedValue;
        }
        else {
            this.uncheckedDisplayValue = uncheckedDisplayValue;
        }
    }

    /**
     * Returns the value for a variable in the HTML template
     *
     * @param variable
     *            the variable being requested
     * @return The String representing the value of the variable
     */
    @Override
    protected String replaceVariableInHtmlTemplate(String variable) {

        if (variable.equals("@checked")) { //$NON-NLS-1$

            // With no value set, the default value decides, and it must then be non-null or this
            // throws. The raw value is read, not getValue, so an empty value is not mapped to
            // unchecked here.
            if ((this.value != null && this.value.equals(this.checkedValue))
                || (this.value == null && this.getDefaultValue().equals(this.checkedValue))) {
                return "checked"; //$NON-NLS-1$
            }
            else {
                return ""; //$NON-NLS-1$
            }
        }
        else if (variable.equals("@checkedValue")) { //$NON-NLS-1$
            // Returns null when no checked value was set.
            return this.checkedValue;
        }
        else {
            return super.replaceVariableInHtmlTemplate(variable);
        }
    }
}
