package com.quatator.pagebuilder;

import com.quatator.data.FieldElementName;
import com.quatator.domXML.RandomGUID;
import com.quatator.domXML.view.DateFormatView;
import com.quatator.domXML.view.IView;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BalloonFieldHelper;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseFieldHelper;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.elements.BaseTextElement;
import com.quatator.html.elements.ButtonElement;
import com.quatator.html.elements.CheckboxElement;
import com.quatator.html.elements.ColumnElement;
import com.quatator.html.elements.DateElement;
import com.quatator.html.elements.DatePickerFieldHelper;
import com.quatator.html.elements.FileElement;
import com.quatator.html.elements.HTMLTemplateManager;
import com.quatator.html.elements.HiddenElement;
import com.quatator.html.elements.IHTMLConstants;
import com.quatator.html.elements.MessageElement;
import com.quatator.html.elements.QuestionElement;
import com.quatator.html.elements.RadioElement;
import com.quatator.html.elements.ScriptFieldHelper;
import com.quatator.html.elements.SelectListElement;
import com.quatator.html.elements.TextAreaElement;
import com.quatator.html.elements.TextElement;
import com.quatator.html.elements.TimeElement;
import com.quatator.jsp.JSPHelper;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleName;
import com.quatator.logging.LoggingManager;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.product.EntityType;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;
import com.quatator.reporting.ReportInfo;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.shared.APException;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.EntityClassParser;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.trandef.provider.builtin.PageElementModifier;
import com.quatator.utils.AppProperties;
import com.quatator.utils.TypeStringAssociation;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * This abstract base class is the parent of all PageElements.
 */
public abstract class BasePageElement implements ITransactionEntity {
    private static final String HTML_DEFINITION_ID = "htmlDefinitionId"; //$NON-NLS-1$
    private static final String STYLE_CLASS = "styleClass"; //$NON-NLS-1$
    /**
     * The Logger instance for logged output.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(BasePageElement.class.getPackage().getName());

    /**
     * The factor used to compute hash basis for resource key.
     */
    protected static final int RB_ENTRY_KEY_BASIS = AppProperties.getAppProperties().getIntProperty("locale.fieldset.rb.entry.key.basis", 1); //$NON-NLS-1$
    /**
     * Separator between reader, source and target in option list reference tags.
     */
    private static final String SEMICOLON = ":"; //$NON-NLS-1$
    /**
     * List of Templates lines loaded to process the page element.
     */
    protected List<String> templateLines;

    /**
     * Number of lines in a template.
     */
    protected int numberTemplateLines;

    /**
     * This page element's template name.
     */
    protected String templateName;

    /**
     * A reference to this page element's JDOM meta data.
     */
    protected Element pageElementMetaData;

    /**
     * The type of the Base Page Element
     */
    protected String type;

    /**
     * This page element's legend.
     */
    protected LocalizedValue legend;

    /**
     * A string representation of the xml data file for this page element (used when
     * dealing with Dynamic Data Section pages).
     */
    protected String source;

    private String styleClass;

    /**
     * A list of this element's contained objects.
     */
    protected List<BaseElement> content = new ArrayList<>();

    /**
     * The ControlData object used in this element's rendering.
     */
    protected ControlData controlData;

    /**
     * An id associated with the element which can be used for JavaScript purposes
     * - this id is not guaranteed to be unique againt other ids generated in other
     * contexts
     */
    protected String id;
    /**
     * An optional identifier used to identify a predefined HTML template used when
     * generate the HTML get method for the element.
     */
    private String htmlDefinitionId;

    /**
     * This flag indicates if empty nodes should be pushed to the host.
     */
    private boolean allowEmptyNodes = false;

    /**
     * The owning page for this page element.
     */
    private final Page owningPage;
    /**
     * Stays null when no id could be derived from id, legend or type.
     */
    private CompoundKey pageElementKey;

    /**
     * Flag indicating the interest level for this element.
     */
    protected int interestLevel = TransactionDefinitionProvider.INTEREST_LEVEL_INCLUDE;

    /**
     * Boolean indicating that there is no coverage for this page element. false by
     * default.
     */

    protected boolean hopeless = false;

    /**
     * Adds a field element to this page element's content.
     *
     * @param baseElement the element to add
     */
    public void addContent(BaseElement baseElement) {
        // There is no duplicate check, and insertion order is the render and XML order.
        this.content.add(baseElement);
    }

    /**
     * Gets the Source.
     *
     * @return Returns the source.
     */
    public String getSource() {
        return this.source;
    }

    /**
     * Returns the type of this PageElement.
     *
     * @return The semantic type of this BasePageElement (fieldset, questionnaire,
     *         etc...)
     */
    public String getType() {
        return this.type;
    }

    /**
     * Gets the Legend with proper transaction resources variable substitution (if
     * needed).
     *
     * @return The legend.
     */
    public String getLegend() {
        // Localized through a key derived from pageElementKey, so the result depends on the key
        // set by setPageElementKey.
        return this.legend.getLocalizedValue(getLegendEntryKey(), getResourceBundleName());
    }

    /**
     * Basic constructor that should only be called by subclass constructors.
     *
     * @param owningPage BasePageElement
     */
    protected BasePageElement(Page owningPage) {
        super();

        // With only this constructor, metadata and key stay null, and renderSelfAsXML returns null
        // for the element.
        this.owningPage = owningPage;

    }

    /**
     * This is the constructor used by all subclasses. That is the only way that
     * this class has a reference for the meta data.
     *
     * @param owningPage              Page
     * @param pageElementMetaDataIn PageElement metadata JDOM Element
     */
    protected BasePageElement(Element pageElementMetaDataIn, Page owningPage) {
        // Delegating first sets owningPage, which setPageElementKey reads at the end of this
        // constructor.
        this(owningPage);

        this.pageElementMetaData = pageElementMetaDataIn;

        this.id = this.pageElementMetaData.getAttributeValue("id"); //$NON-NLS-1$
        this.type = this.pageElementMetaData.getAttributeValue("type"); //$NON-NLS-1$
        // The raw attribute, possibly null, is kept; getLegend localizes it on each call.
        this.legend = new LocalizedValue(this.pageElementMetaData.getAttributeValue("legend")); //$NON-NLS-1$
        this.styleClass = this.pageElementMetaData.getAttributeValue(BasePageElement.STYLE_CLASS);
        this.htmlDefinitionId = this.pageElementMetaData.getAttributeValue(BasePageElement.HTML_DEFINITION_ID);
        this.source = this.pageElementMetaData.getAttributeValue("source"); //$NON-NLS-1$

        // Must come after all attribute reads, because the key is built from id, legend, type and
        // the metadata.
        setPageElementKey();
    }

    /**
     * Sets the control data.
     *
     * @param controlData The control data to set.
     */
    public void setControlData(ControlData controlData) {
        this.controlData = controlData;
        // Only elements already in content get the control data; elements added later do not
        // receive it from here.
        for (BaseElement baseElement : this.content) {
            baseElement.setControlData(this.controlData);
        }
    }

