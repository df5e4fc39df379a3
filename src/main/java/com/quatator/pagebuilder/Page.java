package com.quatator.pagebuilder;

import com.quatator.connector.model.Connectors;
import com.quatator.factory.GenericFactory;
import com.quatator.factory.InstantiationInfo;
import com.quatator.fieldvalidation.FieldValsConfig;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.ColumnElement;
import com.quatator.html.elements.HTMLTemplateManager;
import com.quatator.html.elements.HiddenElement;
import com.quatator.locale.ResourceBundleName;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.IMenuConstants;
import com.quatator.menu.MenuController;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.product.EntityType;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleAssistant;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.EntityClassParser;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.ControlData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * This class represents a web page that is rendered to the user. All objects in
 * this class are driven entirely from the metadata. A {@code Page} is made up
 * of a collection of {@code BasePageElements}.
 */
public final class Page implements ITransactionEntity, Cloneable {
    private static final String ROSTER_TYPE = "roster";

    private static final Logger LOGGER = LoggingManager.getLogger(Page.class.getPackage().getName());

    /**
     * Maps a pageElement type attribute to the class built for it. Button elements are not in this
     * map; they come from createButtonPageElement instead.
     */
    private static final Map<String, Class<? extends BasePageElement>> BASE_PAGE_ELEMENT_CLASS_MAP = loadBaseElementClassMap();

    private final String id;

    private final String downFillPageId;

    private LocalizedValue title;

    private final String dataSource;

    private String type;

    private String subType;

    private final String styleClass;

    private final List<BasePageElement> pageContent;

    private String nextPage;

    private ControlData controlData;

    private final boolean ignorePageVisitedCheck;

    private final boolean forceViewOnUpload;

    private boolean allowEmptyNodes = false;

    private final Transaction owningTransaction;

    private final FieldValsConfig fieldValsConfig;

    private final CompoundKey pageKey;

    private final Element pageMetaData;

    private boolean hasHotFields;

    /**
     * Fields on this page registered by their unique id.
     */
    private final Map<String, BaseElement> fieldsByUniqueId = new HashMap<>();

    private int visitedState = IMenuConstants.PAGE_VISISTED_STATE_UNKNOWN;

    private int menuEnabledState = -1;

    private final boolean slowLoader;

    private final boolean validateTransactionOnDisplay;

    private final boolean isSummary;

    private final Map<Connectors.Type, Connectors> connectorsMap = new EnumMap<>(Connectors.Type.class);

    private final ResourceBundleName resourceBundleName;

    private final ResourceEntityKey resourceBundleNameKey;

    /**
     * Falls back to 1 when the property is not configured.
     */
    private final static int RB_ENTRY_KEY_BASIS = AppProperties.getAppProperties().getIntProperty("locale.page.rb.entry.key.basis",
            1);

    /**
     * In this mode, the page is reset to the start state, all previous entries are lost.
     */
    private boolean inResetMode;

    private boolean supportsIPDTRDynamicContent = false;

    /**
     * Defines Page entity "data-entry" fields.
     */
    private static final class DataEntryFieldFilter implements IPageEntityFilter {

        /**
         * Only fieldset and questionnaire page elements count as data entry when fields are
         * listed.
         */
        private static final List<String> ACCEPTED_PAGE_ELEMENT_TYPES = new ArrayList<>();

        static {
            ACCEPTED_PAGE_ELEMENT_TYPES.add("fieldset");
            ACCEPTED_PAGE_ELEMENT_TYPES.add("questionnaire");
        }

        @Override
        public boolean acceptPageElement(final String pageElementType) {
            return ACCEPTED_PAGE_ELEMENT_TYPES.contains(pageElementType);
        }

        @Override
        public boolean acceptFieldElement(final BaseElement baseElement) {
            // A field whose parent page element is of another type is rejected; a field with no
            // parent passes this test.
            BasePageElement parent = baseElement.getParentPageElement();
            if (null != parent && !acceptPageElement(parent.getType())) {
                return false;
            }
            // filter out #text fields
            if ("message".equals(baseElement.getType())) {
                return false;
            }
            return true;
        }

    }

    private static final IPageEntityFilter DATA_ENTRY_FIELD_FILTER = new DataEntryFieldFilter();

