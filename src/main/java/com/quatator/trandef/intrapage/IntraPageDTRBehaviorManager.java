package com.quatator.trandef.intrapage;

import com.quatator.connector.IAjaxMessagingAssistant;
import com.quatator.connector.MessageMap;
import com.quatator.connector.MessageMapStore;
import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Index;
import com.quatator.fieldvalidation.javascript.JavaScriptValidationManager;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BalloonFieldHelper;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseFieldHelper;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.elements.BaseTextElement;
import com.quatator.html.elements.ButtonElement;
import com.quatator.html.elements.CheckboxElement;
import com.quatator.html.elements.DateElement;
import com.quatator.html.elements.FieldSecurityElement;
import com.quatator.html.elements.FilterListElement;
import com.quatator.html.elements.HiddenElement;
import com.quatator.html.elements.MessageElement;
import com.quatator.html.elements.TextElement;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.jsp.JSPHelper;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsAgent;
import com.quatator.security.validation.InputValidationManager;
import com.quatator.shared.APException;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.HotField;
import com.quatator.trandef.provider.RefreshListFieldEvent;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.utils.AppProperties;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.APSession;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.xml.JDOMFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * The IntraPageDTRBehaviorManager is responsible for controlling the page handling process required to handle 
 * requests written by the IntraPageDTR client-side functionality. This class parses the request and builds the 
 * individual entities ({@link IntraPageDTREntity} and {@link IntraPageDTRField} instances) and then determines 
 * how those entities should be reacted to when the page is to be re-rendered. When the process is complete, this
 * class issues a response that will update the necessary portions of the client-side page.   
 *
 */
public class IntraPageDTRBehaviorManager {

    /**
     * The suffix addressing the uniqueId attribute of a request element.
     */
    private static final String UNIQUE_ID_SUFFIX = ".@uniqueId";

    private static final String DOUBLE_QUOTE_PAREN_SEMI_COLON = "\");";

    /**
     * The size in characters given to the request parsing buffer.  
     */
    private static final int REQUEST_BUFFER_SIZE = 8196;

    /**
     * The Logging facility for this build primitive.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(IntraPageDTRBehaviorManager.class.getPackage().getName());

    /**
     * A handle to the DOM representation of the request XML for this class.
     */
    private final APDataCollection intraPageDTRRequest;

    /**
     * The {@link APSession} instance that is associated with this class.
     */
    private final APSession session;

    private final CompoundKey pageCompoundKey;

    /**
     * The {@link PreConditions} instance that is associated with this class. 
     */
    private final PreConditions preConditions;

    /**
     * A JavaScriptWriter instance that is used to build the response.
     */
    private final JavaScriptWriter jsWriter = new JavaScriptWriter();

    /**
     * A handle to an instance of the {@link DataManager}.  The existence 
     * of a valid data manager is required for a
     * IntraPageDTRBehaviorManager to perform its function.  An instance 
     * of this primitive is used to obtain certain
     * types of information regarding data originating from the database
     * or other external mechanism.
     */
    private DataManager dataManager;

    /**
     * The data collection obtained from the {@link DataManager}.  
     */
    private APDataCollection apData;

    /**
     * The current index.
     */
    private Index currentIndex = Index.NULL;

    /**
     * Determines if the data manager has an original document.
     */
    private boolean hasOriginalDocument;

    /**
     * An instance of the {@link ControlData} class.
     */
    private final ControlData controlData;

    /**
     * The name of the AcordCollection for the conversation.  This value is the
     * value of the "target" tag obtained from the request XML.  
     */
    private final String acordCollectionName;

    /**
     * The field the request flagged as origin. The last flagged one wins.
     */
    private final IntraPageDTRField origin;

    private final IIntraPageDTRAssistant assistant;

    private final PreConditionsAgent preConditionsAgent;

    /**
     * Set by resetHotField. It makes renderResponse discard the first pass and render once more.
     */
    private boolean needToResetPage = false;

    private final HTMLDataContainer htmlDataContainer = new HTMLDataContainer();

    private final Transaction transaction;

    private final Page pageImage;

    /**
     * Storage of all IntraPageDTRField instances, keyed by their unique id.
     */
    private final Map<String, IntraPageDTRField> fields = new HashMap<String, IntraPageDTRField>();

    /**
     * Storage of all IntraPageDTREntity instances, keyed by their unique id.
     */
    private final Map<String, IntraPageDTREntity> fieldSets = new HashMap<String, IntraPageDTREntity>();

    /**
     * Elements rendered as new HTML in the current pass, keyed by escaped field id. Cleared before
     * the second pass.
     */
    private final Map<String, BaseElement> newlyRenderedFields = new HashMap<String, BaseElement>();

    /**
     * The Xpath Query for the page compoundKey attribute in our request.
     */
    private static final String PAGE_COMPOUND_KEY_TAG = "page.@compoundKey";

    private static final String PAGE_IS_ROSTER_TAG  = "page.@isRoster";

    private static final String IN_ROSTER_EDIT_MODE_TAG = "page.@inRosterEditMode";

    /**
     * The Xpath Query for a workItemId element in our request.
     */
    private static final String WORKITEM_ID_TAG = "workItemId";

    /**
     * The Xpath Query for a fieldElement element in our request.
     */
    private static final String FIELD_ELEMENT_TAG = "fieldElement";

    /**
     * The Xpath Query for a pageElement element in our request.
     */
    private static final String FIELDSET_ELEMENT_TAG = "pageElement";

    /**
     * The Xpath Query for an index element in our request.
     */
    private static final String INDEX_TAG = "index";

    /**
     * The Xpath Query for a target element in our request.
     */
    private static final String TARGET_TAG = "target";

    /**
     * The Xpath Query for a fieldElements value in our request.
     */
    private static final String VALUE_TAG = "fieldElement";

    /**
     * The Xpath Query for a fieldElements interestLevel attribute in our request.
     */
    private static final String INTEREST_LEVEL_TAG = "fieldElement.@interestLevel";

    /**
     * The Xpath Query for a fieldElements pos attribute in our request.
     */
    private static final String RELATIVE_POSITION_TAG = "fieldElement.@pos";

    /**
     * The Xpath Query for a fieldElements uniqueId attribute in our request.
     */
    private static final String UNIQUE_ID_TAG = "fieldElement" + UNIQUE_ID_SUFFIX;

    /**
     * The Xpath Query for a fieldElements isOrigin attribute in our request.
     */
    private static final String IS_ORIGIN_TAG = "fieldElement.@isOrigin";

    /**
     * The Xpath Query for a fieldElements isHot attribute.
     */
    private static final String IS_HOT_TAG = "fieldElement.@isHot";

    /**
     * The Xpath Query for a pageElements interesetLevel attribute in our request.
     */
    private static final String FIELDSET_INTEREST_LEVEL_TAG = "pageElement.@interestLevel";

    private static final String FIELDSET_UNIQUE_ID_TAG = "pageElement" + UNIQUE_ID_SUFFIX;

    private static final String ANALYTICS_FIELD_DATA_TAG = "analyticsFieldData";

    private static final String ANALYTICS_UNIQUE_ID_TAG = ANALYTICS_FIELD_DATA_TAG + UNIQUE_ID_SUFFIX;

    private static final String ANALYTICS_ATTR_TAG = ANALYTICS_FIELD_DATA_TAG + ".attribute";