    /**
     * Establish a Compound key for the class.
     */
    protected final void setPageElementKey() {

        // Called from the constructor. Being final, no subclass override can run before the
        // subclass has set its own fields. It needs owningPage, legend, type and metadata to be
        // set first.
        String myKeyValue = null;
        // The id falls back to the raw legend value and then to the type. For example, no id with
        // legend "Drivers" gives the id "Drivers", which also becomes the HTML id and the unique
        // id.
        if (BaseValidator.checkIsEmpty(this.id)) {
            this.id = this.legend.getValue();
        }
        if (BaseValidator.checkIsEmpty(this.id)) {
            this.id = this.type;
        }
        myKeyValue = getUniqueId();
        // With id, legend and type all empty, the key stays null, and getKey, getLegend and
        // getEntries work from that null key.
        if (myKeyValue != null) {
            this.pageElementKey = new CompoundKey(false, this.owningPage.getPageKey(), myKeyValue);
            // Entity classes go at index 2 of the compound key, parsed from this element's
            // metadata.
            this.pageElementKey.setClasses(2, EntityClassParser.parse(this.pageElementMetaData));
        }

    }
    
    /**
     * A hook for implementing behavior when field elements are excluded
     * from browser content so as to remove or modify behavior which relies
     * on them being in the content
     * 
     * @param excludedBaseElement the recently excluded field element
     */
    protected void excludeFieldElement(BaseElement excludedBaseElement) {
    	
    }

    /**
     * This method is called once after the page elements have been instantiated. It
     * is used by the trandef processor to alter field's interest levels based on
     * pre-condition rule evaluations.
     */
    public final void applyTDPAlterationsToFieldElements() {

        // Cache the preconditions and tdp for speed.
        PreConditions preConditions = PreConditionsStore.getPreConditions();
        TransactionDefinitionProvider tdp = this.owningPage.getOwningTransaction().getTransactionDefinitionProvider();

        // With no provider or no preconditions, nothing is altered here. interpretMetaData checks
        // the same pair and in that case has already set up validation and correction, so when
        // both calls see the same pair each field gets that setup from one of the two methods.
        if ((tdp == null) || (preConditions == null)) {
            return;
        }

        // An explicit iterator lets excluded elements be removed mid-walk without a
        // ConcurrentModificationException.
        Iterator<BaseElement> contentIterator = this.content.iterator();
        boolean pageHasHotFields = this.owningPage.containsHotFields();
        boolean removeExcludedContent = this.owningPage.shouldRemoveExcludedContent(preConditions);
        while (contentIterator.hasNext()) {

            BaseElement baseElement = contentIterator.next();
            // Fields created through initializeElement already have this parent; this covers
            // content added by other means.
            if (baseElement.getParentPageElement() == null)
                baseElement.setParentPageElement(this);

            // An element without a unique id gets no key here. It is left out of interest,
            // hotness, validation and mask processing and keeps whatever interest level it already
            // had.
            if (baseElement.getUniqueId() == null)
                continue;

            baseElement.establishFieldElementKey();
            CompoundKey key = baseElement.getFieldElementKey();

            // Determine the interest level. If excluded, remove the element
            int interestLvl = tdp.interestLevelInFieldElement(key, preConditions);

            // Level 1 marks exclusion, the same value isExcluded tests. The four conditions are
            // joined by "or", so the element is removed when any one of them holds. It stays only
            // when the page keeps excluded content, has hot fields, is not a RosterPageElement,
            // and its key is tied to a hot field precondition. A kept element carries on below
            // with level 1 cached.
            if (interestLvl == TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE) {

                // remove from the content if
                // 1. The page says excluded content should be removed
                // 2. There are no HOT fields on the page
                // 3. The Page is not a RosterPage (because Rostered form
                //    is a superset of a Field Set Page
                // 4. No Hot Fields are dependent on it (if any, we have no
                //    way of knowing if these required fields should walk the
                //    the edit rules or not).
                if ( removeExcludedContent ||
                     !pageHasHotFields ||
                     this instanceof RosterPageElement ||
                     ! tdp.interestLevelIsRelatedToHotFieldPreConditionOnPage ( key ) ) {
                	
                	// The hook runs after removal. The continue skips hotness, interest level,
                	// validation and mask setup for the dropped element.
                	contentIterator.remove();
                	excludeFieldElement(baseElement);
                	continue;
                }

            }
            else if (interestLvl == TransactionDefinitionProvider.INTEREST_LEVEL_ALTER) {
                // Level 4 lets the provider alter the field before its validation is set up below.
                tdp.alterFieldElement(baseElement, preConditions);
            }

            // Determine Hotness
            if ((pageHasHotFields) && (tdp.isHotField(key)))
                baseElement.setIsHot(true);

            // Cache the interest level on the field.
            baseElement.setInterestLevel(interestLvl);

            // Runs after alterFieldElement, so the validation and correction elements reflect the
            // altered field.
            baseElement.initializeValidationAndCorrectionElements();

            // Only text, date and column elements get format masks
            if (!((baseElement instanceof TextElement) || (baseElement instanceof DateElement) || (baseElement instanceof ColumnElement))) {
                continue;
            }

            baseElement.initializeFormatMaskElements();
        }

    }

    /**
     * This method interpets the meta data for a page element.
     */
    public void interpretMetaData() {

        final String attrAllowEmptyNodes = this.pageElementMetaData.getAttributeValue("allowEmptyNode"); //$NON-NLS-1$
        // The current flag is passed as the default, so an absent attribute leaves it false. It
        // must be read before fields are created, because initializeElement uses it as each
        // field's default for allowEmptyNode.
        this.allowEmptyNodes = AppProperties.determineTrueFalseValue(attrAllowEmptyNodes, this.allowEmptyNodes);

        final String attrHopeless = this.pageElementMetaData.getAttributeValue("hopeless"); //$NON-NLS-1$
        this.hopeless = AppProperties.determineTrueFalseValue(attrHopeless, this.hopeless);

        // Cache the preconditions and tdp for speed.
        PreConditions preConditions = PreConditionsStore.getPreConditions();
        TransactionDefinitionProvider tdp = this.owningPage.getOwningTransaction().getTransactionDefinitionProvider();
        boolean setUpValidationAndCorrectionElementsNow = true;

        // If there is a tdp and preconditions, let it apply alterations
        // otherwise, apply the validation and correction just once
        if ((tdp != null) && (preConditions != null)) {
            // This mirrors the check in applyTDPAlterationsToFieldElements. When both are present,
            // validation and correction setup is left to that method, so it runs after any
            // alteration of the field.
            setUpValidationAndCorrectionElementsNow = false;
        }

        List<Element> fieldElements = this.pageElementMetaData.getChildren("fieldElement"); //$NON-NLS-1$

        // walk all children that represent field elements
        for (Element fieldElement : fieldElements) {

            LOGGER.finest("Processing a fieldElement of type ==> " //$NON-NLS-1$
                    + fieldElement.getAttributeValue("type") + " with a name of ==> " //$NON-NLS-1$ //$NON-NLS-2$
                    + fieldElement.getAttributeValue("label")); //$NON-NLS-1$

            BaseElement baseElement = createElementObject(fieldElement);
            baseElement.setMetaFieldElement(fieldElement);

            // If the field has a validation or correction, set it up
            if (setUpValidationAndCorrectionElementsNow) {
                baseElement.initializeValidationAndCorrectionElements();
            }

            // insert the element into the page's content
            addContent(baseElement);
            // Some fields support the concept of a Overriding the service response.
            // Products will initiate the override for these fields.
            // We make a hidden field to hold the service response and insert it into the
            // page's content after the real field.
            if (baseElement.supportsOverride()) {
                // A missing uniqueId attribute makes initializeOverrideElement throw. The error is
                // logged and the field stays in the content without its hidden companion. Adding
                // the hidden element right after the field keeps the pair adjacent in content, and
                // so in rendered and XML order.
                try {
                    HiddenElement hiddenElement = new HiddenElement();

                    initializeOverrideElement(hiddenElement, fieldElement);

                    addContent(hiddenElement);
                } catch (APException ape) {
                    LOGGER.severe(ape.getMessage());
                }
            }

        }

    }

