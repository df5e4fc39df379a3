package com.quatator.upload;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessage;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection;
import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.connector.MessageMap;
import com.quatator.connector.Result;
import com.quatator.data.IndexManager;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.DataContainer;
import com.quatator.data.corrections.CorrectiveActionAudit;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.Index;
import com.quatator.factory.GenericFactory;
import com.quatator.factory.InstantiationInfo;
import com.quatator.html.elements.BaseElement;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleProperty;
import com.quatator.pagebuilder.Page;
import com.quatator.security.http.SecureFileAttachmentInfo;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.trandef.validation.ValidationResults;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The Class UploadMessageMapper.
 * 
 * <p>
 * This class maintains upload message properties, converters, and the status
 * message collection which will be given to a generated upload.
 * 
 * <p>
 * Validation results, correction audits and connector messages are normalized
 * into localized message templates and added to the status message collection.
 * 
 */
public class UploadMessageMapper {
    private static final String EMPTY_STRING = "";
    /**
     * This is the fallback text when the empty-or-null placeholder is missing from the bundle.
     */
    private static final String NULL_STRING = "null";

    /** The key to lookup the message mapper's class name */
    private static final String UPLOAD_MESSAGE_MAPPER_CLASS_NAME = "upload_message_mapper_class_name";

    /** The application level tag for the property lookup */
    private static final String APPLICATION_PREFIX = "application";

    /* Bundle properties for AgencyConnect messaging. */
    protected static final ResourceBundleProperty B2B_FIELD_REQUIRED_MSG_TEMPLATE = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Error.B2B.Required");
    /**
     * The "ForUSState" templates are chosen only when a non-blank US state was found for the
     * roster.
     */
    protected static final ResourceBundleProperty B2B_FIELD_REQUIRED_FOR_US_STATE_MSG_TEMPLATE = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Error.B2B.RequiredForUSState");
    protected static final ResourceBundleProperty B2B_FIELD_INVALID_MSG_TEMPLATE = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Error.B2B.Invalid");
    protected static final ResourceBundleProperty B2B_FIELD_INVALID_FOR_US_STATE_MSG_TEMPLATE = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Error.B2B.InvalidForUSState");
    protected static final ResourceBundleProperty B2B_GENERIC_MSG_TEMPLATE = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Error.B2B.FieldUnknown");

    protected static final ResourceBundleProperty B2B_FIELD_REMOVED_MSG_TEMPLATE = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Correction.B2B.FieldRemoved");
    protected static final ResourceBundleProperty B2B_FIELD_REMOVED_FOR_US_STATE_MSG_TEMPLATE = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Correction.B2B.FieldRemovedForUSState");
    protected static final ResourceBundleProperty B2B_FIELD_CHANGED_MSG_TEMPLATE = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Correction.B2B.FieldChanged");
    protected static final ResourceBundleProperty B2B_FIELD_CHANGED_FOR_US_STATE_MSG_TEMPLATE = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Correction.B2B.FieldChangedForUSState");

    protected static final ResourceBundleProperty B2B_EMPTY_OR_NULL_FIELD_VALUE_MSG_TEMPLATE = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Context.B2B.EmptyOrNullField");
    protected static final ResourceBundleProperty B2B_LOCATION_TEXT = new ResourceBundleProperty(
            ILocaleConstants.VALIDATION_INFO_BUNDLE, "message.Context.B2B.Location");

    /* Message text substitution tokens */
    private static final String CONTEXT = "context";
    /**
     * These token names must match the placeholders in the localized templates. Renaming one
     * leaves that placeholder unsubstituted.
     */
    private static final String MESSAGE = "message";
    private static final String FIELD_LABEL = "field_label";
    private static final String FIELD_VALUE = "field_value";
    private static final String PREVIOUS_FIELD_VALUE = "previous_field_value";
    /**
     * Unlike the other tokens this one is mixed case. Templates must spell it exactly as
     * "USState".
     */
    private static final String US_STATE = "USState";

    /** The current set of known transaction aggregates that can be analyzed for a US state. */
    private static final String[] KNOWN_AGGREGATES_WITH_US_STATE = new String[] {
            "WorkCompLineBusiness.WorkCompRateState", "CommlAutoLineBusiness.CommlRateState",
            "WorkCompLineBusiness.WorkCompIndividuals" };

    /** A known element to a sub aggregate named 'Location' that has an absolute hierarchy. */
    private static final ElementPathExpression LOCATION_ELEMENT_PATH = new ElementPathExpression("Location");

    /** The step name for this upload writer. */
    private final String stepName;

    /** The collection receiving the converted messages. */
    private final AgencyConnectStatusMessageCollection msgCollection;

    /** The decimal formatting for indice display. */
    private final DecimalFormat indexFormatter = new DecimalFormat("000");

    /**
     * Loads the PortalConnector severities in a map suitable for lookup: "error" maps to 4, "warning" to 2 and "info" to 1.
     * 
     * @return the static collection of core properties
     */
    private static Map<String, Integer> loadPortalConnectorSev2AgencyConnectSev() {
        // This runs during class initialization. The returned map cannot be modified, so the
        // severities stay fixed for all mappers.
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("error", AgencyConnectStatusMessage.SEVERITY_CRITICAL);
        map.put("warning", AgencyConnectStatusMessage.SEVERITY_WARNING);
        map.put("info", AgencyConnectStatusMessage.SEVERITY_INFORMATIONAL);
        return Collections.unmodifiableMap(map);
    }

    /**
     * The Class MapperParameters.
     * <p>
     * An argument for max flexibility when adding new behaviors as related to normalization.
     */
    protected class MapperParameters {

        /** The dataCollection is the source of all normalized B2B message data. */
        private final APDataCollection dataCollection;

        /** The set of known indices, typically referenced within the message text. */
        private final Index rosterIndex;

        /**
         * The AgencyConnect message severity, represents the severity that this message is registered at the B2B conversion
         * message level.
         */
        private final int agencyConnectMessageSeverity;