    private static final String ANALYTICS_ATTR_NAME_TAG = ANALYTICS_ATTR_TAG + ".@name";

    private static final String ANALYTICS_ATTR_VALUE_TAG = ANALYTICS_FIELD_DATA_TAG + ".attribute";

    private static final String PAGE_PAINT = "page.paint();";
    /**
     * Guarded so the statement does nothing when the page has no form.
     */
    private static final String RESET_HOTFIELDS = "if(page.form) {page.form.setupHotFields();}";

    /**
     * constructor.
     * @param request The httpRequest object entering this class.
     * @param session The session object for this application.
     * @param response The http Response object for this application.
     * @throws JDOMException      An exception occured during the parsing of the DOMDocument. 
     * @throws IOException   The request could not be read.
     * @throws APException Thrown if an error occurs setting up the database connection
     */
    public IntraPageDTRBehaviorManager(HttpServletRequest request, APSession session, HttpServletResponse response)
            throws JDOMException, IOException, APException {

        this.session = session;
        Document intrpageDTRRequestDoc = parseRequest(request);
        intraPageDTRRequest = APDOMFactory.createDataCollection("intraPageDTRRequest");
        intraPageDTRRequest.setDocument(intrpageDTRRequestDoc);
        if (LOGGER.isLoggable(Level.FINER)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            intraPageDTRRequest.dump(bos);
            LOGGER.finer(bos.toString());
            bos.close();
        }
        // The parsed request is validated before any value is read from it.
        InputValidationManager.getValidationManager().validateXMLDocument(intraPageDTRRequest, request, response);
        // Obtain and record the various request values
        acordCollectionName = getTarget();
        String pageCompoundKeyValue = intraPageDTRRequest.getFieldValue(PAGE_COMPOUND_KEY_TAG, null);
        pageCompoundKey = new CompoundKey(pageCompoundKeyValue, "/", true); // I'll assume we're working with a proper key
        // buildControlData reads acordCollectionName and pageCompoundKey, so both must be assigned
        // before this call. A final field read through a method before assignment yields null
        // rather than a compile error.
        controlData = buildControlData();
        transaction = TransactionDefinitionManager.getTransaction(pageCompoundKey.getTransactionId());

        // extract the fields
        int fieldElements = intraPageDTRRequest.getCount(FIELD_ELEMENT_TAG);

        IntraPageDTRField originField = null;
        List<IntraPageDTRField> hotFields = new ArrayList<IntraPageDTRField>();

        for (int ix = 0; ix < fieldElements; ix++) {
            String isHotValue = intraPageDTRRequest.getFieldValue(IS_HOT_TAG, ix, null);
            boolean isHot = AppProperties.determineTrueFalseValue(isHotValue, false);

            String uniqueId = intraPageDTRRequest.getFieldValue(UNIQUE_ID_TAG, ix, null);
            String value = intraPageDTRRequest.getFieldValue(VALUE_TAG, ix, null);

            String isOriginValue = intraPageDTRRequest.getFieldValue(IS_ORIGIN_TAG, ix, null);
            boolean isOrigin = AppProperties.determineTrueFalseValue(isOriginValue, false);

            String interestLevel = intraPageDTRRequest.getFieldValue(INTEREST_LEVEL_TAG, ix, "2");
            String relativePosition = intraPageDTRRequest.getFieldValue(RELATIVE_POSITION_TAG, ix, "-1");

            // The defaults "2" and "-1" apply only when the attribute is absent. A present but
            // non-numeric value makes Integer.parseInt throw NumberFormatException and aborts
            // construction.
            IntraPageDTRField field = new IntraPageDTRField(value, uniqueId, isHot, isOrigin,
                    Integer.parseInt(interestLevel), Integer.parseInt(relativePosition));

            // If several fields are flagged as origin, the last one in the request wins. A request
            // must flag at least one, because renderJavaScriptResponse calls origin.getUniqueId()
            // without a null check.
            if (isOrigin) {
                originField = field;
            }

            // A duplicate unique id replaces the earlier entry in the map, but the hot list still
            // holds both entries.
            fields.put(uniqueId, field);
            if (isHot) {
                hotFields.add(field);
            }

            Transaction.FieldElement fieldElement = transaction.getFieldElement(uniqueId);
            // The browser value is copied into the HTML data container only for fields whose
            // reported interest level is not 1 and that the transaction defines. A container entry
            // that is already non-empty is kept, so for two fields mapping to the same HTML id the
            // first non-empty value wins.
            if (field.getCurrentInterestLevel() != TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE && fieldElement != null) {
                String htmlFieldId = fieldElement.getFieldId();
                if (BaseValidator.checkIsEmpty(htmlDataContainer.getStringValue(htmlFieldId))) {
                    htmlDataContainer.setValue(htmlFieldId, value);
                }
            }
        }

        origin = originField;

        int analyticsFields = intraPageDTRRequest.getCount(ANALYTICS_FIELD_DATA_TAG);
        for (int ix = 0; ix < analyticsFields; ix++) {
            String uniqueId = intraPageDTRRequest.getFieldValue(ANALYTICS_UNIQUE_ID_TAG, ix, null);
            IntraPageDTRField field = fields.get(uniqueId);
            // Analytics data for an id the browser did not also send as a field element is
            // ignored.
            if (field != null) {
                int analyticsAttributesCount = intraPageDTRRequest.getCount(ANALYTICS_ATTR_TAG, ix);
                // The first slot is the analyticsFieldData index and the second the attribute
                // index. The same array is reused for each attribute.
                int[] ids = {ix, 0};
                for (int iy = 0; iy < analyticsAttributesCount; iy++) {
                    ids[1] = iy;
                    String attrName = intraPageDTRRequest.getFieldValue(ANALYTICS_ATTR_NAME_TAG, ids, null);
                    String attrValue = intraPageDTRRequest.getFieldValue(ANALYTICS_ATTR_VALUE_TAG, ids, null);
                    field.setAnalyticsFieldData(attrName, attrValue);
                }
            }
        }

        //now process fieldsets
        int fieldSetElements = intraPageDTRRequest.getCount(FIELDSET_ELEMENT_TAG);

        for (int ix = 0; ix < fieldSetElements; ix++) {
            String uniqueId = intraPageDTRRequest.getFieldValue(FIELDSET_UNIQUE_ID_TAG, ix, null);
            String interestLevel = intraPageDTRRequest.getFieldValue(FIELDSET_INTEREST_LEVEL_TAG, ix, "2");

            IntraPageDTREntity fieldset = new IntraPageDTREntity(uniqueId, Integer.parseInt(interestLevel));
            // A duplicate fieldset id replaces the earlier entry.
            fieldSets.put(uniqueId, fieldset);

        }

        // Flag the control data as being in an IPDTR call before the preconditions and assistant are initialized.
        controlData.put("IS_IN_IPDTR_CALL", IWebsharedConstants.TRUE);

        // initialize preconditions and assistant. 
        preConditionsAgent = new PreConditionsAgent(controlData, request, session);
        preConditionsAgent.initPreConditions();
        preConditions = preConditionsAgent.getPreConditions();
        // The roster edit mode flag is set before the assistant is obtained and before the index
        // manager is derived.
        if (inRosterEditMode()) {
            preConditions.setIsInRosterEditMode(IWebsharedConstants.TRUE);
        }
        assistant = preConditions.getIntraPageDTRAssistant(this);
        if (assistant == null) {
            LOGGER.fine("No IIntraPageDTRAssistant instance available from preconditions class: '"
                    + preConditions.getClass().getName() + "'");
        } else {
            LOGGER.fine("IIntraPageDTRAssistant interface returned by preconditions class: '"
                    + preConditions.getClass().getName() + "' is being serviced by class: '"
                    + assistant.getClass().getName() + "'");
        }

        // pageImage must be assigned before setIndexManager, which both derives indices from the
        // page's index element and, through getDataManager, hands the page to the data manager.
        pageImage = transaction.getPage(this.pageCompoundKey.getPageId());

        setIndexManager(preConditions);

        // Hot field values are pushed into the preconditions from the last one in the request back
        // to the first, so the first hot field in request order is applied last. Reversing the
        // direction changes which value setFieldValue receives last when hot fields interact.
        ListIterator<IntraPageDTRField> iterator = hotFields.listIterator(hotFields.size()); //iterate from the back
        while (iterator.hasPrevious()) {
            IntraPageDTRField field = iterator.previous();
            preConditions.setFieldValue(field.getUniqueId(), field.getValue(), field.getCurrentInterestLevel());
        }

        // postInitialize runs last, after the index manager is set up and the hot field values are
        // applied.
        if (assistant != null) {
            assistant.postInitialize(this);
        }
    }

