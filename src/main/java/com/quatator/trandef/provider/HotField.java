package com.quatator.trandef.provider;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.factory.GenericFactory;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseListElement;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.trandef.intrapage.IIntraPageDTRAssistant;
import com.quatator.utils.AppProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Describes a hot field: whether it is auto-invoked, whether data entry is
 * blocked, its optional IPDTR assistant, and the list fields it refreshes.
 */
public class HotField implements Serializable{

  /**
   * Serial version UID
   */
  private static final long serialVersionUID = -6884477501265800141L;

  /** 
   * The logger
   */
  private static final Logger LOGGER = LoggingManager.getLogger(HotField.class.getPackage().getName());
  /**
   * The immutable default HotField.
   * See {@link #getOptimumHotField(boolean, boolean, String, List)}
   */
  public static final HotField DEFAULT_HOT_FIELD = new HotField();

  /**
   * Whether this hot field should be auto-invoked.
   */
  private boolean autoInvoke = true;

  /**
   * Whether data entry should be blocked.
   */
  private boolean blockDataEntry = false;

  /**
   * The fully qualified class name of the IPDTR assistant, or null if none.
   */
  private String ipdtrAssistantClassName;

  /**
   * Fields to be refreshed upon change of the hot field.
   */
  private List<RefreshListFieldEvent> refreshListFields;

  /**
   * Returns the default instance when the given attributes match it, otherwise
   * a new instance.
   *
   * @param autoInvoke
   *          The auto invoke parameter
   * @param blockDataEntry
   *          The block data entry parameter
   * @param ipdtrAssistantClassName
   *          The IPDTR assistant class name
   * @param refreshListFields
   *          The refresh list fields parameter
   * @return Either a new {@link HotField} if any of the preceding parameters
   *         do not match the default HotField, or the default HotField
   */
  public static HotField getOptimumHotField(boolean autoInvoke, boolean blockDataEntry, String ipdtrAssistantClassName, List<RefreshListFieldEvent> refreshListFields) {

    // The shared default has autoInvoke true, blockDataEntry false, and no assistant or refresh
    // list. Only an exact match on all four returns it, so fields with default settings share one
    // instance.
    HotField hotField = DEFAULT_HOT_FIELD;
    if ( autoInvoke == hotField.isAutoInvoke() && blockDataEntry == hotField.isBlockDataEntry() && ipdtrAssistantClassName == null
        && refreshListFields == null) {
      // The default's setters throw IllegalStateException, so callers must not modify what they
      // get back here.
      return hotField;
    } else {
      return new HotField(autoInvoke, blockDataEntry, ipdtrAssistantClassName, refreshListFields);
    }
  }

  /**
   * Construct a HotField with all attributes at their default values.
   */
  public HotField() {
  }

  /**
   * Construct a new hot field.
   * 
   * @param autoInvoke              Auto invoke indicator
   * @param blockDataEntry          Block data entry indicator
   * @param ipdtrAssistantClassName The fully qualified class name of
   *                                the IPDTR assistant
   * @param refreshListFields       The refresh list fields
   */
  public HotField(boolean autoInvoke, boolean blockDataEntry, String ipdtrAssistantClassName, List<RefreshListFieldEvent> refreshListFields) {
    this.autoInvoke = autoInvoke;
    this.blockDataEntry = blockDataEntry;
    this.ipdtrAssistantClassName = ipdtrAssistantClassName;
    this.refreshListFields = refreshListFields;
  }

  /**
   * Guards the default instance against modification.
   */
  private void verifyNotDefaultInstance() {
    // HotField does not override equals, so this is an identity check. Only the shared default is
    // refused, not a separate instance with default settings.
    if ( equals(DEFAULT_HOT_FIELD) ) {
      throw new IllegalStateException("Changing the singleton immutable default HotField instance is prohibited.");
    }
  }

  /**
   * Get the auto invoke indicator
   * 
   * @return The auto invoke indicator
   */
  public boolean isAutoInvoke() {
    return autoInvoke;
  }

  /**
   * Set the auto invoke indicator
   * 
   * @param autoInvoke The auto invoke indicator
   */
  public void setAutoInvoke(boolean autoInvoke) {
    verifyNotDefaultInstance();
    this.autoInvoke = autoInvoke;
  }

  /**
   * 
   * @return Returns true if data entry should be blocked for the field
   * associated with this hot field.
   */
  public boolean isBlockDataEntry() {
    return blockDataEntry;
  }

  /**
   * Set whether data entry should be blocked.
   *
   * @param blockDataEntry
   *          The setting.
   */
  public void setBlockDataEntry(boolean blockDataEntry) {
    verifyNotDefaultInstance();
    this.blockDataEntry = blockDataEntry;
  }

  /**
   * Get the IPDTR assistant class name.
   * 
   * @return The IPDTR assistant class name, or null if none.
   */
  public String getIPDTRAssistantClassName() {
    return ipdtrAssistantClassName;
  }

  /**
   * Set the IPDTR assistant class name.
   * 
   * @param ipdtrAssistantClassName The IPDTR assistant class name
   */
  public void setIPDTRAssistantClassName(String ipdtrAssistantClassName) {
    verifyNotDefaultInstance();
    this.ipdtrAssistantClassName = ipdtrAssistantClassName;
  }

  /**
   * Instantiate an instance of the IPDTR assistant
   * 
   * @return The IPDTR assistant instance if any, or null if non-existent
   * 
   * @throws APException if unable to instantiate
   */
  public IIntraPageDTRAssistant getIPDTRAssistant() throws APException {
    // A null class name means no assistant is configured.
    if (ipdtrAssistantClassName == null) {
      return null;
    }
    // The named class must implement IIntraPageDTRAssistant or the cast fails with
    // ClassCastException; creation failures surface as APException.
    return (IIntraPageDTRAssistant) GenericFactory.create(ipdtrAssistantClassName);
  }

