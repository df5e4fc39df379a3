package com.quatator.html.elements;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.pagebuilder.Page;
import com.quatator.utils.AppProperties;
import com.quatator.widgets.SpecialFieldHelperFactory;

import java.util.List;

import org.jdom2.Element;

/**
 * The DateElement class represents a date field that is 'stamped' out via the
 * TDF.
 * 
 * 
 */
public class DateElement extends TextElement {
	
	/**
	 * In reset mode the field XML is left exactly as given. Otherwise date attributes, a view and
	 * the validation and format mask children are added to it.
	 */
	public DateElement(Element fieldElement, Page owningPage) {

		super();	
		templateName = this.getTemplateName("DATE");
		
		// If we aren't in reset mode, let's mangle the decorations for this
		// element.
		if (!owningPage.isInResetMode()) {
			AppProperties props = AppProperties.getAppProperties();

			// Here we will set some UI attributes
			fieldElement.setAttribute("maxLength", props.getStringProperty("date.maxLength", "10"));
			// Size reads the same property as maxLength, so the input width matches the allowed
			// length, 10 by default.
			fieldElement.setAttribute("size", props.getStringProperty("date.maxLength", "10"));

			// default viewId should apply only if the field is not registered as a special widget.
			String fieldId = fieldElement.getAttributeValue("id");
			// A field registered as a special widget keeps its own view rather than the default
			// date view.
			if (!SpecialFieldHelperFactory.isRegisteredSpecialFieldHelper(fieldId)) {
				fieldElement.setAttribute("viewId", props.getStringProperty("date.viewId",
						"commonViews.xml:DateFormatter"));
			}

			// Add the validation and format mask for the field
			List<Element> children = fieldElement.getChildren();
			// Both children are inserted at index 0 of the live child list. The format mask goes
			// in second, so it ends up first, ahead of the validation and any existing children.
			Element newChild = createDateValidationElement(props);
			if (newChild != null) {
				children.add(0, newChild);
			}
			newChild = createDateFormatMaskElement(props);
			if (newChild != null) {
				children.add(0, newChild);
			}
		}

	}

	private static Element createDateValidationElement(AppProperties props) {

		Element validationElement = null;
		String standardDateValidation = getStandardDateValidation(props);
		if (!BaseValidator.checkIsEmpty(standardDateValidation)) {
			
			validationElement = new Element("validation");	
			validationElement.setAttribute("type", standardDateValidation);
		
		}
		
		return validationElement;
	}

	private static Element createDateFormatMaskElement(AppProperties props) {

		Element formatMaskElement = null;
		String standardDateValidation = getStandardDateValidation(props);
		if (!BaseValidator.checkIsEmpty(standardDateValidation)) {
			
			formatMaskElement = new Element("formatMask");
			formatMaskElement.setAttribute("type", standardDateValidation);
		
		}
		
		return formatMaskElement;
	}
	
	/**
	 * Defaults to "date". An empty property value suppresses both the validation and the format
	 * mask child.
	 */
	private static String getStandardDateValidation(AppProperties props) {
		return props.getStringProperty("date.validation", "date");
	}

}