        /**
         * This is an inner class, so instances exist only together with a mapper. The roster index
         * is never null: it is Index.NULL when no roster applies.
         */
        protected MapperParameters(APDataCollection dataCollection, Index rosterIndex, int agencyConnectMessageSeverity) {
            this.dataCollection = dataCollection;
            this.rosterIndex = rosterIndex;
            this.agencyConnectMessageSeverity = agencyConnectMessageSeverity;
        }

        public APDataCollection getDataCollection() {
            return dataCollection;
        }

        /**
         * Gets the roster index.
         * 
         * @return the current roster's index
         */
        public Index getRosterIndex() {
            return rosterIndex;
        }

        public int getAgencyConnectMessageSeverity() {
            return agencyConnectMessageSeverity;
        }
    }

    /**
     * The Class ValidationMapperParameters.
     * <p>
     * An argument for max flexibility when adding new behaviors as related to normalization.
     * 
     * @see UploadMessageMapper#getMessageTemplate(ValidationMapperParameters)
     */
    protected class ValidationMapperParameters extends MapperParameters {

        /** The current result needing analysis. */
        private final ValidationResult validationResult;

        /** The current report for the above result. */
        private final TransactionValidationReport transactionValidationReport;

        /** The field that is associated to the validation result. */
        private final BaseElement relatedField;

        /**
         * The related field may be null when the result does not apply to a field element.
         */
        protected ValidationMapperParameters(APDataCollection dataCollection, Index rosterIndex,
                int agencyConnectMessageSeverity, ValidationResult validationResult,
                TransactionValidationReport transactionValidationReport, BaseElement relatedField) {
            super(dataCollection, rosterIndex, agencyConnectMessageSeverity);
            this.validationResult = validationResult;
            this.transactionValidationReport = transactionValidationReport;
            this.relatedField = relatedField;
        }

        public ValidationResult getValidationResult() {
            return validationResult;
        }

        public TransactionValidationReport getTransactionValidationReport() {
            return transactionValidationReport;
        }

        public BaseElement getRelatedField() {
            return relatedField;
        }
    }

    /**
     * The Class CorrectionMapperParameters.
     * <p>
     * An argument for max flexibility when adding new behaviors as related to normalization.
     * 
     * @see UploadMessageMapper#getMessageTemplate(CorrectionMapperParameters)
     */
    protected class CorrectionMapperParameters extends MapperParameters {

        /** The current audited item for CAP. */
        private final CorrectiveActionAudit correctiveActionAudit;

        /** The report related to the audited item. */
        private final TransactionCorrectionReport transactionCorrectionReport;

        /** The cached page map to prevent any overhead/cost in TDLT lookups. */
        private final Map<String, Page> pageCache = new HashMap<String, Page>();

        /**
         * The audit and report are kept so that templates, context and values can be read from
         * them later.
         */
        protected CorrectionMapperParameters(APDataCollection dataCollection, Index rosterIndex,
                int agencyConnectMessageSeverity, CorrectiveActionAudit correctiveActionAudit,
                TransactionCorrectionReport transactionCorrectionReport) {
            super(dataCollection, rosterIndex, agencyConnectMessageSeverity);
            this.correctiveActionAudit = correctiveActionAudit;
            this.transactionCorrectionReport = transactionCorrectionReport;
        }

        public CorrectiveActionAudit getCorrectiveActionAudit() {
            return correctiveActionAudit;
        }

        public TransactionCorrectionReport getTransactionCorrectionReport() {
            return transactionCorrectionReport;
        }

        /**
         * Looks up the underlying transaction's page definition for a given audit correction.
         * 
         * Warning: There may be scenarios where the page is not found in the current portal transaction definition file; as a
         * result, this operation will return null for those given cases.
         * 
         * @param correctiveActionAudit
         *            the corrective action audit to use for page info lookup
         * 
         * @return the page found or null
         */
        public Page getPage(CorrectiveActionAudit correctiveActionAudit) {
            String pageId = correctiveActionAudit.getCorrectedPageEntityKey().getPageId();
            // The cache is keyed by page id alone and lives only as long as this parameters
            // object. A new object is created for each audit, so pages are not shared across
            // audits. A null page is stored, but because get returns null it is looked up again on
            // the next call.
            Page cachedPage = this.pageCache.get(pageId);
            if (cachedPage == null) {
                Transaction transaction = TransactionDefinitionManager.getTransaction(correctiveActionAudit
                        .getCorrectedPageEntityKey().getTransactionId());
                cachedPage = transaction.getPage(pageId);
                // The page may be null when the transaction definition has no page with this id.
                // getContext(Page, MapperParameters) treats a null page as having no context.
                this.pageCache.put(pageId, cachedPage);
            }
            return cachedPage;
        }
    }

    /**
     * Creates a new UploadMessageMapper object.
     * 
     * @param agencyConnectStepData
     *            the conversion step data from agency connect passed to a data handler
     * @param messageOriginator
     *            the object emitting and ultimately receiving upload messages
     * 
     * @return a configured upload message mapper
     * 
     * @throws APException
     *             the aP exception
     */
    public static UploadMessageMapper create(AgencyConnectConversionStepData agencyConnectStepData,
            Object messageOriginator) throws APException {
        // The LOB code is optional. Without step data or with a blank code, only the
        // application-level property applies.
        AppProperties props = AppProperties.getAppProperties();
        String knownLOBCode = null;
        if (agencyConnectStepData != null) {
            knownLOBCode = agencyConnectStepData.getLobCd();
        }
        String messageMapperClassName = null;
        if (!StringUtilities.isEmptyOnTrim(knownLOBCode)) {
            // The property is looked up under the LOB code and then under the application prefix.
            // If neither has a value, this class's own name is used.
            messageMapperClassName = props.getStringProperty(UPLOAD_MESSAGE_MAPPER_CLASS_NAME,
                    UploadMessageMapper.class.getName(), new String[] { knownLOBCode, APPLICATION_PREFIX });
        }
        else {
            messageMapperClassName = props.getStringProperty(UPLOAD_MESSAGE_MAPPER_CLASS_NAME,
                    UploadMessageMapper.class.getName(), new String[] { APPLICATION_PREFIX });
        }

        // The configured class is built with the argument/type pairs (step data,
        // AgencyConnectConversionStepData) and (originator, Object). A replacement mapper
        // therefore needs a public constructor with exactly those parameter types.
        return (UploadMessageMapper) GenericFactory.create(messageMapperClassName, InstantiationInfo.create(
                new Object[] { agencyConnectStepData, AgencyConnectConversionStepData.class, messageOriginator,
                        Object.class }));
    }

