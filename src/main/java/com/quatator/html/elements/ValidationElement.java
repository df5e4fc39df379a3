package com.quatator.html.elements;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.locale.ResourceBundleName;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.utils.AppProperties;
import com.quatator.xml.XMLOutputterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * purpose: The class that captures the definition of a validation element that is associated with a
 * field. This object will get created from the XML definition of a validation element or perhaps
 * from an API type of call.
 * 
 */
public class ValidationElement implements IResourceBundleInfoProvider {

    private final BaseElement   parent;
    private String              type;
    private String              value;
    private LocalizedValue      errorMessage;
    private Element             validationElement;
    private boolean             negationOn    = false;
    private String              id;

    /**
     * Construct using a validation element definition found in the xml document.
     * 
     * @param parent the element associated with this validation element.
     * @param validationElement the xml definition
     */
    public ValidationElement(final BaseElement parent, final Element validationElement) {
        this.parent = parent;
        // Goes through setValidationElement, which can also change the parent's required flag and
        // length settings.
        setValidationElement(validationElement);
    }

    /**
     * Construct using a non-XML defined architecture. The negation will default to false.
     * 
     * @param parent the element associated with this validation element.
     * @param type the type of validation indicated.
     * @param parmValue the value of the validation indicated. For instance for an numericRange, this
     * would be the string representation of the actual range, but for an instance of required, there
     * would be no value at all.
     */
    public ValidationElement(final BaseElement parent, final String type, final String parmValue) {
        // Unlike the XML constructor, this leaves the error message and the XML null and does not
        // adjust the parent.
        this.parent = parent;
        this.type = type;
        this.value = parmValue;

    }

    /**
     * Construct using a non-XML defined architecture.
     * 
     * @param parent the element associated with this validation element.
     * @param type the type of validation indicated.
     * @param parmValue the value of the validation indicated. For instance for an numericRange, this
     * would be the string representation of the actual range, but for an instance of required, there
     * would be no value at all.
     * @param negationOn indicates if this validation is negated or not.
     * @param id the validation id
     */
    public ValidationElement(final BaseElement parent, final String type, final String parmValue,
            final boolean negationOn, final String id) {
        this.parent = parent;
        this.type = type;
        this.value = parmValue;
        this.negationOn = negationOn;
        this.id = id;
    }

    /**
     * Returns the element that is the parent of this element.
     * 
     * @return the element that owns this object.
     */
    public BaseElement getParent() {
        return parent;
    }

    /**
     * Returns the page element of this object's parent.
     * 
     * @return the parent page element for this object.
     */
    public BasePageElement getParentPageElement() {
        return getParent().getParentPageElement();
    }

    /**
     * Returns the page that owns this object's parent.
     * 
     * @return the page object that owns this object's parent.
     */
    public Page getOwningPage() {
        // Requires a parent that has a page element.
        return getParentPageElement().getOwningPage();
    }

    /**
     * The type of validation associated with this object.
     * 
     * @return the type of validation associated.
     */
    public String getType() {
        return type;
    }

    /**
     * The value associated with this type.
     * 
     * @return the value associated with the type.
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the validation element value as a primitive int.
     * 
     * @return the integer representation of the value.
     * @throws IllegalArgumentException if the value can not be converted to a int, this exception is
     * thrown with a reasonable message.
     */
    public int getValueAsInteger() {
        try {
            // A null value also ends in NumberFormatException here and is wrapped like any other.
            return Integer.parseInt(value);
        } catch (final NumberFormatException ex) {
            throw new IllegalArgumentException("Error converting field with string value of '"
                    + value + "' to an"
                    + " int value - check transaction file for correctness. " + toString(), ex);
        }
    }

    /**
     * Returns the validation element value as a primitive double.
     * 
     * @return the double representation of the value.
     * @throws IllegalArgumentException if the value can not be converted to a double, this exception
     * is thrown with a reasonable message.
     */
    public double getValueAsNumeric() {
        try {
            // A null value is passed on as its text form, so it also ends in NumberFormatException
            // and is wrapped like any other.
            return Double.parseDouble(String.valueOf(value));
        } catch (final NumberFormatException ex) {
            throw new IllegalArgumentException("Error converting field with string value of '"
                    + value + "' to a" + " double value - check transaction file for correctness. "
                    + toString(), ex);
        }
    }