    private String parseRequest(Reader reader) throws IOException {
        StringBuilder xmlBuffer = new StringBuilder(REQUEST_BUFFER_SIZE);
        char[] tempBuffer = new char[REQUEST_BUFFER_SIZE];
        int bytesRead;

        // read returns -1 only at end of stream. The buffer size is only the starting capacity, so
        // larger bodies are still read in full.
        while ((bytesRead = reader.read(tempBuffer, 0, tempBuffer.length)) > -1) {
            xmlBuffer.append(tempBuffer, 0, bytesRead);
        }

        return xmlBuffer.toString();
    }


    /**
     * Parses the request contents to obtain the request XML and parse it into a
     * Document object.
     * @param request The HttpRequest object entering this class.
     * @return Document The DOM Document representation of the parsed XML.
     * @throws IOException Thrown if there is a problem reading the request stream.
     * @throws JDOMException Thrown if there are problems assembling the document.
     * @throws APException Thrown if an error occurs during the JDOM document build
     */
    private Document parseRequest(HttpServletRequest request) throws IOException, JDOMException, APException {
        PerfObject parsePerfObject = PerfObjectCollector.startNew(getClass().getName() + ".parseRequest");
        SAXBuilder saxBuilder = null;
        try {
            String requestXML = parseRequest(request.getReader());
            saxBuilder = JDOMFactory.get().reserveSAXBuilder();
            Reader xmlReader = new StringReader(requestXML);
            return saxBuilder.build(xmlReader);
        } finally {
            // The builder is returned to the factory whether parsing succeeds or throws.
            JDOMFactory.get().unreserveSAXBuilder(saxBuilder);
            parsePerfObject.stop();
        }
    }