    /**
     * Instantiates a new upload message mapper.
     * 
     * @param agencyConnectStepData
     *            the conversion step data from agency connect passed to a data handler
     * @param messageOriginator
     *            the object emitting and ultimately receiving upload messages
     */
    public UploadMessageMapper(AgencyConnectConversionStepData agencyConnectStepData, Object messageOriginator) {
        // The originator must be non-null because its class name forms the step name. For example,
        // an originator of class com.x.Writer gives the step name "upload writer:com.x.Writer".
        this(agencyConnectStepData, "upload writer:" + messageOriginator.getClass().getName());
    }

    /**
     * Instantiates a new upload message mapper.
     * 
     * @param agencyConnectStepData
     *            the conversion step data from agency connect passed to a data handler
     * @param stepName
     *            the step name to associate to any converted message.
     */
    public UploadMessageMapper(AgencyConnectConversionStepData agencyConnectStepData, String stepName) {
        this.stepName = stepName;
        /*
         * Without conversion step data the messages are collected in a new collection.
         */
        if (agencyConnectStepData != null) {
            // Messages go into the step data's own collection, so they are visible to the
            // conversion step without being copied back.
            this.msgCollection = agencyConnectStepData.getStatusMessageCollections();
        }
        else {
            this.msgCollection = new AgencyConnectStatusMessageCollection();
        }
    }

    /**
     * Instantiates a new upload message mapper.
     * 
     * @param stepName
     *            the step name to associate to any converted message.
     */
    public UploadMessageMapper(String stepName) {
        // The cast is required because null fits both the step data and the message collection
        // two-argument constructors. It selects the step data path, which creates a new, empty
        // collection.
        this((AgencyConnectConversionStepData) null, stepName);
    }

    /*
     * Use the given message collection.
     */
    public UploadMessageMapper(AgencyConnectStatusMessageCollection messageCollection, String stepName) {
        this.stepName = stepName;
        // The collection may be null here. In that case addMessage drops every message without
        // error.
        this.msgCollection = messageCollection;
    }

    /**
     * Adds the message.
     * 
     * @param messageText
     *            the message text
     * @param severity
     *            the severity
     * @param category
     *            the category
     * @param type
     *            the message type
     */
    public void addMessage(String messageText, int severity, int category, AgencyConnectStatusMessage.Type type) {
        // A null collection only comes from the collection constructor. Messages are discarded
        // rather than failing.
        if (this.msgCollection == null) {
            return;
        }
        AgencyConnectStatusMessage msg = new AgencyConnectStatusMessage(messageText, severity, category, this.stepName);
        msg.setType(type);
        this.msgCollection.add(msg);
    }

    /**
     * Adds the message.
     * 
     * @param messageText
     *            the message text
     * @param severity
     *            the severity
     * @param category
     *            the category
     */
    public void addMessage(String messageText, int severity, int category) {
        addMessage(messageText, severity, category, AgencyConnectStatusMessage.Type.GENERAL);
    }

    /**
     * Transfers validation results from validation report to upload result object.
     * 
     * @param transactionValidationReport
     *            the transaction validation report
     * @param agencyConnectMessageSeverity
     *            the agency connect message severity assigned to the validation message
     */
    public void transfer(TransactionValidationReport transactionValidationReport, int agencyConnectMessageSeverity) {
        if (transactionValidationReport == null) {
            return;
        }

        // All results share the data source of the report's source container.
        APDataCollection dataSource = transactionValidationReport.getSourceDataContainer().getDataSource();
        for (ValidationResults validationResults : transactionValidationReport.getResults()) {
            ValidationResult[] results = validationResults.getResults();
            for (ValidationResult result : results) {
                ValidationMapperParameters parameters = createParameters(result, transactionValidationReport,
                        agencyConnectMessageSeverity, dataSource,
                        result.appliesToFieldElement() ? result.getRelatedFieldElement() : null);
                normalizeAndAddMessage(parameters);
            }
        }
    }

    /**
     * Returns a normalized validation message.
     * <p>
     * Normalization observes existing validation context plus existing data at the related field specified at validation.
     * 
     * Warning:<br>
     * This method provides no reference to and most notbe confused with the message given
     * at AgencyConnect processing.
     * 
     * @param result
     *            the result needing normalization.
     * @param transactionValidationReport
     *            the report that contains the result.
     * 
     * @return a non-null string message.
     */
    public String getNormalizeMessage(ValidationResult result,
            TransactionValidationReport transactionValidationReport) {
        APDataCollection dataSource = transactionValidationReport.getSourceDataContainer().getDataSource();
        // The fixed severity 2 is not read by the normalization in this class. It only affects the
        // text if an override of the substitution or custom property hooks uses it.
        ValidationMapperParameters parameters = createParameters(result, transactionValidationReport,
                2, dataSource,
                result.appliesToFieldElement() ? result.getRelatedFieldElement() : null);
        return normalizeMessage(parameters);
    }