    /**
     * Create a new instance of the BaseElement subclass that corresponds to the
     * elementType.
     *
     * @param fieldElement The FieldElement metaData
     * @return BaseElement The requested object
     */
    protected BaseElement createElementObject(Element fieldElement) {

        // A type known to determinePageElementType but without a case here gives null. Being
        // protected and not final, this method can be overridden by subclasses to handle other
        // types.
        switch (determinePageElementType(fieldElement)) {

            case IHTMLConstants.TEXT: {
                LOGGER.finest("processing a TEXT fieldElement"); //$NON-NLS-1$
                TextElement textElement = new TextElement();
                initializeElement(textElement, fieldElement);
                initializeTextElement(textElement, fieldElement);
                return textElement;
            }

            case IHTMLConstants.SELECTLIST: {
                LOGGER.finest("processing a SELECT LIST ELEMENT fieldElement"); //$NON-NLS-1$
                SelectListElement selectListElement = new SelectListElement();
                initializeElement(selectListElement, fieldElement);
                initializeSelectListElement(selectListElement, fieldElement);
                return selectListElement;
            }

            case IHTMLConstants.RADIO: {
                LOGGER.finest("processing a RADIO ELEMENT fieldElement"); //$NON-NLS-1$
                RadioElement radioElement = new RadioElement();
                initializeElement(radioElement, fieldElement);
                // Radio elements use the RadioElement overload, with the same option list
                // reference tag rules as select lists.
                initializeSelectListElement(radioElement, fieldElement);
                return radioElement;
            }

            case IHTMLConstants.CHECKBOX: {
                LOGGER.finest("processing a CHECKBOX ELEMENT fieldElement"); //$NON-NLS-1$
                CheckboxElement checkboxElement = new CheckboxElement();
                initializeElement(checkboxElement, fieldElement);
                return checkboxElement;
            }

            case IHTMLConstants.DATE: {
                LOGGER.finest("processing a DATE fieldElement"); //$NON-NLS-1$
                DateElement dateElement = new DateElement(fieldElement, getOwningPage());
                initializeElement(dateElement, fieldElement);
                initializeTextElement(dateElement, fieldElement);
                return dateElement;
            }

            case IHTMLConstants.TIME: {
                LOGGER.finest("processing a TIME fieldElement"); //$NON-NLS-1$
                TimeElement timeElement = new TimeElement(fieldElement, getOwningPage());
                initializeElement(timeElement, fieldElement);
                initializeTextElement(timeElement, fieldElement);
                return timeElement;
            }

            case IHTMLConstants.BUTTON: {
                LOGGER.finest("processing a BUTTON fieldElement"); //$NON-NLS-1$
                ButtonElement buttonElement = new ButtonElement();
                initializeElement(buttonElement, fieldElement);
                initializeButtonElement(buttonElement, fieldElement);
                return buttonElement;
            }

            default:
                return null;
        }
    }

    private void initializeTextElement(TextElement textElement, Element fieldElement) {

        // initialize its base elements
        int maxLength = initializeBaseTextElement(textElement, fieldElement);

        // if need be, initialize the additional items in our text
        // element subclass
        String defaultSize = Integer.toString(maxLength);
        // Size defaults to maxLength as text. maxLength="20" with no size gives 20; with neither
        // attribute the default is "-1" and size becomes -1.
        String size = fieldElement.getAttributeValue("size", defaultSize); //$NON-NLS-1$
        textElement.setSize(convertStringValue("size", size)); //$NON-NLS-1$

        String disabled = fieldElement.getAttributeValue("disabled"); //$NON-NLS-1$
        textElement.setDisabled(AppProperties.determineTrueFalseValue(disabled, false));

    }

    /**
     * Initialize a SelectListElement object using its meta data.
     *
     * @param selectListElement SelectListElement
     * @param fieldElement      Element The SelectListElement's metaData
     * @throws IllegalArgumentException If a problem is encountered when
     *                                  converting string data
     */
    protected void initializeSelectListElement(SelectListElement selectListElement, Element fieldElement) {

        // set the reference tag
        String referenceTag = generateReferenceTag(fieldElement);
        selectListElement.setOptionListReferenceTag(referenceTag);
    }

    /**
     * Initialize a RadioElement object using its meta data.
     *
     * @param radioElement  RadioElement
     * @param fieldElement  Element The RadioElement's metaData
     * @throws IllegalArgumentException If a problem is encountered when
     *                                  converting string data
     */
    protected void initializeSelectListElement(RadioElement radioElement, Element fieldElement) {

        // set the reference tag
        String referenceTag = generateReferenceTag(fieldElement);
        radioElement.setOptionListReferenceTag(referenceTag);
    }

    /**
     * Initialize a ButtonElement object using its meta data.
     *
     * @param buttonElement ButtonElement
     * @param fieldElement  Element The ButtonElement's metaData
     * @throws IllegalArgumentException If a problem is encountered when
     *                                  converting string data
     */
    protected void initializeButtonElement(ButtonElement buttonElement, Element fieldElement) {

        buttonElement.setSource(fieldElement.getAttributeValue("src")); //$NON-NLS-1$
    }

    /**
     * This method returns a String object that represents the synchronizer instance
     * tags associated with the nodes contained within its optionList nodes.
     *
     * @param fieldElement The element to be processed.
     * @return String This element's optionlist reference tag
     * @throws IllegalArgumentException if an issue is encountered creating the
     *                                  reference tag.
     */
    protected String generateReferenceTag(Element fieldElement) {

        String label = fieldElement.getAttributeValue("label"); //$NON-NLS-1$
        List<Element> optionLists = fieldElement.getChildren("optionList"); //$NON-NLS-1$
        Element optionListData = null;

        // verify that we have got some optionlists
        if ((optionLists == null) || optionLists.isEmpty()) {
            // Select lists and radios require at least one optionList child; without one, metadata
            // loading stops here.
            throw new IllegalArgumentException("Element ==> " + label //$NON-NLS-1$
                    + " does not contain a valid optionList element."); //$NON-NLS-1$
        }

        StringBuilder referenceTag = new StringBuilder(30);

        for (int index = 0; index < optionLists.size(); index++) {

            optionListData = optionLists.get(index);

            // do not append bar on first run through
            if (index != 0) {
                referenceTag.append("|"); //$NON-NLS-1$
            }

            // Each option list contributes reader:source:target, with reader defaulting to
            // "xmlreader", and lists are joined by "|". For example, lists (no reader, "a.xml",
            // "x") and ("r", "b.xml", "y") give "xmlreader:a.xml:x|r:b.xml:y". A missing source or
            // target is appended as the text "null".
            referenceTag.append(optionListData.getAttributeValue("reader", "xmlreader")); //$NON-NLS-1$ //$NON-NLS-2$
            referenceTag.append(BasePageElement.SEMICOLON);
            referenceTag.append(optionListData.getAttributeValue("source")); //$NON-NLS-1$
            referenceTag.append(BasePageElement.SEMICOLON);
            referenceTag.append(optionListData.getAttributeValue("target")); //$NON-NLS-1$
        }

        return referenceTag.toString();
    }

