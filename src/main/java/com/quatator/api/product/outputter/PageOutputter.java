/*
 * Turns a page-builder page into the REST response under results then page: page attributes, then
 * a sections array whose entries each hold a fields array, and for each field its attributes, an
 * optional format object, option-list links and field helpers. renderResults walks the sections
 * and calls renderSection for each one kept, which calls renderField for each field kept;
 * renderField branches on the element's runtime class to choose extra attributes. The page held in
 * the field is read throughout and decides roster behaviour and whether interest-level filtering
 * applies. Sections and fields marked as excluded are dropped only when the page supports IPDTR
 * dynamic content.
 */
package com.quatator.api.product.outputter;

import com.quatator.api.product.ProductResource;
import com.quatator.fieldformatmask.FormatMaskType;
import com.quatator.html.elements.BalloonFieldHelper;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseFieldHelper;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.elements.BaseTextElement;
import com.quatator.html.elements.DateElement;
import com.quatator.html.elements.DatePickerFieldHelper;
import com.quatator.html.elements.FormatMaskElement;
import com.quatator.html.elements.MessageElement;
import com.quatator.html.elements.ScriptFieldHelper;
import com.quatator.html.elements.TextAreaElement;
import com.quatator.html.elements.TextElement;
import com.quatator.html.optionutils.OptionList;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.rest.AtomLink;
import com.quatator.rest.ParameterNames;
import com.quatator.rest.StandardOutputter;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.rest.forwardwriter.IForwardWriter;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MediaType;

public final class PageOutputter extends StandardOutputter {

  /**
   * Attribute name for an element's style class on pages, sections, fields and helpers; at every
   * use a null class is written as an empty string, so the attribute is always present.
   */
  private static final String STYLE_CLASS = "styleClass";
  private final Page page;
  /**
   * Only these four section types are rendered; page content of any other type is skipped with no
   * output and no error.
   */
  private static final Set<String> SUPPORTED_SECTIONS = loadSupportedSections();

  private static Set<String> loadSupportedSections() {
    Set<String> supportedSections = new HashSet<String>();
    supportedSections.add("fieldset");
    supportedSections.add("questionnaire");
    supportedSections.add("tips");
    supportedSections.add("roster");
    return supportedSections;
  }

  public PageOutputter(MediaType mediaType, Page page) {
    super(mediaType);
    this.page = page;
  }

  @Override
  protected void renderResults(IForwardWriter fw, StandardResponseEntity entity)
      throws IOException {
    // page attributes
    fw.writeObjectFieldStart("results");
    fw.writeObjectFieldStart("page");
    fw.startAttributeSequence();
    fw.writeStringField("name", page.getId());
    fw.writeStringField("title", page.getTitle());
    fw.writeStringField("type", page.getType());
    fw.writeStringField(STYLE_CLASS, page.getStyleClass() != null ?
      page.getStyleClass() : "");
    fw.writeStringField("dataSource", page.getDataSource());
    fw.writeBooleanField("hasHotFields", page.containsHotFields());
    fw.writeBooleanField("slowLoader", page.isSlowLoader());
    fw.writeBooleanField("validateTransactionOnDisplay",
        page.shouldValidateTransactionOnDisplay());
    fw.writeBooleanField("supportsIPDTRDynamicContent",
        page.supportsIPDTRDynamicContent());

    fw.endAttributeSequence();

    // sections - content of the page is filtered
    // down to the supported section types here
    fw.writeArrayFieldStart("sections");
    for (BasePageElement section : page.getPageContent()) {
      String sectionType = section.getType();
      // A section is written only if its type is supported and either the page lacks IPDTR dynamic
      // content support or the section's interest level is not INTEREST_LEVEL_EXCLUDE. For
      // example, an excluded tips section is still written on a page without that support, but
      // dropped on a page that has it.
      if ((SUPPORTED_SECTIONS.contains(sectionType))
          && ((!page.supportsIPDTRDynamicContent()
              || section.getInterestLevel() != TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE))) {
        renderSection(fw, section);
      }
    }
    fw.writeEndArray();

    fw.writeEndObject();

    fw.writeEndObject();
  }

