package com.quatator.pagebuilder;

import com.quatator.data.Bucket;
import com.quatator.data.FieldElementName;
import com.quatator.data.Row;
import com.quatator.html.elements.ActionElement;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.ColumnElement;
import com.quatator.html.elements.EmptyRosterRowElement;
import com.quatator.html.elements.HiddenElement;
import com.quatator.html.elements.IHTMLConstants;
import com.quatator.html.elements.RowElement;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.LoggingManager;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * The RosterPageElement is a page element representing a roster.
 *
 */
public class RosterPageElement extends BasePageElement {

    /**
     * Logger is named after the package, not the class, so its FINEST level is set at package
     * scope.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(RosterPageElement.class.getPackage().getName());
    /** The maximum number of active (not removed) rows that <b>should</b> be allowed for this roster */
    private int maxEntries = Integer.MAX_VALUE;
    /** The minimum number of active (not removed) rows that <b>must</b> exist for this roster */
    private int minEntries = 0;
    /** The current number of active (not removed) rows in this roster */
    private int numEntries = 0;


    /** number of columns in the DHTML table. This is calculated as we are currently processing the incoming XML */
    private int numberColumns;

    /** The pageId for this roster page*/
    private String pageId;

    /** Collection of zero, one, or more join information instances.  Each instance defines a join between two separate
        elements this roster interest in and the underlying data layer.  Those separate elements are the
        destination and the source.  The destination is an XML element in this roster's underlying XML input file, and
        the source is an XML element from the same source as the roster or it is an XML element from some other source
        (e.g. the general information page. */
    private RosterJoinInfo[] joinInfos;

    /** Collection of ActionElements */
    private List<ActionElement> actionElements = new ArrayList<>();

    /** ActionElements for a recover action */
    private List<ActionElement> recoverElements = loadRecoverActionList();

    /** Fully qualified class name of a roster reader */
    private String customRosterReaderClassName;

    /** Data filter to apply when loading or saving the roster data */
    private RosterDataFilter dataFilter;

    /** Message to be displayed when roster is empty*/
    private LocalizedValue emptyRosterMessage;

    /** Whether removed rows may be recovered. */
    private boolean enableRecover = true;
    /**
     * Read from the suppressAddAction attribute, defaulting to false when absent. In this class it
     * is only stored and exposed through shouldSuppressAddAction.
     */
    private boolean suppressAddAction;

    /** The roster column elements. */
    private List<ColumnElement> columnElements = new ArrayList<>();

    // Immutable fields.

    /** Message to be displayed when MIN ENTRIES is violated */
    private final LocalizedValue minEntriesMessage;

    /** Message to be displayed when MAX ENTRIES is violated */
    private final LocalizedValue maxEntriesMessage;

    /**
     * These names are read as source attributes and written back by renderAlterableAttribute.
     * MIN_ENTRIES and MAX_ENTRIES are also the placeholder names in the rendered min/max messages,
     * so renaming one changes both the XML format and the message tokens.
     */
    public static final String MAX_ENTRIES = "maxEntries";
    public static final String MIN_ENTRIES = "minEntries";
    public static final String MIN_ENTRIES_MESSAGE = "minEntriesMessage";
    public static final String MAX_ENTRIES_MESSAGE = "maxEntriesMessage";
    public static final String ENABLE_RECOVER = "enableRecover";
    public static final String EMPTY_ROSTER_MESSAGE = "emptyRosterMessage";
    public static final String CUSTOM_ROSTER_READER_CLASS_NAME = "customRosterReaderClassName";
    public static final String ACTION = "action";
    private static final String SUPPRESS_ADD_ACTION = "suppressAddAction";



    /**
     * Retrieve a List containing only the recover action.
     * @return an unmodifiable List containing only the recover action.
     */
    private static List<ActionElement> loadRecoverActionList(){
        // Built per instance and wrapped unmodifiable, so every removed row of this roster shares
        // one list that no row can alter.
        List<ActionElement> list = new ArrayList<>( 1 );
        list.add(new ActionElement("recover"));
        return Collections.unmodifiableList( list );
    }