    /**
     * The Application connector based transfer operation. All messages held by the connector are copied into the conversion
     * result's event status collection. The severity level handling is dependent on the severity property passed.
     * 
     * <p>
     * This operation is applicable in the following cases:
     * <ul>
     * <li>Exporting from the current transaction</li>
     * <li>Importing into the current transaction</li>
     * </ul>
     * 
     * @param connectorProcessor
     *            the connector processor that supplies messages
     * @param agencyConnectMessageSeverity
     *            the severity level to use to flag these messages. When IConnectorProcessor severities need to be mapped to the
     *            corresponding AC severity this parameter should be set to -1. When a set severity should be used for all
     *            connector messages then this is possible by setting this parameter to a valid AgencyConnect message severity
     *            enumeration.
     */
    public void transfer(IConnectorProcessor connectorProcessor, int agencyConnectMessageSeverity) {
        Map<String, MessageMap> messageMaps = connectorProcessor.getMapOfMessageMaps();
        for (Map.Entry<String, MessageMap> mapEntry : messageMaps.entrySet()) {
            MessageMap map = mapEntry.getValue();
            List<Result> results = map.getMessages();
            for (Result result : results) {
                int normalizedAgencyConnectMessageSeverity = agencyConnectMessageSeverity;
                /* Map the messages when applicable */
                if (agencyConnectMessageSeverity == -1) {
                    // Lookup is by exact key, so a connector result type must be one of the
                    // lowercase keys "error", "warning" or "info". For example, "warning" becomes
                    // severity 2.
                    normalizedAgencyConnectMessageSeverity = MESSAGE_STATUS_CONVERSION_MAP.get(result.getType()).intValue();
                }
                // Connector messages are always added with category 2.
                addMessage(result.getMessage(), normalizedAgencyConnectMessageSeverity, AgencyConnectStatusMessage.CATEGORY_BUSINESS);
            }
        }
    }

    /**
     * The Application writer based transfer operation. All attachments are copied into the conversion result outbound
     * attachments collection for transport into the native B2B datastream.
     * 
     * <p>
     * This operation is applicable in the following cases:
     * <ul>
     * <li>Exporting from the current transaction</li>
     * </ul>
     * 
     * @param dataBundle
     *            the data bundle that contains the attachments to transfer
     * @param agencyConnectStepData
     *            the conversion step data from agency connect passed to a data handler
     */
    protected void trasferAttachments(ConnectorDataBundle dataBundle,
            AgencyConnectConversionStepData agencyConnectStepData) {
        List<SecureFileAttachmentInfo> attachments = dataBundle.getAttachments();
        if (attachments != null) {
            // The step data must be non-null here. A null attachment list is skipped, and
            // otherwise attachments are appended to the existing outbound list.
            agencyConnectStepData.getOutBoundFileAttachments().addAll(attachments);
        }
    }

    /**
     * Returns the upload message collection generated.
     * 
     * @return the UploadMessage
     */
    public AgencyConnectStatusMessageCollection getMessageCollection() {
        return this.msgCollection;
    }

    /**
     * Attempts to determine the known US State for a location aggregate of interest.
     * 
     * @param parameters
     *            the parameters with related roster indice information.
     * 
     * @return the US State (will be an two character string) or empty.
     */
    protected String getUSState(MapperParameters parameters) {
        /*
         * Approach:
         * 1.) Compare the roster path to any known type.
         * 2.) Build an absolute path for the state.
         * 3.) Return the found value at the given path
         * Otherwise look up the state of a location referenced by the roster.
         */

        Index rosterIndex = parameters.getRosterIndex();
        // A roster index without state comes from Index.NULL, assigned when the roster path is
        // empty. No US state lookup is attempted in that case.
        if (rosterIndex.hasIndexState()) {
            String rosterPath = rosterIndex.getElementPath();
            APDataCollection dataCollection = parameters.getDataCollection();

            /*
             * Pull the known candidates from the known set of aggregates.
             */
            String[] stateAggregates = getKnownAggregatesWithImmediateStateProvCdElements();
            for (String stateAggregate : stateAggregates) {
                // This is a substring match against the roster path, and the first matching entry
                // in array order wins. For example, a path containing
                // "CommlAutoLineBusiness.CommlRateState" reads
                // "CommlAutoLineBusiness.CommlRateState.StateProvCd" at the roster ids.
                if (rosterPath.contains(stateAggregate)) {
                    String xPath = stateAggregate + ".StateProvCd";
                    return dataCollection.getFieldValue(xPath, rosterIndex.getIdArray(), EMPTY_STRING);
                }
            }
            /*
             * Look in the location aggregate using a reference specified in the roster aggregate.
             */
            Index locationIndex = getRelatedLocationAggregateIndex(parameters);
            if (locationIndex.hasIndexState()) {
                String locationXPath = LOCATION_ELEMENT_PATH.getExpressionWithOnlyElementHierarchy() + ".Addr.StateProvCd";
                return dataCollection.getFieldValue(locationXPath, locationIndex.getIdArray(), EMPTY_STRING);
            }
        }
        return EMPTY_STRING;
    }

    /**
     * Gets the location aggregate index for a given roster that typicall contains a reference to a location aggregate.
     * 
     * @param parameters
     *            the parameters with related roster indice information.
     * 
     * @return a valid index with state or an index without state (was not found).
     * 
     */
    protected Index getRelatedLocationAggregateIndex(MapperParameters parameters) {
        Index rosterIndex = parameters.getRosterIndex();
        if (rosterIndex.hasIndexState()) {
            APDataCollection dataCollection = parameters.getDataCollection();

            String rosterPath = rosterIndex.getElementPath();
            String xPathWithLocationRef = rosterPath + ".@LocationRef";
            String locationRef = dataCollection
                    .getFieldValue(xPathWithLocationRef, rosterIndex.getIdArray(), null);
            if (!StringUtilities.isEmptyOnTrim(locationRef)) {
                String locationXPath = LOCATION_ELEMENT_PATH.getExpressionWithOnlyElementHierarchy() + "[@id = '"
                        + locationRef + "']";
                // An index with state is returned only when a Location with the referenced id
                // exists. Otherwise the result is Index.NULL.
                if (dataCollection.exists(locationXPath)) {
                    return new Index(LOCATION_ELEMENT_PATH,
                            dataCollection.normalizeXPathExpressionToIdArray(new ElementPathExpression(locationXPath), null));
                }
            }
        }
        return Index.NULL;
    }

