package com.quatator.html.elements;

import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.domXML.view.IView;
import com.quatator.domXML.view.ViewKey;
import com.quatator.domXML.view.ViewRepository;
import com.quatator.fieldvalidation.ValidationManager;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.key.MultiPartKey;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleName;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.product.EntityType;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;
import com.quatator.reporting.ReportInfo;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.shared.APException;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.EntityClassParser;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.trandef.provider.builtin.FieldElementModifier;
import com.quatator.turnstile.SnippetData;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.HtmlTransliterator;
import com.quatator.utils.text.StringUtilities;
import com.quatator.version.VersionNumber;
import com.quatator.webshared.ControlData;
import com.quatator.widgets.SpecialFieldHelperFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 *
 * This is the abstract base Element class.
 * All HTML form Elements should derive from this class.
 *
 */
public abstract class BaseElement implements Comparable<BaseElement>, ITransactionEntity, Cloneable {


    protected static final Logger LOGGER = LoggingManager.getLogger( BaseElement.class.getPackage().getName() );

    /**
     * I18N related - The default basis for the field {@link ResourceBundleEntry} keys for The {@link #label}
     * Localized value.
     */
    public static final int RB_ENTRY_KEY_BASIS = AppProperties.getAppProperties().getIntProperty(
            "locale.field.rb.entry.key.basis", 3 );

    // A cached list of lines read in from the HTML Template when this Element was created.
    protected List<String> templateLines;
    protected int numberTemplateLines;

    // The filename of the HTML Template that was parsed.
    protected String templateName;

    // The element name of this object
    protected String elementName;

    // The id of this object
    protected String id;

    // The field label
    private LocalizedValue label;

    private String originallabel;

    /** the page group ID */
    private String groupId;

    // The required FLAG.. Will cause the *(required) graphic to appear next to the field in form
    protected boolean requiredFlag;

    // The entered data within the form. This is the VALUE attribute.
    protected String value;

    // The internal default Value...it is stored and used if no value is given to the form
    protected String defaultValue;

    // This data type
    protected String type;

    // Did this field fail CHILD PAGE level field validation => then mark it red...
    protected boolean failedFieldValidation;

    // Any menu choices associated with this HTML object
    protected ControlData controlData;

    // Any field helpers an element may have
    protected List<BaseFieldHelper> fieldHelpers;

    // Does this field need to be duplicated on a copy action?
    protected boolean dontCopyField;

    // The ViewId
    protected ViewKey viewKey;

    // the downFillField parameter to identify the field which changes peliod will fill down through the page group
    protected String downFillFieldId;

    private boolean allowEmptyNode= false;

    private String originalValue;

    // This is a pre-corrected value
    protected String preCorrectedValue;

    // The owning page element
    private BasePageElement parentPageElement;

    private static final ValidationElement[] EMPTY_VALIDATION_ELEMENTS = new ValidationElement[] {};

    // The validation elements
    private ValidationElement[] validationElements = EMPTY_VALIDATION_ELEMENTS;

    private static final CorrectionElement [] EMPTY_CORRECTION_ELEMENTS = new CorrectionElement[]{};

    // The correction elements
    private CorrectionElement [] correctionElements = EMPTY_CORRECTION_ELEMENTS;

    // An attribute of the Field Element that represents a unique ID
    private String uniqueId;

    // The field element key.
    private CompoundKey fieldElementKey;

    // the meta field element associate with this RUN-TIME one
    private Element metaFieldElement;

    // Is this field read only? Will keep the HOT property.
    protected boolean readonly;

    // Is this field hot? It could still be editable but have an event returned
    protected boolean isHot;

    // Set to 1, 2, or 3 (1-excluded, 2-read/write, 3-read only)
    protected int interestLevel = TransactionDefinitionProvider.INTEREST_LEVEL_INCLUDE;

    // Should we copy this field during a 360 or a copy action
    protected boolean copyOnCopyAction = true;

    // Should we mark this field in the session set the sync flag to tell the div not to render
    protected boolean hopeless = false;

    // Is the value different from the original one...
    private boolean isValueChange = false;

    // attribute containing any extra information added for reporting purpose
    private ReportInfo [] reportInfo;

    protected String firstTimeDefaultValue;

    private String styleClass;

    private FormatMaskElement formatMaskElement;

    // Html Definition id, which will be used as the html template
    protected String htmlDefinitionId;

    private boolean supportsOverride = false;

    protected List<SnippetData> snippetData = new ArrayList<>();

    /** True if a field has snippet image. */
    protected boolean hasSnippetImage;

    // The field security element of this field
    protected FieldSecurityElement fieldSecurityElement;

    /**
     * Gets snippet data for the first snippet in the list.
     * @return The snippet data.
     *
     */
    public SnippetData getSnippetData() {
        // Only the first snippet is returned, even when several have been added.
        if ( snippetData.isEmpty() ) {
            return null;
        }
        return snippetData.get( 0 );
    }

    /**
     * Sets Snippet data for this element.
     * @param snippetData Object representing the snippet data.
     */
    public void setSnippetData( SnippetData snippetData ) {

        // The snippet is tied back to this field before it is stored. The parameter is
        // dereferenced, so it must not be null.
        snippetData.setReferringField( this );
        this.snippetData.add( snippetData );
    }