    /**
     * Customised constructor for RosterPageElement
     * @param pageElementMetaDataIn source element from XML file
     * @param owningPage page that contains this page element (Set immediately after page element construction.)
     */
    public RosterPageElement(Element pageElementMetaDataIn, Page owningPage) {
        super(pageElementMetaDataIn, owningPage);
        templateName = getTemplateName("ROSTER");
        // When the attribute is absent, maxEntries stays Integer.MAX_VALUE and minEntries stays 0.
        // Nothing here checks that min does not exceed max.
        String entries = pageElementMetaData.getAttributeValue(MAX_ENTRIES);
        if (entries != null) {
            maxEntries = convertStringValue(MAX_ENTRIES, entries);
        }
        entries = pageElementMetaData.getAttributeValue(MIN_ENTRIES);
        if (entries != null) {
            minEntries = convertStringValue(MIN_ENTRIES, entries);
        }

        // A configured message is kept as given. The default comes from the validation bundle and
        // is built with the extra true flag. The entry-key methods and getEntries below skip any
        // message whose isImmutable is true.
        IResourceBundle validationRB = ResourceBundleManager.get().getBundle(ILocaleConstants.VALIDATION_INFO_BUNDLE);
        String configuredMinEntriesMessage = pageElementMetaData.getAttributeValue(MIN_ENTRIES_MESSAGE);
        if (configuredMinEntriesMessage != null) {
            minEntriesMessage = new LocalizedValue(configuredMinEntriesMessage);
        } else {
            minEntriesMessage = new LocalizedValue(validationRB.getString("message.Error.Default.minEntriesMessage"), true);
        }

        String configuredMaxEntriesMessage = pageElementMetaData.getAttributeValue(MAX_ENTRIES_MESSAGE);
        if (configuredMaxEntriesMessage != null) {
            maxEntriesMessage = new LocalizedValue(configuredMaxEntriesMessage);
        } else {
            maxEntriesMessage = new LocalizedValue(validationRB.getString("message.Error.Default.maxEntriesMessage"), true);
        }

        String strEnableRecover = pageElementMetaData.getAttributeValue(ENABLE_RECOVER);
        // Only the exact string "false" turns recovery off. "FALSE", "no" or an empty value leave
        // it on, unlike suppressAddAction, which goes through AppProperties.
        if ("false".equals(strEnableRecover)) {
            enableRecover = false;
        }
        // An absent attribute is read as "false", so add stays allowed by default.
        String suppressAddActionValue = pageElementMetaData.getAttributeValue(SUPPRESS_ADD_ACTION, Boolean.FALSE.toString());
        suppressAddAction = AppProperties.determineTrueFalseValue(suppressAddActionValue, false);

        pageId = pageElementMetaData.getAttributeValue("id");

        // loop through the configured actions
        for (Element actionXMLElement : getActionsList()) {
            // Actions keep configuration order, and duplicate types are accepted here.
            // htmlDefinitionId is set only when non-empty, so an empty attribute leaves the
            // ActionElement default.
            String actionType = actionXMLElement.getAttributeValue("type");
            String htmlDefinitionId = actionXMLElement.getAttributeValue("htmlDefinitionId");
            ActionElement actionElement = new ActionElement(actionType);
            actionElements.add(actionElement);
            if (!StringUtilities.isEmpty(htmlDefinitionId)) {
                actionElement.setHtmlDefinitionId(htmlDefinitionId);
            }
        }

        // We now have a list of the actions.  Strip the actions that do not fit the page sub type.
        verifyActions();

        //
        // roster join information
        //  The roster join information is used to join roster data to the data from some other source, or to
        //  initialize the join data in an existing roster.
        //  This feature allows us to establish data connections between a roster and:
        //      1) data that gets initialized in the roster if it does not exist in the roster, or
        //      2) the data appears as read only text adjacent to each row in our roster.
        //
        List<Element> joinInfoElementsList = pageElementMetaData.getChildren("joinInfo");
        // joinInfos stays null when there are no joinInfo children; getJoinInfoForElementPath
        // tolerates that.
        int numberOfJoinInfoElements = joinInfoElementsList.size();
        if (numberOfJoinInfoElements>0) {
            joinInfos = new RosterJoinInfo[numberOfJoinInfoElements];
            for (int ix=0; ix<numberOfJoinInfoElements; ix++) {
                joinInfos[ix] = new RosterJoinInfo(joinInfoElementsList.get(ix));
            }
        }


        // Get the roster reader (if any) this roster uses
        customRosterReaderClassName = pageElementMetaData.getAttributeValue(CUSTOM_ROSTER_READER_CLASS_NAME);
        // Get the filter (if any) we might want to apply while updating data that corresponds to rows in this roster
        dataFilter = RosterDataFilter.createDataFilter(pageElementMetaDataIn);

        // Extract a configured value for the empty roster message, or use a default value, if not configured.
        Element emptyRosterMessageElement = pageElementMetaData.getChild(EMPTY_ROSTER_MESSAGE);
        // After construction emptyRosterMessage is never null; setEmptyRosterMessage alters it in
        // place rather than replacing it.
        if (emptyRosterMessageElement != null) {
            emptyRosterMessage = new LocalizedValue(emptyRosterMessageElement.getText());
        } else {
            emptyRosterMessage = new LocalizedValue(validationRB.getString("message.Info.Default.emptyRosterMessage"), true);
        }
    }