    /**
     * Return the current value as a boolean value.
     * 
     * @param defaultValueIfEmpty the value returned when there is no value
     * @return true if the current value is set to a valid true value, else false
     */
    public boolean getValueAsBoolean(final boolean defaultValueIfEmpty) {
        // A null or empty value returns the default before any true/false parsing.
        if (BaseValidator.checkIsEmpty(value)) {
            return defaultValueIfEmpty;
        }

        return AppProperties.determineTrueFalseValue(value, defaultValueIfEmpty);
    }

    /**
     * @return the containing field id.
     */
    public String getFieldId() {
        return getParent().getId();
    }

    /**
     * @return the containing field label, prefixed with the page element legend if there is a page
     * element.
     */
    public String getFieldLabel() {
        final BasePageElement pageElement = getParentPageElement();
        if (pageElement != null) {
            // For example, legend "Driver" and label "Age" give "Driver.Age".
            return getParentPageElement().getLegend() + "."
                    + getParent().getLabel();
        }
        return getParent().getLabel();
    }

    /**
     * Returns the localized error message template associated with this object.
     * 
     * @return the error message template associated with this object, or null if there is none.
     */
    public String getErrorMessageTemplate() {
        // Null only for objects built without XML that have had no template set since.
        if (errorMessage == null) {
            return null;
        }
        return errorMessage.getLocalizedValue(this.getErrorMessageEntryKey(),
                this.getResourceBundleName());
    }

    /**
     * Returns the raw xml that represents this validation element.
     * 
     * @return the element representation of XML for this element.
     */
    public Element getValidationElement() {
        return validationElement;
    }

    /**
     * Set the xml element which contains the definition of this object.
     * 
     * @param validationElement the xml that defines this object.
     */
    public void setValidationElement(final Element validationElement) {
        this.validationElement = validationElement;
        // A type attribute is needed whenever there is a parent, because type.equals is called on
        // it below.
        type = validationElement.getAttributeValue("type");
        // Whitespace is trimmed; an element with no text gives "".
        value = validationElement.getTextTrim();
        final String errorMessageTemplate = validationElement
                .getAttributeValue("message");
        // errorMessage is non-null after this, even when the message attribute is missing.
        errorMessage = new LocalizedValue(errorMessageTemplate);

        // A missing negate attribute means false.
        negationOn = AppProperties.determineTrueFalseValue(validationElement
                .getAttributeValue("negate"), false);
        id = validationElement.getAttributeValue("id");

        // Make some adjustments to the parent element based on
        // the validations expected on the element...
        if (parent != null) {
            if (type.equals("required")) {
                // An empty "required" value means true; a text of "false" clears required.
                parent.setRequired(getValueAsBoolean(true));
            }
            // Length types only affect text elements. On a TextElement, maxLength also sets the
            // size when none is set.
            if (parent instanceof BaseTextElement) {
                final BaseTextElement baseTextElement = (BaseTextElement) parent;
                if (type.equals("maxLength")) {
                    baseTextElement.setMaxLength(BasePageElement.convertStringValue(type, value));
                } else if (type.equals("minLength")) {
                    baseTextElement.setMinLength(BasePageElement.convertStringValue(type, value));
                } else if (type.equals("length")) {
                    baseTextElement.setLength(BasePageElement.convertStringValue(type, value));
                }
            }
        }
    }

    /**
     * Return a dump of this object for debugging and possible use in log messages if needed.
     * 
     * @return the string representation of this object.
     */
    @Override
    public String toString() {
        final StringBuilder myString = new StringBuilder();
        myString.append("ValidationElement dump: ");
        myString.append("id=");
        myString.append(id);

        myString.append(", type='");
        myString.append(type);

        myString.append("', message='");
        myString.append(errorMessage);

        myString.append("', value='");
        myString.append(value);

        myString.append("', negate=");
        myString.append(negationOn);

        myString.append(", raw validation element XML='");
        myString.append(dumpElement(validationElement));

        myString.append("', parent base element field id='");
        myString.append(parent == null ? null : getFieldId());
        myString.append("'");

        return myString.toString();
    }