    private static final boolean ENCODE_FIELD_LABELS =
            AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                    "application.encode_field_labels" , true );

    /********************************************************************************************************************
     * ***************** Constructor And initialize Methods ***************************************************
     ******************************************************************************************************************/
    protected BaseElement() {
        // None
    }

    /**
     * This method returns the HTML Definition Id
     * @return String htmlDefinitionId
     */
    public String getHtmlDefinitionId() {
        return htmlDefinitionId;
    }

    /**
     * This method sets the HTML Definition ID
     * @param htmlDefinitionId String
     */
    public void setHtmlDefinitionId( String htmlDefinitionId ) {
        this.htmlDefinitionId = htmlDefinitionId;
        // The template name is recomputed here, so a later setTemplateName call replaces it. A
        // null or empty htmlDefinitionId leaves the current template name in place.
        templateName = getTemplateName( templateName );
    }

    /**
     * get the groupId of the fieldElement 
     * @return the groupId
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * set the groupId of th fieldElement 
     * @param groupId the groupId to set
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Gets the allow empty mode
     * @return true if allow empty node else false
     */
    public boolean allowEmptyNode() {
        return allowEmptyNode;
    }

    /**
     * Sets the allow Empty node
     * @param allowEmptyNode flag for empty node
     */
    public void setAllowEmptyNode(boolean allowEmptyNode) {
        this.allowEmptyNode = allowEmptyNode;
    }

    public boolean isRequiredFlag() {
        return requiredFlag;
    }

    public String getViewId() {
        if( viewKey == null ) {
            return null;
        }
        return viewKey.asString();
    }

    /**
     * Returns the ViewKey associated to this object.
     * @return The view key if applicable, null if not
     */
    public ViewKey getViewKey() {
        return viewKey;
    }

    /**
     * Returns the view for this element
     *
     * @return IView
     */
    public IView getView() {
        if( viewKey != null ) {
            return ViewRepository.get().getView( viewKey );
        }
        return null;
    }

    /**
     * Sets the ViewId key associated with this FieldElement.
     * @param viewId The ViewKey associated to this object.
     */
    public void setViewId( String viewId ) {
        if ( viewId == null ) {
            viewKey =  null;
        }
        else {
            viewKey = normalizeViewKey( viewId, this );
        }
    }

    /**
     * Returns the normalized ViewKey associated to this object
     * @param viewId The input view Id
     * @param transactionEntity The transaction entity.
     * @return The normalized view key.
     */
    public static ViewKey normalizeViewKey( String viewId, ITransactionEntity transactionEntity ) {

        ViewKey viewKey = new ViewKey( viewId );
        // A view id that already carries a version is used unchanged. Otherwise the version the
        // parent transaction assigns to the view's file is added, falling back to the default
        // version. The entity must have a Transaction ancestor, because the lookup result is used
        // without a null check.
        if( !viewKey.containsVersion() ) {
            Transaction transaction = Transaction.getParentEntityByType( transactionEntity, Transaction.class );
            VersionNumber version = transaction.getVersionForResource( viewKey.getFileId() );
            if( version == null ) {
                version = VersionNumber.getDefaultVersion();
            }
            viewKey.addPart( version );
        }
        return viewKey;
    }

    /**
     * @return A boolean to check if a valid view has been set.
     */
    public boolean hasView() {
        return viewKey != null;
    }

    /**
     * Answer the question: don't copy this field when a copy action takes place for this transaction ?
     */
    public boolean dontCopy() {
        return dontCopyField;
    }

    /**
     * Set the duplicate on Copy value associated with this FieldElement.
     * @param value The new duplicate on Copy value
     */
    public void dontDuplicateOnCopy( boolean value ) {
        dontCopyField = value;
    }

    /**
     * Marks this FieldElement as having failed field validation.
     */
    public void setFailedFieldValidation() {
        failedFieldValidation = true;
    }

    /**
     * Return the ID associated with this object.
     * @return The id
     */
    public String getId() {
        return id;
    }

    /**
     * Return the elementName associated with this object.
     * @return The elementName
     */
    public String getElementName() {
        return elementName;
    }

    /**
     * Return the data type associated with this object.
     * @return The datatyppe
     */
    public String getType() {
        return type;
    }

    /**
     * Set the control data associated with this FieldElement.
     * @param data The new control data
     */
    public void setControlData(ControlData data) {
        controlData = data;
    }

    /**
     * Return the control data associated with this FieldElement.
     * @return The control data
     */
    public ControlData getControlData() {
        return controlData;
    }

    /**
     * Return the value associated with this FieldElement.
     * @return The current value
     */
    public String getValue() {
        return value;
    }

    /**
     * Set the templateName associated with this FieldElement. This filename will be relative to
     * our repository location of our HTML Templates.
     * @param newTemplateName The new template Name value
     */
    public void setTemplateName(String newTemplateName) {
        templateName = newTemplateName;
    }

    /**
     * Set the elementName associated with this FieldElement.
     * @param newElementName The element Name
     */
    public void setElementName(String newElementName) {
        elementName = newElementName;
    }

    /**
     * Set the ID associated with this FieldElement.
     * @param newId The new id value
     */
    public void setId(String newId ) {
        id = newId;
    }

    /**
     * Set the Label associated with this FieldElement. If the label has already been established
     * then alter value, otherwise initialize it.
     * @param newLabel The new label value
     */
    public void setLabel(String newLabel ) {
        if( label == null ) {
            label = new LocalizedValue( newLabel );
            // Only the first label is kept as originallabel. Later calls change the localized
            // label, but getHTMLSafeId keeps building the same id from the first label.
            originallabel = newLabel;
        }
        else {
            label.alter( newLabel );
        }


    }

    /**
     * Set the downFillFieldId associated with this FieldElement.
     * @param fillId The downfill field Id value
     */

    public void setDownFillFieldId( String fillId ) {
        downFillFieldId = fillId;
    }

    public String getDownFillFieldId() {
        return downFillFieldId;
    }

    /**
     * Return true if this field supports override.
     * @return boolean
     */
    public boolean supportsOverride() {
        // For every other element type this answers false, even though the field may hold another
        // value.
        if ( (this instanceof TextElement) || (this instanceof SelectListElement ) ) {
            return supportsOverride;
        }
        return false;
    }

    /**
     * Set the override support via param passed.
     * @param overrideSupport The override support value.
     * @exception IllegalArgumentException
     */
    public void setSupportsOverride( boolean overrideSupport ) throws IllegalArgumentException {

        // Override support can be turned on only for text and select elements. Setting it to false
        // is quietly accepted for any element type.
        if ( (this instanceof TextElement) || (this instanceof SelectListElement ) ) {
            supportsOverride = overrideSupport;
        }
        else {
            if ( overrideSupport ) {
                throw new IllegalArgumentException("Overrides only supported on text and select TDF elements");
            }
        }
    }

    /**
     * Return the label associated with this FieldElement.
     * @return The label value
     */
    public String getLabel() {
        if( label != null ) {
            return label.getLocalizedValue( getLabelEntryKey(), getResourceBundleName() );
        }
        return null;
    }

    public String getOriginalLabel() {
        return originallabel;
    }

    /**
     * Set the REQUIRED flag. This flags if this field is required.
     * @param required The required flag value
     */
    public void setRequired(boolean required) {
        requiredFlag = required;
    }

    /**
     * Set the default value for the FieldElement.
     * @param newDefaultValue The default value
     */
    public void setDefaultValue(String newDefaultValue) {
        // A null default is stored as an empty string, so defaultValue never becomes null through
        // this setter.
        defaultValue = newDefaultValue == null ? "" : newDefaultValue;
    }

    /**
     * Set the  value for the FieldElement.
     * @param newValue The value to set
     */
    public void setValue( String newValue ) {
        value = newValue;
    }

    /**
     * Set the data type for the FieldElement.
     * @param newValue The data type to set
     */
    public void setType( String newValue ) {
        type = newValue;
    }



    /**
     * Gets if a field has snippet image.
     * @return true : if a field has snippet image. Else false.
     */
    public boolean hasSnippetImage() {
        return !snippetData.isEmpty();
    }

    /**
     * Gets snippet Id for the snippet in the first snippet data object in the list of SnippetData objects, if any.
     * @return String The snippet ID.
     *
     */
    public String getSnippetId() {
        // This needs at least one snippet, because an empty list throws here. Check
        // hasSnippetImage first.
        return snippetData.get( 0 ).getSnippetId();
    }

    /**
     * Method used to substitute a variable value with data that is dependent upon what HTML element goes where.
     * Implemented by a subclass.
     * @param variable Represents the text of the variable to be replaced with data.
     * @return The replacement data.
     */
    protected String replaceVariableInHtmlTemplate( String variable ) {

        String returnValue;

        if( variable.equals( "@styleClass" ) ) {
            returnValue = styleClass == null ? "" : styleClass;
        }
        else {
            returnValue = "";
        }
        return returnValue;
    }

    public static String replaceLocalizedUIPromptVariable( String variable , boolean encodeValue ) {

        // The first character, normally "@", is dropped. The rest is looked up as "action." plus
        // that name, and the name itself is the fallback. For example, "@save" looks up
        // "action.save" and falls back to "save". The variable must not be empty.
        String returnValue = variable.substring( 1 );
        returnValue = ResourceBundleManager.get().getString(
                ILocaleConstants.CORE_PROMPTS_BUNDLE, "action." + returnValue, returnValue );

        if( encodeValue ) {
            returnValue = HtmlTransliterator.encode(returnValue);
        }
        return returnValue;
    }

    /**
     * Hook invoked by {@link #generateHTML()} after the template tokens have been substituted.
     */
    protected abstract void specialHandling();

    /**
     * This method generates the actual HTML text for the FieldElement.
     *  1. Loads the template
     *  2. Substitutes current values for any variable (ie @label, etc)
     *  3. Performs the element specific special handling
     */
    public void generateHTML() {

        String token;

        // LOAD THE TEMPLATE CONTENT. This converts a template file into pasteable text.
        templateLines = HTMLTemplateManager.getTemplate( templateName );
        numberTemplateLines = templateLines.size();

        // 1. Do the text replacement on in-line variable names. Searches the lines until
        // all variables have been substituted with actual content that was generated by
        // cycling over the FieldElements in the form.
        for (int ix=0; ix < numberTemplateLines; ix++ ) {
            token = templateLines.get( ix  );
            // A token is a whole template line that starts with "@". A variable embedded inside a
            // longer line is not substituted. Lines are replaced in place, so the indexes stay
            // valid while the loop runs.
            if (( token.length() > 0 ) && ( token.substring( 0, 1 ).equals( "@" ))) {
                substituteTokenWithData( token , ix );
            }
        }

        // specialHandling runs after every token has been substituted, so subclasses see the
        // finished lines.
        specialHandling();
    }

    /**
     * Method used to substitute a token in the HTML text with its actual value.
     * @param token Represents the token to be replaced with its actual value.
     * @param index The current reference index. Needed for adjustments when substituting data.
     */
    protected void substituteTokenWithData( String token , int index ) {
        String label, value, var;

        if (token.equals("@elementName" )) {
            templateLines.set( index , getHTMLSafeId() );
        }
        else if (token.equals("@problemFieldClass" )) {
            if ( failedFieldValidation ) {
                templateLines.set( index , "class='problemField'" );
            }
            else {
                templateLines.set( index , "" );
            }
        }
        else if (token.equals("@label" )) {
            label = getLabel();
            if( encodeFieldLabels() ) {
                label = HtmlTransliterator.encode( label );
            }
            templateLines.set( index , label );
        }
        else if (token.equals("@value" )) {
            value = getEncodedValueForDisplay();
            templateLines.set( index , value );
        }
        else if (token.equals( "@id" )) {
            templateLines.set( index , getHTMLSafeId() );
        }
        else if (token.equals( "@tdf-id" )) {
            templateLines.set( index , getUniqueId() );
        }
        else if (token.equals( "@required" )) {
            if ( requiredFlag ) {
                // A new fragment is generated for every required field, and its HTML is placed on
                // this template line.
                BaseElement requiredFragment = new RequiredFragment();
                requiredFragment.generateHTML();
                templateLines.set( index , requiredFragment.printHTML() );
            }
            else {
                templateLines.set( index , "" );
            }
        }
        else if ( token.equals( "@fieldHelpers" ) ) {
            if ( fieldHelpers == null ) {
                templateLines.set( index , "" );
            }
            else {
                StringBuilder helperHTML = new StringBuilder();
                for ( int i = 0 ; i < fieldHelpers.size() ;  i++ ) {
                    BaseFieldHelper baseFieldHelper = fieldHelpers.get( i );
                    // Each helper is built before it is printed, and the helpers are joined in the
                    // order they were added.
                    baseFieldHelper.buildElement();
                    helperHTML.append( baseFieldHelper.printHTML() );
                }
                templateLines.set( index , helperHTML.toString() );
            }
        }
        else if ( token.equals( "@styleClass") ) {
            if ( styleClass == null ) {
                templateLines.set( index , "" );
            }
            else  {
                // Every template line equal to @styleClass is replaced in one pass. When the main
                // loop reaches a later occurrence, it no longer starts with "@", so it is not
                // handled a second time. When styleClass is null, only the current line is
                // blanked, and later occurrences are blanked as the loop reaches them.
                for ( int i = 0 ; i < templateLines.size() ; i++ ) {
                    String data = templateLines.get( i );
                    if ( data.equals( "@styleClass") ) {
                        templateLines.set(  i , styleClass );
                    }
                }
            }
        }
        else {
            // The base replaceVariableInHtmlTemplate turns any token it does not know into an
            // empty string, so a subclass must override it to fill its own tokens.
            var = replaceVariableInHtmlTemplate( token );
            templateLines.set( index , var );
        }
    }

    /**
     * Generates a encoded value for the Value field on a FieldElement
     * @return String THe encoded value
     */
    protected String getEncodedValueForDisplay() {
        if( value == null ) {
            // This writes the default back into value, so after a display call getValue returns
            // the default instead of null. The result is null only when both value and
            // defaultValue are null, and setDefaultValue never stores null.
            value = defaultValue;
        }

        String encodedValue = null;
        if (value != null)
          encodedValue = HtmlTransliterator.encode(value);
        return encodedValue;
    }

    /**
     *
     * Method that removes special characters that may be contained
     * within a string so it is HTML safe.<br/><br/>
     *
     * @return String The HTML safe String
     */
    public String getHTMLSafeId() {

        // If a unique ID has been set, it is used for rendering so that the rendered field
        // maps directly to its definition/TDF element.
        if( uniqueId != null ) {
            // When a unique id is set it always wins, so the rendered field matches its TDF
            // element.
            return removeMetaChars( uniqueId );
        }

        // Generate a default ID
        StringBuilder safeId = new StringBuilder();
        if( null != getParentPageElement() ) {
            // The page legend is preferred, then the page id, then "". For example, legend "Driver
            // Info" and label "First Name" give "Driver_Info_First_Name".
            safeId.append( getParentPageElement().getLegend() != null ? getParentPageElement().getLegend()
                    : getParentPageElement().getId() != null ? getParentPageElement().getId() : "" );
            safeId.append( "_" );
        }
        safeId.append( getOriginalLabel() != null ? getOriginalLabel() : getUniqueId() );
        // trim runs before removeMetaChars, so leading and trailing spaces are dropped instead of
        // becoming underscores.
        return removeMetaChars( safeId.toString().trim() );
    }

    /**
     * Method that removes invalid XML characters from a string.
     *
     * @param inp The input string
     * @return String The HTML safe String
     */
    protected String removeMetaChars( final String inp ) {
        // Dots and whitespace become underscores before any characters are removed. For example,
        // "a.b c" becomes "a_b_c".
        String out = inp.replaceAll( "\\.|\\s", "_" );
        // Regex alternatives are tried left to right, so "&amp;" is removed as a whole before the
        // lone "&" could match.
        out = out.replaceAll( "&amp;|&quot|=|#|\"|%|&|,|:|;|<|>|@|`|~", "");
        out = out.replaceAll(  "'|\\[|\\]|\\!|\\$|\\(|\\)|\\*|\\+|\\/|\\\\|\\?|\\^|\\{|\\}|\\|", "");
        return out;
    }

    /**
     * Answer the HTML text for this element.
     * @return String The text of the element.
     */
    public String printHTML() {

        String htmlText;

        // Answer the compostie text and cycle over the file looking for variables we need
        // to replace with custom text.
        StringBuilder sb = new StringBuilder(50 * numberTemplateLines);
        for (int ix=0; ix < numberTemplateLines; ix++ ) {
            htmlText = templateLines.get( ix  );

            // Null lines, such as a null label substituted for @label, and bare "\r\n" lines are
            // left out of the output.
            if (( htmlText != null ) && (!htmlText.equals("\r\n"))) {
                sb.append( htmlText );
            }
        }

        return sb.toString();
    }

    /**
     *
     * Returns the firstTimeDefaultValue.
     * @return String
     */
    public String getFirstTimeDefaultValue() {
        return firstTimeDefaultValue;
    }

    /**
     *
     * Sets the firstTimeDefaultValue.
     * @param firstTimeDefaultValue The firstTimeDefaultValue to set
     */
    public void setFirstTimeDefaultValue(String firstTimeDefaultValue) {
        // A null is stored as an empty string, just as in setDefaultValue.
        this.firstTimeDefaultValue = firstTimeDefaultValue == null ? "" : firstTimeDefaultValue;
    }

    /**
     * Get the default value associated with the FieldElement.
     * @return The default value
     */
    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Adds a field helper to the FieldElement.
     * @param baseFieldHelper Helper class to add provide 'help text' for a field.
     */
    public void addFieldHelper(BaseFieldHelper baseFieldHelper) {
        if ( fieldHelpers == null ) {
            fieldHelpers = new ArrayList<>();
        }

        fieldHelpers.add(baseFieldHelper);

    }

    /**
     * Removes the fieldHelpers from this element.
     */
    public void removeFieldHelpers() {
        // This sets the list to null instead of clearing it. @fieldHelpers then renders as empty,
        // and addFieldHelper creates a new list on its next call.
        fieldHelpers = null;
    }

    /**
     * Returns the fieldHelpers for this element.
     * @return <Object> containing fieldHelpers
     */
    public List<BaseFieldHelper> getFieldHelpers() {
        return fieldHelpers;
    }

    /**
     * This is a utility method that will return a version of a string escaped to work
     * in JavaScript.  If null is passed on in, it will return null
     * @param originalString the String to be escaped
     * @return String An escaped string safe to be used in JavaScript
     */
    public static String escapeJavaScriptCharacters( final String originalString ) {
        return escapeJavaScriptCharacters( originalString, false );
    }

    /**
     * This is a utility method that will return a version of a string escaped to work
     * in JavaScript.  If null is passed on in, it will return null
     * @param originalString the String to be escaped
     * @param escapeSlashes indicates whether or not to escape slashes (\)
     * @return String An escaped string safe to be used in JavaScript
     */
    public static String escapeJavaScriptCharacters( final String originalString, final boolean escapeSlashes ) {
        String replacement = originalString;

        if ( replacement == null ) {
            return null;
        }

        //Replace backslashes if turned on
        if ( escapeSlashes ) {
            // This runs before the quote escaping, so the backslashes added in front of quotes are
            // not doubled again. In the regex, "\\\\" matches one backslash, and the replacement
            // "\\\\\\\\" writes two. For example, a\b becomes a\\b.
            replacement = replacement.replaceAll( "\\\\", "\\\\\\\\" );
        }

        //Replace newline
        replacement = replacement.replaceAll( "\n", "\\\\n" );

        //Replace carriage return
        replacement = replacement.replaceAll( "\r", "\\\\r" );

        //Replace double and single quotes
        return replacement.replaceAll( "[\"']", "\\\\$0" );
    }

    /**
     * This is a utility method that will remove unwanted characters from a string.
     * @param originalString the String to be escaped
     * @return String A String with the unwanted characters removed.
     */
    public static String removeFunckyCharacters( final String originalString ) {

        if ( originalString == null ) {
            return null;
        }

        String replacement = originalString.replaceAll( "[^A-z,^0-9]", "" );
        replacement = replacement.replaceAll( "[\\[\\]]", "" );
        return replacement;
    }

    /**
     * Implements get original value.
     * @return String
     */
    public String getOriginalValue() {
        return originalValue;
    }

    /**
     * Implements to set the original value.
     * @param previousValue String
     */
    public void setOriginalValue( String previousValue ) {
        this.originalValue = previousValue;
    }



    /**
     * Implements getPreCorrectedValue method.
     * @return String
     */
    public String getPreCorrectedValue() {
        return preCorrectedValue;
    }

    /**
     * Implements setPreCorrectedValue method.
     * @param preCorrectedValue B String
     */
    public void setPreCorrectedValue( String preCorrectedValue ) {
        this.preCorrectedValue = preCorrectedValue;
    }

    /**
     * Implements setParentPageElement method.
     * @param parentPageElement The set parent page element value.
     */
    public void setParentPageElement( BasePageElement parentPageElement ) {
        this.parentPageElement = parentPageElement;
    }

    /**
     * Implements getParentPageElement method.
     * @return The get parent page element value.
     */
    public BasePageElement getParentPageElement() {
        return parentPageElement;
    }

    /**
     * Implements getValidationElements method.
     * @return ValidationElement[]
     */
    public ValidationElement[] getValidationElements() {
        // get a clone of the data sources.
        return(
                    com.quatator.utils.ArrayHelper.clone( validationElements ) );
    }

    /**
     * Implements setValidationElements method.
     * @param validationElements set ValidationElement[]
     */
    public void setValidationElements( ValidationElement[] validationElements ) {
        this.validationElements =
            com.quatator.utils.ArrayHelper.clone( validationElements );
    }

    /**
     * Sets the uniqueId for this field.
     * @param uniqueId String representing the uniqueId.
     */
    public void setUniqueId( String uniqueId ) {
        this.uniqueId = uniqueId;
    }

    /**
     * Used when the element needs to establish itself as keyed element in the transaction definition
     * feed.
     */
    public void establishFieldElementKey() {

        // The key is built once. It stays null while there is no parent page or no unique id, and
        // each getFieldElementKey call tries again until both are present.
        if ( this.fieldElementKey == null ) {
            String myKey = getUniqueId();

            if ( ( parentPageElement != null ) && ( myKey != null ) ) {
                fieldElementKey = new CompoundKey( false, parentPageElement.getPageElementKey(), myKey );
                fieldElementKey.setClasses( 3, EntityClassParser.parse( metaFieldElement ) );
            }
        }
    }

    /**
     * Returns the comparable key object that represents this element and its owning page.
     * Null key can be returned if the field element is not player inside the TDF/page runtime system.
     * @return CompoundKey
     */
    public CompoundKey getFieldElementKey() {
        if ( fieldElementKey == null ) {
            establishFieldElementKey();
        }
        return( fieldElementKey );
    }

    /**
     * Gets the meta fieldElement associate with this RUN-TIME fieldElement object.
     * @return Element
     */
    public Element getMetaFieldElement() {
        return metaFieldElement;
    }

    /**
     * Sets the meta fieldElement for this RUN-TIME fieldElement object. Where the meta field element will be a
     * reference to the xml element belonging to the TDF and the FieldElement is ready the modified/customized
     * version of a field specific to this webpage endemic to this transaction.
     * @param metaFieldElement Element
     */
    public void setMetaFieldElement(Element metaFieldElement) {
        this.metaFieldElement = metaFieldElement;
    }

    /**
     * Returns this element type as a xml fieldElement
     * @return Element
     */
    public Element renderSelfAsXML() {

        if ( metaFieldElement == null ) {
            return null ;
        }

        Element fieldJDOMElement = new Element( "fieldElement" );


        // Fist, lets get pull the XML elements value. These are values that have not
        // been altered at run-time. For example the ID of the field.
        List<Attribute> attributes = metaFieldElement.getAttributes();
        Attribute attr;
        for ( Iterator<Attribute> attrItr = attributes.iterator() ; attrItr.hasNext() ; ) {
            attr = attrItr.next();

            if ( !FieldElementModifier.isSupportedPropertyName( attr.getName() ) ) {
                // A JDOM attribute can have only one parent element, so each static attribute is
                // cloned before it is attached to the new element.
                attr = attr.clone();
            }
            else {
                // Next, lets add the "ALTERABLE" xml attributes. These are the NON-STATIC attributes that CAN
                // be altered at RUN-TIME by various API steps in the processing of a transaction.
                attr = renderAlterableAttribute( attr );

            }
            if ( attr != null ) {
                fieldJDOMElement.setAttribute( attr );
            }
        }

        // Render extra content
        renderContent( fieldJDOMElement );


        return fieldJDOMElement;
    }

    /**
     * A quick lil refactor to make it easier to see what is settable. Removes nasty IF/ELSE statement.
     * @param attribute Attribute
     * @return The attribute as a string as stored in the TDF
     */
    protected Attribute renderAlterableAttribute( Attribute attribute ) {
        String attrName = attribute.getName();
        if ( attrName.equals( "required" ) ) {
            // Each branch writes this object's current field instead of the value read from the
            // TDF.
            return new Attribute( attrName , Boolean.toString( this.requiredFlag ) );
        }
        else if ( attrName.equals( "label" ) ) {
            return new Attribute( attrName , getLabel() );
        }
        else if ( attrName.equals( "defaultValue" ) ) {
            return new Attribute( attrName , this.defaultValue );
        }
        else if ( attrName.equals( "id" ) ) {
            return new Attribute( attrName, this.id );
        }
        else if ( attrName.equals( "groupId" ) ) {
            return new Attribute( attrName, this.groupId );
        }
        else if ( attrName.equals( "readonly" ) ) {
            return new Attribute( attrName , Boolean.toString( this.readonly ) );
        }
        else if ( attrName.equals( "hopeless" ) ) {
            return new Attribute( attrName , Boolean.toString( this.hopeless ) );
        }
        else if ( attrName.equals( "styleClass" ) ) {
            return new Attribute( attrName , this.styleClass );
        }
        return null;
    }

    /**
     * Adds extra content from thee element to the self describing transaction definition element. Will be
     * invoked by renderSelfAsXML(). Override this in sub classes to customize your transaction definition
     * rendering behavior.
     * @param outputElement Element The element to render in XML.
     */
    protected void renderContent( Element outputElement ) {

        // The readonly attribute is added only when it is true and the meta attributes have not
        // already rendered it.
        if ( readonly && outputElement.getAttribute( "readonly") == null ) {
            outputElement.setAttribute( "readonly" , ( readonly? "true":"false" ) );
        }

        // Lets handle the VALIDATION ELEMENTS now.
        if ( validationElements != null ) {
            for ( int ix=0 ; ix < validationElements.length ; ix++ ) {
                Element jdomEl = validationElements[ ix].getValidationElement();
                if ( jdomEl != null ) {
                    // Each element is cloned because a JDOM element can belong to only one parent,
                    // and these elements still belong to their validation or correction objects.
                    outputElement.addContent( jdomEl.clone() );
                }
            }
        }

        // Lets handle the CORRECTION ELEMENTS now.
        if ( correctionElements != null ) {
            for ( int ix=0 ; ix < correctionElements.length ; ix++ ) {
                Element jdomEl = correctionElements[ ix].getCorrectionXMLElement();
                if ( jdomEl != null ) {
                    outputElement.addContent( jdomEl.clone() );
                }
            }
        }

        // Lets add back field helpers now
        if ( fieldHelpers != null ) {
            for ( BaseFieldHelper bfh : fieldHelpers ) {
                Element bfhElement = bfh.renderSelfAsXML();
                if ( bfhElement != null ) {
                    outputElement.addContent( bfhElement );
                }
            }
        }

    }

    /**
     * Get whether the field shape is read only.
     * @return true, if reabdonly supported
     */
    public boolean isReadOnly() {
        return readonly;
    }

    /**
     * Set read only on field shape.
     * @param setting The read only setting.
     */
    public void setReadOnly( final boolean setting ) {
        readonly = setting;
    }

    /**
     * Set hot on field shape.
     * @param setting  The hot setting.
     */
    public void setIsHot( final boolean setting ) {
        isHot = setting;
    }

    /**
     * Get whether the field shape is hot.
     * @return true, if supports hot flag
     */
    public boolean isHot() {
        return isHot;
    }

    /**
     * Returns the interest level for this field.
     * 1 represents excluded, 2 represents read/write, 3 represents read only
     * @return int
     */
    public int getInterestLevel() {
        return interestLevel;
    }


    /**
     * Sets the interest level for this field.
     * @param level The interest level.
     */
    public void setInterestLevel( final int level ) {
        interestLevel = level;
    }


    /**
     * Answer if the element is disabled or not displayed.
     *
     * @return true if excluded
     */

    public boolean isExcluded() {
        boolean excluded = false;
        BasePageElement parent = getParentPageElement();
        // Interest level 1 excludes the field no matter what the parent says. Levels 2 and 3 defer
        // to the parent page, and an element with no parent is not excluded.
        if ( interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE ) {
            excluded = true;
        } else if ( parent != null ) {
            excluded = parent.isExcluded();
        }
        return excluded;
    }

    /**
     * Should we copy this element when a copy action takes place for this transaction.
     * @return boolean True if the value should be copied false otherwise.
     */
    public boolean shouldCopyOnCopyAction() {
        return copyOnCopyAction;
    }

    /**
     * Should we copy this element when a copy action takes place for this transaction.
     * @param copy the copy set
     */
    public void setCopyOnCopyAction( final boolean copy ) {
        copyOnCopyAction = copy;
    }

    /**
     * Implements getCorrectionElements method.
     * @return CorrectionElement[]
     */
    public CorrectionElement[] getCorrectionElements() {

        // get a clone of the data sources.
        return(
                    com.quatator.utils.ArrayHelper.clone( correctionElements ) );
    }

    /**
     * Implements setCorrectionElements method.
     * @param correctionElements set correctionElements[]
     */
    public void setCorrectionElements( final CorrectionElement[] correctionElements ) {
        this.correctionElements =
            com.quatator.utils.ArrayHelper.clone( correctionElements );
    }

    /**
     * Answers the comparison of this element to another element. The comparison is
     * based upon the field element keys of both elements.
     * @param compareTo the element to compare with
     * @return int aligned with {@link Comparable#compareTo} contract

     */
    public int compareTo( BaseElement compareTo ) {

        // Both elements must be able to build a field element key. An element with no parent page
        // or no unique id has a null key, and this call then throws. equals and hashCode depend on
        // the same key.
        CompoundKey myCompoundKey = getFieldElementKey();
        CompoundKey compareCompoundKey = compareTo.getFieldElementKey();
        return( myCompoundKey.compareTo( compareCompoundKey ) );
    }

    /**
     * Gets the Hopelessness of the fieldElement
     * @return true if the field is Hopeless
     */
    public boolean isHopeless() {
        return hopeless;
    }

    /**
     * Sets the Hopelessness of the fieldElement.
     * @param hopeless The hopelessness flag.
     */
    public void setHopeless( final boolean hopeless ) {
        this.hopeless = hopeless;
    }


    /**
     * Get the Value change flag.
     * @return true if the value has been changed
     */
    public boolean isValueChange() {
        return isValueChange;
    }

    /**
     * Set the Value change flag on field shape.
     * @param isValueChange The value change.
     */
    public void setIsValueChange( final boolean isValueChange ) {
        this.isValueChange = isValueChange;
    }

    /**
     * Initializes the validation and correction elements for this base element.
     */

    public void initializeValidationAndCorrectionElements() {
        ValidationElement[] validationElementSet = ValidationManager.assemble( this, metaFieldElement );
        setValidationElements( validationElementSet );
        // metaFieldElement must be set before this method is called. Corrections keep the order of
        // the "correction" children.
        List<Element> correctionXMLtElementList = metaFieldElement.getChildren( "correction" );
        CorrectionElement[] corrElements = new CorrectionElement[correctionXMLtElementList.size()];
        int defaultIx = 0;
        for ( Element xmlElement : correctionXMLtElementList ) {
            corrElements[ defaultIx++ ] = new CorrectionElement( this, xmlElement );
        }
        setCorrectionElements( corrElements );
    }

    /**
     * Get any reporting information associated with this element.
     * @return ReportData
     */
    public ReportInfo[] getReportInfo() {
        // get a clone of the data sources.
        return ArrayHelper.clone( reportInfo );
    }

    /**
     * Obtain any reporting information associated with this element.
     * @param dataValues List
     */
    public void setReportInfo( final List<ReportInfo> dataValues ) {
        reportInfo = ArrayHelper.copyToArray( dataValues, ReportInfo.class );
    }

    /**
     * @return The Compound Key associated with the parent Page:
     * which is a compound key representing the document type, version, page id, uniqueId.
     */
    public CompoundKey getKey() {
        return getFieldElementKey();
    }

    /**
     * This method returns the parent of this Element.
     *
     * @return The parent ITransactionEntity
     */
    public ITransactionEntity getParent() {
        return getParentPageElement();
    }

    /**
     * This method returns the unique identifier associated with this Entity. Each ITransactionEntity has a uniqueID
     * that allows direct querying of that entity.
     *
     * @return The unique identifier associated with this Entity
     */
    public String getUniqueId() {
        // When no unique id has been set, the plain id stands in for it.
        return ( uniqueId != null ) ? uniqueId : getId();
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle() {
        return getLabel();
    }

    /**
     * This method should return an empty collection for the last level of the heirachy
     *
     * @return An {@link java.util.List} of the children ITransactionEntity
     */
    public List<ITransactionEntity> getChildren() {
        return new ArrayList<>();
    }

    public EntityType getEntityType() {
        return EntityType.FIELD_ELEMENT;
    }

    /**
     * We override to use the CompoundKey hashcode:
     * @return int the hash code of the field element key
     */
    public int hashCode() {
        // This is consistent with equals because both rely only on the field element key.
        CompoundKey myCompoundKey = getFieldElementKey();
        return( myCompoundKey.hashCode() );
    }

    /**
     * We override to use the CompoundKey equals:
     * @param obj Object
     * @return boolean result of the comparison
     */
    public boolean equals( Object obj ) {

        boolean equal = false;
        if ( obj instanceof BaseElement ) {
            // Elements are equal when their field element keys compare equal, even if they are
            // different objects.
            equal = ( this == obj ) || compareTo( (BaseElement) obj ) ==0;
        }
        return equal;
    }

    /**
     * Gets Style Class Name of the underlying element.
     * @return The style class.
     */
    public String getStyleClass() {
        return styleClass;
    }

    /**
     * Sets the Styleclass for the underlying element.
     * @param styleClass String representing the style Class.
     */
    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    public void initializeFormatMaskElements() {
         // metaFieldElement must be set before this method is called.
         List<Element> formatMaskXMLtElementList = getMetaFieldElement().getChildren( "formatMask" );
         for ( Element xmlElement : formatMaskXMLtElementList ) {
             // Each formatMask child replaces the previous one, so only the last one in document
             // order is kept.
             setFormatMaskElements( new FormatMaskElement( this, xmlElement  ) );
         }

    }

    public void setFormatMaskElements( FormatMaskElement formatMaskElement ) {
        this.formatMaskElement = formatMaskElement;
    }

    public FormatMaskElement getFormatMaskElement() {
        return formatMaskElement;
    }

    /**
     * Initializes the field security element for this FieldElement.
     */

    public void initializeFieldSecurityElement() {
        Element fieldSecurity = getMetaFieldElement().getChild( "fieldSecurity" );
        try {
            // On an APException the previous fieldSecurityElement is kept and the error is only
            // logged. When there is no fieldSecurity child, null is passed to createInstance.
            setFieldSecurityElement( FieldSecurityElement.createInstance( this, fieldSecurity ) );
        } catch ( APException e ) {
            String msg = String.format( "Misconfigured fieldSecurity element found in TDF for fieldId '%s', with the key '%s'", getUniqueId(), getKey().toString() );
            LOGGER.severe( msg );
            ExceptionLogger.log( e, getClass(), "initializeFieldSecurityElement" );
        }
    }

    /**
     * Get the field security element from this field.
     * @return FieldSecurityElement
     */
    public FieldSecurityElement getFieldSecurityElement() {
        return fieldSecurityElement;
    }

    /**
     * Set the field security element on a field
     * @param fieldSecurityElement FieldSecurityElement
     */
    public void setFieldSecurityElement(FieldSecurityElement fieldSecurityElement) {
        this.fieldSecurityElement = fieldSecurityElement;
    }

    /**
     * Returns the template name based on the HTMLDEFID.
     * @param template String
     * @return String
     */
    public String getTemplateName( String template ){
        // A non-empty HTML definition id always takes precedence over the passed template name.
        if ( !StringUtilities.isEmpty( htmlDefinitionId ) ) {
            return htmlDefinitionId;
        }
        return template;
    }


    /*
     * (non-Javadoc)
     * @see com.quatator.trandef.ITransactionEntity#getResourceBundleName()
     */
    @Override
    public final ResourceBundleName getResourceBundleName() {
        ITransactionEntity parent = getParent();
        // A missing parent yields null here, while getResourceBundleNameKey requires a parent.
        return ( parent != null ) ? parent.getResourceBundleName() : null;
    }

    /*
     * (non-Javadoc)
     * @see com.quatator.trandef.ITransactionEntity#getResourceBundleNameKey()
     */
    @Override
    public final ResourceEntityKey getResourceBundleNameKey() {
        return getParent().getResourceBundleNameKey();
    }

    @Override
    public List<ResourceBundleEntry> getEntries() {
        List<ResourceBundleEntry> entries = new ArrayList<>( 1 );

        // A label entry is added only for a non-empty label. Validation, correction and helper
        // entries are always collected.
        if ( !BaseValidator.checkIsEmpty( getLabel() ) ) {
            entries.add( new ResourceBundleEntry(
                    getLabelEntryKey(), getLabel(), this ) );
        }

        for( ValidationElement ve : validationElements ) {
            entries.addAll( ve.getEntries() );
        }

        for ( CorrectionElement ce : correctionElements ) {
            entries.addAll( ce.getEntries() );
        }

        if ( fieldHelpers != null ) {
            for( BaseFieldHelper fh : fieldHelpers ) {
                entries.addAll( fh.getEntries() );
            }
        }

        return entries;
    }

    private ResourceBundleEntryKey getLabelEntryKey() {
        // The key combines the field element key, the configured basis and "label". getLabel uses
        // the same key, so the lookup and the published entry match.
        return ResourceBundleEntryKey.create( getKey(), RB_ENTRY_KEY_BASIS, "label" );
    }

    /**
     * Answers whether or not the field label should be encoded.
     * @return boolean
     */
    public boolean encodeFieldLabels() {
        return ENCODE_FIELD_LABELS;
    }

    private static final class Context implements IIdAttributePreserver.Context {

        private final MultiPartKey contextKey = new MultiPartKey( "/" );

        private Context( final BaseElement fieldElement ) {
            // Both the parent page element and its owning page must be set.
            this(
                fieldElement.getParentPageElement().getOwningPage().getId(),
                fieldElement.getId() );
        }

        private Context( final String pageId, final String fieldId ) {
            // The key has two parts, the page id and then the field id, separated by "/".
            contextKey.addPart( pageId );
            contextKey.addPart( fieldId );
        }

        /**
         * {@inheritDoc}
         */
        public MultiPartKey getKey() {
            return contextKey;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return getKey().toString();
        }
    }

    /**
     * @return the 'context' for an element, suitable for use with
     * {@link IIdAttributePreserver}
     */
    public final IIdAttributePreserver.Context createIdAttributePreserverContext() {
        return new Context( this );
    }

    /**
     * Creates a context object from specified page Id and field id.
     * @param pageId The page Id of the field.
     * @param fieldId The field Id.
     * @return The context object.
     */

    public static IIdAttributePreserver.Context createIdAttributePreserverContext( final String pageId, 
                                                                                   final String fieldId ) {
        return new Context( pageId, fieldId );
    }

    /**
    *
    * Answers whether this element should be fronted by a special field helper.<br/>
    * <br/>
    *
    * @return boolean - true if this element should be drawn by a special field helper, false otherwise.
    */
   public boolean hasSpecialFieldHelper() {
       return SpecialFieldHelperFactory.isRegisteredSpecialFieldHelper( getId() );
   }

   /**
   *
   * Returns the HTML or Inline JavaScript for rendering the object.
   * This should be overwritten for Elements which have Default Values
   * and need conditional rendering based on them.<br/>
   * <br/>
   *
   * @return String - The String representing the inline javascript snippet that is required.
   */
  public String getJavascriptSnippet() {
      return "";
  }

}