    /**
     * Retrieve the JoinInfo for the supplied path, if that path is within our roster, or if that path is a source
     *  for one of this roster's rows.
     * @param elementPath an XPath expression (without conditions) that points to either an element in our
     *        underlying roster data, or an element that is separate from our roster, but is involved in a join
     *        relationship with our roster.
     * @return Null if elementPath is not involved in a join relationship with this roster, or a RosterJoinInfo
     *         instance that define the how our elementPath is related to our roster.
     */
    public RosterJoinInfo getJoinInfoForElementPath(String elementPath) {
        // Join infos are tried in configuration order, and the first one that applies wins.
        if (joinInfos!=null) {
            for (int ix=0; ix<joinInfos.length; ix++) {
                if (joinInfos[ix].appliesTo(elementPath)) {
                    return joinInfos[ix];
                }
            }
        }
        return null;
    }

    /**
     * Add an edit row to the roster.
     *
     * @param workItemId The current work item id
     * @param unqualifiedSourceName unqualified source name
     * @param path The XPath expression that represents the path to the first element of the XML that will be processed
     *         as information belonging to this row in our roster.
     * @param theData A List of java.lang.String instances.  Each instance contains a text string that is
     *        representative of something that occupies a column in this row.
     * @param rowNeedsVisiting whether the row still needs visiting
     * @param isRelatedToADeleteRow whether the row relates to a removed row
     * @param actionCode the action code for the row
     * @return 1
     */
    public int addRowContainer(int workItemId, String unqualifiedSourceName, String path, List<String> theData, boolean rowNeedsVisiting, boolean isRelatedToADeleteRow,int actionCode) {
        // Builds the log text only when FINEST is enabled.
        logRosterRow(unqualifiedSourceName, path, theData);

        //
        // We only create enough bucket/column elements for this one table row.
        //

        // Removed rows only offer the recover action, or no action at all.
        List<ActionElement> actionsToUse = actionElements;
        // A removed row gets only the shared recover action when recovery is enabled, otherwise an
        // empty immutable list. A removed row never shows the normal actions.
        if (isRelatedToADeleteRow){
           if (enableRecover){
               actionsToUse = recoverElements;
           }
           else {
               actionsToUse = Collections.emptyList();
           }
        }
        // Subclasses may supply their own row type through this hook.
        RowElement rowElement = initializeRowElement();

        // Construct the buckets for this row.  This is where we construct all the actual HTML elements that represent
        // the columns in this row.
        rowElement.setCells(workItemId, getOwningPage(), unqualifiedSourceName, path, theData, actionsToUse, columnElements);

        // These fields make the new row.  We dont initialize any values.  That will be done later at render time.
        rowElement.setElementName("");
        // The row starts with blank identity and value. The required flag is always set to true.
        rowElement.setId("");
        rowElement.setLabel("");
        rowElement.setRequired(true);
        rowElement.setDefaultValue("");
        rowElement.setValue("");

        // Ensure new table row has visitedFlag consistent with its data.
        rowElement.setNeedsVisitingFlag(rowNeedsVisiting);

        // Set on every row, not only removed ones, so the row knows whether recovery is possible.
        rowElement.setRecoverable(enableRecover);

        // put everything together.
        rowElement.setActionCode(actionCode);
        // HTML is generated before the row joins content. Rows follow the column headings in
        // content, which printRosterRow relies on.
        rowElement.generateHTML();
        addContent(rowElement);

        // Always 1, because each call adds exactly one row.
        return 1;
    }