    /**
     * renders the response.
     * @param response The HttpResponse object exiting this class.
     * @throws IOException Thrown if there is a problem writing to the response stream.
     * @throws APException Thrown if a database connection cannot be opened / closed.
     */
    public final void renderResponse(HttpServletResponse response) throws IOException, APException {

        // The first call here prepares the HTML for new fields and determines which entities are being excluded.  
        // This must always occur as this method also alters essential state that is required for all responses.  
        renderJavaScriptResponse();

        // needToResetPage is never cleared, so the second pass runs at most once. A hot field
        // reset during that pass does not trigger a third render.
        if (this.needToResetPage) {
            // A hot field value was reset while rendering, so the response is discarded and rendered again
            // against a refreshed page image.  
            this.jsWriter.clear();
            this.newlyRenderedFields.clear();
            renderJavaScriptResponse();
        }

        // Determine the message rendering approach.  If there is an Assistant that participates in messaging 
        // (as identified by implementing the IAjaxMessagingAssistant interface) we'll use that to establish 
        // the rendering style.  Otherwise we'll use the default rendering instructions.  
        MessageMap messageMap = MessageMapStore.getMessageMap();
        int messageMapRenderingInstructions = 6;
        IAjaxMessagingAssistant messageAssistant = getAjaxMessagingAssistant();
        if (messageAssistant != null) {
            messageMapRenderingInstructions = renderMessageMapInstructions(messageAssistant, messageMap);
        }

        // Messages are appended after the page script written by renderJavaScriptResponse.
        messageMap.renderJavaScriptResponse(jsWriter, messageMapRenderingInstructions);

        OutputStream os = response.getOutputStream();

        jsWriter.write(os);

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(jsWriter.toString());
        }
    }

    /**
     * Obtains the AjaxMessagingAssistant associated to any currently 
     * executing Assistant, if available, or null if not available.   
     * An Assistant is available if there is a non-null assistant set on this behavior manager and if that
     * assistant must also implement the necessary IAjaxMessagingAssistant interface.  
     * @return the Ajax Messaging assistant if available, else null.
     */
    protected IAjaxMessagingAssistant getAjaxMessagingAssistant() {
        if (assistant instanceof IAjaxMessagingAssistant) {
            return (IAjaxMessagingAssistant) assistant;
        }
        return null;
    }

    /**
     * If the currently executing Assistant is available and participates in messaging then that
     * assistants participation informs and drives the message rendering.  If an assistant is 
     * not available then default message rendering semantics are simply used.   
     * @param messageAssistant the message Assistant to use
     * @param messageMap the message map
     * @return the prepared message map rendering instructions to use 
     */
    protected int renderMessageMapInstructions(IAjaxMessagingAssistant messageAssistant, MessageMap messageMap) {
        IAjaxMessagingAssistant.Context context = new IAjaxMessagingAssistant.Context();
        context.setIPDTRBehaviorManager(this);
        return messageAssistant.prepareMessageRenderingInstructions(context, messageMap);
    }

    /**
     * renders a new dynamic field by delivering its HTML and creating the client-side field object around it.  
     * @param newFieldElement the BaseElement being rendered.
     * @param fieldId the Unique field identifier.
     * @param interestLevel the interestLevel in question.
     * @param tdp - The postbuild ready TransactionDefinitionProvider for the target page.
     * @param fieldPositionInFieldSet The field position integer that will define the adjacent field relative 
	 * insertion point.
     * @throws APException Thrown if the new fields contents cannot be written.
     */
    private void renderNewField(BaseElement newFieldElement, String fieldId, int interestLevel, TransactionDefinitionProvider tdp, int fieldPositionInFieldSet) throws APException {
        // This name must match the variable declared in the "var ..." line that
        // renderJavaScriptResponse writes first.
        final String newFormRow = "newFormRow";
        getDataManager(); // initializing the data manager provides access to the getValue required below

        newFieldElement.generateHTML();
        String htmlSnippet = newFieldElement.printHTML();
        // This is simply a logging step to support communicating our findings in the case of issues. 
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("IPDTR delivering new dynamic HTML for field id=" + fieldId + ", with calculated relative field set position=" + fieldPositionInFieldSet);
            LOGGER.fine(htmlSnippet);
        }

        // Escaping happens after logging, so the log shows the raw HTML.
        htmlSnippet = BaseElement.escapeJavaScriptCharacters(htmlSnippet);

        // Extract necessary details for the field we're also going to render a field object around the new dynamic HTML.
        String fieldType = newFieldElement.getType();
        boolean isHot = newFieldElement.isHot();
        // Default these, but if required, extract from the associated HotField.
        boolean blockDataEntry = false;
        boolean autoInvokeAJAX = false;

        if (isHot) {
            // A hot element is expected to have a hot field definition under its field element
            // key.
            HotField associatedHotField = tdp.getHotField(newFieldElement.getFieldElementKey());
            blockDataEntry = associatedHotField.isBlockDataEntry();
            autoInvokeAJAX = associatedHotField.isAutoInvoke();
        }

        // This is the logic that renders the raw new HTML.  This is decomposed into a variable as the next JavaScript required 
        // writes a new field object that encapsulates the raw rendered HTML.  
        jsWriter.addContent(newFormRow);
        jsWriter.addContent(" = \"");
        jsWriter.addContent(htmlSnippet);
        jsWriter.addContent("\";");
        jsWriter.endLine();

        // This is the logic that creates the new field and adds that field to the fieldset.
        jsWriter.addContent("field = new ap.Field(ap.page.form, ");

        // The first argument is the id of the html that will be inserted adjacent to
        jsWriter.addContent("\"");
        String htmlSafeId = newFieldElement.getHTMLSafeId();
        jsWriter.addContent(htmlSafeId);
        jsWriter.addContent("\",\"");
        // The second argument is the field id.
        String escapedFieldId = BaseElement.escapeJavaScriptCharacters(fieldId, true);
        // The map key is the escaped field id. renderOriginalValuesForNewFields looks fields up on
        // the client by the element's HTML-safe id instead.
        newlyRenderedFields.put(escapedFieldId, newFieldElement);

        jsWriter.addContent(escapedFieldId);
        jsWriter.addContent("\", ");
        // argument 3 is the fieldset object.
        jsWriter.addContent("fieldset, ");
        // and now the rest of the arguments
        jsWriter.addContent(interestLevel);
        jsWriter.addContent(", \"");
        jsWriter.addContent(fieldType);
        jsWriter.addContent("\", ");
        jsWriter.addContent(isHot);
        jsWriter.addContent(", ");
        jsWriter.addContent(autoInvokeAJAX);
        jsWriter.addContent(", ");
        jsWriter.addContent(blockDataEntry);
        jsWriter.addContent(", ");
        jsWriter.addContent(newFormRow);
        jsWriter.addContent(", ");
        jsWriter.addContent(fieldPositionInFieldSet);
        jsWriter.addContent(");");
        jsWriter.endLine();

        String javascriptSnippet = newFieldElement.getJavascriptSnippet();

        if (!StringUtilities.isEmpty(javascriptSnippet)) {
            jsWriter.addContent(javascriptSnippet);
            jsWriter.endLine();
        }
        //Setup the Hot Field Behavior.
        if (isHot) {
            jsWriter.addContent("field.setupHotField();");
            jsWriter.endLine();
        }

        FieldSecurityElement secInfo = newFieldElement.getFieldSecurityElement();
        if (secInfo != null && secInfo.shouldSecureDataEntry()) {
            jsWriter.addContent("field.initFieldSecurity(\"");
            jsWriter.addContent(secInfo.getSecureFieldMode().getLiteralValue());
            jsWriter.addContent("\", \"");
            jsWriter.addContent(secInfo.getNumRevealCharacters());
            jsWriter.addContent("\", \"");
            jsWriter.addContent(secInfo.getInitialValueForClient());
            // Closes the last string argument and the call.
            jsWriter.addContent(DOUBLE_QUOTE_PAREN_SEMI_COLON);
            jsWriter.endLine();
        }
    }

    /**
     * Emits setOriginalValue for each field rendered in this pass. Nothing is written when there
     * are no new fields, on a roster page outside roster edit mode, or when no original document
     * exists.
     */
    private void renderOriginalValuesForNewFields() throws APException {

        if (newlyRenderedFields.isEmpty()) {
            return;
        }
        // Do NOT render original values on roster pages outside of roster edit mode
        if (isRosterPage() && !inRosterEditMode()) {
            return;
        }
        // Reading the data is relatively expensive and would be wasted if no original document exists
        DataManager dataMgr = getDataManager();
        // hasOriginalDocument is only set when the data manager is first built, so getDataManager
        // must run before this test or the flag always reads false.
        if (!hasOriginalDocument) {
            return;
        }
        dataMgr.executeRead(null, 3);
        for (Map.Entry<String, BaseElement> fieldEntry : newlyRenderedFields.entrySet()) {
            BaseElement field = fieldEntry.getValue();
            String htmlSafeId = field.getHTMLSafeId();
            // A null original value writes nothing for that field.
            String originalValue = JSPHelper.prepareForJavaScript(field.getOriginalValue());
            if (originalValue != null) {
                jsWriter.addContent("field = page.getField(\"" + htmlSafeId + "\");");
                jsWriter.endLine();
                jsWriter.addContent("field.setOriginalValue(\"");
                jsWriter.addContent(originalValue);
                jsWriter.addContent(DOUBLE_QUOTE_PAREN_SEMI_COLON);
                jsWriter.endLine();
            }
        }
    }

    /**
     * Buttons report their label. Other fields read from apData at the current index, so
     * getDataManager must have run before this is called.
     */
    private String getValue(BaseElement field, String defaultValue) throws APException {

        if (field instanceof ButtonElement) {
            return field.getLabel();
        }

        return PreConditions.getDataCollectionValue(this.apData, field.getId(), this.currentIndex.getIdArray(),
                field.getView(), defaultValue);
    }

    /**
     * Builds the response instructions.  This response contains the instructions required
     * by the javascript library to update the current screen with some new values and behavior.  
     * @throws APException Thrown if there is an issue setting up the database connection.
     */
    private void renderJavaScriptResponse() throws APException {

        // Each pass starts from a freshly reset page image. The second pass in renderResponse
        // relies on this to pick up the hot field values pushed by resetHotField.
        pageImage.reset(true);
        TransactionDefinitionProvider tdp = transaction.getTransactionDefinitionProvider();
        // The origin field must exist in the page image, because its element and hot field
        // definition are used for every field below.
        BaseElement baseElementOrigin = pageImage.getBaseElement(origin.getUniqueId());
        HotField originHotField = tdp.getHotField(baseElementOrigin.getFieldElementKey());

        pageImage.setControlData(controlData);

        // First we'll build the response with the new values.  
        JavaScriptValidationManager jsValMgr = new JavaScriptValidationManager(pageImage.clientSideFieldValsEnabled());
        Iterator<BasePageElement> pageElementIt = pageImage.getPageContent().iterator();

        // the following variables will be used in our iterators.
        jsWriter.addContent("var fieldset, field, interestLevel, newFormRow;");
        jsWriter.endLine();

        while (pageElementIt.hasNext()) {
            BasePageElement bpe = pageElementIt.next();

            // Skip fieldsets that do not support JavaScript-based fieldset behavior.  
            if (!bpe.supportedByJavaScriptBasedFieldSet()) {
                continue;
            }

            String uniqueId = bpe.getUniqueId();
            int interestLevel = bpe.getInterestLevel();

            // Get the fieldset and update the interest level on it.
            jsWriter.addContent("fieldset = page.getFieldset(\"" + uniqueId + "\");");
            jsWriter.endLine();

            jsWriter.addContent("interestLevel = fieldset.getInterestLevel();");
            jsWriter.endLine();
            jsWriter.addContent("interestLevel.setInterestLevel(" + interestLevel + ");");
            jsWriter.endLine();

            if (bpe.isExcluded() || !bpe.isDataEntryType()) {
                // if the fieldset is excluded or not data entry type then we dont want to update field state 
                // the interest level should be enough to "deal with"
                continue;
            }

            String legend = bpe.getLegend();
            if (legend != null) {
                legend = JSPHelper.prepareForJavaScript(legend);
                jsWriter.addContent("fieldset.setLegend(\"" + legend + "\");");
                jsWriter.endLine();
            }

            int fieldPositionInFieldSet = -1;
            int newFieldCount = 0;

            // now handle each field in the fieldset
            Iterator<BaseElement> fieldElementIt = bpe.getContent().iterator();
            while (fieldElementIt.hasNext()) {
                BaseElement be = fieldElementIt.next();
                String fieldId = be.getUniqueId();
                String htmlSafeFieldId = be.getHTMLSafeId();
                if (BaseValidator.checkIsEmpty(fieldId)) {
                    // skip fields without a unique id
                    continue;
                }

                // If the field is defined in the browser, its relative position as reported by the browser 
                // takes precedence.  
                IntraPageDTRField browserField = getField(fieldId);

                // In many cases, no such field will exist in the browser.  In this case the position is advanced for 
                // each non excluded field.    
                if (browserField != null) {
                    fieldPositionInFieldSet = browserField.getRelativePosition();
                    // Position arithmetic, per fieldset: the position starts at -1. A browser
                    // field takes the position the browser reported, shifted by the number of new
                    // fields already rendered ahead of it in this fieldset. A field the browser
                    // lacks, and that is not excluded, just advances by one. Example: browser
                    // fields A at 0 and C at 1, with a new field B between them. A gives 0, B
                    // gives 1 and raises newFieldCount to 1, and C gives 1 + 1 = 2.
                    fieldPositionInFieldSet += newFieldCount;
                } else if (!be.isExcluded()) {
                    // support for excluding dynamic fields
                    fieldPositionInFieldSet++;
                }

                interestLevel = be.getInterestLevel();

                // Set to true if we're processing a new field, its value drives the handling below. 
                boolean renderingNewField = false;

                // Fields not yet in the browser have no client-side field to look up, 
                // so their HTML is generated and delivered here.  
                if (requiresHTMLToBeDelivered(fieldId)) {
                    // skip any fields that are excluded
                    if (be.isExcluded()) {
                        // This continue happens before "if (field != null) {" is written, so no
                        // unmatched brace is emitted for a skipped new field.
                        continue;
                    }
                    renderNewField(be, fieldId, interestLevel, tdp, fieldPositionInFieldSet);
                    renderingNewField = true;
                    newFieldCount++;
                } else {
                    jsWriter.addContent("field = fieldset.getField(\"" + htmlSafeFieldId + "\");");
                    jsWriter.endLine();
                }

                // Every statement emitted for this field, up to the closing "}" written at the end
                // of the loop body, sits inside this null guard. New output for the field must
                // stay between the two.
                jsWriter.addContent("if (field != null) { ");
                jsWriter.endLine();

                // these probably change every time, so take them out.
                jsWriter.addContent("field.removeValidations();");
                jsWriter.endLine();

                if (!renderingNewField) {
                    // New fields already have the interest level set properly by the renderNewField method above, 
                    // so it is only re-applied to existing fields.  
                    jsWriter.beginLine(1);
                    jsWriter.addContent("interestLevel = field.getInterestLevel();");
                    jsWriter.endLine();

                    jsWriter.beginLine(1);
                    jsWriter.addContent("interestLevel.setInterestLevel(" + interestLevel + ");");
                    jsWriter.endLine();
                } else if (be instanceof CheckboxElement) {
                    //If we are dealing with checkbox elements it is useful to give some guidance on 
                    //what the field settings are.
                    CheckboxElement checkBox = (CheckboxElement) be;
                    String uncheckedValue = JSPHelper.prepareForJavaScript(checkBox.getUncheckedValue());
                    String checkedDisplayValue = JSPHelper.prepareForJavaScript(checkBox.getCheckedDisplayValue());
                    String uncheckedDisplayValue = JSPHelper.prepareForJavaScript(checkBox.getUncheckedDisplayValue());
                    jsWriter.beginLine(1);
                    jsWriter.addContent("field.setUncheckedValue(\"" + uncheckedValue + "\");");
                    jsWriter.endLine();

                    jsWriter.beginLine(1);
                    jsWriter.addContent("field.setUncheckedDisplayValue(\"" + uncheckedDisplayValue + "\");");
                    jsWriter.endLine();

                    jsWriter.beginLine(1);
                    jsWriter.addContent("field.setCheckedDisplayValue(\"" + checkedDisplayValue + "\");");
                    jsWriter.endLine();
                }

                // Send value if assistant wants to reassign a value to field.
                boolean reassignValue = reassignValue(be, baseElementOrigin);
                boolean isValueChange = isValueChange(be, baseElementOrigin);
                // A field cannot both be reassigned by the assistant and have its value altered by
                // behavior. The request fails with APException rather than sending two values.
                if (reassignValue && isValueChange) {
                    String errMsg =
                            "Reassign value and behavior to alter value both are set to "
                                    + "update " + be.getLabel() + " value.";
                    LOGGER.severe(errMsg);
                    throw new APException(errMsg);
                }
                // be explicitly sets a flag indicating that the field value should be changed.  Or, if
                // the field is brand new.
                boolean hotfieldReset = false;
                if (be instanceof MessageElement) {
                    // We want to set the value to the message for Message Elements, not that the message element
                    // really has a value but if you look at the JavaScript behavior it will use this value typically
                    String message = ((MessageElement) be).getMessageTextEscaped();
                    if (message != null) {
                        jsWriter.beginLine(1);
                        jsWriter.addContent("field.setValue(\"" + message + "\");");
                        jsWriter.endLine();
                    }
                    // This value will also change in many cases potentially to indicate 
                    // an error. 
                    String styleClass = ((MessageElement) be).getStyleClass();
                    if (!BaseValidator.checkIsEmpty(styleClass)) {
                        jsWriter.beginLine(1);
                        jsWriter.addContent("field.setStyleClass('" + styleClass + "');");
                        jsWriter.endLine();
                    }
                } else if (reassignValue || isValueChange || renderingNewField) {
                    // The case of a new field requires that we again obtain the value using the getValue services - doing so
                    // requires getting the default value first, also required by the setValue logic below.  
                    String value = be.getValue();
                    String defaultValue = getDataManager().getDataCollectionProcessor().establishDefaultValue(be);

                    if (defaultValue != null) {
                        String preparedDefaultValue = JSPHelper.prepareForJavaScript(defaultValue);
                        jsWriter.beginLine(1);
                        jsWriter.addContent("field.setDefaultValue(\"" + preparedDefaultValue + "\");");
                        jsWriter.endLine();
                    }
                    // Only a new field that the assistant did not reassign reads its value from
                    // the data collection. A reassigned value must not be overwritten here.
                    if (!reassignValue && renderingNewField) {
                        // there is no need to perform this call in the case of a reassignValue call, as doing so 
                        // would overwrite the value assigned by the assistant.  
                        value = getValue(be, defaultValue);
                        // A roster page without a current index uses the default value.
                        if ((currentIndex == null || currentIndex.equals(Index.NULL)) && this.pageImage.isRoster()) {
                            value = defaultValue;
                        }
                    }

                    // We want to be sure to retain this unencoded value for the entire hotfieldsetup
                    String unencodedValue = value;
                    if (value != null) {
                        value = JSPHelper.prepareForJavaScript(value);
                        jsWriter.beginLine(1);
                        jsWriter.addContent("field.setValue(\"" + value + "\");");
                        jsWriter.endLine();
                    }
                    // There is a subtle issue with the way state is setup for this specific field in the client-side code - 
                    // all the hotfields are setup by the hotFieldSetup method on each page.  That code has a call to 
                    // hotfield.getValue() in order to setup the value that demark whether the field is being changed from its current value
                    //to the previous value and is thus considered a candidate for the full page recalculation.  
                    //For the case where we're executing here (to change the value), we MUST redo that same setup of the hotField in order 
                    // to properly reset that state.  Although the hotfield behavior doesn't change, refreshing the client-side state
                    // is very important if we expect subsequent client-side changes to react properly.
                    if (be.isHot()) {
                        hotfieldReset = resetHotField(be, unencodedValue, false);
                    }
                }
                // We must determine if the field is transitioning “out-of-view” -> to-> “in-view”.   If this is the case
                // then we want to again redo the hotfield behavior setup to force an IPDTR call.  This is desired behavior 
                // because the value we have on our server will be ‘outdated’ for this new field.  
                // A potential subtlety occurs in that we’re relying on our IPDTR state to determine if  the field is in-view or not.   

                if (browserField != null && !hotfieldReset && be.isHot() && fieldComingIntoView(be)) {
                    hotfieldReset = resetHotField(be, browserField.getValue(), true);
                }

                boolean isReadOnly = be.isReadOnly();

                // handle all the non excluded fields
                if (!be.isExcluded() && !(be instanceof MessageElement) && !(be instanceof HiddenElement)) {

                    if (be instanceof TextElement || be instanceof DateElement) {
                        // setup format mask settings (if any)
                        if (be.getFormatMaskElement() != null) {
                            jsWriter.beginLine(1);
                            jsWriter.addContent("field.initFormatmask("
                                    + be.getFormatMaskElement().supportsMask() + ","
                                    + be.getFormatMaskElement().getFormatSettings()
                                    + ",\"" + be.getFormatMaskElement().getFormatMask() + "\"); ");
                            jsWriter.endLine();
                        } else {
                            jsWriter.beginLine(1);
                            jsWriter.addContent("if (field.fieldFormatMask) {field.fieldFormatMask.unbind(); field.fieldFormatMask=null;}");
                            jsWriter.endLine();
                        }
                    }

                    // setup the required flag or not (it may have changed)
                    jsWriter.beginLine(1);
                    // The required indicator is shown only on editable fields. A read-only field
                    // always has it removed.
                    if (isReadOnly == false
                            && be.isRequiredFlag() == true) {
                        jsWriter.addContent("field.addRequiredIndicator();");
                    } else {
                        jsWriter.addContent("field.removeRequiredIndicator();");
                    }
                    jsWriter.endLine();

                    jsWriter.beginLine(1);
                    jsWriter.addContent("field.setReadOnly(" + isReadOnly + ");");
                    jsWriter.endLine();

                    jsWriter.beginLine(1);
                    //Encode or escape the label for JavaScript.
                    String label = be.getLabel();
                    if (be.encodeFieldLabels()) {
                        label = JSPHelper.prepareForJavaScript(label);
                    } else {
                        label = BaseElement.escapeJavaScriptCharacters(label);
                    }
                    jsWriter.addContent("field.setLabelText(\"" + label + "\");");
                    jsWriter.endLine();

                    //check if we have associated removal and readding of lists property changes on this list.
                    RefreshListFieldEvent.SelectionHint selectionHint = reacquireListContents(be, baseElementOrigin, originHotField);
                    // if the lists were refreshed add the options
                    if (!renderingNewField && !selectionHint.equals(RefreshListFieldEvent.SelectionHint.NO_REFRESH)) {
                        // Rebuilding a hot list may call resetHotField and trigger a second render
                        // pass.
                        rebuildJavaScriptListContents((BaseListElement) be, "field", selectionHint);
                    }

                    // make sure any balloon texts are properly replaced
                    replaceHelpBalloonText(be, "field");

                    // add the field validation back
                    jsWriter.addContent(jsValMgr.buildValidationHook(be, "field"));
                    jsWriter.endLine();

                    // Reset max length as it may have change or have been removed
                    if (be instanceof BaseTextElement && isReadOnly == false) {
                        BaseTextElement bte = (BaseTextElement) be;
                        // -1 means no maximum length. Nothing is emitted then, so any limit
                        // already set on the client stays.
                        if (bte.getMaxLength() != -1) {
                            jsWriter.beginLine(1);
                            jsWriter.addContent("field.setMaxLength(" + bte.getMaxLength() + ");");
                            jsWriter.endLine();
                        }
                    }
                }

                jsWriter.addContent("}");
                jsWriter.endLine();
            }
        }

        // Browser fields that no longer appear in the page image are set to interest level 1 on
        // the client, the same level fieldComingIntoView treats as out of view.
        excludeFieldsNotInPageImage(this.pageImage);
        // Runs after the fieldset loop so that every new field rendered in this pass is already in
        // newlyRenderedFields.
        renderOriginalValuesForNewFields();

        // so we need to get the fields that have validations and reattach them
        // add the validation framework
        jsWriter.addContent(jsValMgr.buildValidationLibrary(false));
        // paint the page
        jsWriter.addContent(PAGE_PAINT);
        jsWriter.endLine();

        // we need to reset the hot fields settings in case aything has changed
        jsWriter.addContent(RESET_HOTFIELDS);
        jsWriter.endLine();

    }

    private void excludeFieldsNotInPageImage(Page pageImage) {

        for (Map.Entry<String, IntraPageDTRField> field: this.fields.entrySet()) {

            BaseElement fieldElement = pageImage.getBaseElement(field.getKey());
            if (fieldElement == null) {
                jsWriter.addContent("field = page.getField(\"" + BaseElement.escapeJavaScriptCharacters(field.getKey(), true) + "\");");
                jsWriter.endLine();
                jsWriter.addContent("if (field != null) { ");
                jsWriter.endLine();

                jsWriter.beginLine(1);
                jsWriter.addContent("interestLevel = field.getInterestLevel();");
                jsWriter.endLine();

                jsWriter.beginLine(1);
                jsWriter.addContent("interestLevel.setInterestLevel(1);");
                jsWriter.endLine();
                jsWriter.addContent("}");
                jsWriter.endLine();
            }
        }

    }

    private boolean isValueChange(BaseElement baseElement, BaseElement origin) {
        boolean isValueChange = false;
        // The origin field is never treated as a behavior value change, so the value the user just
        // entered is not sent back to it.
        if (!baseElement.getUniqueId().equals(origin.getUniqueId())) {
            isValueChange = baseElement.isValueChange();
        }

        return isValueChange;
    }

    /**
     * True when the browser reported interest level 1 for the field and the field is no longer
     * excluded. An id the browser did not send counts as coming into view.
     */
    private boolean fieldComingIntoView(BaseElement baseElement) {

        IntraPageDTRField field = getField(baseElement.getUniqueId());
        if (field == null) {
            return true;
        }

        int previousInterestLevel = field.getCurrentInterestLevel();
        return previousInterestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE && !baseElement.isExcluded();
    }

    /**
     * Give assistant chance to assigned value to field.
     * @param baseElement The field element to be updated.
     * @param origin The Origin field.
     * @return true if assistant interface has been updated and value 
     * has been assigned.
     */
    private boolean reassignValue(BaseElement baseElement, BaseElement origin) {

        if (this.assistant == null) {
            return false;
        }

        return this.assistant.reassignValue(baseElement, origin, this);
    }

    /**
     * Replaces the help bubble text for the specified field.
     * @param baseElement the field
     * @param javascriptFieldName The name to use as the Javascript variable for the field
     */
    private void replaceHelpBalloonText(BaseElement baseElement, String javascriptFieldName) {
        List<BaseFieldHelper> fieldHelperList = baseElement.getFieldHelpers();
        if (fieldHelperList != null) {
            Iterator<BaseFieldHelper> it = fieldHelperList.iterator();
            while (it.hasNext()) {
                BaseFieldHelper ballonFieldHelper = it.next();
                if (ballonFieldHelper instanceof BalloonFieldHelper) {
                    String id = ballonFieldHelper.getId();
                    String cssClassName = ballonFieldHelper.getCSSClass();
                    String text = ((BalloonFieldHelper) ballonFieldHelper).getBalloonTextEscaped();
                    String width = ((BalloonFieldHelper) ballonFieldHelper).getWidth();
                    jsWriter.beginLine(1);
                    jsWriter.addContent(javascriptFieldName + ".updateHelpBubbleText(\"");
                    jsWriter.addContent(id);
                    jsWriter.addContent("\", \"");
                    jsWriter.addContent(cssClassName);
                    jsWriter.addContent("\", \"");
                    jsWriter.addContent(text);
                    if (null != width) {
                        jsWriter.addContent("\", \"");
                        jsWriter.addContent(width);
                    }
                    jsWriter.addContent("\");");
                    jsWriter.endLine();
                }
            }
        }
    }

    /**
     * Returns the value corresponding to the work item id in use on this submission.
     * @return Integer The id of the work item being used during this process.
     */
    public final Integer getWorkItemId() {

        String workItemIdValue = intraPageDTRRequest.getFieldValue(WORKITEM_ID_TAG, null);
        // workItemId is required. Integer.valueOf throws NumberFormatException when the tag is
        // missing (null) or not numeric, and the constructor calls this through buildControlData.
        return Integer.valueOf(workItemIdValue);
    }

    /**
     * returns the value of the "target" tag representing the AcordCollection name for this transaction.
     * @return String The target value.
     */
    public final String getTarget() {
        return intraPageDTRRequest.getFieldValue(TARGET_TAG, null);

    }

    /**
     * Sets up the index manager on the supplied preconditions instance when an index is supplied or the page is a roster.
     * @param preconditions The preconditions instance associated with this class.
     * @throws APException Thrown if a DB connection cannot be established
     */
    private void setIndexManager(PreConditions preconditions) throws APException {

        boolean isRosterPage = isRosterPage();
        // Nothing is set up when the request has no index and the page is not a roster. Otherwise
        // the data manager is created here, during construction.
        String indexValue = intraPageDTRRequest.getFieldValue(INDEX_TAG, null);

        // If no index was supplied and we're not processing a roster then we're done
        if (indexValue == null && !isRosterPage) {
            return;
        }

        // resolve to a maximal list of indices having values.
        DataManager dataMgr = getDataManager();
        IndexManager indexManager = dataMgr.getIndexManager();
        preconditions.setIndexManager(indexManager);

        if (indexValue != null) {
            // use the index that has been provided
            indexManager.setCurrentIdArray(indexValue);
            // The last entry of the supplied id array becomes the index used by getValue.
            currentIndex = indexManager.getLastEntry();

        }

        indexManager.derive(pageImage.getIndexPageElement(), inRosterEditMode() ? 2 : 1);

        if (assistant == null) {
            return;
        }

        // The assistant adjusts the index manager after it has been derived.
        assistant.setupIndexManager(indexManager, this);
    }

    /**
     * Does our request indicate roster or not.
     * @return true if page is roster, false if not.
     */
    public final boolean isRosterPage() {
        // A missing attribute counts as false.
        String isRoster = intraPageDTRRequest.getFieldValue(PAGE_IS_ROSTER_TAG, "false");
        return AppProperties.determineTrueFalseValue(isRoster, false);
    }

    public final boolean inRosterEditMode() {
        String inRosterEditModeValue = intraPageDTRRequest.getFieldValue(IN_ROSTER_EDIT_MODE_TAG, "false");
        return AppProperties.determineTrueFalseValue(inRosterEditModeValue, false);
    }

    /**
     * Provides access to the CompoundKey instance associated with this class. 
     * @return APCompoundKey The CompoundKey associated with this class. 
     */
    public final CompoundKey getPageCompoundKey() {

        return this.pageCompoundKey;
    }

    /**
     * Builds the ControlData object using the information found in the supplied request object.
     * @return ControlData The ControlData object built using the data found in the supplied
     * request meta data.
     */
    private ControlData buildControlData() {
        ControlData ctrlData = new ControlData();

        // set interesting data values as extracted from the request document
        ctrlData.put("WORKITEMID", getWorkItemId());
        ctrlData.put("TRANSACTION_NAME", getPageCompoundKey().getTransactionId());
        ctrlData.put("DEFAULT_DATA_COLLECTION", acordCollectionName);
        ctrlData.put("DATABASE_CONNECTION_TYPE", IWebsharedConstants.GET_CONNECTION_BY_JNDI);
        ctrlData.put("PAGE_NAME", getPageCompoundKey().getPageId());

        return ctrlData;
    }

    /**
     * The IntraPageDTRField associated with the supplied Field Element unique ID, if such a field exists on the browser.
     * @param fieldUniqueId The unique id of the field element that is sought.
     * @return IntraPageDTRField The field having the supplied id or null.
     */
    public final IntraPageDTRField getField(String fieldUniqueId) {
        return fields.get(fieldUniqueId);
    }

    /**
     * Generally speaking, all field values determined via HTML post require no action to be rendered.  This support is 
     * present however, for certain cases where dynamic HTML content occurs.  In order to provide this support the simple case
     * of determining if the field is in the browser is a first check.  If the field is not in the browser then furtherhr support
     * requires familiarity with the dynamic html syntax.  
     * @param fieldUniqueId the unique id of the field
     * @return true if the HTML for the field must be rendered by the Dynamic HTML sub-system
     * in IntraPageDTRBehaviorManager.
     */
    private boolean requiresHTMLToBeDelivered(String fieldUniqueId) {

        // There are certain cases where dynamic html content causes certain needed elements to appear dynamically.  Under certain
        // conditions the page provides instructions to support identifying the need to deliver dynamic html content. 
        return this.pageImage.supportsIPDTRDynamicContent() && !this.fields.containsKey(fieldUniqueId);
    }

    /**
     * Provides access to the {@link PreConditions} instance being used 
     * during this call.
     * @return PreConditions instance associated with this class.
     */
    public final PreConditions getPreConditions() {
        return preConditions;
    }

    /**
     * Rolls back any changes and resets any shared state.
     * <p>This method must be called after object processing has completed.
     */
    public void tearDown() {

        // The data manager is rolled back and torn down only if getDataManager was called during
        // this request.
        if (this.preConditionsAgent != null) {
            this.preConditions.rollback();
        }
        ThreadLocalStorage.clearAll();

        if (null != dataManager) {
            dataManager.rollback();
            dataManager.tearDown();
        }
    }

    /**
     * Establishes a connection to the system of record and provides an instance to the appropriate DataManager.
     * @return DataManger An instance of the DataManager associated with this application.
     * @throws APException Thrown if an appropriate database connection cannot be established
     */
    public final DataManager getDataManager() throws APException {

        // The data manager is created lazily on the first call. apData and hasOriginalDocument are
        // only valid after that, and the htmlDataContainer handed over here must already hold the
        // browser values seeded in the constructor.
        if (dataManager == null) {
            dataManager = new DataManager(this.session, controlData, null, htmlDataContainer);
            dataManager.setPage(pageImage);
            dataManager.setControllingInstance(this);
            this.apData = dataManager.getAPDataCollection();
            this.hasOriginalDocument = this.apData.hasOriginalDocument();
        }

        return dataManager;
    }

    /**
     * Returns the origin hot field's refresh hint for a non-excluded list element, and NO_REFRESH
     * for anything else. The assistant can only force DEFAULT when no refresh event exists. An
     * assistant answering false never cancels an existing event.
     */
    protected RefreshListFieldEvent.SelectionHint reacquireListContents(BaseElement baseElement, BaseElement origin, HotField originHotField) {

        RefreshListFieldEvent.SelectionHint returnHint = RefreshListFieldEvent.SelectionHint.NO_REFRESH;

        if (baseElement instanceof BaseListElement && !baseElement.isExcluded()) {
            //grab the associated refreshlistfieldevent
            RefreshListFieldEvent refreshListFieldEvent = originHotField.findRefreshListFieldEvent((BaseListElement) baseElement);
            if (refreshListFieldEvent != null) {
                returnHint = refreshListFieldEvent.getSelectionHint();
            }
            if (this.assistant != null) {
                boolean refresh = this.assistant.shouldRefreshListContents((BaseListElement) baseElement, origin, this);
                //if the assistant requests a refresh but no refresh event exists refresh the list with default.
                if (refresh && refreshListFieldEvent == null) {
                    returnHint = RefreshListFieldEvent.SelectionHint.DEFAULT;
                }
            }
            return returnHint;
        }
        return returnHint;
    }

    private void rebuildJavaScriptListContents(BaseListElement baseListElement, String javascriptFieldName, RefreshListFieldEvent.SelectionHint selectionHint) throws APException {
        getDataManager(); // initializing the data manager provides access to the getValue required below
        OptionList optionList = OptionsMap.getOptionsList(baseListElement.getOptionListKeys(), baseListElement);
        OptionEntry selection = null;

        // PRESERVE_CURRENT_USER_VALUE matches the value the browser sent, and
        // USE_CURRENT_DERIVED_VALUE matches the element's server value. Either falls back to the
        // default value, and if nothing matches, no option is marked selected.
        if (selectionHint.equals(RefreshListFieldEvent.SelectionHint.PRESERVE_CURRENT_USER_VALUE)) {
            IntraPageDTRField field = getField(baseListElement.getUniqueId());
            if (field != null) {
                selection = optionList.findFirstPrecise(field.getValue());
            }
        } else if (selectionHint.equals(RefreshListFieldEvent.SelectionHint.USE_CURRENT_DERIVED_VALUE)) {
            selection = optionList.findFirstPrecise(baseListElement.getValue());
        }

        if (selection == null) {
            selection = optionList.findFirstPrecise(baseListElement.getDefaultValue());
        }

        jsWriter.beginLine(1);
        jsWriter.addContent(javascriptFieldName + ".beginIntraPageDTRListUpdate();");
        jsWriter.endLine();

        Iterator<OptionEntry> it = optionList.iterator();
        while (it.hasNext()) {
            OptionEntry entry = it.next();
            String dataValue = entry.getValue();
            String displayLabel = entry.getDisplayText();
            jsWriter.beginLine(1);
            jsWriter.addContent(javascriptFieldName + ".addListOption(\"");

            // XML escaping and escaping for use in Javascript
            displayLabel = JSPHelper.prepareLabelForJavaScript(displayLabel);

            dataValue = JSPHelper.prepareForJavaScript(dataValue);

            if (baseListElement instanceof FilterListElement) {
                displayLabel = JSPHelper.prepareLabelForFilterList(displayLabel);
            }

            jsWriter.addContent(displayLabel);
            jsWriter.addContent("\", \"");
            jsWriter.addContent(dataValue);
            jsWriter.addContent("\", ");
            // With no selection every option is sent as unselected, because equals against null is
            // false.
            jsWriter.addContent(entry.equals(selection));
            jsWriter.addContent(");");
            jsWriter.endLine();
        }

        jsWriter.beginLine(1);
        jsWriter.addContent(javascriptFieldName + ".commitListOptions(true);");
        jsWriter.endLine();
        // Selecting a value on a hot list counts as a hot field change. When the selection differs
        // from the browser value, this triggers the second render pass.
        if (selection != null && baseListElement.isHot()) {
            resetHotField(baseListElement, selection.getValue(), false);
        }
    }

    /**
     * Updates the hotfield value and sets a flag so we know we will need to repaint the page.
     * This should be called in any situation where a hotfield has been changed without a user change.  
     * @param hotField The hot field being processed.
     * @param newValue The new value for the field.
     * @param forceUpdate - used in cases where we arrive back at a field whose data may have become "dirty" as we handle new values to prerequisite
     * hotfields.  
     * @return true if the hot field was reset and the page must be re-rendered. 
     */
    private boolean resetHotField(BaseElement hotField, String newValue, boolean forceUpdate) {
        // Only fields the browser sent can be reset. An unchanged value is ignored unless
        // forceUpdate is true. The page flag is raised before the new value reaches the
        // preconditions.
        if (hotField.isHot() == false) {
            return false;
        }

        IntraPageDTRField field = getField(hotField.getUniqueId());
        if (field != null) {
            String oldValue = field.getValue();
            if (forceUpdate == true || !EqualityChecker.areEqual(oldValue, newValue)) {
                this.needToResetPage = true;
                // The page image's interest level is used here, not the level the browser
                // reported.
                preConditions.setFieldValue(hotField.getUniqueId(), newValue, hotField.getInterestLevel());
                return true;
            }
        }
        return false;
    }

    /**
     * Provides access to the origin field.
     * @return the origin field
     */
    public final IntraPageDTRField getOriginHotField() {
        return this.origin;
    }

    /**
     * Provides access to the {@link HTMLDataContainer} instance associated with this  
     * class.
     * @return the htmlDataContainer
     */
    public final HTMLDataContainer getHtmlDataContainer() {
        return htmlDataContainer;
    }

    /**
     * Provides access to the {@link Transaction} instance being used in conjunction
     * with this intrapage behavior call.
     * @return the transaction
     */
    public final Transaction getTransaction() {
        return transaction;
    }

}