    /**
     * This method generates the HTML for all contained elements.
     */
    protected void generateHTML() {

        for (BaseElement baseElement : this.content) {

            baseElement.generateHTML();
        }
    }

    /**
     * This method provides all subclasses with an implementation of the printHTML
     * method specified by the IPrintableHTML interface.
     *
     * @return String The HTML related to this object.
     */
    public String printHTML() {

        // Fetches the template again on every call, so substitutions reflect the current state of
        // the element and its contents.
        buildPageElementHTML();

        // construct a StringBuilder to hold the requested data
        final StringBuilder sb = new StringBuilder(50 * this.numberTemplateLines);
        String token = null;

        // now iterate through the lines and append them to
        // the StringBuilder
        final int n = this.numberTemplateLines;
        for (int ix = 0; ix < n; ix++) {
            token = this.templateLines.get(ix);
            // Lines that are exactly "\r\n" are dropped. Other lines are appended without
            // separators.
            if (!token.equals("\r\n")) //$NON-NLS-1$
            {
                sb.append(token);
            }
        }

        return sb.toString();
    }

    /**
     * This method is responsible for re-building the HTML for this page element.
     */
    private void buildPageElementHTML() {

        // first load the template used for this object. we need
        // this in order to determine what data gets placed on
        // what lines
        this.templateLines = HTMLTemplateManager.getTemplate(this.templateName);
        this.numberTemplateLines = this.templateLines.size();

        // now the template has been loaded. cycle through the lines
        // and add our items where the tokens indicate we are suppose
        // to
        String token = null;
        for (int ix = 0; ix < this.numberTemplateLines; ix++) {
            token = this.templateLines.get(ix);

            // Only lines starting with "@" are tokens. The length check keeps substring from
            // throwing on an empty line.
            if ((token.length() > 0) && "@".equals(token.substring(0, 1))) //$NON-NLS-1$
            {
                // Substitution replaces lines in templateLines in place, and printHTML then reads
                // those replaced lines.
                substituteTokenWithData(token, ix);
            }
        }
    }

    /**
     * This method substitutes a token with data.
     *
     * @param token The current token (line) being processed.
     * @param index The line number of the token in this object's HTML template.
     */
    protected void substituteTokenWithData(String token, int index) {

        if (token.equals("@legend")) //$NON-NLS-1$
        {
            // The localized legend is prepared for HTML before it replaces the token line.
            this.templateLines.set(index, JSPHelper.prepareForHTML(getLegend()));
        } else if (token.equals("@id")) //$NON-NLS-1$
        {
            substituteTokenWithId(index);
        } else if (token.equals("@readonly")) //$NON-NLS-1$
        {
            if (this.owningPage.isReadOnly()) {
                this.templateLines.set(index, "read-only"); //$NON-NLS-1$
            } else {
                this.templateLines.set(index, ""); //$NON-NLS-1$
            }
        } else if (token.equals("@styleClass")) { //$NON-NLS-1$
            if (this.styleClass == null) {
                this.templateLines.set(index, ""); //$NON-NLS-1$
            } else {
                // A non-null class replaces every "@styleClass" line in one pass, so later lines
                // no longer match when buildPageElementHTML reaches them. A null class blanks only
                // the current line; the others are blanked in turn.
                for (int i = 0; i < this.templateLines.size(); i++) {
                    String data = this.templateLines.get(i);
                    if ("@styleClass".equals(data)) //$NON-NLS-1$
                        this.templateLines.set(i, this.styleClass);
                }
            }
        } else {
            // get the data associated with each contained PageElement
            // and inject it as a child of this element (as defined by
            // the template
            String containedHtml = printContainedObjectsHTML();
            this.templateLines.set(index, containedHtml);
        }
    }

    /**
     * This method will substitute the token with the this datagrid's unique id.
     *
     * @param index int Where to place the substituted data.
     */
    protected void substituteTokenWithId(int index) {
        String printUniqueId = getUniqueId();
        if (printUniqueId == null) {
            // Reached only when id, legend and type were all missing. A new GUID is made on each
            // render, so the id differs between renders.
            printUniqueId = RandomGUID.generateGUID(2);
        }
        this.templateLines.set(index, printUniqueId);
    }

    /**
     * This method provides the HTML get method for all base elements contained
     * within this Object.
     *
     * @return String the HTML related to all contained objects.
     */
    private String printContainedObjectsHTML() {

        // build StringBuilder to hold the requested data
        final StringBuilder sb = new StringBuilder(50 * this.content.size());
        for (BaseElement element : this.content) {
            sb.append(element.printHTML());
        }

        return sb.toString();
    }

    /**
     * This methods converts a String object into an int. It throws an
     * IllegalArgumentException with a descriptive message instead of a
     * NumberFormatException, so the number conversion notation will be used
     * consistently.
     *
     * @param name  Name of the field being converted, used in error messages
     * @param input Input string
     * @return int The numeric value of the String.
     * @throws IllegalArgumentException If the parsing of the string does not yield
     *                                  a valid value.
     */
    public static int convertStringValue(String name, String input) {

        try {

            // Whitespace-only input is rejected like non-numeric input. Integer.parseInt does not
            // trim, so " 12 " fails here too, while "12" gives 12 and "-1" gives -1.
            if (StringUtilities.isEmptyOnTrim(input)) {
                throw new NumberFormatException("Unable to convert an empty value to an integer"); //$NON-NLS-1$
            }

            return Integer.parseInt(input);
        } catch (NumberFormatException ex) {
            // The NumberFormatException is kept as the cause, so every conversion failure surfaces
            // as an IllegalArgumentException naming the field and the value.
            throw new IllegalArgumentException(new StringBuilder().append("Error converting ").append(name)
                    .append(" field with string value of '").append(input).append("' to an")
                    .append(" int value - check transaction file for correctness.").toString(), ex);
        }
    }

