/*
 * Builds the form field objects of a fieldset from XML metadata. createElementObject switches on
 * the type determined for each field element, creates the matching HTML element, runs the shared
 * initializeElement and then, for some types, a type-specific initializer that copies extra
 * attributes from the XML. Types not listed fall through to the base class. The constructor sets
 * the template from the FIELDSET key.
 */
package com.quatator.pagebuilder;

import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.CheckboxElement;
import com.quatator.html.elements.FileElement;
import com.quatator.html.elements.FilterListElement;
import com.quatator.html.elements.HiddenElement;
import com.quatator.html.elements.IHTMLConstants;
import com.quatator.html.elements.LinkElement;
import com.quatator.html.elements.MessageElement;
import com.quatator.html.elements.MultiSelectElement;
import com.quatator.html.elements.RadioElement;
import com.quatator.html.elements.SelectListElement;
import com.quatator.html.elements.TextAreaElement;
import com.quatator.logging.LoggingManager;

import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * Represent the meta data of a page-element and create the proper element based on type attribute
 * of each meta data
 * 
 */
public class FieldsetPageElement extends BasePageElement {

  /**
   * Named after the package; here it only traces, at finest level, which field type is being
   * built.
   */
  private static final Logger LOGGER = LoggingManager.getLogger( FieldsetPageElement.class.getPackage().getName() );

  public FieldsetPageElement( final Element pageElementMetaData, Page owningPage ) {
    super( pageElementMetaData, owningPage );
    templateName = getTemplateName( "FIELDSET" );
  }

  @Override
  protected BaseElement createElementObject( Element fieldElement ) {
    switch ( determinePageElementType( fieldElement ) ) {

      case IHTMLConstants.RADIO: {
        LOGGER.finest( "processing a RADIO fieldElement" );
        final RadioElement radioElement = new RadioElement();
        initializeElement( radioElement, fieldElement );
        initializeRadioElement( radioElement, fieldElement );
        return radioElement;
      }
      case IHTMLConstants.TEXTAREA: {
        LOGGER.finest( "processing a TEXTAREA fieldElement" );
        final TextAreaElement textAreaElement = new TextAreaElement();
        initializeElement( textAreaElement, fieldElement );
        initializeTextAreaElement( textAreaElement, fieldElement );
        return textAreaElement;
      }
      case IHTMLConstants.CHECKBOX: {
        LOGGER.finest( "processing a CHECKBOX fieldElement" );
        final CheckboxElement checkboxElement = new CheckboxElement();
        initializeElement( checkboxElement, fieldElement );
        initializeCheckboxElement( checkboxElement, fieldElement );
        return checkboxElement;
      }
      // Hidden and file fields need only the shared initialization, with no extra attributes.
      case IHTMLConstants.HIDDEN: {
        LOGGER.finest( "processing a HIDDEN fieldElement" );
        final HiddenElement hiddenElement = new HiddenElement();
        initializeElement( hiddenElement, fieldElement );
        return hiddenElement;
      }
      // Message is the one case that skips initializeElement and relies on
      // initializeMessageElement alone.
      case IHTMLConstants.MESSAGE: {
        LOGGER.finest( "processing a MESSAGE fieldElement" );
        final MessageElement messageElement = new MessageElement();
        initializeMessageElement( messageElement, fieldElement );
        return messageElement;
      }
      case IHTMLConstants.FILE: {
        LOGGER.finest( "processing a FILE fieldElement" );
        final FileElement fileElement = new FileElement();
        initializeElement( fileElement, fieldElement );
        return fileElement;
      }
      case IHTMLConstants.LINK: {
        LOGGER.finest( "processing a LINK fieldElement" );
        final LinkElement linkElement = new LinkElement();
        initializeElement( linkElement, fieldElement );
        initializeLinkElement( linkElement, fieldElement );
        return linkElement;
      }
      case IHTMLConstants.FILTERLIST: {
        LOGGER.finest( "processing a FILTERLIST fieldElement" );
        final FilterListElement filterListElement = new FilterListElement();
        initializeElement( filterListElement, fieldElement );
        initializeFilterListElement( filterListElement, fieldElement );
        return filterListElement;
      }
      // Created as a MultiSelectElement but held as a SelectListElement, so it shares the
      // select-list initializer.
      case IHTMLConstants.MULTISELECTLIST: {
        LOGGER.finest( "processing a MULTI LIST ELEMENT fieldElement" );
        final SelectListElement multiListElement = new MultiSelectElement();
        initializeElement( multiListElement, fieldElement );
        initializeSelectListElement( multiListElement, fieldElement );
        return multiListElement;
      }
      // Any type not handled above, including radio-like types this switch doesn't list, is
      // created by the base page element.
      default: {
        return super.createElementObject( fieldElement );
      }
    }
  }

  /**
   * JDOM returns null for a missing icon attribute, and that null is passed on to setIcon.
   */
  private void initializeLinkElement( LinkElement linkElement, Element fieldElement ) {
    linkElement.setIcon( fieldElement.getAttributeValue( "icon" ) );
  }

  /**
   * The option list is set through the reference tag generated from the field element, not read
   * from a plain attribute.
   */
  private void initializeRadioElement( final RadioElement radioElement, final Element fieldElement ) {
    final String referenceTag = generateReferenceTag( fieldElement );
    radioElement.setOptionListReferenceTag( referenceTag );
  }

  /**
   * Checked and unchecked stored values stay null when their attributes are missing, while the
   * display values fall back to selected and unselected; a field with only checkedValue="Y" gets
   * checked value Y, unchecked value null and display values selected and unselected.
   */
  private void initializeCheckboxElement( final CheckboxElement checkboxElement, final Element fieldElement ) {
    final String checkedValue = fieldElement.getAttributeValue( "checkedValue" );
    checkboxElement.setCheckedValue( checkedValue );
    final String uncheckedValue = fieldElement.getAttributeValue( "uncheckedValue" );
    checkboxElement.setUncheckedValue( uncheckedValue );
    final String checkedDisplayValue =
        fieldElement.getAttributeValue( "checkedDisplayValue", "selected" );
    checkboxElement.setCheckedDisplayValue( checkedDisplayValue );
    final String uncheckedDisplayValue =
        fieldElement.getAttributeValue( "uncheckedDisplayValue", "unselected" );
    checkboxElement.setUncheckedDisplayValue( uncheckedDisplayValue );
  }

  /**
   * Same reference-tag setup as radios, plus the size attribute passed through convertStringValue
   * under the name size; a missing size attribute passes null to that conversion.
   */
  private void initializeFilterListElement( final FilterListElement filterListElement, final Element fieldElement ) {
    final String referenceTag = generateReferenceTag( fieldElement );
    filterListElement.setOptionListReferenceTag( referenceTag );
    final String size = fieldElement.getAttributeValue( "size" );
    filterListElement.setSize( convertStringValue( "size", size ) );
  }
}