    /**
     * Initialize a new instance of a row element.  Classes that share this implementation can override
     * @return a new row element instance.
     */
    protected RowElement initializeRowElement() {
        return new RowElement("ROW");
    }

    /**
     * Removes the edit action from rosters on file pages, and the viewFile action from rosters on
     * all other pages that have a sub type.
     */
    protected void verifyActions() {
        String pageSubType = getOwningPage().getSubType();

        // With no page sub type, the configured actions are left untouched.
        if (pageSubType==null) {
            return;
        }

        //edit can only be rendered with normal pages
        if ( "file".equals(pageSubType) ) {
            // Strip edit if it is present
            int count = numberOfSpecifiedActionsPresent("edit");
            // removeSpecifiedAction drops only the first match, so it is called once per copy.
            for (int ix = 0; ix < count; ix++) {
                removeSpecifiedAction("edit");
            }
        }  else {
            //viewFile can only be rendered with file pages
            int count = numberOfSpecifiedActionsPresent("viewFile");
            for (int ix = 0; ix < count; ix++) {
                removeSpecifiedAction("viewFile");
            }
        }
    }

    protected List<Element> getActionsList() {
        return pageElementMetaData.getChildren(ACTION);
    }

    /**
     * Returns a List of ACTION elements
     */
    protected List<ActionElement> getActionElements() {
        return actionElements;
    }

    /**
     * Determine if our roster has the specified action (edit, delete, etc.) present.
     * @param action "edit", "delete", etc.
     * @return the number of times that the action is present
     */
    private int numberOfSpecifiedActionsPresent(String action) {
        int numberActionsPresent = 0;
        for (ActionElement actionElement: actionElements) {
            // Exact, case-sensitive match on the raw template name.
            if (actionElement.getRawTDFTemplateName().equals(action)) {
                numberActionsPresent++;
            }
        }
        return numberActionsPresent;
    }