    /**
     * Instantiates a new page.
     *
     * @param pageMetaData the page meta data
     * @param nextPageMetaData the next page meta data
     * @param parentAllowEmptyNodes Should we allow empty nodes based on the owning module/transaction
     * @param owningTransaction the owning transaction
     */
    public Page(final Element pageMetaData, final Element nextPageMetaData, final boolean parentAllowEmptyNodes, final Transaction owningTransaction) {
        this.owningTransaction = owningTransaction;

        // Cloned so the page keeps its own detached copy of the metadata. The pageElement build,
        // renderSelfAsXML and the connector lookups all read this copy, not the caller's element.
        this.pageMetaData = pageMetaData.clone();

        // Provisional value; it is replaced below once the page-level allowEmptyNode attribute has
        // been read.
        this.allowEmptyNodes = parentAllowEmptyNodes;

        this.pageContent = new ArrayList<>();

        this.id = pageMetaData.getAttributeValue("id");

        this.downFillPageId = pageMetaData.getAttributeValue("downFillPageId");

        // Combines the transaction id and the page id. This key drives the transaction definition
        // provider lookups and the title's resource bundle entry key.
        this.pageKey = new CompoundKey(false, owningTransaction.getKey(), this.id);
        this.pageKey.setClasses(1, EntityClassParser.parse(pageMetaData));

        this.dataSource = pageMetaData.getAttributeValue("source");

        this.title = new LocalizedValue(pageMetaData.getAttributeValue("title"));

        this.type = pageMetaData.getAttributeValue("type");

        this.styleClass = pageMetaData.getAttributeValue("styleClass");

        this.validateTransactionOnDisplay = AppProperties.determineTrueFalseValue(pageMetaData.getAttributeValue("validateTransactionOnDisplay"),
                false);

        // The type and subtype default to "none", so later comparisons never see null.
        if (this.type == null) {
            this.type = "none";
        }
        this.subType = pageMetaData.getAttributeValue("subtype");

        if (this.subType == null) {
            this.subType = "none";
        }

        // Only a missing attribute or the exact string "false" gives false. Any other value, such
        // as "no" or "False", sets it to true.
        String ignoreCheck = pageMetaData.getAttributeValue("ignorePageVisitedCheck");
        if (ignoreCheck == null || "false".equals(ignoreCheck)) {
            this.ignorePageVisitedCheck = false;
        } else {
            this.ignorePageVisitedCheck = true;
        }

        String attrAllowEmptyNodes = pageMetaData.getAttributeValue("allowEmptyNode");
        // Fall back to the transaction definition as the default value if the attribute is not specified at the page level.
        this.allowEmptyNodes = AppProperties.determineTrueFalseValue(attrAllowEmptyNodes, parentAllowEmptyNodes);

        String slowLoaderValue = pageMetaData.getAttributeValue("slowLoader");
        this.slowLoader = AppProperties.determineTrueFalseValue(slowLoaderValue, false);

        setNextPage(nextPageMetaData.getAttributeValue("id"));

        this.fieldValsConfig = new FieldValsConfig(pageMetaData);

        // A missing attribute reads as the string "false" here.
        String forceViewOnUploadString = pageMetaData.getAttributeValue("forceViewOnUpload", Boolean.FALSE.toString());
        this.forceViewOnUpload = AppProperties.determineTrueFalseValue(forceViewOnUploadString,
                fieldValsConfig.shouldPreValidate(owningTransaction.getFieldValsConfig()));

        String isSummaryValue = pageMetaData.getAttributeValue("isSummary");
        this.isSummary = AppProperties.determineTrueFalseValue(isSummaryValue, false);

        Boolean tranSupportsIPDTRDynamicContent = owningTransaction.supportsIPDTRDynamicContent();
        // A page-level attribute overrides the transaction's setting; without the attribute, the
        // transaction's value is used.
        this.supportsIPDTRDynamicContent = AppProperties.determineTrueFalseValue(
                pageMetaData.getAttributeValue("supportsIPDTRDynamicContent", tranSupportsIPDTRDynamicContent.toString()), false);

        String pageLibraryId = pageMetaData.getAttributeValue("pageLibraryId");
        if (pageLibraryId == null) {
            this.resourceBundleName = owningTransaction.getResourceBundleName();
            this.resourceBundleNameKey = owningTransaction.getResourceBundleNameKey();
        } else {

            ResourceBundleAssistant rba = ResourceBundleAssistant.getInstance();

            // Try the one without versioning first (most likely case)
            ResourceEntityKey resBundleNameKey = rba.createResourceBundleNameKey(ResourceType.PAGE_LIBRARY, pageLibraryId);

            // Check to see if this entity is actually registered. If not, then this may be versioned.
            ResourceBundleName resBundleName = rba.register(resBundleNameKey);

            // If the base resource bundle name was not registered, try the versioned one.
            if (resBundleName == null) {
                // The id is split on "." and only part 0 is used to build the key, so a versioned
                // id falls back to the bundle of its first part.
                ResourceEntityKey logicalPageLibraryKey = new ResourceEntityKey(pageLibraryId, ".");
                resBundleNameKey = rba.createResourceBundleNameKey(ResourceType.PAGE_LIBRARY, logicalPageLibraryKey.getPart(0));
                resBundleName = rba.register(resBundleNameKey);
            }

            this.resourceBundleNameKey = resBundleNameKey;
            this.resourceBundleName = resBundleName;

        }

        processPageElements();

        // Runs after processPageElements, so these buttons are always the last element of the
        // page. On a roster page they come after the standard buttons placed behind the roster
        // element.
        if (isDataEntry()) {
            ButtonPageElement buttonPageElement = createButtonPageElement("STANDARD_BUTTONS");
            addPageContent(buttonPageElement);
        } else if (isRoster()) {
            ButtonPageElement buttonPageElement = createButtonPageElement("ROSTER_ADD_BUTTON");
            addPageContent(buttonPageElement);
        }
    }

    private static Map<String, Class<? extends BasePageElement>> loadBaseElementClassMap() {
        Map<String, Class<? extends BasePageElement>> map = new HashMap<>();

        map.put("tips", TipsPageElement.class);
        map.put("roster", RosterPageElement.class);
        map.put("rosterDisplay", RosterDisplayPageElement.class);
        map.put("questionnaire", QuestionnairePageElement.class);
        map.put("script", PageScriptPageElement.class);
        map.put("index", IndexPageElement.class);
        map.put("serviceData", ServiceDataPageElement.class);

        map.put("fieldset", FieldsetPageElement.class);

        return map;
    }

    /**
     * Gets the title entry key.
     *
     * @return the title entry key
     */
    private ResourceBundleEntryKey getTitleEntryKey() {
        return ResourceBundleEntryKey.create(this.getKey(), RB_ENTRY_KEY_BASIS, "title");
    }

    /**
     * Gets control data.
     *
     * @return the control data
     */
    public ControlData getControlData() {
        return controlData;
    }