  private void renderSection(IForwardWriter fw, BasePageElement section)
      throws IOException {
    // Each section is a section entity holding its attributes and then a fields array; the final
    // writeEndObject closes that entity.
    fw.writeStartEntity("section");
    fw.startAttributeSequence();
    fw.writeStringField("name", section.getId());
    fw.writeStringField("legend", section.getTitle());
    fw.writeStringField("type", section.getType());
    fw.writeStringField(STYLE_CLASS, section.getStyleClass() != null ?
      section.getStyleClass() : "");
    fw.writeNumberField("interestLevel", section.getInterestLevel());

    // RosterPageElements have additional attributes:
    if (section instanceof RosterPageElement) {
      RosterPageElement roster = (RosterPageElement) section;
      fw.writeNumberField("maxEntries", roster.getMaxEntries());
      fw.writeNumberField("minEntries", roster.getMinEntries());
      fw.writeStringField("emptyRosterMessage", roster
        .getEmptyRosterMessage());
      fw.writeStringField("maxEntriesMessage", roster
        .getMaxEntriesMessage());
      fw.writeStringField("minEntriesMessage", roster
        .getMinEntriesMessage());
      fw.writeBooleanField("enableRecover", roster.isEnableRecover());
    }
    fw.endAttributeSequence();

    // now process section content aka the fields
    fw.writeArrayFieldStart("fields");
    for (BaseElement field : section.getContent()) {
      // Fields are filtered by their own interest level with the same rule as sections; this check
      // runs only inside sections that were already kept.
      if (!page.supportsIPDTRDynamicContent()
          || field.getInterestLevel() != TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE) {
        renderField(fw, field);
      }
    }
    fw.writeEndArray();

    fw.writeEndObject();
  }

  /*
   * Check if field repeats - only fields on a roster page can repeat.
   *
   * @return true if the field repeats
   */
  private boolean fieldRepeats() {
    // Repetition is a page-wide property: every field on a roster page counts as repeating,
    // whatever the field itself is.
    return page.isRoster();
  }

  /*
   * Check if field is a date.
   *
   * @param field
   *          - field
   * @return true if the field is a date
   */
  private boolean isDateField(BaseElement field) {
    return field instanceof DateElement;
  }

  private void renderField(IForwardWriter fw, BaseElement field)
      throws IOException {
    fw.writeStartEntity("field");
    fw.startAttributeSequence();
    fw.writeStringField("name", field.getUniqueId());
    fw.writeStringField("type", field.getType());
    // Worked out once and used further down to decide whether the format object also gets a date
    // pattern.
    boolean isDateField = isDateField(field);
    fw.writeStringField(STYLE_CLASS, field.getStyleClass() != null ?
      field.getStyleClass() : "");
    fw.writeNumberField("interestLevel", field.getInterestLevel());
    fw.writeBooleanField("isHot", field.isHot());

    // Message elements write only their message as value and skip the label, flags, defaults,
    // format, type-specific sizes and helpers.
    if (field instanceof MessageElement) {
      // provide special handling for message elements
      // - they use only a subset of field writer attributes
      MessageElement msgElement = (MessageElement) field;
      fw.writeStringField("value", msgElement.getMessage());
    } else {
      fw.writeStringField("label", field.getLabel());
      fw.writeBooleanField("readOnly", field.isReadOnly());
      fw.writeBooleanField("required", field.isRequiredFlag());
      fw.writeStringField("defaultValue", field.getDefaultValue());
      // firstTimeDefaultValue is written only on roster pages; other pages send defaultValue
      // alone.
      if (this.fieldRepeats()) {
        fw.writeStringField("firstTimeDefaultValue", field
          .getFirstTimeDefaultValue());
      }
      // render formatting
      FormatMaskElement formatMaskElement = field.getFormatMaskElement();
      // A format object is written only when the element has a mask and FormatMaskType recognises
      // its type string; an unrecognised type produces no format object at all.
      if (formatMaskElement != null) {
        FormatMaskType formatMaskType = FormatMaskType
          .getFormatMaskType(formatMaskElement.getType());
        if (formatMaskType != null) {
          fw.writeObjectFieldStart("format");
          fw.writeStringField("type", formatMaskElement.getType());
          fw.writeStringField("mask", formatMaskElement
            .getFormatMask());
          if (isDateField) {
            // Date fields also carry a pattern, taken from their date-picker helper or from the
            // fallback in getDatePattern.
            String pattern = getDatePattern(field);
            fw.writeStringField("pattern", pattern);
          }
          fw.writeEndObject();
        }
      }

      // subelements
      if (field instanceof BaseListElement) {
        // List elements end the attribute sequence before the optionLists array, so their links
        // follow the attributes; the other branches add their numeric attributes while the
        // sequence is still open.
        fw.endAttributeSequence();
        // dropdown list
        renderOptionListKeys(fw, (BaseListElement) field);
      } else if (field instanceof TextAreaElement) {
        // textarea
        TextAreaElement textAreaField = (TextAreaElement) field;
        // This branch is tested before the BaseTextElement one, so a text area writes only cols
        // and rows, even if it is also a BaseTextElement.
        fw.writeNumberField("cols", textAreaField.getColumns());
        fw.writeNumberField("rows", textAreaField.getRows());
      } else if (field instanceof BaseTextElement) {
        // textbox
        BaseTextElement baseTextField = (BaseTextElement) field;
        fw.writeNumberField("length", baseTextField.getLength());
        fw.writeNumberField("maxLength", baseTextField.getMaxLength());
        fw.writeNumberField("minLength", baseTextField.getMinLength());
        // Among text elements, only TextElement adds size on top of the three length limits.
        if (baseTextField instanceof TextElement) {
          TextElement textField = (TextElement) baseTextField;
          fw.writeNumberField("size", textField.getSize());
        }
      }
      fw.endAttributeSequence();
      // Helpers are written after the attribute sequence has been ended.
      renderFieldHelpers(fw, field);
    }
    // For message elements this ends the attribute sequence; for other fields it follows the
    // endAttributeSequence call made before the helpers.
    fw.endAttributeSequence();
    fw.writeEndObject();

  }