    /**
     * This method simply dumps the specified element.
     * 
     * @param element the element associated with this validation element.
     * @return the XML text of the element, or null if there is none or it cannot be written.
     */
    private static String dumpElement(final Element element) {
        try {

            if (element == null) {
                return null;
            }
            // Only an initial buffer size; the stream grows as needed.
            final ByteArrayOutputStream xmlOutput = new ByteArrayOutputStream(8196);
            final XMLOutputter xmlOutputter = XMLOutputterFactory.create(null, false);

            xmlOutputter.output(element, xmlOutput);
            xmlOutput.close();
            return xmlOutput.toString();
        } catch (final IOException ioEx) {
            // On a write failure the error is logged and null is returned, so the dump shows null.
            ExceptionLogger.log(ioEx, ValidationElement.class, "dumpElement");
        }

        return null;
    }

    /**
     * Alter the message template to be something else.
     * 
     * @param errorMessage The replacement value of the error message produced when this VE fails
     */
    public void setErrorMessageTemplate(final String errorMessage) {
        // Creates the localized value once; later calls alter the same instance.
        if (this.errorMessage == null) {
            this.errorMessage = new LocalizedValue(errorMessage);
        } else {
            this.errorMessage.alter(errorMessage);
        }
    }

    /**
     * Return if this negation is turned on.
     * 
     * @return the boolean value that is the value of this negation flag ( on or off).
     */
    public boolean isNegationOn() {
        return negationOn;
    }

    /**
     * @return Returns the validation id.
     */
    public String getId() {
        return id;
    }

    /**
     * Set the type of validation which is associated with the element. Note: This is not a
     * validated behavior and it is up to the caller to make sure this is a reasonable value.
     * 
     * @param type
     *        to be associated to the validation element.
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Associated a specific value to the validating element. Note: This is not a
     * validated behavior and it is up to the caller to make sure this is a reasonable value.
     * 
     * @param value
     *        the value to which to associate this validation element with.
     */
    public void setValue(final String value) {
        this.value = value;
    }

    /**
     * Exposed to allow logic to externally change the value of this setting.
     * 
     * @param negationOn
     *        the value to which to set the negation flag of this validation element with.
     * 
     */
    public void setNegationOn(final boolean negationOn) {
        this.negationOn = negationOn;
    }

    @Override
    public List<ResourceBundleEntry> getEntries() {
        final List<ResourceBundleEntry> entries = new ArrayList<ResourceBundleEntry>(1);
        // Immutable messages get no entry, matching the null key returned for them below; there is
        // at most one entry.
        if ((errorMessage != null) && !errorMessage.isImmutable()) {
            entries.add(new ResourceBundleEntry(getErrorMessageEntryKey(),
                    getErrorMessageTemplate(), this));
        }
        return entries;
    }

    @Override
    public final ResourceBundleName getResourceBundleName() {
        // Requires a non-null parent, as does the key method below.
        return parent.getResourceBundleName();
    }

    @Override
    public final ResourceEntityKey getResourceBundleNameKey() {
        return parent.getResourceBundleNameKey();
    }

    private ResourceBundleEntryKey getErrorMessageEntryKey() {
        // Requires a non-null error message.
        if (errorMessage.isImmutable()) {
            return ResourceBundleEntryKey.getNullKey();
        }
        // The suffix is "val." plus the id, or plus the type when there is no id, e.g. "val.v1" or
        // "val.maxLength". Two validations of the same type without ids on one field get the same
        // key.
        final StringBuilder suffix = new StringBuilder("val");
        suffix.append('.');
        if (id != null) {
            suffix.append(id);
        } else {
            suffix.append(type);
        }
        return ResourceBundleEntryKey.create(parent.getKey(), BaseElement.RB_ENTRY_KEY_BASIS,
                suffix.toString());
    }
}