    /**
     * Sets control data.
     *
     * @param controlData the control data
     */
    public void setControlData(final ControlData controlData) {
        this.controlData = controlData;

        // Only elements present at this moment receive the control data; elements added later must
        // be given it separately.
        for (BasePageElement basePageElement : this.pageContent) {
            basePageElement.setControlData(this.controlData);
        }
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Gets down fill page id.
     *
     * @return the down fill page id
     */
    public String getDownFillPageId() {
        return downFillPageId;
    }

    /**
     * Sets title.
     *
     * @param title the title
     */
    public void setTitle(final String title) {
        this.title.alter(title);
    }

    /**
     * Gets data source.
     *
     * @return the data source
     */
    public String getDataSource() {
        return dataSource;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Gets sub type.
     *
     * @return the sub type
     */
    public String getSubType() {
        return subType;
    }

    /**
     * Adds element to page.
     *
     * @param pageElement the page element
     */
    public void addPageContent(final BasePageElement pageElement) {
        pageContent.add(pageElement);
    }

    /**
     * Gets page content.
     *
     * @return the page content
     */
    public List<BasePageElement> getPageContent() {
        return pageContent;
    }

    public void setNextPage(final String nextPage) {
        this.nextPage = nextPage;
    }

    /**
     * Gets next page.
     *
     * @return the next page
     */
    public String getNextPage() {
        // Only "MONO" transactions use the stored next page. Any other subtype asks a new
        // MenuController on every call, which needs the control data to be set first.
        return "MONO".equals(owningTransaction.getSubType()) ? nextPage : getNextPageInMorphingTransaction();
    }

    private String getNextPageInMorphingTransaction() {
        MenuController menuController = new MenuController();
        menuController.init(this.controlData);
        return menuController.getNextPage(this.controlData);
    }

    /**
     * Should we ignore the page visited check.
     *
     * @return True if we should ignore the visited check, false otherwise
     */
    public boolean ignorePageVisitedCheck() {
        return ignorePageVisitedCheck;
    }

    /**
     * Is this page in the 'EDIT' action.
     *
     * @return True if we are in edit, false otherwise
     */
    public boolean isPageActionEdit() {
        return "EDIT".equals(getPageAction());
    }

    public boolean isPageActionCopy() {
        return "COPY".equals(getPageAction());
    }

    private String getPageAction() {
        // Without a PAGE_ACTION key the action is "", so neither isPageActionEdit nor
        // isPageActionCopy holds. Control data must be set before this is called.
        return controlData.isKeyPresent("PAGE_ACTION") ? controlData.getStringValue("PAGE_ACTION") : "";
    }

    /**
     * Should we force this page to load from the upload control
     *
     * @return True if on upload we should view the page, false otherwise
     */
    public boolean forceViewOnUpload() {
        return forceViewOnUpload;
    }

    /**
     * Initialize Roster Display for instances where we are in edit or insert mode.
     */
    public void initializeForRosterEditDisplay() {
        // Drop the page elements that are not rendered on roster edit
        for (Iterator<BasePageElement> fieldSetIterator = pageContent.iterator(); fieldSetIterator.hasNext();) {
            BasePageElement basePageElement = fieldSetIterator.next();
            if (!basePageElement.renderedOnRosterEdit()) {
                fieldSetIterator.remove();
            }
        }

    }

    /**
     * Generate the HTML for this page.
     */
    public void generateHTML() {
        for (BasePageElement basePageElement : this.pageContent) {
            basePageElement.generateHTML();
        }
    }

    /**
     * Gets the first matching page element by type.
     *
     * @param searchClassName the search class name
     * @return the page element by type
     */
    public BasePageElement getFirstPageElementByType(final String searchClassName) {
        // Compares exact class names, so subclasses never match. For example, getRosterPageElement
        // does not return a RosterDisplayPageElement.
        for (BasePageElement basePageElement : this.pageContent) {
            if (basePageElement.getClass().getName().equals(searchClassName)) {
                return basePageElement;
            }

        }
        return null;
    }

    /**
     * Gets a page element by its unique ID.
     * 
     * @param searchUniqueId
     *            the unique ID to search for
     * @return the page element by unique ID
     */
    public BasePageElement getPageElementByUniqueId(final String searchUniqueId) {
        for (BasePageElement basePageElement : this.pageContent) {
            String uniqueIdTest = basePageElement.getUniqueId();
            if ((uniqueIdTest != null) && (uniqueIdTest.equals(searchUniqueId))) {
                return basePageElement;
            }
        }
        return null;
    }

    /**
     * Wraps part of a roster page in a DIV with a small state machine; the returned state is
     * passed back in for the next element. 0 waits for the roster, 1 waits for the first button
     * after it, 2 opens the wrapper before the next element whatever its type, 3 waits for the
     * next button, 4 closes the wrapper after that button is printed, and 5 is final, so nothing
     * more is wrapped. For elements roster, b1, X, b2, Y, where b1 and b2 have type button, the
     * output is roster, b1, DIV-start, X, b2, DIV-end, Y. The element handled in state 2 is never
     * tested for being a button, so it cannot close the wrapper itself.
     */
    private static int renderPageElementOnRosterPage(final BasePageElement basePageElement, int rosterState, final StringBuilder htmlPageContent) {
        int nextState = rosterState;
        String elType = basePageElement.getType();
        // Simple state machine for rosters. We need enter and cancel to look like they do on a fieldset,
        // but we need the others to line up. By using the conditional buttons which support this, we
        // can lay these out as complex buttons and use styles to control the presentation and placement
        // of them. This requires surrounding those buttons with a DIV in the appropriate location.
        if (nextState == 0) {
            // State 0, look for the roster start
            if (ROSTER_TYPE.equals(elType)) {
                // Found our start, change to state 1
                nextState = 1;
            }
        } else if (nextState == 1) {
            // If the next element is a button, it will be the first button following the roster.
            // It will be enter and cancel etc..., although we don't know that here and don't really
            // care. Change to state 2 so we can render the DIV before rendering the next element.
            if ("button".equals(elType)) {
                // Found the first button, change to state 2
                nextState = 2;
            }
        } else if (nextState == 2) {
            // This is where we render the DIV
            List<String> html = HTMLTemplateManager.getTemplate("ROSTER_FIELDSET_WRAPPER_START");
            String divStart = html.get(0);
            htmlPageContent.append(divStart);
            nextState = 3;
        } else if (nextState == 3) {
            // We already started a DIV, close it off when the last button lays out
            if ("button".equals(elType)) {
                nextState = 4;
            }
        }

        // Render the page element
        htmlPageContent.append(basePageElement.printHTML());

        // If this was the last button, render the close DIV
        if (nextState == 4) {
            // We are done with the fieldsets, close off the DIV
            List<String> html = HTMLTemplateManager.getTemplate("CLOSE_DIV");
            String divEnd = html.get(0);
            htmlPageContent.append(divEnd);
            nextState = 5;
        }
        return nextState;
    }

    /**
     * Renders the page by printing the HTML for all elements on the page.
     * 
     * @return HTML representation of the page
     */
    public String render() {
        PerfObject perfObject = PerfObjectCollector.startNew(Page.class.getName() + ".render");
        try {
            // The capacity is only a starting hint of 100 characters per element; for example, 12
            // elements start at 1200. The builder grows as needed.
            StringBuilder htmlPageContent = new StringBuilder(100 * pageContent.size());
            if (this.isRoster()) {
                int rosterState = 0;
                for (BasePageElement basePageElement : pageContent) {
                    rosterState = renderPageElementOnRosterPage(basePageElement, rosterState, htmlPageContent);
                }
            } else {
                for (BasePageElement basePageElement : pageContent) {
                    htmlPageContent.append(basePageElement.printHTML());
                }
            }
            return htmlPageContent.toString();
        } finally {
            // Stopped in finally so that the timing also ends when an element fails to print.
            perfObject.stop();
        }
    }

    /**
     * Get all Fields for this page.
     * 
     * @return all fields for this page
     */
    public List<BaseElement> getFields() {
        return this.getAllFields(true);
    }

    /**
     * Get All Fields for this page.
     *
     * @param dataEntryFieldsOnly Data entry fields only
     * @return all fields for this page
     */
    public List<BaseElement> getAllFields(final boolean dataEntryFieldsOnly) {
        if (dataEntryFieldsOnly) {
            return getAllFields(DATA_ENTRY_FIELD_FILTER);
        }

        return getAllFields((IPageEntityFilter) null);
    }

    /**
     * Get All Fields for this page.
     *
     * @param fieldFilter Defines which fields are considered for the result.
     * @return all fields for this page
     */
    public List<BaseElement> getAllFields(final IPageEntityFilter fieldFilter) {
        // A null filter accepts every page element and every field.
        List<BaseElement> fields = new ArrayList<>();

        for (BasePageElement basePageElement : this.pageContent) {

            if (null != fieldFilter && !fieldFilter.acceptPageElement(basePageElement.getType())) {
                continue;
            }

            List<BaseElement> baseElements = basePageElement.getContent();
            for (int j = 0; j < baseElements.size(); j++) {

                BaseElement baseElement = baseElements.get(j);

                if (null == fieldFilter || fieldFilter.acceptFieldElement(baseElement)) {
                    fields.add(baseElement);
                }
            }
        }

        return fields;
    }

    /**
     * Search for a single field by its name
     *
     * @param fieldId the field name
     * @return baseElement the base element containing the field
     *         name.
     */
    public BaseElement getFieldByName(final String fieldId) {
        for (BasePageElement basePageElement : this.pageContent) {
            if (basePageElement.isDataEntryType()) {
                // Loop over each base element to find a match
                for (BaseElement baseElement : basePageElement.getContent()) {
                    if (!baseElement.isExcluded() && fieldId.equals(baseElement.getElementName())) {
                        return baseElement;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Creates the PageElements on this page from the PageElement meta data
     */
    private void processPageElements() {

        // Cleared first so that a rebuild from reset() starts from an empty registry;
        // registerField rejects an id that is already present.
        fieldsByUniqueId.clear();

        final PreConditions preConditions = PreConditionsStore.getPreConditions();
        final TransactionDefinitionProvider tdp = owningTransaction.getTransactionDefinitionProvider();

        if (tdp != null && preConditions != null) {

            // Set before the element loop, which reads containsHotFields() to decide whether
            // uninteresting page elements are kept or dropped.
            this.hasHotFields = tdp.pageHasHotFields(this.getPageKey());

            // Give the page a chance to get eliminated
            int pageInterestLevel = tdp.interestLevelInPage(this.getPageKey(), preConditions);

            // 4: the page is to be altered
            if (pageInterestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_ALTER) {
                // Runs before the pageElement children are read below, so any change it makes to
                // the page is in place when the elements are built.
                tdp.alterPage(this, preConditions);
            }
        }

        List<Element> pageElementList = this.pageMetaData.getChildren("pageElement");
        for (int ix = 0; ix < pageElementList.size(); ix++) {
            Element pageElementMetaData = pageElementList.get(ix);

            BasePageElement basePageElement = createPageObject(pageElementMetaData);

            CompoundKey pageElementKey = basePageElement.getPageElementKey();

            // Page elements without a key, or any element when there is no provider or no
            // pre-conditions, skip every interest check and are always added.
            if (pageElementKey != null && tdp != null && preConditions != null) {
                int interestLevel = tdp.interestLevelInPageElement(this, pageElementKey, preConditions);

                // 1: no interest in the page element
                if (interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE) {

                    // Its possible a page element has no hot fields but has a field that has a pre-condition that was
                    // satisfied based on a field on another page (a data model driven control scenario)
                    // If this is the case (and the page contained hot fields) we want to include the field in the page
                    // element but prevent it from being sent by excluding it.
                    if (this.containsHotFields() && tdp.interestLevelIsRelatedToHotFieldPreConditionOnPage(pageElementKey)) {
                        // The field or page element is included on this page but it will be ignored.
                        // It's important to process it because it may contain sub-entities with pre-conditions.
                    } else {
                        // Skip the page element
                        continue;
                    }
                } else if (interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_ALTER) {
                    tdp.alterPageElement(basePageElement, preConditions);
                }

                basePageElement.setInterestLevel(interestLevel);
                basePageElement.applyTDPAlterationsToFieldElements();

                if (basePageElement.isDataEntryType()) {
                    // If the page element contains a non-excluded field then we include it. It could contain
                    // an excluded field but if it does, we should include the page element in case it contains
                    // some connectors or descriptive text that still needs to transmitted.
                    boolean containsContent = basePageElement.getNonExcludedFieldCount() > 0;

                    if (!containsContent) {
                        if (this.containsHotFields()) {
                            // the page element has no non-excluded fields but because an element on it has a pre-condition on a hot field, we include it but
                            // exclude it.
                            // It's important to process it because it may contain sub-entities with pre-conditions.
                            basePageElement.setInterestLevel(TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE);
                        } else {
                            // skip the page element
                            continue;
                        }
                    }

                    if (basePageElement.isExcluded() && shouldRemoveExcludedContent(preConditions)) {
                        // no need to have a page element with all its fields excluded. This could happen because all fields in the page element had the same
                        // pre-condition.
                        basePageElement.getContent().clear();
                    }
                }
            }

            addPageContent(basePageElement);

            // Each roster element is followed by its own standard buttons. The second test leaves
            // out RosterDisplayPageElement, so display rosters get no buttons here.
            if (basePageElement instanceof RosterPageElement && !(basePageElement instanceof RosterDisplayPageElement)) {
                ButtonPageElement buttonPageElement = createButtonPageElement("STANDARD_BUTTONS");
                addPageContent(buttonPageElement);
            }
        }
    }

    /**
     * Instantiate a new instance of the correct page element type.
     * 
     * @param pageElementMetaData
     *            Metadata that describes the page element.
     * @return BasePageElement An instance of this page element based on the meta data type.
     */
    private BasePageElement createPageObject(final Element pageElementMetaData) {
        try {
            // Any type missing from BASE_PAGE_ELEMENT_CLASS_MAP, including an absent type
            // attribute, fails with IllegalArgumentException. An APException from construction is
            // wrapped the same way, so callers see a single unchecked type.
            String basePageElementType = pageElementMetaData.getAttributeValue("type");

            Class<? extends BasePageElement> theClass = BASE_PAGE_ELEMENT_CLASS_MAP.get(basePageElementType);
            if (theClass == null) {
                throw new IllegalArgumentException(String.format("Invalid value of pageElementMetaData attribute == >%s", basePageElementType));
            }

            BasePageElement basePageElement = (BasePageElement) GenericFactory.create(theClass, true,
                    InstantiationInfo.create((Object) pageElementMetaData, this));

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(String.format("processing a %s pageElementMetaData", basePageElement.getClass().getName()));
            }

            // Make sure this is set before we process the fieldsets
            basePageElement.setAllowEmptyNodes(this.allowEmptyNodes);
            basePageElement.interpretMetaData();

            return basePageElement;
        } catch (APException apException) {
            throw new IllegalArgumentException(apException);
        }
    }

    /**
     * Create a button page element of a specified type
     * 
     * @param buttonSetElementTemplateName
     *            The type of button page element to create
     * @return The new button page element
     */
    public ButtonPageElement createButtonPageElement(final String buttonSetElementTemplateName) {
        // Replace the buttons with those in the factory
        if (buttonSetElementTemplateName.equals("STANDARD_BUTTONS")) {
            // STANDARD_BUTTONS come from the configurable factory; any other template name is
            // built directly from its template.
            IStandardButtonFactory factory = StandardButtonFactory.getStandardButtonFactory();
            return factory.createStandardButtons(this.owningTransaction, this);
        }
        ButtonPageElement buttonPageElement = new ButtonPageElement(buttonSetElementTemplateName, this);
        buttonPageElement.interpretMetaData();
        return buttonPageElement;
    }

    /**
     * Set a button page element of a specified type. This will manipulate any existing button page
     * elements and replace it with a new one of specified type.
     * 
     * @param buttonSetElementTemplateName
     *            The type of button page element to create
     */
    public void setButtonPageElement(final String buttonSetElementTemplateName) {

        // Replace any existing buttons
        for (Iterator<BasePageElement> it = pageContent.iterator(); it.hasNext();) {
            BasePageElement elm = it.next();
            // If we find a button, remove it.
            if (elm instanceof ButtonPageElement) {
                it.remove();

                // Now add the replacement button
                ButtonPageElement buttonPageElement = createButtonPageElement(buttonSetElementTemplateName);
                pageContent.add(buttonPageElement);

                // break out of the loop because some buttons could disappear.
                break;
            }
        }
    }

    /**
     * Gets owning transaction.
     *
     * @return the owningTransaction
     */
    public Transaction getOwningTransaction() {
        return owningTransaction;
    }

    /**
     * Gets FieldVals configuration.
     *
     * @return FieldVals configuration
     */
    public FieldValsConfig getFieldValsConfig() {
        return fieldValsConfig;
    }

    /**
     * Should server-side FieldVals be enabled for this page?
     *
     * @return true, if server-side FieldVals should be enabled for this page.
     */
    public boolean serverSideFieldValsEnabled() {
        return fieldValsConfig.serverSideFieldValsEnabled(owningTransaction.getFieldValsConfig());
    }

    /**
     * Should client-side FieldVals be enabled for this page?
     *
     * @return true, if client-side FieldVals should be enabled for this page.
     */
    public boolean clientSideFieldValsEnabled() {
        return fieldValsConfig.clientSideFieldValsEnabled(owningTransaction.getFieldValsConfig());
    }

    /**
     * Should we pre-validate?
     *
     * @return True if we should pre-validate, false otherwise
     */
    public boolean shouldPreValidate() {
        return fieldValsConfig.shouldPreValidate(owningTransaction.getFieldValsConfig());
    }

    @Override
    public Object clone() {
        Page copy = owningTransaction.getPage(this.getId());
        copy.controlData = this.controlData;

        if (this.isRoster()) {
            RosterPageElement rpe = this.getRosterPageElement();
            if (rpe == null) {
                copy.initializeForRosterEditDisplay();
            }
        }

        return copy;
    }

    /**
     * Is this the first view of this page?
     *
     * @return true if this is the first view of the page
     */
    public boolean isFirstView() {
        // Checks run in this order: the saved flag, a problematic menu controller, the roster page
        // action, then the menu enabled state. Without a menu controller the page counts as a
        // first view. Requires control data to be set.
        boolean firstView = false;
        boolean isRoster = this.isRoster();

        // An explicit "saved" flag takes precedence over everything else; saved true means this is
        // not the first view.
        Boolean savedAttribute = (Boolean) this.controlData.get("saved");

        if (savedAttribute != null) {
            firstView = !savedAttribute.booleanValue();
        } else {
            MenuController menuController = (MenuController) controlData.get("MENU_CONTROLLER");

            // If menu controller is problematic, it has invalidated the cache,
            // so this has to be the first view of the page
            if ((menuController != null) && menuController.isProblematic(controlData)) {
                return true;
            }

            // On roster pages ignorePageVisitedCheck is not consulted; only the page action and
            // the menu state decide.
            if (isRoster) {
                if (this.isPageActionCopy()) {
                    // If we are copying the row, then this should always be treated as the first view
                    firstView = true;
                } else if (this.isPageActionEdit()) {
                    // If we are editing a row, this is never treated as the first viewed
                    firstView = false;
                } else if (menuController != null) {
                    firstView = !menuController.isMenuEnabled(this.controlData);
                } else {
                    firstView = true;
                }
            } else if (menuController != null) {
                if (this.ignorePageVisitedCheck()) {
                    firstView = false;
                } else {
                    firstView = !menuController.isMenuEnabled(this.controlData);
                }
            } else {
                firstView = true;
            }
        }

        return firstView;
    }

    /**
     * Gets page key.
     *
     * @return the page key
     */
    public CompoundKey getPageKey() {
        return pageKey;
    }

    /**
     * Render transaction into an XML document. Each page is rendered as a DOM element.
     *
     * @return The resulting DOM Element that contains the property rendered transaction XML document.
     */
    public Element renderSelfAsXML() {

        // Create the first page element and continue adding sub-nodes
        Element pageJDOMElement = new Element("page");

        List<Attribute> attributes = pageMetaData.getAttributes();
        for (Attribute attr : attributes) {
            // Have to clone since the attribute is only allowed in one element
            // and we are not
            // destroying the original document.
            attr = attr.clone();
            pageJDOMElement.setAttribute(attr);
        }

        for (BasePageElement bpe : this.getPageContent()) {
            Element bpeJDOMElement = bpe.renderSelfAsXML();
            if (bpeJDOMElement != null) {
                pageJDOMElement.addContent(bpeJDOMElement);
            }
        }

        return pageJDOMElement;
    }

    /**
     * Gets the original page meta data.
     *
     * @return the page meta data
     */
    public Element getPageMetaData() {
        return pageMetaData;
    }

    /**
     * Are all of the fields on this page READ ONLY?
     * 
     * @return true if all fields on the page are READ ONLY
     */
    public boolean isReadOnly() {
        // An empty page counts as not read only. The first element that is not read only ends the
        // scan.
        int pageElements = 0;

        for (BasePageElement pageElement : pageContent) {
            if (!pageElement.isReadOnly()) {
                return false;
            }
            pageElements++;
        }

        return pageElements > 0;
    }

    /**
     * Sets all fields on the page to READ ONLY or not READ ONLY.
     * 
     * @param readOnly
     *            READ ONLY
     */
    public void setReadOnly(final boolean readOnly) {

        for (BasePageElement pageElement : pageContent) {
            for (BaseElement baseElement : pageElement.getContent()) {
                baseElement.setReadOnly(readOnly);
            }
        }
    }

    /**
     * Does this page have hot fields?
     * 
     * @return true, if this page has a hot field
     */
    public boolean containsHotFields() {
        return hasHotFields;
    }

    /**
     * Reset the page. Basically at this point it does the same thing as clone except it concerns itself with entries that are on the page.
     * 
     * @return whether or not the page was actually reset
     */
    public boolean reset() {
        return reset(false);
    }

    /**
     * Reset the page. Basically at this point it does the same thing as clone except it concerns itself with entries that are on the page.
     *
     * @param force When true the reset will take place regardless of hot fields on the page
     * @return whether or not the page was actually reset
     */
    public boolean reset(final boolean force) {
        // Without force, only pages with hot fields are rebuilt; any other page is left as it is
        // and false is returned.
        if (!force && !this.containsHotFields()) {
            return false;
        }

        // The flag can be read through isInResetMode by code holding this page while the content
        // is rebuilt. It is cleared in finally even if the rebuild throws.
        inResetMode = true;
        try {
            pageContent.clear();
            processPageElements();
            if (isDataEntry()) {
                addPageContent(createButtonPageElement("STANDARD_BUTTONS"));
            } else if (isRoster()) {
                addPageContent(createButtonPageElement("ROSTER_ADD_BUTTON"));
            }
            // Pushes the current control data into the freshly built elements; createPageObject
            // does not give it to them.
            this.setControlData(controlData);

        } finally {
            inResetMode = false;
        }

        return true;
    }

    /**
     * Is this a roster page?
     *
     * @return true if this page is marked as being a roster page
     */
    public boolean isRoster() {
        return isRoster(this.type);
    }

    /**
     * Is this a roster type?
     *
     * @param type the page type to check
     * @return true if this is a roster type
     */
    public static boolean isRoster(final String type) {
        return ROSTER_TYPE.equals(type);
    }

    /**
     * Is this a data entry page?
     *
     * @return true if this is a data entry page
     */
    public boolean isDataEntry() {
        return isDataEntry(this.type);
    }

    /**
     * Is this a data entry type?
     *
     * @param type the page type to check
     * @return true if this is a data entry type
     */
    public static boolean isDataEntry(final String type) {
        return "dataEntry".equals(type);
    }

    /**
     * Set baseElement that we are interested in. Later to be queried.
     * 
     * @param baseElement
     *            Element that needs to be registered
     */
    public void registerField(final BaseElement baseElement) {
        // Column elements are never registered, and neither are fields without a unique id. A
        // second field with the same id on this page throws IllegalArgumentException.
        if (baseElement instanceof ColumnElement) {
            return;
        }

        String uniqueId = baseElement.getUniqueId();

        // If the field didn't specify a unique id, we don't register it.
        if (BaseValidator.checkIsEmpty(uniqueId)) {
            return;
        }

        BaseElement alreadyRegistered = getBaseElement(uniqueId);
        if (alreadyRegistered != null) {
            throw new IllegalArgumentException(
                    "Field encountered with non unique id of '" + uniqueId + "'. Please make sure all fields on a page have a unique identifier");
        }

        fieldsByUniqueId.put(uniqueId, baseElement);
    }

    /**
     * Get baseElement by specified unique Key.
     * 
     * @param uniqueId The element uniqueId that we wish to lookup.
     * @return BaseElement corresponding to this unique ID.
     */
    public BaseElement getBaseElement(final String uniqueId) {
        return fieldsByUniqueId.get(uniqueId);
    }

    /**
     * Get AcordPath by Id.
     *
     * @param uniqueId the unique id of the field
     * @return ACORD path for this unique Id
     */
    public String getACORDPathForUniqueId(String uniqueId) {
        BaseElement be = getBaseElement(uniqueId);
        if (be != null) {
            return be.getId();
        }
        return null;
    }

    /**
     * Get visited state.
     *
     * @return int; zero: not visited, one: visited, negative one: unknown
     */
    public int getVisitedState() {
        // -1 means not yet known. Once a MenuController is found, the answer is cached for the
        // life of this instance and never recomputed. Without a controller the value stays -1, and
        // the lookup is tried again on the next call.
        if (visitedState == IMenuConstants.PAGE_VISISTED_STATE_UNKNOWN) {
            MenuController menuController = MenuController.getMenuController(controlData);
            if (menuController != null) {
                if (menuController.hasPageBeenVisited(id)) {
                    visitedState = IMenuConstants.PAGE_VISISTED;
                } else {
                    visitedState = IMenuConstants.PAGE_NOT_VISISTED;
                }
            }
        }
        return visitedState;
    }

    /**
     * Get menu enabled state.
     *
     * @return int; zero: not enabled, one: enabled, negative one: unknown
     */
    public int getMenuEnabledState() {
        // Same caching as getVisitedState: 0 or 1 is kept once known, and -1 is retried while no
        // MenuController is available.
        if (menuEnabledState == -1) {
            MenuController menuController = MenuController.getMenuController(controlData);
            if (menuController != null) {
                if (menuController.isMenuEnabled(id)) {
                    menuEnabledState = 1;
                } else {
                    menuEnabledState = 0;
                }
            }
        }
        return menuEnabledState;
    }

    /**
     * Does this page load slowly?
     *
     * @return true, if the page loads slowly
     */
    public boolean isSlowLoader() {
        return slowLoader;
    }

    /**
     * Add an index element on this page.
     *
     * @param rosterIndexElement the hidden element containing the index
     */
    public void addIndexPageElement(final HiddenElement rosterIndexElement) {
        // Created on demand and given the current control data, because setControlData only
        // reaches elements that already existed when it was called.
        IndexPageElement indexPageElement = this.getIndexPageElement();
        if (indexPageElement == null) {
            indexPageElement = new IndexPageElement(this);
            indexPageElement.setControlData(this.controlData);
            pageContent.add(indexPageElement);
        }

        indexPageElement.addContent(rosterIndexElement);
    }

    /**
     * Gets the index field.
     *
     * @return the index field
     */
    public BaseElement getIndexField() {
        IndexPageElement indexPageElement = this.getIndexPageElement();
        if (indexPageElement != null) {
            return indexPageElement.getIndexField();
        }
        return null;
    }

    /**
     * Get the name of the attribute that the page visited status might be stored in.
     *
     * @return Saved attribute name
     */
    public String getSavedAttributeName() {
        return owningTransaction.getSavedAttributeName(id);
    }

    /**
     * Get the name of the attribute that the action code might be stored in.
     *
     * @return Action Code attribute name
     */
    public String getActionCodeAttributeName() {
        return owningTransaction.getActionCodeAttributeName(id);
    }

    /**
     * Should we validate the transaction on display of the page?
     *
     * @return true, if we should validate upon entry
     */
    public boolean shouldValidateTransactionOnDisplay() {
        return this.validateTransactionOnDisplay;
    }

    @Override
    public CompoundKey getKey() {
        return getPageKey();
    }

    @Override
    public ITransactionEntity getParent() {
        return getOwningTransaction();
    }

    @Override
    public String getUniqueId() {
        return getId();
    }

    @Override
    public String getTitle() {
        return title.getLocalizedValue(getTitleEntryKey(), getResourceBundleName());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    /**
     * Pages compare and hash by id alone. The owning transaction is not part of identity, so pages
     * with the same id in different transactions are equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (other instanceof Page) {
            Page otherPage = (Page) other;
            if (this == other) {
                return true;
            }
            return getUniqueId().equals(otherPage.getUniqueId());
        }
        return false;
    }

    @Override
    public List<ITransactionEntity> getChildren() {
        // Returns a new list of all fields, unfiltered, so callers may change it without touching
        // the page.
        return new ArrayList<>(getAllFields(false));
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.PAGE;
    }

    /**
     * Checks if this page contains connectors or instructions.
     * 
     * @param connectorsType
     *            the connectors type to check.
     * @return true if contains connectors or instructions.
     */
    public boolean containsConnectorsOrInstructions(final Connectors.Type connectorsType) {

        List<Element> connectorsElements = pageMetaData.getChildren("connectors");

        // Counts straight from the metadata without building or caching anything, unlike
        // getConnectors.
        return Connectors.size(connectorsElements, connectorsType) > 0;
    }

    public Connectors getConnectors(final Connectors.Type connectorsType) {
        // Built once, on the first call, and cached; after that the metadata and pre-conditions
        // are not consulted again. After the build, process and display are always present, so the
        // map is never empty again and those two types never return null. If the metadata holds
        // two connectors elements of the same type, the later one replaces the earlier one.
        if (connectorsMap.isEmpty()) {

            List<Element> connectorsElements = pageMetaData.getChildren("connectors");
            final PreConditions preConditions = PreConditionsStore.getPreConditions();
            final TransactionDefinitionProvider tdp = owningTransaction.getTransactionDefinitionProvider();

            for (Element connectorsElement : connectorsElements) {
                Connectors connectors = new Connectors(this, connectorsElement);

                if (tdp != null && preConditions != null) {
                    int interestLevel = tdp.interestLevelInConnectorEntity(connectors.getKey(), preConditions);

                    // 1: no interest, so use an empty set of connectors of the same type
                    if (interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE) {

                        // Keeps the type so that the map slot is still filled and callers get an
                        // empty set instead of null.
                        Connectors emptyConnectors = new Connectors(this, connectors.getType());
                        connectors = emptyConnectors;
                    }
                }
                connectorsMap.put(connectors.getType(), connectors);
            }

            // make sure the map contains instances of all the types
            if (connectorsMap.get(Connectors.Type.process) == null) {
                connectorsMap.put(Connectors.Type.process, new Connectors(this, Connectors.Type.process));
            }
            if (connectorsMap.get(Connectors.Type.display) == null) {
                connectorsMap.put(Connectors.Type.display, new Connectors(this, Connectors.Type.display));
            }
        }

        return connectorsMap.get(connectorsType);
    }

    public String getStyleClass() {
        return styleClass;
    }

    public boolean isSummary() {
        return this.isSummary;
    }

    /**
     * Gets roster page element.
     *
     * @return the roster page element, if any
     */
    public RosterPageElement getRosterPageElement() {
        return (RosterPageElement) this.getFirstPageElementByType(RosterPageElement.class.getName());
    }

    /**
     * Gets index page element.
     *
     * @return the index page element, if any
     */
    public IndexPageElement getIndexPageElement() {
        return (IndexPageElement) this.getFirstPageElementByType(IndexPageElement.class.getName());
    }

    /**
     * Does the page have an index page element
     * 
     * @return true, if this page has an index page element.
     */
    public boolean hasIndexPageElement() {
        return this.getIndexPageElement() != null;
    }

    /**
     * Gets the dependent index page elements.
     *
     * @return the dependent index page elements, if any
     */
    public List<IndexPageElement> getDependentIndexPageElements() {
        List<IndexPageElement> dependentIndexPageElements = new ArrayList<>();

        // Check to see if we could be dependent
        if (!this.isRoster()) {
            return dependentIndexPageElements;
        }

        // Load the index pages in this module
        List<Page> pagesWithIndexElements = owningTransaction.getPagesWithIndexElements();

        String rosterSource = getDataSource();

        for (Page page : pagesWithIndexElements) {
            // No need to process ourselves
            if (page.getId().equals(this.getId())) {
                continue;
            }

            // Every page from getPagesWithIndexElements is expected to have an index element; a
            // null here would fail on dependsOn.
            IndexPageElement indexPageElement = page.getIndexPageElement();
            if (indexPageElement.dependsOn(rosterSource)) {
                dependentIndexPageElements.add(indexPageElement);
            }
        }

        return dependentIndexPageElements;

    }

    @Override
    public ResourceBundleName getResourceBundleName() {
        return this.resourceBundleName;
    }

    @Override
    public ResourceEntityKey getResourceBundleNameKey() {
        return this.resourceBundleNameKey;
    }

    @Override
    public List<ResourceBundleEntry> getEntries() {
        List<ResourceBundleEntry> entries = new LinkedList<>();

        // The title entry is added only when the localized title is not empty.
        if (!BaseValidator.checkIsEmpty(getTitle())) {
            entries.add(new ResourceBundleEntry(getTitleEntryKey(), getTitle(), this));
        }

        for (ITransactionEntity pageElement : getPageContent()) {
            entries.addAll(pageElement.getEntries());
        }

        return entries;
    }

    /**
     * Are we in reset mode?
     * 
     * @return True, if the page is in reset mode.
     */
    public boolean isInResetMode() {
        return inResetMode;
    }

    /**
     * Does this page support IPDTR Dynamic Content?
     * 
     * @return True if IPDTR "dynamic content" is supported on this page.
     */
    public boolean supportsIPDTRDynamicContent() {
        return supportsIPDTRDynamicContent;
    }

    /**
     * Returns whether dynamic page and page element content should be removed from the page.
     *
     * @param pc the pre-conditions
     * @return true if dynamic page and page element content should be removed from the page
     */
    public boolean shouldRemoveExcludedContent(final PreConditions pc) {
        // Excluded content is removed only when the page supports dynamic content and the
        // pre-conditions are in display mode.
        return supportsIPDTRDynamicContent && pc.isInDisplayMode();
    }

    @Override
    public String toString() {
        return "Page [id=" + id + ", downFillPageId=" + downFillPageId + ", title=" + title + ", dataSource=" + dataSource + ", type=" + type + ", subType="
                + subType + ", styleClass=" + styleClass + ", nextPage=" + nextPage + ", controlData=" + controlData + ", ignorePageVisitedCheck="
                + ignorePageVisitedCheck + ", forceViewOnUpload=" + forceViewOnUpload + ", allowEmptyNodes=" + allowEmptyNodes + ", fieldValsConfig="
                + fieldValsConfig + ", pageKey=" + pageKey + ", pageMetaData=" + pageMetaData + ", hasHotFields=" + hasHotFields + ", fieldsByUniqueId="
                + fieldsByUniqueId + ", visitedState=" + visitedState + ", menuEnabledState=" + menuEnabledState + ", slowLoader=" + slowLoader
                + ", validateTransactionOnDisplay=" + validateTransactionOnDisplay + ", isSummary=" + isSummary + ", connectorsMap=" + connectorsMap
                + ", resourceBundleName=" + resourceBundleName + ", resourceBundleNameKey=" + resourceBundleNameKey + ", inResetMode=" + inResetMode
                + ", supportsIPDTRDynamicContent=" + supportsIPDTRDynamicContent + "]";
    }

}