  /*
   * Get date pattern.
   *
   * @param field - element
   *
   * @return - date format pattern
   */
  private String getDatePattern(BaseElement field) {
    // look for a DatePickerFieldHelper for this field
    for (BaseFieldHelper baseHelper : field.getFieldHelpers()) {
      // The first DatePickerFieldHelper in helper order supplies the pattern, and any later ones
      // are ignored.
      if (baseHelper instanceof DatePickerFieldHelper) {
        DatePickerFieldHelper datePickerFieldHelper = (DatePickerFieldHelper) baseHelper;
        return datePickerFieldHelper.getFormat();
      }
    }
    // no date picker helper found - return default format.
    return "MM-dd-yyyy";
  }

  private void renderFieldHelpers(IForwardWriter fw, BaseElement field)
      throws IOException {
    List<BaseFieldHelper> fieldHelpers = field.getFieldHelpers();
    // Helpers are written only if the list is non-null and non-empty, and a date field with
    // exactly one helper writes none, whatever that helper is; a date field with two helpers
    // writes both.
    if ((fieldHelpers != null) && !fieldHelpers.isEmpty()
        && (!isDateField(field) || (fieldHelpers.size() != 1))) {
      fw.writeArrayFieldStart("fieldHelpers");
      for (BaseFieldHelper baseHelper : fieldHelpers) {
        fw.writeStartEntity("fieldHelper");
        fw.startAttributeSequence();
        fw.writeStringField("type", baseHelper.getType());
        fw.writeStringField(STYLE_CLASS, baseHelper.getStyleClass() != null ?
          baseHelper.getStyleClass() : "");
        // Balloon helpers add their text, script helpers add function, icon and script source, and
        // any other helper type carries only its type and style class.
        if (baseHelper instanceof BalloonFieldHelper) {
          BalloonFieldHelper balloonFieldHelper = (BalloonFieldHelper) baseHelper;
          fw.writeStringField("balloontext", balloonFieldHelper
            .getBalloonText());
        } else if (baseHelper instanceof ScriptFieldHelper) {
          ScriptFieldHelper scriptFieldHelper = (ScriptFieldHelper) baseHelper;
          fw.writeStringField("function", scriptFieldHelper
            .getFunction());
          fw.writeStringField("icon", scriptFieldHelper.getIconFile());
          fw.writeStringField("script", scriptFieldHelper
            .getSourceFile());
        }
        fw.endAttributeSequence();
        fw.writeEndObject();

      }
      fw.writeEndArray();
    }
  }

  /*
   * @return parent entity (data source) if the current page is roster type
   */
  private String getRepeatingParentEntity() {

    // Only roster pages give a parent entity, their data source; other pages return null, which
    // the caller treats the same as an empty name.
    if (page.isRoster()) {

      return page.getDataSource();
    }

    return null;
  }

  /*
   * @param the element with OptionListKeys associated with it.
   */
  private void renderOptionListKeys(IForwardWriter fw, BaseListElement listField)
      throws IOException {
    // Writes one optionList entity per key, in the element's key order, each with its isStatic
    // flag and a link.
    fw.writeArrayFieldStart("optionLists");
    // combo box
    List<OptionList.Key> optionListKeys = listField.getOptionListKeys();
    for (OptionList.Key key : optionListKeys) {
      fw.writeStartEntity("optionList");
      fw.startAttributeSequence();
      boolean isStatic = key.isStatic();
      fw.writeBooleanField("isStatic", isStatic);
      fw.endAttributeSequence();
      Map<String, String> queryParameters = new HashMap<String, String>();
      ParameterNames parameters = new ParameterNames();
      // Static lists get a link with no query values and no parameter names; dynamic lists fix
      // transaction, page and field ids as query values and add work_item_id to the link's
      // parameter names.
      if (!isStatic) {
        queryParameters.put("transaction_id", page.getOwningTransaction().getId());
        queryParameters.put("page_id", page.getId());
        queryParameters.put("field_id", listField.getUniqueId());
        parameters.add("work_item_id");
        final String parentEntityName = getRepeatingParentEntity();
        // On roster pages the data source is added as entity_name and entity_id becomes a second
        // parameter name, so a dynamic list there declares two parameters against one on other
        // pages.
        if (!StringUtilities.isEmpty(parentEntityName)) {
          queryParameters.put("entity_name", parentEntityName);
          parameters.add("entity_id");
        }
      }

      StringBuilder uri = new StringBuilder(ProductResource
        .createOptionListURI(listField, key, queryParameters));
      fw.writeObjectField("link", new AtomLink(uri.toString(),
        parameters));
      fw.writeEndObject();
    }
    fw.writeEndArray();
  }
}
