package com.quatator.html.elements;

import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.HtmlTransliterator;
import com.quatator.utils.text.StringUtilities;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Element;

/**
 * Holds the fieldSecurity settings for one field: the encrypt-at-rest flag, the secure data entry
 * mode and the reveal count. It also derives the value rendered to the client and the masked value
 * the user sees.
 */
public class FieldSecurityElement {

  public static final String FIELD_SECURITY_TAG = "fieldSecurity";

  public static final String ENCRYPT_AT_REST_ATTR = "encryptAtRest";

  public static final String SECURE_DATA_ENTRY_ATTR = "secureDataEntryMode";

  public static final String NUM_REVEAL_CHARS_ATTR = "numRevealCharacters";

  /**
   * Sent in place of a non-empty value the current user lacks permission to read.
   */
  public static final String SECURED_VALUE_TOKEN = "${NOT_RENDERED}";

  private BaseElement associatedBaseElement;

  /**
   * Whether this field should be encrypted.
   */
  private boolean shouldEncryptAtRest;

  /**
   * The secure data entry mode for this field
   */
  protected SecureDataEntryMode secureFieldMode = SecureDataEntryMode.DISABLED;

  /**
   * The number of characters that should be revealed for this field if
   * {@link SecureDataEntryMode#REVEAL_PREFIX} or
   * {@link SecureDataEntryMode#REVEAL_SUFFIX} is set.
   */
  protected int numRevealCharacters = 0;

  private FieldSecurityElement(BaseElement associatedBaseElement,
      boolean shouldEncryptAtRest, SecureDataEntryMode secureFieldMode, int numRevealCharacters) {
    this.associatedBaseElement = associatedBaseElement;
    this.shouldEncryptAtRest = shouldEncryptAtRest;
    this.secureFieldMode = secureFieldMode;
    this.numRevealCharacters = numRevealCharacters;
  }

  /**
   * Factory method object creation of this class.
   *
   * @param associatedBaseElement the parent element for which this element is attached to
   * @param fieldSecurityTdfXml the fieldSecurity TDF xml
   * @return the {@link FieldSecurityElement} object that has been instantiated or null if
   * fieldSecurityTdfXml is null
   * @throws APException when one of the parameters of the fieldSecurity tdf element are not parseable
   */
  public static FieldSecurityElement createInstance(BaseElement associatedBaseElement,
      Element fieldSecurityTdfXml) throws APException {
    // A field without a fieldSecurity element gets no security object at all, rather than one with
    // defaults.
    if (fieldSecurityTdfXml == null) {
      return null;
    }
    // These starting values are overwritten below, except numRevealChars, which stays 0 unless a
    // partial mode is selected.
    boolean encryptAtRest = false;
    SecureDataEntryMode secureUiMode = SecureDataEntryMode.DISABLED;
    int numRevealChars = 0;
    encryptAtRest = parseEncryptedAtRest(fieldSecurityTdfXml);
    // default security mode is DISABLED
    secureUiMode = SecureDataEntryMode.lookupByLiteralValue(fieldSecurityTdfXml.getAttributeValue(
        SECURE_DATA_ENTRY_ATTR));
    // The reveal count is required, and parsed, only for revealPrefix and revealSuffix. For
    // fullyMask or disabled it is ignored and stays 0.
    if (secureUiMode.isPartialSecureDataEntryEnabled()) {
      Attribute attr = fieldSecurityTdfXml.getAttribute(NUM_REVEAL_CHARS_ATTR);
      if (attr == null) {
        throw new APException(String.format(
            "%s attribute is required when %s or %s is selected as the %s",
            NUM_REVEAL_CHARS_ATTR,
            SecureDataEntryMode.REVEAL_PREFIX.literalValue,
            SecureDataEntryMode.REVEAL_SUFFIX.literalValue,
            SECURE_DATA_ENTRY_ATTR));
      }
      try {
        numRevealChars = attr.getIntValue();
      } catch (DataConversionException e) {
        throw new APException(String.format("Unparsable "
                + FIELD_SECURITY_TAG + " element for a field with the id '%s'. The '%s' attribute must be an integer",
            associatedBaseElement.getUniqueId(), NUM_REVEAL_CHARS_ATTR), e);
      }
    }
    return new FieldSecurityElement(associatedBaseElement, encryptAtRest, secureUiMode, numRevealChars);
  }