    /**
     * Initialize a BaseElement object using its meta data.
     *
     * @param baseElement BaseElement
     * @param metaData    Element
     */
    protected final void initializeElement(BaseElement baseElement, Element metaData) {

        baseElement.setParentPageElement(this);

        // get the data from the metadata tree
        String fieldElementId = metaData.getAttributeValue("id"); //$NON-NLS-1$
        String label = metaData.getAttributeValue("label"); //$NON-NLS-1$
        String required = metaData.getAttributeValue("required", //$NON-NLS-1$
                Boolean.FALSE.toString());
        String readOnly = metaData.getAttributeValue("readonly", //$NON-NLS-1$
                Boolean.FALSE.toString());
        String defaultValue = metaData.getAttributeValue("defaultValue", ""); //$NON-NLS-1$ //$NON-NLS-2$
        String elementType = metaData.getAttributeValue("type"); //$NON-NLS-1$
        String firstTimeDefaultValue = metaData.getAttributeValue("firstTimeDefaultValue", ""); //$NON-NLS-1$ //$NON-NLS-2$
        String viewId = metaData.getAttributeValue("viewId"); //$NON-NLS-1$
        String downfillId = metaData.getAttributeValue("downFillFieldId"); //$NON-NLS-1$
        final String attrAllowEmptyNodes = metaData.getAttributeValue("allowEmptyNode"); //$NON-NLS-1$
        // An absent attribute inherits the page element's allowEmptyNodes, which interpretMetaData
        // sets before fields are created.
        baseElement.setAllowEmptyNode(AppProperties.determineTrueFalseValue(attrAllowEmptyNodes, this.allowEmptyNodes));
        final String attrHopeless = metaData.getAttributeValue("hopeless"); //$NON-NLS-1$
        String groupId = metaData.getAttributeValue("groupId"); //$NON-NLS-1$
        String copy = metaData.getAttributeValue("copy"); //$NON-NLS-1$
        final String theStyleClass = metaData.getAttributeValue(BasePageElement.STYLE_CLASS);
        baseElement.setStyleClass(theStyleClass);

        // Element name and id both come from the "id" attribute.
        baseElement.setElementName(fieldElementId);
        baseElement.setType(elementType);
        baseElement.setId(fieldElementId);
        baseElement.setLabel(label);
        baseElement.setViewId(viewId);
        baseElement.setGroupId(groupId);
        baseElement.setDownFillFieldId(downfillId);
        baseElement.setRequired(AppProperties.determineTrueFalseValue(required, false));
        baseElement.setReadOnly(AppProperties.determineTrueFalseValue(readOnly, false));
        baseElement.setDefaultValue(defaultValue);
        baseElement.setFirstTimeDefaultValue(firstTimeDefaultValue);
        baseElement.setCopyOnCopyAction(AppProperties.determineTrueFalseValue(copy, false));
        // An absent hopeless attribute keeps the element's own current value, not the page
        // element's flag.
        baseElement.setHopeless(AppProperties.determineTrueFalseValue(attrHopeless, baseElement.isHopeless()));
        final String baseElementhtmlDefinitionId = metaData.getAttributeValue(BasePageElement.HTML_DEFINITION_ID);
        baseElement.setHtmlDefinitionId(baseElementhtmlDefinitionId);
        String override = metaData.getAttributeValue("supportsOverride", //$NON-NLS-1$
                Boolean.FALSE.toString());
        baseElement.setSupportsOverride(AppProperties.determineTrueFalseValue(override, false));

        // Registers the field with the owning page, so every element passed through here is
        // registered, including override hidden elements.
        setUniqueId(baseElement, metaData);

        // Helpers are built after viewId is set. The date picker helper reads the parent's view to
        // choose its format.
        setFieldHelpers(baseElement, metaData);

        baseElement.initializeFieldSecurityElement();

        baseElement.setReportInfo(ReportInfo.create(metaData));
    }