    /**
     * Converts to one based index information (only applicable to B2B message output).
     * 
     * @param indices
     *            the indices to convert
     * 
     * @return one based compliant indices
     */
    protected int[] convertToOneBasedIndex(int[] indices) {
        if (indices == null) {
            // Null ids yield the id array of Index.NULL instead of a converted array.
            return Index.NULL.getIdArray();
        }
        // The input array is cloned so the caller's zero-based ids stay unchanged. For example,
        // {0, 2} becomes {1, 3}.
        int[] oneBasedIndices = indices.clone();
        for (int ix = 0; ix < oneBasedIndices.length; ix++) {
            oneBasedIndices[ix]++;
        }
        return oneBasedIndices;
    }

    /**
     * Applies the property substitutions to the message template.
     * <p>
     * When custom substitution handling is required (i.e. when outside the usual substitution patterns) this method needs to
     * be overridden.
     * 
     * @param messageTemplate
     *            the message that may contain substitutions
     * @param properties
     *            the properties loaded
     * @param parameters
     *            the parameters with related message information.
     * 
     * @return the message with the substitutions applied
     */
    protected String applySubstitutions(String messageTemplate, Properties properties, MapperParameters parameters) {
        // The standard substitution runs first. The comma handling below only looks at the
        // substituted result.
        String finalMessage = AppProperties.checkForSubstitutions(messageTemplate, properties);

        /*
         * As a special case the message starts with ",". This happens when the context is empty, e.g. when it is not related
         * to roster type information. In this special case, the leading "," is dropped and the rest trimmed.
         */
        if (finalMessage.startsWith(",")) {
            // Only a comma at position 0 is dropped, and then the remainder is trimmed. For
            // example, ", Name is required" becomes "Name is required". A space before the comma
            // keeps the comma in the message.
            return finalMessage.substring(1).trim();
        }
        return finalMessage;
    }

    /**
     * Inspects the custom/native properties for any property substitutions given from the properties.
     * <p>
     * When custom properties are required (i.e. when outside the usual substitution patterns) this method needs to be
     * overridden.
     * 
     * @param messageTemplate
     *            the message that may contain substitutions
     * @param properties
     *            the properties loaded
     * @param parameters
     *            the parameters with related message information.
     */
    protected void getCustomProperties(String messageTemplate, Properties properties, MapperParameters parameters) {
        /* subclasses may override this method */
    }

    /*
     * Adds a normalized message to the conversion step data store.
     * 
     * @param parameters the given parameters with validation result info.
     */
    protected void normalizeAndAddMessage(ValidationMapperParameters parameters) {
        String finalMessage = normalizeMessage(parameters);
        // Category 1 maps to VALIDATION_DATA_MISSING here, and it also selects the required-field
        // templates in getMessageTemplate. Both checks must stay in step.
        addMessage(finalMessage, parameters.getAgencyConnectMessageSeverity(), AgencyConnectStatusMessage.CATEGORY_BUSINESS,
                parameters.getValidationResult().getValidationCategory() == ValidationResult.VALIDATION_CATEGORY_ENTITY_MISSING_AND_REQUIRED ? AgencyConnectStatusMessage.Type.VALIDATION_DATA_MISSING : AgencyConnectStatusMessage.Type.VALIDATION_DATA_INVALID);
    }

    /**
     * Creates specialized parameters given the current validation reporting/results.
     * 
     * @param validationResult
     *            the currently known result
     * @param transactionValidationReport
     *            the current report containing the result
     * @param agencyConnectMessageSeverity
     *            the ac message severity
     * @param dataCollection
     *            the data collection associated to the result
     * @param relatedField
     *            the related field with the validation issue
     * 
     * @return the normalized parameters structure
     */
    protected ValidationMapperParameters createParameters(ValidationResult validationResult,
            TransactionValidationReport transactionValidationReport, int agencyConnectMessageSeverity,
            APDataCollection dataCollection, BaseElement relatedField) {

        Index rosterIndex = Index.NULL;
        DataContainer dataContainerWithIssue = validationResult.getDataContainerWithIssue();
        if (dataContainerWithIssue instanceof AggregateDataContainer) {
            AggregateDataContainer aggDataContainer = (AggregateDataContainer) dataContainerWithIssue;
            String rosterPath = aggDataContainer.getRosterPath();
            // This is a plain emptiness test, not empty-on-trim. A whitespace-only roster path is
            // still parsed into an index.
            if (!StringUtilities.isEmpty(rosterPath)) {
                
                ElementPathExpression elementPath = new ElementPathExpression(rosterPath);
                // The index keeps the element hierarchy of the roster path along with the ids
                // parsed from its predicates. getContext and getUSState read these ids later.
                rosterIndex = new Index(elementPath.getExpressionWithOnlyElementHierarchy(),
                        IndexManager.parseIndicesFromElementPath(elementPath));
            }
        }

        return new ValidationMapperParameters(dataCollection, rosterIndex, agencyConnectMessageSeverity, validationResult,
                transactionValidationReport, relatedField);
    }
    /**
     * Returns a normalized message given provided properties.
     * 
     * @param parameters
     *            the given parameters with validation result info.
     * 
     * @return the normalized message
     */
    protected String normalizeMessage(ValidationMapperParameters parameters) {
        String messageTemplate = getMessageTemplate(parameters);
        // A fresh Properties object is used for each message, so tokens never carry over between
        // messages.
        Properties properties = new Properties();
        properties.setProperty(MESSAGE, getValidationMessage(parameters));
        properties.setProperty(CONTEXT, getContext(parameters));
        properties.setProperty(FIELD_LABEL, getFieldLabel(parameters));
        properties.setProperty(FIELD_VALUE, getFieldValue(parameters));
        properties.setProperty(US_STATE, getUSState(parameters));

        // Custom properties are added after the standard tokens. An override can therefore replace
        // any of them before substitution is applied.
        getCustomProperties(messageTemplate, properties, parameters);
        return applySubstitutions(messageTemplate, properties, parameters);
    }

