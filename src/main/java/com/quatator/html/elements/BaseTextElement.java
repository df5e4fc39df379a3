package com.quatator.html.elements;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * A base class for types that store text.
 */
public abstract class BaseTextElement extends BaseElement {

    //
    // Convenience strings
    //

    private static final String LENGTH = "length"; //$NON-NLS-1$
    /**
     * -1 (NOT_INITIALIZED) marks an unset length. renderContent omits unset lengths, but
     * renderAlterableAttribute still writes -1.
     */
    private static final String MIN_LENGTH = "minLength"; //$NON-NLS-1$
    private static final String MAX_LENGTH = "maxLength"; //$NON-NLS-1$

    //
    // XML attributes
    //

    /** The value indicating that a min/max length has not been set - integer value */
    public static final int NOT_INITIALIZED = -1;

    /** The maximum length of the input text field */
    protected int maxLength = NOT_INITIALIZED;

    /** The minimum length of the input text field */
    protected int minLength = NOT_INITIALIZED;

    /** The length of the input text field */
    protected int length = NOT_INITIALIZED;

    /**
     * get length
     *
     * @return length
     */
    public int getLength() {
        return this.length;
    }

    /**
     * set Length
     *
     * @param length to set
     */
    public void setLength(final int length) {
        this.length = length;
    }

    /**
     * get MaxLength
     *
     * @return maxLength
     */
    public int getMaxLength() {
        return this.maxLength;
    }

    /**
     * set MaxLength
     *
     * @param maxLength to set
     */
    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * get MinLength
     *
     * @return minLength
     */
    public int getMinLength() {
        return this.minLength;
    }

    /**
     * set MinLength
     *
     * @param minLength to set
     */
    public void setMinLength(final int minLength) {
        this.minLength = minLength;
    }

    /**
     * Returns the value of the variable from the HTML template
     *
     * @param variable
     *            the variable specified to replace in the template
     */
    @Override
    protected String replaceVariableInHtmlTemplate(final String variable) {

        if (variable.equals("@readonly")) {
            if (this.readonly) {
                // Adds both a readonly attribute and a readonly class. The surrounding spaces
                // separate them from the neighboring template text.
                return " readonly='readonly' class='readonly' "; //$NON-NLS-1$
            }
            else {
                return ""; //$NON-NLS-1$
            }
        }

        return super.replaceVariableInHtmlTemplate(variable);
    }

    /**
     * When data entry is secured, the value to show is the mask
     */
    @Override
    protected String getEncodedValueForDisplay() {
        // The mask is shown only when a field security element exists and asks for secured data
        // entry. Otherwise the normal encoded value is used.
        if(this.fieldSecurityElement!=null&&fieldSecurityElement.shouldSecureDataEntry()){
            return this.fieldSecurityElement.getMaskedDisplayValue();
        }
        return super.getEncodedValueForDisplay();
    }

    /**
     * Override for {@link BaseElement#specialHandling()}
     **/
    @Override
    protected void specialHandling() {
        // no-op
    }

    /**
     * Allows subclasses to replace attribute values requiring specific processing before output.
     * @param attribute The attribute to specialty process.
     * @return The updated attribute
     */
    @Override
    protected Attribute renderAlterableAttribute(Attribute attribute) {
        final String attrName = attribute.getName();
        // An existing length attribute is replaced with the current field value, e.g. "-1" if it
        // was never set.
        if (attrName.equals(MAX_LENGTH)) {
            return new Attribute(attrName, Integer.toString(this.maxLength));     //$NON-NLS-1$
        }
        else if (attrName.equals(MIN_LENGTH)) {
            return new Attribute(attrName, Integer.toString(this.minLength));     //$NON-NLS-1$
        }
        else if (attrName.equals(LENGTH)) {
            return new Attribute(attrName, Integer.toString(this.length));     //$NON-NLS-1$
        }
        return super.renderAlterableAttribute(attribute);
    }

    /**
     * Renders a text element with the values for length
     *
     * @param outputElement
     *            the parent element to populate with the length attributes
     */
    @Override
    protected void renderContent(final Element outputElement) {

        // Attributes already on the output element win. Each length is added only when set and not
        // already present.
        if ((this.maxLength != BaseTextElement.NOT_INITIALIZED) && (outputElement.getAttribute(MAX_LENGTH) == null)) {
            outputElement.setAttribute(MAX_LENGTH, Integer.toString(this.maxLength)); //$NON-NLS-1$
        }

        if ((this.minLength != BaseTextElement.NOT_INITIALIZED) && (outputElement.getAttribute(MIN_LENGTH) == null)) {
            outputElement.setAttribute(MIN_LENGTH, Integer.toString(this.minLength));   //$NON-NLS-1$
        }

        if ((this.length != BaseTextElement.NOT_INITIALIZED) && (outputElement.getAttribute(LENGTH) == null)) {
            outputElement.setAttribute(LENGTH, Integer.toString(this.length));   //$NON-NLS-1$
        }

        // The length attributes are placed before the superclass renders its content.
        super.renderContent(outputElement);

    }
}