    /**
     * This method will initialize the BaseElement supporting the service response
     * during an override. The objective is to get the generated javascript to work
     * while keeping the html handling the same.
     *
     * @param baseElement BaseElement
     * @param metaData    Element
     * @throws APException should a uniqueId be missing.
     */
    protected final void initializeOverrideElement(BaseElement baseElement, Element metaData) throws APException {
        // clone the element with the change of the id attribute to include the override
        // postfix
        Element clone = metaData.clone();

        // Works on a clone, so the field's own metadata stays unchanged. For example, id
        // "Policy.Premium" with uniqueId "prem" gives the hidden element id
        // "Policy.Premium.@SystemValue" and uniqueId "prem_Service".
        final String idValue = metaData.getAttributeValue("id"); //$NON-NLS-1$

        // I need a unique id to proceed further
        final String uniqueIdValue = metaData.getAttributeValue("uniqueId"); //$NON-NLS-1$
        // The uniqueId must be explicit in the metadata; the fallback to id used by setUniqueId
        // does not apply here.
        if (null == uniqueIdValue) {
            throw new APException("In order to support override you must set a unique id."); //$NON-NLS-1$
        }

        // Build out the unique id and id for the override element.
        clone.setAttribute("uniqueId", uniqueIdValue + "_Service"); //$NON-NLS-1$ //$NON-NLS-2$
        clone.setAttribute("id", idValue + ".@SystemValue"); //$NON-NLS-1$ //$NON-NLS-2$
        // the html type must be hidden
        clone.setAttribute("type", "hidden"); //$NON-NLS-1$ //$NON-NLS-2$
        // the read only must be false
        clone.setAttribute("readonly", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        // we must remove some values such as label
        clone.removeAttribute("label"); //$NON-NLS-1$
        // if the field was copied, we need to remove that too
        clone.removeAttribute("copy"); //$NON-NLS-1$
        /*
         * if an override is requested, the original styleClass will not apply to both
         * elements
         */
        clone.removeAttribute(BasePageElement.STYLE_CLASS);
        // we do not a default, the are system values.
        clone.removeAttribute("defaultValue"); //$NON-NLS-1$
        clone.removeAttribute("firstTimeDefaultValue"); //$NON-NLS-1$
        // dont need a different template than the hidden field.
        clone.removeAttribute(BasePageElement.HTML_DEFINITION_ID);
        clone.removeAttribute("viewId"); //$NON-NLS-1$
        // Dropping supportsOverride makes the hidden element report no override support of its
        // own.
        clone.removeAttribute("supportsOverride"); //$NON-NLS-1$

        // Child elements such as fieldHelper stay on the clone, so initializeElement builds
        // helpers, field security and report info. The resets below discard them and must come
        // after this call.
        initializeElement(baseElement, clone);

        // The hidden element carries no field helpers, field security
        // or report info.
        baseElement.removeFieldHelpers();
        baseElement.setFieldSecurityElement(null);
        baseElement.setReportInfo(new ArrayList<ReportInfo>());
    }

    /**
     * This method sets the uniqueId attribute.
     *
     * @param baseElement Base element which the uniqueId attribute will be set
     * @param metaData    Element containing the uniqueId value in the metadata
     */
    private void setUniqueId(BaseElement baseElement, Element metaData) {
        String uniqueId = metaData.getAttributeValue("uniqueId"); //$NON-NLS-1$

        // this code is to prevent any issues dealing with transaction
        // which dont not yet have uniqueIds set in them
        String acordPath = baseElement.getId();
        // Falls back to the id attribute, so a field with neither attribute is stored with a null
        // unique id.
        if (uniqueId == null) {
            uniqueId = acordPath;
        }

        baseElement.setUniqueId(uniqueId);
        baseElement.setMetaFieldElement(metaData);
        // Every element passed here is registered on the page, message elements included.
        this.owningPage.registerField(baseElement);
    }

    /**
     * Set the field helpers in the BaseElement from the metadata tree.
     *
     * @param metaData    the metadata element for this field element
     * @param parentElement Belement
     * @throws IllegalArgumentException if an illegal fieldHelper Element is
     *            encountered during processing.
     */
    private void setFieldHelpers(BaseElement parentElement, Element metaData) {

        List<Element> fieldHelpers = metaData.getChildren("fieldHelper"); //$NON-NLS-1$

        for (Element fieldHelperMetaData : fieldHelpers) {

            LOGGER.finest("Processing a fieldHelper Element of type ==> " //$NON-NLS-1$
                    + fieldHelperMetaData.getAttributeValue("type")); //$NON-NLS-1$

            BaseFieldHelper baseFieldHelper = createFieldHelperElement(fieldHelperMetaData, parentElement);

            parentElement.addFieldHelper(baseFieldHelper);
        }
    }

    /**
     * Create a new instance of the BaseFieldHelper subclass that corresponds to the
     * elementType.
     *
     * @param metaData    JDOM metadata element
     * @param parentElement the field element to which the 
     * this FieldHelper is to associated
     * @return BaseFieldHelper
     */
    private BaseFieldHelper createFieldHelperElement(Element metaData, BaseElement parentElement) {

        // Only balloon, date picker and script helpers are built here. Other known types return
        // null, which setFieldHelpers still adds.
        switch (determineFieldHelperType(metaData)) {
            case IHTMLConstants.BALLOON: {
                LOGGER.finest("processing a BALLOON fieldHelper Element"); //$NON-NLS-1$

                BalloonFieldHelper balloonFieldHelper = new BalloonFieldHelper(parentElement);

                initializeFieldHelper(balloonFieldHelper, metaData, parentElement);

                initializeBalloonFieldHelper(balloonFieldHelper, metaData);

                return balloonFieldHelper;
            }

            case IHTMLConstants.DATEPICKER: {
                LOGGER.finest("processing a DATEPICKER fieldHelper Element"); //$NON-NLS-1$

                DatePickerFieldHelper datePickerFieldHelper = new DatePickerFieldHelper(parentElement);

                initializeFieldHelper(datePickerFieldHelper, metaData, parentElement);

                initializeDatePickerFieldHelper(datePickerFieldHelper, metaData, parentElement);

                return datePickerFieldHelper;
            }

            case IHTMLConstants.SCRIPT: {
                LOGGER.finest("processing a SCRIPT fieldHelper Element"); //$NON-NLS-1$

                ScriptFieldHelper scriptFieldHelper = new ScriptFieldHelper(parentElement);

                initializeFieldHelper(scriptFieldHelper, metaData, parentElement);

                initializeScriptFieldHelper(scriptFieldHelper, metaData, parentElement);

                return scriptFieldHelper;
            }

            default:
                return null;
        }
    }

    /**
     * Initialize a ScriptFieldHelper object using its meta data.
     *
     * @param scriptFieldHelper   ScriptFieldHelper The ScriptFieldHelper SubClass to
     *            initialize
     * @param metaData          Element The scriptFieldHelper's metaData
     * @param parentElement     BaseElement
     * @throws IllegalArgumentException If a problem is encountered when
     *            converting string data
     */
    private void initializeScriptFieldHelper(ScriptFieldHelper scriptFieldHelper, Element metaData, BaseElement parentElement) {

        String src = metaData.getAttributeValue("src"); //$NON-NLS-1$
        String icon = metaData.getAttributeValue("icon"); //$NON-NLS-1$
        String function = metaData.getAttributeValue("function"); //$NON-NLS-1$
        String linkText = metaData.getAttributeValue("linkText"); //$NON-NLS-1$
        String htmlDefId = metaData.getAttributeValue("htmlDefinitionId"); //$NON-NLS-1$

        scriptFieldHelper.setLinkText(linkText);
        scriptFieldHelper.setSourceFile(src);
        scriptFieldHelper.setIconFile(icon);
        scriptFieldHelper.setFunction(function);
        scriptFieldHelper.setHtmlDefinitionId(htmlDefId);
    }

    /**
     * Gets the type of the <code>BaseFieldHelper</code> subclass object.
     *
     * @param metaData JDOM metadata element
     * @return the identifying integer.
     * @throws IllegalArgumentException If we don't identify this type of field
     *            helper.
     */
    private int determineFieldHelperType(Element metaData) {
        String typeAttribute = metaData.getAttributeValue("type"); //$NON-NLS-1$

        int fieldHelperType = TypeStringAssociation.getType(IHTMLConstants.FIELD_HELPER_TYPES, typeAttribute);

        // -1 means the type is not in IHTMLConstants.FIELD_HELPER_TYPES; the exception stops
        // metadata loading with the offending value.
        if (fieldHelperType == -1) {
            throw new IllegalArgumentException("Invalid value of fieldHelper attribute == > " + typeAttribute //$NON-NLS-1$
                    + " - check transaction file for correctness."); //$NON-NLS-1$
        }

        return fieldHelperType;
    }

    /**
     * Initializes the basic part of a fieldhelper.
     *
     * @param baseFieldHelper     the host object.
     * @param metaData          the metadata describing the fieldhelper
     * @param parent            the owning field element Element
     */
    private void initializeFieldHelper(BaseFieldHelper baseFieldHelper, Element metaData, BaseElement parent) {
        baseFieldHelper.setMetaDataElement(metaData);
        final String theStyleClass = metaData.getAttributeValue(BasePageElement.STYLE_CLASS);
        // The helper keeps its own default class when the attribute is absent.
        if (theStyleClass != null) {
            baseFieldHelper.setStyleClass(theStyleClass);
        }
    }

    /**
     * Initialize a BalloonFieldHelper object using its meta data.
     *
     * @param balloonFieldHelper    BalloonFieldHelper The BalloonFieldHelper SubClass to
     *            initialize
     * @param metaData          Element The balloonFieldHelper's metaData
     * @throws IllegalArgumentException If a problem is encountered when
     *            converting string data
     */
    private void initializeBalloonFieldHelper(BalloonFieldHelper balloonFieldHelper, Element metaData) {

        // get the text format to display in the popup
        String textToDisplay = metaData.getTextTrim();
        String encodeValue = metaData.getAttributeValue("encode"); //$NON-NLS-1$

        balloonFieldHelper.setEncode(encodeValue);

        balloonFieldHelper.setBalloonText(textToDisplay);

        // The width stays a string and is not checked as a number; it defaults to "200".
        String popupWidth = metaData.getAttributeValue("width", "200"); //$NON-NLS-1$ //$NON-NLS-2$
        balloonFieldHelper.setWidth(popupWidth);

    }

    /**
     * Initialize a DatePickerFieldHelper object using its meta data.
     *
     * @param datePickerFieldHelper DatePickerFieldHelper The DatePickerFieldHelper
     *            SubClass to initialize
     * @param metaData            Element The datePickerFieldHelper's metaData
     * @param parent              BaseElement
     * @throws IllegalArgumentException If a problem is encountered when
     *            converting string data
     */
    private void initializeDatePickerFieldHelper(DatePickerFieldHelper datePickerFieldHelper, Element metaData,
            BaseElement parent) {

        String defaultYear = metaData.getAttributeValue("defaultYear", ""); //$NON-NLS-1$ //$NON-NLS-2$
        String defaultMonth = metaData.getAttributeValue("defaultMonth", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // "yyyy-MM-dd" is the fallback passed to the resource bundle lookup.
        String defaultFormat = ResourceBundleManager.get().getDefaultDateDisplayFormat("yyyy-MM-dd");

        // A date format view on the field overrides the resource default.
        IView view = parent.getView();
        if (view instanceof DateFormatView) {
            DateFormatView dateFormatView = (DateFormatView) view;
            // Format precedence is the explicit "format" attribute, then the field's date format
            // view, then the resource default. Only the view's format is upper-cased, so
            // "MM/dd/yyyy" becomes "MM/DD/YYYY".
            defaultFormat = dateFormatView.getDisplayFormat().toUpperCase();
        }

        String format = metaData.getAttributeValue("format", defaultFormat); //$NON-NLS-1$

        datePickerFieldHelper.setDefaultYear(defaultYear);
        datePickerFieldHelper.setDefaultMonth(defaultMonth);
        datePickerFieldHelper.setFormat(format);
    }

    /**
     * Initialize a TextAreaElement object using its meta data.
     *
     * @param textAreaElement   TextAreaElement The TextAreaElement SubClass to
     *            initialize
     * @param metaData          Element The textareaElement's metaData
     * @throws IllegalArgumentException If a problem is encountered when
     *            converting string data
     */
    protected final void initializeTextAreaElement(TextAreaElement textAreaElement, Element metaData) {

        // initialize its base elements
        initializeBaseTextElement(textAreaElement, metaData);

        // now initialize the stuff the supports this subclass only
        String columns = metaData.getAttributeValue("cols", "60"); //$NON-NLS-1$ //$NON-NLS-2$
        // Defaults are 60 columns and 3 rows. Explicit values go through convertStringValue, so a
        // non-numeric value throws.
        String rows = metaData.getAttributeValue("rows", "3"); //$NON-NLS-1$ //$NON-NLS-2$

        textAreaElement.setColumns(convertStringValue("cols", columns)); //$NON-NLS-1$
        textAreaElement.setRows(convertStringValue("rows", rows)); //$NON-NLS-1$
    }

    /**
     * Initialize a MessageElement object using its meta data.
     *
     * @param messageElement    MessageElement The MessageElement Java Object to
     *            initialize
     * @param metaData          Element The messageElement's metaData
     */
    protected final void initializeMessageElement(MessageElement messageElement, Element metaData) {
        // set the meta data
        messageElement.setMetaFieldElement(metaData);

        // sets the message text
        messageElement.setMessage(metaData.getTextTrim());

        messageElement.setStyleClass(metaData.getAttributeValue(BasePageElement.STYLE_CLASS));

        messageElement.setId(metaData.getAttributeValue("id")); //$NON-NLS-1$
        messageElement.setType(metaData.getAttributeValue("type")); //$NON-NLS-1$

        messageElement.setEncode(metaData.getAttributeValue("encode")); //$NON-NLS-1$

        messageElement.setHtmlDefinitionId(metaData.getAttributeValue(BasePageElement.HTML_DEFINITION_ID));

        // Message elements skip initializeElement, so they get no field helpers, security or
        // report info. The parent is set here, and setUniqueId registers them with the page.
        messageElement.setParentPageElement(this);

        // set the unique id - primary purpose is to do error mapping
        // but can be used for other purposes as well
        setUniqueId(messageElement, metaData);
    }

    /**
     * Gets the type of the <code>BaseElement</code> subclass object.
     *
     * @param metaData The JDOM metadata element
     * @return the identifying integer.
     * @throws IllegalArgumentException If we don't identify this type of field
     *            element.
     */
    protected final int determinePageElementType(Element metaData) {

        String typeAttribute = metaData.getAttributeValue("type"); //$NON-NLS-1$

        int fieldType = TypeStringAssociation.getType(IHTMLConstants.FIELD_TYPES, typeAttribute);

        // -1 marks a type not in IHTMLConstants.FIELD_TYPES.
        if (fieldType == -1) {
            throw new IllegalArgumentException("Invalid value of fieldHelper attribute == > " + typeAttribute //$NON-NLS-1$
                    + " - check transaction file for correctness."); //$NON-NLS-1$
        }

        return fieldType;
    }

    /**
     * Gets the owningPage.
     *
     * @return Returns the owningPage.
     */
    public Page getOwningPage() {
        return this.owningPage;
    }

    /**
     * Initializes the base text field (BaseTextElement) items only, since
     * TextAreaElement.java and TextElement.java share this class as their common
     * ancestor, this method will initialize items in both.
     *
     * @param textElement (for result setting) BaseTextElement The texarea or text
     *            element to initialize.
     * @param fieldElement Element
     * @return The int value of the maxLength value (-1 if none found).
     */
    protected int initializeBaseTextElement(BaseTextElement textElement, Element fieldElement) {

        String maxLength = fieldElement.getAttributeValue("maxLength"); //$NON-NLS-1$
        int numericMaxLength = -1;
        // A missing maxLength returns -1 without setting it on the element, and
        // initializeTextElement then uses -1 as the default size. minLength and length are
        // likewise set only when present; any present non-numeric value throws.
        if (maxLength != null) {
            numericMaxLength = convertStringValue("maxLength", maxLength); //$NON-NLS-1$
            textElement.setMaxLength(numericMaxLength);
        }

        String minLength = fieldElement.getAttributeValue("minLength"); //$NON-NLS-1$
        if (minLength != null) {
            textElement.setMinLength(convertStringValue("minLength", minLength)); //$NON-NLS-1$
        }

        String length = fieldElement.getAttributeValue("length"); //$NON-NLS-1$
        if (length != null) {
            textElement.setLength(convertStringValue("length", length)); //$NON-NLS-1$
        }
        return numericMaxLength;
    }

    /**
     * Sets the legend.
     *
     * @param legend The legend to set.
     */
    public void setLegend(String legend) {
        // Alters the existing LocalizedValue in place rather than replacing it.
        this.legend.alter(legend);
    }

    /**
     * @return Returns a unique key identifying this transaction entity.
     */
    public CompoundKey getPageElementKey() {
        return this.pageElementKey;
    }

    /**
     * Renders the contents of this object to the regular XML format embodied by a
     * JDOM <code>Element</code> object. Returns null if there is no meta data.
     *
     */
    public Element renderSelfAsXML() {
        if (this.pageElementMetaData == null) {
            return null;
        }
        Element jdomPageElement = new Element("pageElement"); //$NON-NLS-1$


        for (Attribute attr : this.pageElementMetaData.getAttributes()) {
            // Attributes outside PageElementModifier's supported names are copied unchanged.
            // Cloning is needed because a JDOM attribute can belong to only one element. Supported
            // names go through renderAlterableAttribute, so altered values are written.
            if (!PageElementModifier.isSupportedPropertyName(attr.getName()))
                attr = attr.clone();
            else
                attr = renderAlterableAttribute(attr);

            // A null from renderAlterableAttribute drops the attribute. Supported names other than
            // legend and hopeless are dropped unless a subclass renders them.
            if (attr != null) {
                jdomPageElement.setAttribute(attr);
            }
        }

        renderContent(jdomPageElement);

        return jdomPageElement;
    }

    /**
     * Renders an attribute that has the possibility of being altered.
     *
     * @param attribute <code>Attribute</code> reference to the JDOM object.
     * @return the altered attribute, or null if the attribute is not one this
     *         class renders
     */
    protected Attribute renderAlterableAttribute(Attribute attribute) {

        if (attribute.getName().equals("legend")) //$NON-NLS-1$
        {
            // Written as the localized legend, not the raw metadata value.
            return new Attribute("legend", getLegend()); //$NON-NLS-1$
        } else if (attribute.getName().equals("hopeless")) //$NON-NLS-1$
        {
            return new Attribute("hopeless", Boolean.toString(this.hopeless)); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Renders the contained objects to JDOM.
     *
     * @param outputElement to which the objects are appended to.
     */
    protected void renderContent(Element outputElement) {

        for (BaseElement baseElement : this.content) {
            Element jdomBaseElement = baseElement.renderSelfAsXML();
            // Children that render to null are left out.
            if (jdomBaseElement != null) {
                outputElement.addContent(jdomBaseElement);
            }
        }

    }
    
    /**
     * @return <code>true</code> if the layout model should consider the field "frozen".
     */
    public boolean isReadOnly() {
        // An excluded page element counts as read-only regardless of its fields.
        if (isExcluded()) {
            return true;
        }

        for (BaseElement baseElement : this.content) {
            // Only text, list, file and question elements, plus non-excluded column elements with
            // a non-read-only editable field, can make the element editable; all other elements
            // are passed over. Empty content gives true.
            if (!(baseElement instanceof BaseTextElement) && !(baseElement instanceof BaseListElement) 
            		&& !(baseElement instanceof FileElement) && !(baseElement instanceof QuestionElement)) {
            	if (baseElement instanceof ColumnElement && !baseElement.isExcluded()) {
            		ColumnElement columnElement = (ColumnElement)baseElement;
            		if ((columnElement.getEditableFieldElement() != null) && !columnElement.getEditableFieldElement().isReadOnly()) {
            			return false;
            		}
            	}
                continue;
            }
            if ((baseElement.isExcluded()) || (baseElement.isReadOnly())) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * @return Returns the interestLevel.
     */
    public int getInterestLevel() {
        return this.interestLevel;
    }

    /**
     * @param interestLevel The interestLevel to set.
     */
    public void setInterestLevel(int interestLevel) {
        this.interestLevel = interestLevel;
    }

    /**
     * Sets the allow empty node indicator to the state that is passed in. This
     * value echoes the allowEmptyNode attribute in the metadata on the field
     * element.
     *
     * @param allowEmptyNodes boolean
     */
    public void setAllowEmptyNodes(boolean allowEmptyNodes) {
        this.allowEmptyNodes = allowEmptyNodes;
    }

    /**
     * Gets the allow empty node indicator. This value echoes the allowEmptyNode
     * attribute in the metadata on the field element.
     *
     * @return boolean true if empty nodes can be pushed.
     */
    public boolean allowEmptyNodes() {
        return this.allowEmptyNodes;
    }

    /**
     * An id associated with the element which can be used for JavaScript purposes
     * - this id is not guaranteed to be unique around other ids generated in other
     * contexts
     *
     * @return String
     *
     * @see #pageElementMetaData for a way to retrieve the uniqueId set through
     *      metadata
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return Returns the content.
     */
    public List<BaseElement> getContent() {
        // The live list; changes made through it affect rendering and later processing.
        return this.content;
    }

    /**
     * This method can be overriden in order to let the caller know that this object
     * supports the editing of a field set as well
     *
     * @return boolean
     */
    public boolean isDataEntryType() {
        return ((this instanceof FieldsetPageElement) || (this instanceof QuestionnairePageElement));
    }

    /**
     * Determines if this BasePageElement is of a roster type or not
     *
     * @return boolean
     */
    public boolean isRosterType() {
        return ((this instanceof RosterPageElement));
    }

    /**
     * Determines if this BasePageElement is of a service-data type or not
     *
     * @return boolean
     */
    public boolean isServiceDataType() {
        return ((this instanceof ServiceDataPageElement));
    }

    /**
     * @return this page elements index field, or null if it doesn't have one.
     */

    public BaseElement getIndexField() {
        for (BaseElement baseEl : this.content) {
            // The first element whose name has the special prefix wins.
            if (FieldElementName.containsSpecialPrefix(baseEl.getElementName())) {
                return baseEl;
            }
        }
        return null;
    }

    /**
     * @return <code>true</code> if this object is considered excluded for the
     *         purposes of the current layout model.
     */
    public boolean isExcluded() {
        // Level 1 is the same exclusion level that applyTDPAlterationsToFieldElements uses.
        return (this.interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE);
    }
    
    /**
     * @return the number of non excluded field elements for the page. 
     */
    public int getNonExcludedFieldCount() {
        int count = 0;
        for (BaseElement be : this.content) {
            // Fields removed as excluded are no longer in content. This counts the remaining ones,
            // skipping any kept at level 1.
            if (be.getInterestLevel() != TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return true if this page element is supported by java script based
     *         field sets, false otherwise.
     */
    public boolean supportedByJavaScriptBasedFieldSet() {
        // Requires an id, which setPageElementKey fills from legend or type when missing.
        if (getUniqueId() == null) {
            return false;
        }

        final boolean isNotSupported = (((this instanceof PageScriptPageElement)
                                            || (this instanceof RosterPageElement)
                                            || (this instanceof IndexPageElement)
                                            || (this instanceof ServiceDataPageElement))
                                        );

        return !isNotSupported;

    }

    /**
     * @return the hopeless
     */
    public boolean isHopeless() {
        return this.hopeless;
    }

    /**
     * @param hopeless the hopeless to set
     */
    public void setHopeless(boolean hopeless) {
        this.hopeless = hopeless;
    }

    @Override
    public CompoundKey getKey() {
        return getPageElementKey();
    }

    @Override
    public ITransactionEntity getParent() {
        return getOwningPage();
    }

    @Override
    public final String getUniqueId() {
        return this.id;
    }

    @Override
    public String getTitle() {
        return getLegend();
    }

    @Override
    public int hashCode() {
        // Hash and equality both use the unique id, so two distinct elements with the same id are
        // equal.
        return getUniqueId().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof BasePageElement) {
            BasePageElement otherBasePageElement = (BasePageElement) other;
            if (this == other) {
                return true;
            }

            return this.getUniqueId().equals(otherBasePageElement.getUniqueId());
        } // otherwise we are not equal

        return false;
    }

    @Override
    public List<ITransactionEntity> getChildren() {
        // A new list on each call, so changing it does not change the content.
        return new ArrayList<ITransactionEntity>(getContent());
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.PAGE_ELEMENT;
    }

    /**
     * @return the styleClass
     */
    public String getStyleClass() {
        return this.styleClass;
    }

    /**
     * @param styleClass the styleClass to set
     */
    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    /**
     * @return whether this page element is rendered on roster edit; always true here.
     */
    public boolean renderedOnRosterEdit() {
        return true;
    }

    /**
     * Get the template name while determining if there was an htmlDefinitionId
     * specified at this element that should override the templateName
     *
     * @param template the template name to override if this there is specified an
     *            htmlDefinitionId for this element.
     * @return the strings value of the template name
     */
    public String getTemplateName(String template) {
        String theTemplate = template;
        // A non-empty htmlDefinitionId replaces the given template name; null or "" keeps it.
        if (this.htmlDefinitionId != null && this.htmlDefinitionId.length() > 0) {
            theTemplate = this.htmlDefinitionId;
        }
        return theTemplate;
    }

    @Override
    public final ResourceBundleName getResourceBundleName() {
        // The resource bundle name and key come from the owning page.
        return this.getParent().getResourceBundleName();
    }

    @Override
    public final ResourceEntityKey getResourceBundleNameKey() {
        return this.getParent().getResourceBundleNameKey();
    }

    @Override
    public List<ResourceBundleEntry> getEntries() {
        List<ResourceBundleEntry> entries = new LinkedList<ResourceBundleEntry>();
        // The legend entry is added only when the localized legend is non-empty. Child entries
        // follow in content order.
        if (!BaseValidator.checkIsEmpty(getLegend())) {
            entries.add(new ResourceBundleEntry(getLegendEntryKey(), getLegend(), this));
        }
        for (ITransactionEntity entity : getChildren()) {
            entries.addAll(entity.getEntries());
        }
        return entries;
    }

    /**
     * @return The key for the legend resource.
     */
    private ResourceBundleEntryKey getLegendEntryKey() {
        // Keyed by this element's compound key, RB_ENTRY_KEY_BASIS (an app property, default 1)
        // and "legend".
        return ResourceBundleEntryKey.create(getKey(), RB_ENTRY_KEY_BASIS, "legend");//$NON-NLS-1$ 
    }
}