    /**
     * Returns the localized message template used as the base for all B2B upload messages.
     * 
     * @param parameters
     *            the given parameters with validation result info.
     * 
     * @return the non-null message
     */
    protected String getMessageTemplate(ValidationMapperParameters parameters) {
        BaseElement relatedField = parameters.getRelatedField();
        String message;
        if (relatedField != null) {
            /*
             * The current strategy is to use the presence of a state to decide what localized message to use.
             */
            boolean hasUSState = !StringUtilities.isEmptyOnTrim(getUSState(parameters));
            // Category 1 is treated as a required-field failure. Every other category uses the
            // invalid-field templates.
            if (parameters.getValidationResult().getValidationCategory() == ValidationResult.VALIDATION_CATEGORY_ENTITY_MISSING_AND_REQUIRED) {
                /*
                 * Category: required field validation failure.
                 */
                if (hasUSState) {
                    /* Message Template 3 */
                    message = ResourceBundleManager.get().getString(B2B_FIELD_REQUIRED_FOR_US_STATE_MSG_TEMPLATE,
                            EMPTY_STRING);
                }
                else {
                    /* Message Template 1 */
                    message = ResourceBundleManager.get().getString(B2B_FIELD_REQUIRED_MSG_TEMPLATE, EMPTY_STRING);
                }
            }
            else {
                /*
                 * Category: field validation failure.
                 */
                if (hasUSState) {
                    /* Message Template 4 */
                    message = ResourceBundleManager.get().getString(B2B_FIELD_INVALID_FOR_US_STATE_MSG_TEMPLATE,
                            EMPTY_STRING);
                }
                else {
                    /* Message Template 2 */
                    message = ResourceBundleManager.get().getString(B2B_FIELD_INVALID_MSG_TEMPLATE, EMPTY_STRING);
                }
            }
        }
        else {
            // Results without a related field always use the field-unknown template, whatever
            // their category.
            message = ResourceBundleManager.get().getString(B2B_GENERIC_MSG_TEMPLATE, EMPTY_STRING);
        }
        return message;
    }

    /**
     * Gets the related context information for a given field/validation report and result.
     * <p>
     * When the relation of the field uses multiplicity then the corresponding context will also provide multiplicity
     * information.
     * 
     * @param parameters
     *            the given parameters with validation result info.
     * 
     * @return the non->null message
     */
    protected String getContext(ValidationMapperParameters parameters) {
        DataContainer dataContainerWithIssue = parameters.getValidationResult().getDataContainerWithIssue();
        // The page comes from the container that holds the issue, not from the related field.
        return getContext(dataContainerWithIssue.getPage(), parameters);
    }

    /**
     * Gets the context message using the given page and result.
     * <p>
     * When the relation of the field uses multiplicity then the corresponding context will also provide multiplicity
     * information.
     * 
     * @param page
     *            the page to use for the context info.
     * @param parameters
     *            the parameters with related roster indice information.
     * 
     * @return the non-null context message
     */
    protected String getContext(Page page, MapperParameters parameters) {
        // Null pages and non-roster pages give an empty context. This is what produces the leading
        // comma that applySubstitutions removes.
        if (page != null && page.isRoster()) {
            Index locationAggregateIndex = getRelatedLocationAggregateIndex(parameters);
            StringBuilder context = new StringBuilder();

            if (locationAggregateIndex.hasIndexState()) {
                /*
                 * In the case of roster contexts that are prefixed by a location an additional title prefix is added:
                 * the location prefix title text and its index value, followed by ", ".
                 */
                context.append(ResourceBundleManager.get().getString(B2B_LOCATION_TEXT, EMPTY_STRING));
                context.append(' ');
                // The location ids are converted to one-based values before display.
                int[] oneBasedIndices = convertToOneBasedIndex(locationAggregateIndex.getIdArray());
                // Only the first location id is shown, formatted to three digits. For example, a
                // zero-based id of 0 becomes 1 and is shown as "001".
                context.append(this.indexFormatter.format(oneBasedIndices[0]));
                context.append(", ");
            }

            String pageTitle = page.getTitle();
            // The page title is made singular before the roster index is appended, so the result
            // reads like "Vehicle 003".
            context.append(makeSingular(pageTitle, LocaleStore.getLocale()));

            Index rosterIndex = parameters.getRosterIndex();
            if (rosterIndex.hasIndexState()) {
                int[] oneBasedIndices = convertToOneBasedIndex(rosterIndex.getIdArray());
                // This guards against a missing id array before the last element is read.
                if (null != oneBasedIndices) {
                    // The last id is the innermost roster level. For example, roster ids {0, 4}
                    // become {1, 5}, and " 005" is appended after the singular page title.
                    int leastSignificantIndex = oneBasedIndices[oneBasedIndices.length - 1];
                    context.append(' ');
                    context.append(this.indexFormatter.format(leastSignificantIndex));
                }
            }

            return context.toString();
        }
        return EMPTY_STRING;
    }

    /**
     * Returns a valid and localized non-null message.<br>
     * <p>
     * This method was created specifically to handle certain special cases where the normalization process is originated where
     * the related validation field is expected to exist, but does not.
     * 
     * @param parameters
     *            the given parameters with validation result info.
     * 
     * @return the validation message
     */
    protected String getValidationMessage(ValidationMapperParameters parameters) {
        // The result's message text is used as-is. Overrides can substitute a fallback when the
        // expected field does not exist.
        return parameters.getValidationResult().getValidationMessageText();
    }