    /**
     * Remove the specified action from this roster.
     * @param action "edit", "delete", etc.
     * @return true if removed, false if not removed.
     */
    public boolean removeSpecifiedAction(String action) {
        Iterator<ActionElement> iterator = actionElements.iterator();
        while (iterator.hasNext()) {
            ActionElement actionElement = iterator.next();
            if (actionElement.getRawTDFTemplateName().equals(action)) {
                // Removing through the iterator keeps the loop valid. Returns right after the
                // first match.
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Add a specified action to this roster if it is not already present.
     * @param action "edit", "delete", etc.
     * @return An instance of Action.  If the action of action type "action" already existed in this roster, then we just
     *         return a ref to the existing action.  Otherwise, we create a new action, and return it after it has
     *         been added to this roster
     */
    public ActionElement addSpecifiedAction(String action) {
        // Reuses an existing action of the same type, so this never adds a duplicate.
        ActionElement actionElement = findAction(action);
        if (actionElement==null) {
            actionElement = new ActionElement(action);
            actionElements.add(actionElement);
        }
        return actionElement;
    }

    /**
     * Find an action of specified action type (edit, delete, etc.) in our list of actions.
     * @param action "edit", "delete", etc.
     * @return An ActionElement of the specified action type if found, or null if the specified action type is not present.
     */
    private ActionElement findAction(String action) {
        for (ActionElement actionElement: actionElements) {
            if (actionElement.getRawTDFTemplateName().equals(action)) {
                return actionElement;
            }
        }
        return null;
    }

    /**
     * Add an empty roster row container to the roster.
     *
     * @param rosterLegend The legend for the empty roster row container.
     */
    public void addEmptyRosterRowContainer(String rosterLegend) {
        EmptyRosterRowElement emptyRosterRowElement = new EmptyRosterRowElement();
        // One more than the data columns, e.g. 3 columns gives a span of 4.
        emptyRosterRowElement.setColumnSpan(numberColumns + 1);
        emptyRosterRowElement.setRosterName(rosterLegend);
        emptyRosterRowElement.setEmptyRosterMessage(getEmptyRosterMessage());
        emptyRosterRowElement.generateHTML();
        addContent(emptyRosterRowElement);
    }

    /**
     * Create a new element for a field content of a roster.
     * @param fieldElement source element from XML file
     * @return a new element for a field content of a roster
     */
    @Override
    protected BaseElement createElementObject(Element fieldElement) {
        BaseElement element;
        // Only hidden (5) and column (7) field types produce an element; any other type returns
        // null.
        int pageElementType = determinePageElementType(fieldElement);
        switch (pageElementType) {
            case IHTMLConstants.HIDDEN: // hidden field
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest("processing a HIDDEN fieldElement");
                }
                HiddenElement hiddenElement = new HiddenElement();
                element = hiddenElement;
                initializeElement(hiddenElement, fieldElement);
                break;
            case IHTMLConstants.COLUMN: // column field
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest("processing a COLUMN fieldElement");
                }
                ColumnElement columnElement = new ColumnElement();
                // columnElements and numberColumns must move together; excludeFieldElement
                // reverses both. The first numberColumns content entries are taken as column
                // headings.
                columnElements.add(columnElement);
                element = columnElement;
                initializeElement(columnElement, fieldElement);
                initializeColumnElement(columnElement, fieldElement);
                numberColumns++;
                break;
            default:
                element = null;
                break;
        }
        return element;
    }

    private void initializeColumnElement(ColumnElement columnElement, Element fieldElement) {
        String maxLength = fieldElement.getAttributeValue("maxLength");
        // maxLength is converted only when present; otherwise the column keeps its own default.
        if (maxLength != null) {
            columnElement.setMaxLength(convertStringValue("maxLength", maxLength));
        }

        String lookupSource = fieldElement.getAttributeValue("lookupSource");
        columnElement.setLookupSource(lookupSource);
    }

    /**
     * Substitute a token with its corresponding data.
     * @param token The token whose present value is to be replaced.
     * @param index Index within this.templateLines (or some Template of this RosterPageElement) at which to place the
     *              replacement data.
     */
    @Override
    protected void substituteTokenWithData(String token, int index) {
        // Any token not listed here throws, so a new template token needs a branch here.
        // @styleClass is the only one handed to the superclass.
        if (token.equals("@pageId")) {
            templateLines.set(index, getOwningPage().getId());
        }else if (token.equals("@tranId")) {
            templateLines.set(index, getOwningPage().getOwningTransaction().getId());
        }else if (token.equals("@workItemId")) {
            PreConditions pc = PreConditionsStore.getPreConditions();
            templateLines.set(index, Integer.toString(pc.getWorkItemId()));
        } else if (token.equals("@legend")) {
            templateLines.set(index, getLegend());

        } else if (token.equals("@cols")) {
            String var = printRosterTitle();
            templateLines.set(index, var);

        } else if (token.equals("@rows")) {
            String var = printRosterRow();
            templateLines.set(index, var);

        } else if (token.equals("@styleClass")) {
            super.substituteTokenWithData(token, index);

        } else if (token.equals("@Actions")) {
            templateLines.set(index, BaseElement.replaceLocalizedUIPromptVariable(token, true));
        } else {
            throw new IllegalArgumentException("Invalid token encountered ==> " + token);
        }
    }

    private String printRosterTitle() {
        // The first numberColumns content elements are the column headings.
        StringBuilder sb = new StringBuilder(50*numberColumns);  // prealloc to avoid frequent growth
        for (int i = 0; i < numberColumns; i++) {
            BaseElement element = content.get(i);
            sb.append(element.printHTML());
        }
        return sb.toString();
    }

    private String printRosterRow() {
        // The rows follow the column headings; an empty roster row ends the output.
        int x = content.size();
        StringBuilder sb = new StringBuilder(50*x);  // prealloc to avoid frequent growth
        // Starts after the headings. The first EmptyRosterRowElement is printed, and nothing after
        // it is.
        for (int i = numberColumns; i < x; i++) {
            BaseElement element = content.get(i);
            if (element instanceof EmptyRosterRowElement) {
                sb.append(element.printHTML());
                break;
            }
            sb.append(element.printHTML());
        }
        return sb.toString();
    }

    private void logRosterRow(String unqualifiedSourceName, String path, List<String> theData) {
        if (!LOGGER.isLoggable(Level.FINEST)) {
            return;
        }
        StringBuilder sb = new StringBuilder(100);
        for (int ix = 0; ix < theData.size(); ix++) {
            sb.append(theData.get(ix));
            sb.append(' ');
        }
        // pageId is null when the source has no id attribute, and then prints as "null".
        LOGGER.finest("ADD ROSTER ROW: " + pageId + "  " + unqualifiedSourceName + path + " " + sb.toString());
    }

    public String getCustomRosterReaderClassName() {
        return customRosterReaderClassName;
    }

    public RosterDataFilter getDataFilter() {
        return dataFilter;
    }

    public void setNumEntries(int numEntries) {
        this.numEntries = numEntries;
    }
    public int getNumEntries() {
        return numEntries;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public boolean isRecoverEnabled() {
        return enableRecover;
    }

    /**
     * In order to persist the initialization in the constructor done
     * for this page element, the attributes and contents need to be re-assigned in the
     * eventual output document.
     *
     * @param outputElement The output element to contain the attributes and content of this page element.
     */
    @Override
    protected void renderContent(Element outputElement) {

        // EmptyRosterMessage as a subElement
        if (emptyRosterMessage != null){
            // Output order is the empty-roster message child, then the inherited content, then the
            // actions.
            Element emptyRosterMessageElement = new Element(EMPTY_ROSTER_MESSAGE);
            emptyRosterMessageElement.setText(getEmptyRosterMessage());
            outputElement.addContent(emptyRosterMessageElement);
        }

        super.renderContent(outputElement);

        // Re-render actions (if there are any)
        for (ActionElement action: actionElements) {
            // Writes the current action list, so actions stripped by verifyActions or changed
            // through add/removeSpecifiedAction are what the output shows.
            outputElement.addContent(action.renderSelfAsXML());
        }

    }

    /**
     * Renders the roster specific attributes with their current values.
     */
    @Override
    protected Attribute renderAlterableAttribute(Attribute attribute) {

        //context sensitive elements
        if (attribute.getName().equals("dataFilter")){
            // With no filter, the attribute falls through to the superclass rendering. A null
            // empty message or reader class name falls through the same way.
            if ( dataFilter != null){
                return new Attribute("dataFilter", dataFilter.getRawFilterExpression());
            }
        }
        else if (attribute.getName().equals(MAX_ENTRIES)){
            // The unset default is written out as 2147483647.
            return new Attribute(MAX_ENTRIES, Integer.toString(maxEntries));
        }
        else if (attribute.getName().equals(MIN_ENTRIES)){
            return new Attribute(MIN_ENTRIES, Integer.toString(minEntries));
        }
        else if (attribute.getName().equals(ENABLE_RECOVER)){
            return new Attribute(ENABLE_RECOVER, enableRecover? "true" : "false");
        }
        else if (attribute.getName().equals(EMPTY_ROSTER_MESSAGE) && emptyRosterMessage != null) {
                return new Attribute(EMPTY_ROSTER_MESSAGE, getEmptyRosterMessage());
        }
        else if (attribute.getName().equals(CUSTOM_ROSTER_READER_CLASS_NAME)
                && customRosterReaderClassName != null) {
            return new Attribute(CUSTOM_ROSTER_READER_CLASS_NAME, customRosterReaderClassName);
        }



        return super.renderAlterableAttribute(attribute);
    }

	public int getMinEntries() {
		return minEntries;
	}

    //context sensitive methods

    public void setDataFilterExpression(String dataFilterExpression){
        // Null clears the filter. Otherwise an existing filter is updated in place rather than
        // replaced.
        if(dataFilterExpression == null){
            dataFilter = null;
        }
        else{
            if (dataFilter == null){
                dataFilter = RosterDataFilter.createDataFilter(dataFilterExpression);
            }
            else {
                dataFilter.setRawFilterExpression(dataFilterExpression);
            }
        }
    }

    /**
     * @param emptyRosterMessage the emptyRosterMessage to set
     */
    public void setEmptyRosterMessage(String emptyRosterMessage) {
        // Changes the existing LocalizedValue; the field itself is never reassigned.
        this.emptyRosterMessage.alter(emptyRosterMessage);
    }

    public boolean isEnableRecover() {
    	return enableRecover;
    }

    public void setEnableRecover(boolean enableRecover) {
    	this.enableRecover = enableRecover;
    }

    public void setCustomRosterReaderClassName(String customRosterReaderClassName) {
    	this.customRosterReaderClassName = customRosterReaderClassName;
    }

    public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}

	public void setMinEntries(int minEntries) {
		this.minEntries = minEntries;
	}

    /**
     * Keep our numberColumns and list of ColumnElements up to date
     * as they (the ColumnElement instances) get excluded and removed from this RosterPageElement.
     */
    @Override
    protected void excludeFieldElement(BaseElement excludedBaseElement){
        if (excludedBaseElement instanceof ColumnElement){
            // Keeps the heading count used by printRosterTitle/printRosterRow and the column list
            // in step. Other element types need no bookkeeping.
            numberColumns--;
            columnElements.remove(excludedBaseElement);
        }
    }

    public boolean containsActionClassification(String actionClassification){
        for (ActionElement actionElement: actionElements) {
            if(actionElement.isActionClassification(actionClassification)){
                return true;
            }
        }
        return false;
    }



    private Properties initializeRosterMessageProperties(int numEntries) {
        // Placeholders shared by both messages: pageTitle and numEntries. The caller adds
        // minEntries or maxEntries.
        Properties substitutions = new Properties();
        substitutions.put("pageTitle", getOwningPage().getTitle());
        substitutions.put("numEntries", Integer.toString(numEntries));
        return substitutions;
    }

    public String getMaxEntriesMessage(){
        return maxEntriesMessage.getLocalizedValue(getMaxEntriesMessageEntryKey(), getResourceBundleName());
    }

    public String getMinEntriesMessage(){
        return minEntriesMessage.getLocalizedValue(getMinEntriesMessageEntryKey(), getResourceBundleName());
    }

    public String getEmptyRosterMessage(){
        return emptyRosterMessage.getLocalizedValue(getEmptyMessageEntryKey(), getResourceBundleName());
    }
    /**
     * Renders the localized min entries message with respect to numEntries.
     * @param numEntries The number of current entries.
     * @return a String representation of the localized min entries message.
     */
    public String renderMinEntriesMessage(int numEntries) {
        // Uses the numEntries parameter, not the numEntries field.
        Properties substitutions = initializeRosterMessageProperties(numEntries);
        substitutions.put(MIN_ENTRIES, Integer.toString(minEntries));
        return AppProperties.checkForSubstitutions(getMinEntriesMessage(), substitutions);
    }


    /**
     * Renders the localized max entries message with respect to numEntries.
     * @param numEntries The number of current entries.
     * @return a String representation of the localized max entries message.
     */
    public String renderMaxEntriesMessage(int numEntries) {
        Properties substitutions = initializeRosterMessageProperties(numEntries);
        substitutions.put(MAX_ENTRIES, Integer.toString(maxEntries));
        return AppProperties.checkForSubstitutions(getMaxEntriesMessage(), substitutions);
    }

    /**
     * Creates a template row.
     *
     * @param dataCollectionName the data collection name
     * @return The template row.
     */
    public Row createTemplateRow(String dataCollectionName) {

        String rosterSource = getOwningPage().getDataSource();
        FieldElementName fieldElementName = new FieldElementName(rosterSource, dataCollectionName);
        // One bucket per content element in content order, so any row elements already added to
        // content become buckets as well.
        List<BaseElement> contents = getContent();
        int size = contents.size();
        String unqualifiedFieldElementName = fieldElementName.getUnqualifiedFieldElementName();
        Row templateRow = new Row( unqualifiedFieldElementName);

        for (int ix = 0; ix < size; ix++) {
            BaseElement baseEl = contents.get(ix);
            Bucket bucket = new Bucket(baseEl.getElementName(), baseEl.getUniqueId(), baseEl);
            templateRow.addColumn(bucket);
        }
        return templateRow;

    }

    @Override
    public boolean renderedOnRosterEdit(){
        // Rosters are never rendered on a roster edit.
        return false;
    }

    private ResourceBundleEntryKey getMinEntriesMessageEntryKey(){
        // A mutable message gets a bundle key built from this element's key and the attribute
        // name. An immutable (default) message gets the null key.
        if(!minEntriesMessage.isImmutable()){
            return ResourceBundleEntryKey.create(getKey(), RB_ENTRY_KEY_BASIS, MIN_ENTRIES_MESSAGE);
        }
        else {
            return ResourceBundleEntryKey.getNullKey();
        }
    }
    
    private ResourceBundleEntryKey getMaxEntriesMessageEntryKey(){
        if(!maxEntriesMessage.isImmutable()){
            return ResourceBundleEntryKey.create(getKey(), RB_ENTRY_KEY_BASIS, MAX_ENTRIES_MESSAGE);
        }
        else {
            return ResourceBundleEntryKey.getNullKey();
        }
    }

    private ResourceBundleEntryKey getEmptyMessageEntryKey() {
        if(!emptyRosterMessage.isImmutable()){
            return ResourceBundleEntryKey.create(getKey(), RB_ENTRY_KEY_BASIS, EMPTY_ROSTER_MESSAGE);
        }
        else {
            return ResourceBundleEntryKey.getNullKey();
        }
    }
    
    @Override
    public List<ResourceBundleEntry> getEntries(){
        List<ResourceBundleEntry> entries = super.getEntries();
        // Only mutable messages are exported as bundle entries. The list returned by
        // super.getEntries must accept additions.
        if(!minEntriesMessage.isImmutable()){
            entries.add(new ResourceBundleEntry(getMinEntriesMessageEntryKey(), getMinEntriesMessage(), this));
        }
        if(!maxEntriesMessage.isImmutable()){
            entries.add(new ResourceBundleEntry(getMaxEntriesMessageEntryKey(), getMaxEntriesMessage(), this));
        }
        if(!emptyRosterMessage.isImmutable()){
            entries.add(new ResourceBundleEntry(getEmptyMessageEntryKey(), getEmptyRosterMessage(), this));
        }
        return entries;
    }
    
    /**
     * @return the suppressAddAction
     */
    public boolean shouldSuppressAddAction() {
        return suppressAddAction;
    }

    /**
     * @param suppressAddAction the suppressAddAction to set
     */
    public void setSuppressAddAction(boolean suppressAddAction) {
        this.suppressAddAction = suppressAddAction;
    }
}
