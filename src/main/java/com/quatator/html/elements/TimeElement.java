package com.quatator.html.elements;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.pagebuilder.Page;
import com.quatator.utils.AppProperties;
import com.quatator.widgets.SpecialFieldHelperFactory;

import java.util.List;

import org.jdom2.Element;

/**
 * purpose: Provides a text element with specific time formatting
 *
 */
public class TimeElement extends TextElement {

    /**
     * Mutates the passed field XML; in reset mode only the template name is set and the XML is
     * left as it was.
     */
    public TimeElement(final Element fieldElement, final Page owningPage) {
        // set template name
        templateName = getTemplateName("TIME");
        if (owningPage.isInResetMode()) {
            return;
        }
        final AppProperties props = AppProperties.getAppProperties();
        // set the maxLength from the configured time maxLength
        fieldElement.setAttribute("maxLength", props.getStringProperty(
                "time.maxLength", "8"));
        final String fieldId = fieldElement.getAttributeValue("id");
        // we don't want to override the formatting by adding the current view
        // ID if a special field helper is registered for this field
        if (!SpecialFieldHelperFactory.isRegisteredSpecialFieldHelper(fieldId)) {
            fieldElement.setAttribute("viewId", props.getStringProperty(
                    "time.viewId", "commonViews.xml:TimeFormatter"));
        }
        // JDOM's getChildren returns the live child list, so inserting here changes the field
        // element itself.
        final List<Element> children = fieldElement.getChildren();
        Element newChild = createTimeValidationElement(props);
        if (newChild != null) {
            // Both elements are inserted at index 0, so the format mask ends up ahead of the
            // validation element.
            children.add(0, newChild);
        }
        newChild = createTimeFormatMaskElement(props);
        if (newChild != null) {
            children.add(0, newChild);
        }
    }

    /**
     * Generate an XML structure such as this: <validation type="time"></validation>
     * 
     * @param props app properties
     * @return jdom element
     */
    private static Element createTimeValidationElement(final AppProperties props) {
        final String standardTimeValidation = getStandardTimeValidation(props);
        // The validation and the format mask share the time.validation property (default "time");
        // an empty value skips both.
        if (BaseValidator.checkIsEmpty(standardTimeValidation)) {
            return null;
        }
        final Element validationElement = new Element("validation");
        validationElement.setAttribute("type", standardTimeValidation);
        return validationElement;
    }

    /**
     * Generate an XML structure such as this: <formatMask type="time"></formatMask>
     * 
     * @param props app properties
     * @return jdom element
     */
    private static Element createTimeFormatMaskElement(final AppProperties props) {
        final String standardTimeValidation = getStandardTimeValidation(props);
        if (BaseValidator.checkIsEmpty(standardTimeValidation)) {
            return null;
        }
        final Element formatMaskElement = new Element("formatMask");
        formatMaskElement.setAttribute("type", standardTimeValidation);
        return formatMaskElement;
    }

    /**
     * @param props app properties
     * @return time validation string
     */
    private static String getStandardTimeValidation(final AppProperties props) {
        return props.getStringProperty("time.validation", "time");
    }
}