    /**
     * Makes a singular form of the title.
     * 
     * <p>
     * When the current page is a roster it is possible to pluralize the collection title. Given the fact that the roster is
     * discriminate off of index positionality, it is preferred to make the title get singular.
     * 
     * <p>
     * An example: Vehicles page is transformed to Vehicle as part of the message.
     * 
     * This method applies to EN locale only, for all other it will be a pass through.
     * 
     * 
     * @param title
     *            the title to singularize
     * @param locale
     *            the locale to use
     * 
     * @return the singular form of the title. Not localized at this point.
     */
    protected String makeSingular(String title, Locale locale) {
        /*
         * Only English titles ending with 's' are made singular, by dropping the trailing 's'.
         */
        if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage()) && title.endsWith("s")) {
            return title.substring(0, title.length() - 1);
        }
        return title;
    }

    /**
     * Gets the related field information from the given page and result.
     * 
     * @param parameters
     *            the given parameters with validation result info.
     * 
     * @return the level with caption information (localized)
     */
    protected String getFieldLabel(ValidationMapperParameters parameters) {
        BaseElement relatedField = parameters.getRelatedField();
        if (relatedField != null) {
            return relatedField.getLabel();
        }
        return EMPTY_STRING;
    }

    /**
     * Returns the known aggregates with immediate US States. Not usually this is used internally but can be reused by
     * subclasses.
     * 
     * @return the known aggregates with immediate us state cd elements
     */
    protected String[] getKnownAggregatesWithImmediateStateProvCdElements() {
        // The shared static array is returned directly, not a copy. Callers must not modify it,
        // since every mapper reads the same array.
        return KNOWN_AGGREGATES_WITH_US_STATE;
    }

    /**
     * Gets the field value.
     * 
     * @param parameters
     *            the given parameters with validation result info.
     * 
     * @return the non-null localized value
     */
    protected String getFieldValue(ValidationMapperParameters parameters) {
        BaseElement relatedField = parameters.getRelatedField();
        if (relatedField != null) {
            String value = relatedField.getValue();
            // A blank value is replaced by the localized empty-or-null text, so the token never
            // becomes empty.
            return StringUtilities.isEmptyOnTrim(value) ? getLocalizedEmptyOrNullFieldValue() : value;
        }
        return getLocalizedEmptyOrNullFieldValue();
    }

    /**
     * Transfers an unprocessed correction report to the given upload result object.
     * <p>
     * <b>Does not conduct preprocessing on the report.</b>
     * 
     * @param transactionCorrectionReport
     *            the report to use for transferring correction messages.
     */
    public void transfer(TransactionCorrectionReport transactionCorrectionReport) {

        if (transactionCorrectionReport == null) {
            return;
        }

        APDataCollection dataSource = transactionCorrectionReport.getSourceData();
        for (CorrectiveActionAudit correctiveActionAudit : transactionCorrectionReport.getCorrectiveActionAudits()) {
            CorrectionMapperParameters parameters = createParameters(correctiveActionAudit, transactionCorrectionReport,
                    1, dataSource);
            normalizeAndAddMessage(parameters);
        }
    }

    /**
     * Adds a normalized message to the conversion step data store.
     * <p>
     * Only applied messages are transferred to the AgencyConnect layer
     * 
     * @param parameters
     *            the given parameters with validation result info.
     */
    protected void normalizeAndAddMessage(CorrectionMapperParameters parameters) {
        CorrectiveActionAudit correctiveActionAudit = parameters.getCorrectiveActionAudit();
        // Only audits whose applied flag is exactly 1 produce a message. All other audits are
        // skipped silently.
        if (correctiveActionAudit.getCorrectiveActionAppliedFlag() == 1) {
            String finalMessage = normalizeMessage(parameters);
            // This uses the same empty-on-trim test as
            // getMessageTemplate(CorrectionMapperParameters). That keeps the "removed" message
            // type paired with the removed-field template, so both must change together.
            boolean dataValueRemoved = StringUtilities.isEmptyOnTrim(correctiveActionAudit.getAdjustedValue());
            addMessage(
                    finalMessage,
                    parameters.getAgencyConnectMessageSeverity(),
                    AgencyConnectStatusMessage.CATEGORY_BUSINESS,
                    dataValueRemoved ? AgencyConnectStatusMessage.Type.CORRECTION_DATA_REMOVED
                            : AgencyConnectStatusMessage.Type.CORRECTION_DATA_ALTERED);
        }
    }

    /**
     * Returns a normalized message given provided properties.
     * <p>
     * The message context and field label values are determined after a lookup for the corresponding TDLT page.
     * 
     * @param parameters
     *            the given parameters with validation result info.
     * @return the normalized message
     */
    protected String normalizeMessage(CorrectionMapperParameters parameters) {
        String messageTemplate = getMessageTemplate(parameters);
        // A fresh Properties object is used for each correction message, as with validations.
        Properties properties = new Properties();
        properties.setProperty(MESSAGE, getCorrectionMessage(parameters));
        properties.setProperty(CONTEXT, getContext(parameters));
        properties.setProperty(FIELD_LABEL, getFieldLabel(parameters));
        // Only correction messages set the previous value token, so validation templates cannot
        // use it.
        properties.setProperty(PREVIOUS_FIELD_VALUE, getPreviousFieldValue(parameters));
        properties.setProperty(FIELD_VALUE, getFieldValue(parameters));
        properties.setProperty(US_STATE, getUSState(parameters));
        // This runs after all standard tokens are set, so subclasses can overwrite them, as in the
        // validation path.
        getCustomProperties(messageTemplate, properties, parameters);
        return applySubstitutions(messageTemplate, properties, parameters);
    }

    /**
     * Creates specialized parameters given the current correction reporting.
     * 
     * @param correctiveActionAudit
     *            the currently known correction audit entry
     * @param transactionCorrectionReport
     *            the current report containing the correction entry.
     * @param agencyConnectMessageSeverity
     *            the ac message severity
     * @param dataCollection
     *            the clone data collection associated to the correction audit parameter
     * 
     * @return the normalized parameters structure
     */
    protected CorrectionMapperParameters createParameters(CorrectiveActionAudit correctiveActionAudit,
            TransactionCorrectionReport transactionCorrectionReport, int agencyConnectMessageSeverity,
            APDataCollection dataCollection) {

        String rosterPath = correctiveActionAudit.getRosterPath();
        Index rosterIndex = Index.NULL;
        // This also uses a plain emptiness test. A whitespace-only roster path is still parsed.
        if (!StringUtilities.isEmpty(rosterPath)) {
            ElementPathExpression rosterElementPath = new ElementPathExpression(rosterPath);
            int[] indices = IndexManager.parseIndicesFromElementPath(rosterElementPath);
            rosterIndex = new Index(rosterElementPath.getExpressionWithOnlyElementHierarchy(), indices);
        }

        return new CorrectionMapperParameters(dataCollection, rosterIndex, agencyConnectMessageSeverity, correctiveActionAudit,
                transactionCorrectionReport);
    }

    /**
     * Returns the localized message template used as the base for all B2B correction messages.
     * <b>(Does not contain any message text.  This is only the template without context information.)</b>
     * 
     * @param parameters
     *            the given parameters with correction result info.
     * 
     * @return the non-null message
     */
    protected String getMessageTemplate(CorrectionMapperParameters parameters) {
        String message;
        /*
         * The current strategy is to use the presence of a state to decide what localized message to use.
         */
        boolean hasUSState = !StringUtilities.isEmptyOnTrim(getUSState(parameters));
        // An adjusted value that is empty or only whitespace means the field was removed. Anything
        // else is reported as a change.
        if (StringUtilities.isEmptyOnTrim(parameters.getCorrectiveActionAudit().getAdjustedValue())) {
            /*
             * Category: field removal.
             */
            if (hasUSState) {
                message = ResourceBundleManager.get().getString(B2B_FIELD_REMOVED_FOR_US_STATE_MSG_TEMPLATE, EMPTY_STRING);
            }
            else {
                message = ResourceBundleManager.get().getString(B2B_FIELD_REMOVED_MSG_TEMPLATE, EMPTY_STRING);
            }
        }
        else {
            /*
             * Category: field change.
             */
            if (hasUSState) {
                message = ResourceBundleManager.get().getString(B2B_FIELD_CHANGED_FOR_US_STATE_MSG_TEMPLATE, EMPTY_STRING);
            }
            else {
                message = ResourceBundleManager.get().getString(B2B_FIELD_CHANGED_MSG_TEMPLATE, EMPTY_STRING);
            }
        }
        return message;
    }

    /**
     * Returns a valid and localized correction context message.<br>
     * 
     * @param parameters
     *            the given parameters with the correction report/audit info
     * 
     * @return the non-null, localized correction message.
     */
    protected String getCorrectionMessage(CorrectionMapperParameters parameters) {
        // The audit's correction text is passed through unchanged.
        return parameters.getCorrectiveActionAudit().getCorrectionMessage();
    }

    /**
     * Gets the related context information for a given correction audit entry, report and parameters.
     * <p>
     * When the relation of the field uses multiplicity then the corresponding context will also provide multiplicity
     * information.
     * 
     * @param parameters
     *            the given parameters with correction audit and report info.
     * @return the non-null message
     */
    protected String getContext(CorrectionMapperParameters parameters) {
        // Unlike validations, corrections find their page through the transaction definition, so
        // the result may be null.
        return getContext(parameters.getPage(parameters.getCorrectiveActionAudit()), parameters);
    }

    /**
     * Gets the field label.
     * 
     * @param parameters
     *            the given parameters with correction audit and report info.
     * 
     * @return the non-null label value
     */
    protected String getFieldLabel(CorrectionMapperParameters parameters) {
        // The label comes from the audit entry, not from a page element. No placeholder is
        // substituted when it is blank.
        return parameters.getCorrectiveActionAudit().getEntityLabel();
    }

    /**
     * Returns a valid and localized previous correction value or a placeholder if empty.
     * 
     * @param parameters
     *            the given parameters with correction audit and report info.
     * 
     * @return the previous field value
     */
    protected String getPreviousFieldValue(CorrectionMapperParameters parameters) {
        String value = parameters.getCorrectiveActionAudit().getPreviousValue();
        // A blank previous value is replaced by the localized empty-or-null text.
        return (StringUtilities.isEmptyOnTrim(value)) ? getLocalizedEmptyOrNullFieldValue() : value;
    }

    /**
     * Returns a valid and localized adjusted correction value or a placeholder if empty.
     * 
     * @param parameters
     *            the given parameters with correction audit and report info.
     * 
     * @return non-null field value (localized)
     */
    protected String getFieldValue(CorrectionMapperParameters parameters) {
        String value = parameters.getCorrectiveActionAudit().getAdjustedValue();
        // A blank adjusted value is replaced by the same placeholder used for removed fields.
        return (StringUtilities.isEmptyOnTrim(value)) ? getLocalizedEmptyOrNullFieldValue() : value;
    }

    /**
     * Gets the localized empty value to use for various message substitutions.
     * 
     * @return the localized empty or null field value strings
     */
    protected String getLocalizedEmptyOrNullFieldValue() {
        // If the bundle has no entry for this key, the literal text "null" is used.
        return ResourceBundleManager.get().getString(B2B_EMPTY_OR_NULL_FIELD_VALUE_MSG_TEMPLATE, NULL_STRING);
    }

    /** The connector message types mapped to the associated AgencyConnect message severities. */
    private static final Map<String, Integer> MESSAGE_STATUS_CONVERSION_MAP = loadPortalConnectorSev2AgencyConnectSev();
}