  /**
   * Find the {@link RefreshListFieldEvent} instance targeting the given list
   * element.
   * 
   * @param field The list element
   * 
   * @return The matching instance, or null if none
   */
  public RefreshListFieldEvent findRefreshListFieldEvent(BaseListElement field) {
    // Without a refresh list, no list element is refreshed.
    if (refreshListFields == null) {
      return null;
    }
    // The first event in list order whose appliesTo matches is returned.
    for (RefreshListFieldEvent refreshListFieldEvent : refreshListFields) {
      if (refreshListFieldEvent.appliesTo(field)) {
        return refreshListFieldEvent;
      }
    }
    return null;
  }

  /**
   * Parse the hot field elements in the given data collection.
   * 
   * @param hotFieldDataCollection The data collection
   * @param delimiter              The delimiter with which to build each
   *                               compound key created.
   * @return The key is the compound key of a hot field, and the value is the
   *         discovered HotField instance
   */
  public static Map<CompoundKey, HotField> parse(APDataCollection hotFieldDataCollection, String delimiter) {
    APDataCollection dc = hotFieldDataCollection;
    ElementPathExpression hotFieldXPath = new ElementPathExpression("hotField");
    IdIterator hotFieldIterator = new IdIterator(hotFieldXPath, dc.getName());
    int[] hotFieldIxArray = null;
    Map<CompoundKey, HotField> hotFields = new HashMap<>();

    // findNext returns null once every hotField element has been visited.
    while ((hotFieldIxArray = hotFieldIterator.findNext(dc)) != null) {
      String autoInvokeStringValue = dc.getFieldValue("hotField.@auto", hotFieldIxArray, null);
      // A missing auto attribute means auto-invoke, and a missing blockDataEntry means entry is
      // not blocked. These match the default instance, so unannotated elements can share it.
      boolean autoInvoke = AppProperties.determineTrueFalseValue(autoInvokeStringValue, true);
      String blockDataEntryStringValue = dc.getFieldValue("hotField.@blockDataEntry", hotFieldIxArray, null);
      boolean blockDataEntry = AppProperties.determineTrueFalseValue(blockDataEntryStringValue, false);
      String ipdtrAssistantClassName = dc.getFieldValue("hotField.@assistant", hotFieldIxArray, null);

      // The key is read from the element text, or else from the key attribute
      String hotFieldKeyValue = dc.getFieldValue(hotFieldXPath.getExpressionWithAllPredicates(), hotFieldIxArray, null);
      // The key attribute is read only when the element text is empty; non-empty text takes
      // precedence.
      if ( BaseValidator.checkIsEmpty(hotFieldKeyValue) ) {
        hotFieldKeyValue = dc.getFieldValue("hotField.@key", hotFieldIxArray, null);
      } else {
        // Display a warning regarding the preferred key attribute specification
        LOGGER.warning("Hot field key: '" + hotFieldKeyValue + "' read from hotField element text. "
            + "Consider refactoring as key attribute value as in: <hotField key=\"" + hotFieldKeyValue + "\"/>");
      }

      // Hot field keys intern their subkeys and use the caller's delimiter, or "/" when it is
      // null.
      CompoundKey hotFieldKey = new CompoundKey(hotFieldKeyValue, delimiter, true);

      // Refresh events are looked up by this hot field's position in the collection.
      List<RefreshListFieldEvent> refreshListFieldEvents = RefreshListFieldEvent.parse(dc, delimiter,
          hotFieldIxArray[0]);

      // An element with default settings and no refresh events maps to the shared
      // DEFAULT_HOT_FIELD.
      HotField hotField = HotField.getOptimumHotField(autoInvoke, blockDataEntry, ipdtrAssistantClassName,
          refreshListFieldEvents);

      // A later element with an equal key replaces the earlier entry.
      hotFields.put(hotFieldKey, hotField);
    }
    return hotFields;
  }

  /**
   * Return an optimized version of the current HotField object.
   *
   * @return DEFAULT_HOT_FIELD if this instance matches the default attributes,
   *          otherwise this instance.
   */
  public HotField optimizeSelf() {
   HotField hotField = this;
   // Any refresh list, even an empty one, keeps this instance.
   if ( refreshListFields != null ) {
     return hotField;
   } else {
     // This instance is left unchanged even when the default is returned, so callers must use the
     // returned object.
     if ( this.autoInvoke == DEFAULT_HOT_FIELD.isAutoInvoke() &&
         this.blockDataEntry == DEFAULT_HOT_FIELD.isBlockDataEntry() &&
         this.ipdtrAssistantClassName == null ) {
       return DEFAULT_HOT_FIELD;
     } else {
       return hotField;
     }
   }

  }

  /**
   * Set the associated list of fields to refresh upon change of this hot field
   * 
   * @param refreshListFields The list
   */
  public void setRefreshListFields(List<RefreshListFieldEvent> refreshListFields) {
    verifyNotDefaultInstance();
    // The list is stored by reference, not copied.
    this.refreshListFields = refreshListFields;
  }

  /**
   * Get the associated list of fields to refresh upon change of this hot field
   * 
   * @return The (assigned) list
   */
  public List<RefreshListFieldEvent> getRefreshListFields() {
    // Returns the stored list itself, which may be null.
    return refreshListFields;
  }

}