  /**
   * Parses the encryptedAtRest parameter from this field security tdf element.
   *
   * @param fieldSecurityTdfXml the fieldSecurity TDF xml
   * @return the parsed boolean representation of the encryptAtRest value. False if fieldSecurityTdfXml
   *         is null or if the fieldSecurityTdfXml element does not have an ENCRYPT_AT_REST_ATTR attribute
   */
  public static boolean parseEncryptedAtRest(Element fieldSecurityTdfXml) {
    if (fieldSecurityTdfXml != null) {
      // Only "true", in any letter case, gives true. An absent attribute gives false.
      return Boolean.parseBoolean(fieldSecurityTdfXml.getAttributeValue(ENCRYPT_AT_REST_ATTR));
    }
    return false;
  }

  /**
   * Returns whether this associated element should have it's value encrypted at rest.
   *
   * @return <code>true</code> if the element's value should be encrypted at rest. <code>false</code>
   * otherwise
   */
  public boolean shouldEncryptAtRest() {
    return shouldEncryptAtRest;
  }

  public void setShouldEncryptAtRest(boolean shouldEncryptAtRest) {
    this.shouldEncryptAtRest = shouldEncryptAtRest;
  }

  public SecureDataEntryMode getSecureFieldMode() {
    return secureFieldMode;
  }

  public void setSecureFieldMode(SecureDataEntryMode secureFieldMode) {
    this.secureFieldMode = secureFieldMode;
  }

  public int getNumRevealCharacters() {
    return numRevealCharacters;
  }

  public void setNumRevealCharacters(int numRevealCharacters) {
    this.numRevealCharacters = numRevealCharacters;
  }

