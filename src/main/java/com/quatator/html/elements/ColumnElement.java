package com.quatator.html.elements;

import org.jdom2.Attribute;

/**
 * This class represents the COLUMN HTML element
 *
 */
public class ColumnElement extends BaseElement {

    /** The name of the maximum length attribute */
    private static final String MAX_LENGTH = "maxLength"; //$NON-NLS-1$

    /** The maximum length of the column content */
    private int maxLength = Integer.MAX_VALUE;

    /** The lookup source for the column */
    private String lookupSource;

    /** The field element holding the editable information for this column */
    private BaseElement editableFieldElement;



    /**
     * Constructs a <code>ColumnElement</code>
     */
    public ColumnElement() {
        this.templateName = "COLUMN"; //$NON-NLS-1$
    }

    /**
     * Sets maxLength for the column
     *
     * @param maxLength
     *            the maximum length
     */
    public void setMaxLength(int maxLength) {
        // No range check: zero or negative values are stored and rendered as given.
        this.maxLength = maxLength;
    }

    /**
     * Sets lookupSource for the column
     *
     * @param lookupSource
     *            The lookup source
     */
    public void setLookupSource(String lookupSource) {
        this.lookupSource = lookupSource;
    }

    /**
     * Returns lookupSource for the column
     *
     * @return The lookup source
     */
    public String getLookupSource() {
        return this.lookupSource;
    }

    /**
     * Returns maxLength for the column
     *
     * @return The maximum length
     */
    public int getMaxLength() {
        return this.maxLength;
    }

    /**
     * Returns the value for a variable in a HTML template
     *
     * @param variable
     *            The variable requested
     * @return The string representing the value in a HTML template
     */
    @Override
    protected String replaceVariableInHtmlTemplate(String variable) {
        // The template variable is lowercase "@maxlength", unlike the "maxLength" attribute name.
        if (variable.equals("@maxlength") ) { //$NON-NLS-1$
            // Without setMaxLength this renders "2147483647" (Integer.MAX_VALUE).
            return Integer.toString(maxLength);
        }
        return super.replaceVariableInHtmlTemplate(variable);
    }

    /**
     * Override for {@link BaseElement#specialHandling()}
     */
    @Override
    protected void specialHandling() {
        // no-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Attribute renderAlterableAttribute(final Attribute attribute) {
        String attrName = attribute.getName();
        // A maxLength attribute is always rewritten from the field, so setMaxLength overrides the
        // metadata value. If unset, it becomes "2147483647".
        if (attrName.equals(ColumnElement.MAX_LENGTH)) {
            return new Attribute(attrName, Integer.toString(this.maxLength));
        }
        else {
            return super.renderAlterableAttribute(attribute);
        }
    }

    /**
     * Sets the BaseElement that is to serve as reference for "editable" information.
     * @param elementToReference The BaseElement to which this column element references for editable data
     */
    public void setEditableFieldElement(BaseElement elementToReference) {
        // The element is held by reference. Passing null clears it.
        this.editableFieldElement = elementToReference;
    }

    /**
     * Gets the BaseElement that is to serve as reference for "editable" data.
     * @return The enclosed BaseElement
     */
    public BaseElement getEditableFieldElement() {
        return this.editableFieldElement;
    }

}