  /**
   * Returns true if this field should be secured during a data entry session based on whether it
   * is the first time the field is being viewed and the system setting
   * "application.secure.field.firstTime"
   *
   * @return true if this field should be secured, false otherwise if the field is unsecured.
   */
  public boolean shouldSecureDataEntry() {
    // A field whose mode is disabled is never secured during data entry.
    if (!secureFieldMode.isSecureDataEntryEnabled()) {
      return false;
    }
    // The first-view exception applies only when the field already has an original value. An empty
    // field is always secured.
    boolean isFirstTime = associatedBaseElement.getParentPageElement().getOwningPage().isFirstView();
    // on the first view of a field that already has a value, the system setting decides
    // whether the field is secured.
    if (isFirstTime && !StringUtilities.isEmpty(associatedBaseElement.getOriginalValue())) {
      // Defaults to true when the property is not set.
      boolean securedFirstTime = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
          "application.secure.field.firstTime", true);
      // the field is considered secured if it is secured the first time
      return securedFirstTime;
    }
    // in every other case the field is secured
    return true;
  }

  /**
   * Gets whether the user has 'canReadSecureData' permission.
   *
   * @return true if the user has permission, otherwise false.
   */
  public boolean getCanReadSecureData() {
    // The profile is acquired on every call, so the answer reflects the current subject and roles.
    ISecurityProfile secProfile = SecurityProfileManager.get().acquire();
    return secProfile.getRoles().checkPermission(
        secProfile.getSubject().getPrincipal(),
        "canReadSecureData");
  }

  /**
   * Gets the initial value to render on the client. This is not necessarily the display value to
   * be shown to the user as {@link #getMaskedDisplayValue()} formats and masks the value appropriately
   * according to the {@link SecureDataEntryMode}.
   * This value will only be rendered if the user has permission to view this field.
   *
   * @return The field's value, or its default value if the value is null; {@link #SECURED_VALUE_TOKEN}
   * if a non-empty value may not be read by the user.
   */
  public String getInitialValueForClient() {
    String value = associatedBaseElement.getValue();
    if (value == null) {
      // This is a first-time view of this page. Use the default value if it exists.
      value = associatedBaseElement.getDefaultValue();
    }
    // A null or empty value is returned as is, without any permission check.
    if (StringUtilities.isEmpty(value)) {
      return value;
    }
    ISecurityProfile secProfile = SecurityProfileManager.get().acquire();
    if (secProfile.getRoles().checkPermission(secProfile.getSubject().getPrincipal(),
        "canReadSecureData")) {
      // the user has permission, allow them to see the value
      return value;
    } else {
      // Otherwise return string marker so that secured field's value is not rendered
      return SECURED_VALUE_TOKEN;
    }
  }

  /**
   * Gets the masked display value that should be shown on the client according to the
   * {@link FieldSecurityElement#secureFieldMode}.
   *
   * @return the display value of the field.
   */
  public String getMaskedDisplayValue() {
    // this is the value that was saved last time user viewed the page,
    // or it is their last set value during the current session (if they are tabbing through the page)
    String displayValue = associatedBaseElement.getValue();
    if (displayValue == null) {
      // This is a first-time view of this page. Use the default value if it exists.
      displayValue = associatedBaseElement.getDefaultValue();
    }
    // If the displayValue isn't at least as long as numRevealCharacters don't mask it
    if (!StringUtilities.isEmpty(displayValue) && displayValue.length() >= numRevealCharacters) {
      if (secureFieldMode.isSecureDataEntryEnabled()) {
        // When a format mask exists, the value is formatted first and its format characters are
        // kept. For example, revealSuffix with 4 turns "123-45-6789" into "***-**-6789".
        if (associatedBaseElement.getFormatMaskElement() != null) {
          // The number of characters displayed may depend on the formatted value of the field
          // because of that we may need to format the displayValue first in order to ensure
          // that the correct number of characters are displayed
          displayValue = associatedBaseElement.getFormatMaskElement().getFormattedValue(
              displayValue);
          displayValue = maskValue(displayValue, true);
        } else {
          // No formatMask exists on the field so we can just apply the mask
          displayValue = maskValue(displayValue, false);
        }
      }
    }
    // Encoding runs after masking so that the '*' replacement never touches characters inside an
    // encoded entity.
    if (displayValue != null) {
        // Encode the HTML characters after replacing to prevent the encoded values from being replaced
        displayValue = HtmlTransliterator.encode(displayValue);
    }
    return displayValue;
  }

  /**
   * Masks a given String according to the secure data entry mode.
   *
   * @param value the value that needs to be masked
   * @param isFormatted True if the given value has already been formatted by the formatMask. This
   * will help determine whether to mask format characters or not.
   * @return the masked String
   */
  private String maskValue(String value, boolean isFormatted) {
    // Disabled mode returns the value unchanged.
    if (secureFieldMode == SecureDataEntryMode.FULLY_MASK) {
      return replaceChars(value, 0, value.length(), isFormatted);
    } else if (secureFieldMode == SecureDataEntryMode.REVEAL_PREFIX) {
      // For example, with 2 reveal characters "abcdef" becomes "ab****".
      return replaceChars(value, numRevealCharacters, value.length(), isFormatted);
    } else if (secureFieldMode == SecureDataEntryMode.REVEAL_SUFFIX) {
      return replaceChars(value, 0, value.length() - numRevealCharacters, isFormatted);
    }
    return value;
  }

  /**
   * Masks a given String from startIndex (inclusive) to endIndex (exclusive). If isFormatted is true
   * then it will not mask any format characters.
   *
   * @param string string to mask
   * @param startIndex the index to start masking at
   * @param endIndex the index to end masking at
   * @param retainFormatChars True if formatting characters should be retained otherwise, false
   * @return the masked string
   */
  private String replaceChars(String string, int startIndex, int endIndex, boolean retainFormatChars) {
    // Characters before startIndex and from endIndex on are copied unchanged; nothing is masked
    // when startIndex is not below endIndex. Retaining format characters requires the associated
    // element to have a format mask element.
    StringBuilder sb = new StringBuilder();
    if (startIndex > 0) {
      sb.append(string.substring(0, startIndex));
    }
    for (int i = startIndex; i < endIndex; i++) {
      char c = string.charAt(i);
      if (retainFormatChars && associatedBaseElement.getFormatMaskElement().isFormatCharacter(c)) {
        sb.append(c);
      } else {
        sb.append('*');
      }
    }
    if (endIndex < string.length()) {
      sb.append(string.substring(endIndex, string.length()));
    }
    return sb.toString();
  }

  /**
   * The possible modes for securing a field after a data entry session. The {@link #literalValue}
   * is the value corresponding to the associated tdf property's 'secureDataEntryMode'.
   */
  public static enum SecureDataEntryMode {
    /**
     * The field will not be secured in any way
     */
    DISABLED("disabled"),

    /**
     * Only the first 'n' characters are revealed where 'n' is the number of revealCharacters
     */
    REVEAL_PREFIX("revealPrefix"),

    /**
     * Only the last 'n' characters are revealed where 'n' is the number of revealCharacters
     */
    REVEAL_SUFFIX("revealSuffix"),

    /**
     * The following field will be hidden in it's entirety. Format characters of a format mask
     * are preserved
     */
    FULLY_MASK("fullyMask");

    /**
     * The value written in the TDF for secureDataEntryMode; matched ignoring case.
     */
    String literalValue;

    SecureDataEntryMode(String value) {
      this.literalValue = value;
    }

    public String getLiteralValue() {
      return this.literalValue;
    }

    public boolean isSecureDataEntryEnabled() {
      return FieldSecurityElement.SecureDataEntryMode.isSecureDataEntryEnabled(this);
    }

    public boolean isPartialSecureDataEntryEnabled() {
      return FieldSecurityElement.SecureDataEntryMode.isPartialSecureDataEntryEnabled(this);
    }

    /**
     * Gets the {@link SecureDataEntryMode} associated with the given literalValue.
     *
     * @param literalValue the literal string value corresponding to the modes
     * @return the {@link SecureDataEntryMode} if one matches the given literal string otherwise,
     * {@link SecureDataEntryMode#DISABLED} is returned.
     */
    public static SecureDataEntryMode lookupByLiteralValue(String literalValue) {
      // A null or unknown literal matches nothing and falls through to DISABLED.
      for (SecureDataEntryMode e : SecureDataEntryMode.values()) {
        if (e.literalValue.equalsIgnoreCase(literalValue)) {
          return e;
        }
      }
      return DISABLED;
    }

    /**
     * Checks whether the given {@link BaseElement}'s field security element has secure data entry enabled.
     *
     * @param baseElement The element to check
     * @return True either if the given baseElement has it's field security element has a enabled secureDataEntryMode
     */
    public static boolean isSecureDataEntryEnabled(BaseElement baseElement) {
      if (baseElement != null && baseElement.getFieldSecurityElement() != null) {
        return isSecureDataEntryEnabled(baseElement.getFieldSecurityElement().getSecureFieldMode());
      }
      return false;
    }

    /**
     * Checks whether the given {@link SecureDataEntryMode} has secure data entry enabled.
     *
     * @param dataEntryMode The mode to check
     * @return True if, {@link SecureDataEntryMode#DISABLED} and null return false, and any other value
     * returns true.
     */
    public static boolean isSecureDataEntryEnabled(SecureDataEntryMode dataEntryMode) {
      // Null counts as disabled, just like DISABLED itself.
      return dataEntryMode != SecureDataEntryMode.DISABLED && dataEntryMode != null;
    }

    /**
     * Checks whether only partial secure data entry is enabled for the given mode
     *
     * @param dataEntryMode The mode to check
     * @return True if, {@link SecureDataEntryMode#REVEAL_PREFIX} or {@link SecureDataEntryMode#REVEAL_SUFFIX}
     * is specified else, false is returned
     */
    public static boolean isPartialSecureDataEntryEnabled(SecureDataEntryMode dataEntryMode) {
      // Only these two modes use a reveal count; fullyMask is not a partial mode.
      return dataEntryMode == SecureDataEntryMode.REVEAL_PREFIX
          || dataEntryMode == SecureDataEntryMode.REVEAL_SUFFIX;
    }
  }

}
