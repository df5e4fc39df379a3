package com.quatator.policysummary;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.view.IView;
import com.quatator.domXML.view.ViewKey;
import com.quatator.domXML.view.ViewRepository;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.SelectListElement;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.HtmlTransliterator;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;
import com.quatator.widgets.SpecialFieldHelper;
import com.quatator.widgets.SpecialFieldHelperFactory;
import com.quatator.workitem.model.IWorkItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a utility class intended to assist the rendering of specific smaller
 * elements that make to up to policy
 * summary rendering. This class takes care of recurring details of searching
 * and formatting that occur across
 * many of the policy summary pages. This class should be sub classed and
 * overridden with any functionality that is
 * needed that is highly specialized to most templates. This class provides a
 * more general set of capabilities that
 * can be used by most policy pages.
 * <p>
 * The target policy aggregate must be passed into this class via initialize.
 * That method allows for both input values
 * and your custom implemented sub classes to communicate the appropriate
 * aggregate to this class.
 */
public class PolicySummarizer {

    /**
     * The logger is named after this class's package, not after the class.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(PolicySummarizer.class.getPackage().getName());

    /**
     * Class level constant xpath used to access Insured aggregate(s).
     */
    protected static final ElementPathExpression INSURED_BASE_XPATH =
            new ElementPathExpression("InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='Insured']");

    /**
     * Class level constant xpath used to access Insured name field(s).
     */
    protected static final ElementPathExpression INSURED_NAME_BASE_XPATH = new ElementPathExpression(ElementPathExpression.buildNextElementPath(INSURED_BASE_XPATH.getExpressionWithAllPredicates(), "GeneralPartyInfo.NameInfo"));

    /**
     * Class level constant xpath used to access Insured Agency Id field(s).
     */
    protected static final ElementPathExpression INSURED_AGENCY_ID_XPATH = new ElementPathExpression(ElementPathExpression.buildNextElementPath(INSURED_BASE_XPATH.getExpressionWithAllPredicates(), "ItemIdInfo.AgencyId"));

    /**
     * Class level constant xpath used to access Insured commercial name field(s).
     */
    protected static final ElementPathExpression COMML_INSURED_NAME_BASE_XPATH = new ElementPathExpression(ElementPathExpression.buildNextElementPath(INSURED_NAME_BASE_XPATH.getExpressionWithAllPredicates(), "CommlName.CommercialName"));

    /**
     * Class level constant xpath used to access Insured mailing address field(s).
     */
    protected static final ElementPathExpression INSURED_MAILING_ADDRESS_BASE_XPATH = new ElementPathExpression(ElementPathExpression.buildNextElementPath(INSURED_BASE_XPATH.getExpressionWithAllPredicates(), "GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress']"));

    /**
     * Class level constant xpath used to access Insured street address field(s).
     */
    protected static final ElementPathExpression INSURED_STREET_ADDRESS_BASE_XPATH
            = new ElementPathExpression(ElementPathExpression.buildNextElementPath(INSURED_BASE_XPATH.getExpressionWithAllPredicates(), "GeneralPartyInfo.Addr[AddrTypeCd='StreetAddress']"));

    /**
     * Class level constant xpath used to access Producer aggregate.
     */
    protected static final ElementPathExpression PRODUCER_BASE_XPATH = new ElementPathExpression("Producer");

    /**
     * Class level constant xpath used to access Producer name field(s).
     */
    protected static final ElementPathExpression PRODUCER_NAME_BASE_XPATH = new ElementPathExpression(ElementPathExpression.buildNextElementPath(PRODUCER_BASE_XPATH.getExpressionWithAllPredicates(), "GeneralPartyInfo.NameInfo.CommlName.CommercialName"));

    /**
     * Class level constant xpath used to access Producer Address field(s).
     */
    protected static final ElementPathExpression PRODUCER_ADDRESS_BASE_XPATH = new ElementPathExpression(ElementPathExpression.buildNextElementPath(PRODUCER_BASE_XPATH.getExpressionWithAllPredicates(), "GeneralPartyInfo.Addr"));

    /**
     * Class level constant xpath used to access Producer Agency Id field(s).
     */
    protected static final ElementPathExpression PRODUCER_AGENCY_ID_BASE_XPATH = new ElementPathExpression(ElementPathExpression.buildNextElementPath(PRODUCER_BASE_XPATH.getExpressionWithAllPredicates(), "ItemIdInfo.AgencyId"));

    /**
     * Class level constant xpath used to access Producer Code field(s).
     */
    protected static final ElementPathExpression PRODUCER_CODE_BASE_XPATH = new ElementPathExpression(ElementPathExpression.buildNextElementPath(PRODUCER_BASE_XPATH.getExpressionWithAllPredicates(), "ProducerInfo.ContractNumber"));

    /**
     * Class level constant xpath used to access Producer Sub Code field(s).
     */
    protected static final ElementPathExpression PRODUCER_SUB_CODE_BASE_XPATH =
            new ElementPathExpression(ElementPathExpression.buildNextElementPath(PRODUCER_BASE_XPATH.getExpressionWithAllPredicates(), "ProducerInfo.ProducerSubCode"));

    /**
     * This static, immutable class is designed to help with the creation of larger
     * data blocks that are
     * created from formatting all elements within a base aggregate. An array of
     * data blocks when used in
     * conjunction with an aggregate-based data node can be used to move over that
     * origin node searching for all
     * sub-aggregates that match what was provided in the array. The aggregate's
     * content is rendered in the order presented by
     * the FormatDataBlock array elements. This is used to solve the common
     * situation in policy summaries where addresses,
     * names, person information, and other small details need to rendered in a
     * formatted and stable order.
     */
    public static final class FormatDataBlock {

        /**
         * Name of the data sub-aggregate within the context of the owning aggregate.
         */
        private final String subAggregateName;

        /**
         * Separator string appended after the value of this entry. A null value
         * closes the current block of text.
         */
        private final String formatInfo;

        /**
         * The ID of an entry in options.xml that can be used to perform transliteration
         * of some stored code to
         * a typically more readable format.
         */
        private final String listId;

        /**
         * Constructor
         *
         * @param subAggregateName Name of data sub-aggregate
         * @param formatInfo       Separator string, or null to close the block
         * @param listId           Mapping to an entry in options.xml
         */
        public FormatDataBlock(String subAggregateName, String formatInfo, String listId) {
            // A null listId means no option lookup for this entry. A null formatInfo marks the
            // entry as the last one in its text block.
            this.subAggregateName = subAggregateName;
            this.formatInfo = formatInfo;
            this.listId = listId;
        }

        /**
         * Getter method for the SubAggregateName property.
         *
         * @return value the SubAggregateName property.
         */
        public String getSubAggregateName() {
            return subAggregateName;
        }

        /**
         * Getter method for FormatInfo property
         *
         * @return value of FormatInfo property
         */
        public String getFormatInfo() {
            return formatInfo;
        }

        /**
         * Getter method for ListId property.
         *
         * @return value of ListId property
         */
        public String getListId() {
            return listId;
        }

    }

    /**
     * The general format and order upon which a standard US format address appears
     * in XML.
     */
    protected static final FormatDataBlock[] STANDARD_ADDRESS_ELEMENTS = {
        new FormatDataBlock("Addr1", " ", null),
        new FormatDataBlock("Addr2", " ", null),
        new FormatDataBlock("City", ", ", null),
        new FormatDataBlock("StateProvCd", " ", null),
        new FormatDataBlock("PostalCode", null, null) };

    /**
     * The general format and order upon which a personal name appears in XML.
     */
    protected static final FormatDataBlock[] PERSONAL_NAME_ELEMENTS = {
        new FormatDataBlock("PersonName.GivenName", " ", null),
        new FormatDataBlock("PersonName.OtherGivenName", " ", null),
        new FormatDataBlock("PersonName.Surname", null, null) };

    /**
     * An APDataCollection object.
     */
    protected APDataCollection apData;

    /**
     * Internally, this supplies the developer with a fixed xpath that can be used
     * throughout the class as an aggregate to which all query base node
     * expressions are made. In simple scenarios, this might be "InsuredInfo" in
     * more complicated scenarios this may be an expression that uses expressions to
     * access the correct collection (i.e.
     * InsuredInfo[InsuredOrPrincipleRoleCd="Insured"].
     */
    protected String policyAggregateName;

    /**
     * This string value is returned from all get calls that uses this variable when
     * a datum is not available.
     */
    protected String defaultReturnValue;

    /**
     * The date format in which any date rendered by this object will be formatted.
     */
    protected DateFormat defaultDisplayDateFormat;

    /**
     * The date format, used without exception, for the retrieval of dates from the XML.
     */
    protected DateFormat defaultXMLStorageDateFormat;

    /**
     * Store a control data instance related to this object.
     */
    protected ControlData controlData;

    /**
     * Store a {@code DataManager} instance related to this object.
     */
    protected DataManager dataManager;

    /**
     * Used by internal methods to convert stored date values in the XML to a
     * date reflecting the format defined by defaultDisplayDateFormat.
     */
    protected APDate workDate = new APDate();

    /**
     * {@code IWorkItem} instance supporting this work item.
     */
    protected IWorkItem workItem;

    /**
     * Will store the PolicyType of the associated DOM as set in the initialize
     * method.
     */
    protected PolicyType policyType;

    /**
     * Creates an uninitialized summarizer; initialize must be called before use.
     */
    public PolicySummarizer() {

    }

    /**
     * Constructor used when a {@code DataManager} instance is most likely
     * available.
     *
     * @param dataManager                 Data manager instance or object that
     *                                    exposes one.
     * @param defaultReturnValue          Value that will be used when specific
     *                                    information is not known.
     * @param defaultDisplayDateFormat    The format in which dates are displayed.
     *                                    If empty, the resource bundle default or
     *                                    "MM-dd-yyyy" is used.
     * @param defaultXMLStorageDateFormat The format in which dates are stored in
     *                                    the XML. If empty, "yyyy-MM-dd" is used.
     * @param policyAggregateName         This is the root or base aggregate for
     *                                    which this policy summarizer will attempt
     *                                    to retrieve its data. Normally this would
     *                                    be something like "PersAutoLineBusiness"
     */
    public PolicySummarizer(DataManager dataManager, String defaultReturnValue,
            String defaultDisplayDateFormat, String defaultXMLStorageDateFormat,
            String policyAggregateName) throws APException {
        // The DataManager overload dereferences dataManager immediately, so it must not be null.
        initialize(dataManager, defaultReturnValue, defaultDisplayDateFormat,
                defaultXMLStorageDateFormat, policyAggregateName);
    }

    /**
     * This method is used to initialize the state of this base class in the context
     * of its data. This method is called by the constructors, but could be used by
     * subclasses who are not ready to append data at instantiation time. Typically,
     * the most important remaining input, an APDataCollection is where the body of
     * this work will originate from.
     *
     * @param dataManager                 Data manager instance or object that
     *                                    exposes one.
     * @param defaultReturnValue          Value that will be used when specific
     *                                    information is not known.
     * @param defaultDisplayDateFormat    The format in which dates are displayed.
     *                                    If empty, the resource bundle default or
     *                                    "MM-dd-yyyy" is used.
     * @param defaultXMLStorageDateFormat The format in which dates are stored in
     *                                    the XML. If empty, "yyyy-MM-dd" is used.
     * @param policyAggregateName         This is the root or base aggregate for
     *                                    which this policy summarizer will attempt
     *                                    to retrieve its data. Normally this would
     *                                    be something like "PersAutoLineBusiness"
     */
    public void initialize(DataManager dataManager, String defaultReturnValue,
            String defaultDisplayDateFormat, String defaultXMLStorageDateFormat, String policyAggregateName)
            throws APException {
        this.dataManager = dataManager;
        // controlData is read from the manager before delegating. getOptionMap passes it to the
        // select list element. dataManager must be non-null here.
        controlData = this.dataManager.getControlData();
        initialize(dataManager.getAPDataCollection(), defaultReturnValue,
                defaultDisplayDateFormat, defaultXMLStorageDateFormat, policyAggregateName);
    }

    /**
     * This method is used to initialize the state of this base class in the context
     * of its data. This method could be used by sub-classes who are not ready to
     * append data at instantiation time. Typically, the most important remaining
     * input, an APDataCollection is where the body of this work will originate from.
     *
     * @param dataCollection              An APDataCollection instance.
     * @param defaultReturnValue          Value that will be used when specific
     *                                    information is not known.
     * @param defaultDisplayDateFormat    The format in which dates are displayed.
     *                                    If empty, the resource bundle default or
     *                                    "MM-dd-yyyy" is used.
     * @param defaultXMLStorageDateFormat The format in which dates are stored in
     *                                    the XML. If empty, "yyyy-MM-dd" is used.
     * @param policyAggregateName         This is the root or base aggregate for
     *                                    which this policy summarizer will attempt
     *                                    to retrieve its data. Normally this would
     *                                    be something like "PersAutoLineBusiness".
     *                                    If null, it is derived from the policy type.
     */
    public void initialize(APDataCollection dataCollection, String defaultReturnValue,
            String defaultDisplayDateFormat, String defaultXMLStorageDateFormat,
            String policyAggregateName) throws APException {
        // This overload sets neither dataManager nor controlData. Those two fields are set only by
        // the DataManager overload, which fills them before delegating here.
        apData = dataCollection;
        this.defaultReturnValue = defaultReturnValue;
        // PolicyType is built from apData, so apData must be assigned first.
        policyType = new PolicyType(apData);
        // An explicit aggregate name always wins, and the policy type is then neither checked nor
        // used for the path.
        if (policyAggregateName != null) {
            this.policyAggregateName = policyAggregateName;
        } else {
            // The policy type is checked only when no aggregate name was given. A result of 0
            // means the aggregate path cannot be derived, so initialization stops with an
            // exception.
            if (policyType.getPolicyType() == PolicyType.UNKNOWN) {
                throw new APException("The policy type could not be determined by the system.");
            }
            this.policyAggregateName = policyType.getPolicyAggregateElementPath();
        }

        // The display format falls back in order: the argument, then the resource bundle default,
        // then "MM-dd-yyyy". Both the null and the empty cases fall through.
        String realizedDisplayDateFormat = defaultDisplayDateFormat;
        if (StringUtilities.isEmpty(realizedDisplayDateFormat)) {
            // The empty or null argument is passed on as given. Any non-empty result from the
            // bundle is used as is.
            realizedDisplayDateFormat = ResourceBundleManager.get().getDefaultDateDisplayFormat(defaultDisplayDateFormat);
            if (StringUtilities.isEmpty(realizedDisplayDateFormat)) {
                realizedDisplayDateFormat = "MM-dd-yyyy";
            }
        }
        // The storage format falls back only to "yyyy-MM-dd". It has no resource bundle step.
        String realizedXMLStorageDateFormat = defaultXMLStorageDateFormat;
        if (StringUtilities.isEmpty(realizedXMLStorageDateFormat)) {
            realizedXMLStorageDateFormat = "yyyy-MM-dd";
        }

        // Both formats are built once at initialization. Every date read afterwards uses them, so
        // they must be set before any date getter is called.
        this.defaultDisplayDateFormat = APDate.createDateFormat(realizedDisplayDateFormat, false);
        this.defaultXMLStorageDateFormat = APDate.createDateFormat(realizedXMLStorageDateFormat, false);

    }

    /**
     * Sets the work item.
     *
     * @param workItem the work item.
     */
    public void setWorkItem(IWorkItem workItem) {
        this.workItem = workItem;
    }

    /**
     * Returns the work item.
     *
     * @return the work item.
     */
    public IWorkItem getWorkItem() {
        return workItem;
    }

    /**
     * Returns the work item id.
     *
     * @return the work item id.
     */
    public String getWorkItemId() {
        // The id comes from the data collection, not from the work item set through setWorkItem.
        return Integer.toString(apData.getId());
    }

    /**
     * Obtains the value of a data element at the given path, read from the given
     * view type. The previous view type is restored afterwards.
     *
     * @param fieldXPath   path to the specified data element.
     * @param defaultValue the supplied default will be used as the values returned
     *                     if no data can be located at the specified path.
     * @param viewType     the view type from which this field should be accessed
     * @return the String
     */
    public String getFieldValue(String fieldXPath,
            String defaultValue, int viewType) {
        // changeViewType returns the view type that was active before the switch, and that value
        // is used to restore it.
        int save = apData.changeViewType(viewType);
        String value = apData.getFieldValue(fieldXPath, defaultValue);
        // The restore happens only when the requested view differs from the active one, which
        // avoids a second switch to the same type.
        if (save != viewType) {
            apData.changeViewType(save);
        }
        return value;
    }

    /**
     * Obtains the value of a data element at the given path, read from the given
     * view type. The previous view type is restored afterwards.
     *
     * @param fieldXPath   path to the specified data element.
     * @param defaultValue the supplied default will be used as the values returned
     *                     if no data can be located at the specified path.
     * @param idArray      an array of ids that represent each selection tag. This
     *                     positional array can be "sparsely" represented from the
     *                     original specifier of the aggregate path.
     * @param viewType     the view type from which this field should be accessed
     * @return The data value. Will be defaultValue if the attribute could not be
     *         found.
     */
    public String getFieldValue(String fieldXPath,
            String defaultValue, int[] idArray, int viewType) {
        // This works like the overload without idArray, but passes idArray so that repeated
        // aggregates along the path are selected by position.
        int save = apData.changeViewType(viewType);
        String value = apData.getFieldValue(fieldXPath, idArray, defaultValue);
        if (save != viewType) {
            apData.changeViewType(save);
        }
        return value;
    }

    /**
     * Gets the insured name.
     *
     * @param viewType         the view type from which this field should be accessed
     * @param isCommercialName true to read the commercial name, false to build the
     *                         name from the personal name parts
     * @return the insured name
     */
    public String getInsuredName(int viewType, boolean isCommercialName) {
        // The previous view type is saved and restored around both the commercial and the personal
        // name reads.
        int save = apData.changeViewType(viewType);
        String insuredName;
        if (isCommercialName) {
            // The commercial name is a single field read with no id array. A missing field gives
            // defaultReturnValue.
            insuredName = apData.getFieldValue(COMML_INSURED_NAME_BASE_XPATH.getExpressionWithAllPredicates(), null, defaultReturnValue);
        } else {
            // The personal name is built from PERSONAL_NAME_ELEMENTS. Because only Surname closes
            // the block, all present parts form one string; for example, GivenName "G" and Surname
            // "S" give "G S". If none of the parts exist, no block is built.
            String[] name = buildDataBlock(INSURED_NAME_BASE_XPATH.getExpressionWithAllPredicates(),
                    null, PERSONAL_NAME_ELEMENTS);
            // The blocks are joined into one string. Unlike the commercial branch, this path does
            // not fall back to defaultReturnValue.
            insuredName = ArrayHelper.stringArrayAsString(name);
        }
        apData.changeViewType(save);
        return insuredName;
    }

    /**
     * Gets the insured mailing address.
     *
     * @param viewType the view type from which this field should be accessed
     * @return the insured mailing address
     */
    public String[] getInsuredMailingAddress(int viewType) {
        // The address is read under the requested view type, which is then restored. The result
        // may be an empty array when no address fields exist.
        int save = apData.changeViewType(viewType);
        String[] address = getStandardAddressBlock(
                INSURED_MAILING_ADDRESS_BASE_XPATH.getExpressionWithAllPredicates(),
                null);
        apData.changeViewType(save);
        return address;
    }

    /**
     * Gets the insured agency id.
     *
     * @param viewType the view type from which this field should be accessed
     * @return the insured agency id
     */
    public String getInsuredAgencyId(int viewType) {
        return getFieldValue(INSURED_AGENCY_ID_XPATH.getExpressionWithAllPredicates(), defaultReturnValue, viewType);
    }

    /**
     * Gets the producer name.
     *
     * @param viewType the view type from which this field should be accessed
     * @return the producer name
     */
    public String getProducerName(int viewType) {
        return getFieldValue(PRODUCER_NAME_BASE_XPATH.getExpressionWithAllPredicates(), defaultReturnValue, viewType);
    }

    /**
     * Gets the producer address.
     *
     * @param viewType the view type from which this field should be accessed
     * @return the producer address
     */
    public String[] getProducerAddress(int viewType) {
        int save = apData.changeViewType(viewType);
        // The producer address path has no AddrTypeCd predicate, unlike the insured mailing and
        // street address paths.
        String[] address = getStandardAddressBlock(PRODUCER_ADDRESS_BASE_XPATH.getExpressionWithAllPredicates(), null);
        apData.changeViewType(save);
        return address;
    }

    /**
     * Gets the producer agency id.
     *
     * @param viewType the view type from which this field should be accessed
     * @return the producer agency id
     */
    public String getProducerAgencyId(int viewType) {
        return getFieldValue(PRODUCER_AGENCY_ID_BASE_XPATH.getExpressionWithAllPredicates(),
                defaultReturnValue, viewType);
    }

    /**
     * Gets the producer code.
     *
     * @param viewType the view type from which this field should be accessed
     * @return the producer code
     */
    public String getProducerCode(int viewType) {
        return getFieldValue(PRODUCER_CODE_BASE_XPATH.getExpressionWithAllPredicates(), defaultReturnValue, viewType);
    }

    /**
     * Gets the producer sub code.
     *
     * @param viewType the view type from which this field should be accessed
     * @return the producer sub code
     */
    public String getProducerSubCode(int viewType) {
        return getFieldValue(PRODUCER_SUB_CODE_BASE_XPATH.getExpressionWithAllPredicates(), defaultReturnValue, viewType);
    }

    /**
     * Gets the insured street address.
     *
     * @param viewType the view type from which this field should be accessed
     * @return the insured street address
     */
    public String[] getInsuredStreetAddress(int viewType) {
        int save = apData.changeViewType(viewType);
        String[] address = getStandardAddressBlock(
                INSURED_STREET_ADDRESS_BASE_XPATH.getExpressionWithAllPredicates(),
                null);
        apData.changeViewType(save);
        return address;
    }

    /**
     * Accessor method to get this policy's PolicyNumber.
     *
     * @return String representing the policy number value
     */
    public String getPolicyNumber() {
        // This read and the LOB and NAIC reads below use whatever view type is active. They are
        // resolved under policyAggregateName.
        return apData.getFieldValue(policyAggregateName + ".PolicyNumber",
                defaultReturnValue);
    }

    /**
     * Accessor method to get this policy's LOBCd.
     *
     * @return String representing the LOB code value
     */
    public String getLOBCd() {
        return apData.getFieldValue(policyAggregateName + ".LOBCd",
                defaultReturnValue);
    }

    /**
     * Accessor method to get this policy's NAICCd.
     *
     * @return String representing the NAIC code value
     */
    public String getNAICCd() {
        return apData.getFieldValue(policyAggregateName + ".NAICCd",
                defaultReturnValue);
    }

    /**
     * Accessor method to get this policy's TransactionEffectiveDate.
     *
     * @return A properly formatted date
     */
    public String getTransactionEffectiveDate() {
        // The field id is not prefixed with policyAggregateName, so it is resolved exactly as
        // written. The policy term dates below are prefixed.
        return getDisplayDateField("TransactionEffectiveDt");
    }

    /**
     * Accessor method to get this policy's policy effective date.
     *
     * @return A properly formatted date
     */
    public String getPolicyEffectiveDate() {
        // This passes view type 0, the same value the single-argument date getter uses.
        return getPolicyEffectiveDate(APDataCollection.VIEW_CURRENT);
    }

    /**
     * Accessor method to get this policy's policy effective date.
     *
     * @param viewType the view type from which this field should be accessed
     * @return A properly formatted date
     */
    public String getPolicyEffectiveDate(int viewType) {
        // The effective date is read under the given view and formatted through the shared date
        // formats.
        return getDisplayDateField((this.policyAggregateName + ".ContractTerm.EffectiveDt"),
                viewType);
    }

    /**
     * Accessor method to get this policy's policy expiration date.
     *
     * @return A properly formatted date
     */
    public String getPolicyExpirationDate() {
        return getPolicyExpirationDate(APDataCollection.VIEW_CURRENT);
    }

    /**
     * Accessor method to get this policy's policy expiration date.
     *
     * @param viewType the view type from which this field should be accessed
     * @return A properly formatted date
     */
    public String getPolicyExpirationDate(int viewType) {
        return getDisplayDateField((this.policyAggregateName + ".ContractTerm.ExpirationDt"),
                viewType);
    }

    /**
     * Accessor method to get this policy's ControllingState; Defaults to default
     * Viewtype.
     *
     * @return String representing the controlling state value
     */
    public String getControllingState() {
        // This passes view type 0, consistent with the other no-argument accessors.
        return getControllingState(APDataCollection.VIEW_CURRENT);
    }

    /**
     * Accessor method to get this policy's ControllingState; with a specific View Type.
     *
     * @param viewType requested view
     * @return String representing the controlling state value
     */
    public String getControllingState(int viewType) {
        return getFieldValue((this.policyAggregateName + ".ControllingStateProvCd"), defaultReturnValue, viewType);
    }

    /**
     * Builds a single array of formatted address information from the specified
     * aggregate path. This format of this address is determined by the
     * statically coded STANDARD_ADDRESS_ELEMENTS array of FormatDataBlock objects.
     * You can easily subclass this or create another private implementation that
     * has a variant of
     * STANDARD_ADDRESS_ELEMENTS as your requirements need.
     *
     * @param addrAggregatePath Writable or readable XPath expression describing the
     *                          address base aggregate.
     * @param idArray           Passed on to buildDataBlock, which does not use it.
     * @return An array of Strings where each string contains a formatted,
     *         non-whitespace elements based on the described
     *         STANDARD_ADDRESS_ELEMENTS format.
     */
    public String[] getStandardAddressBlock(String addrAggregatePath, int[] idArray) {
        // idArray is passed on, but buildDataBlock does not read it. Addresses are located by
        // addrAggregatePath alone.
        return buildDataBlock(addrAggregatePath, idArray, STANDARD_ADDRESS_ELEMENTS);
    }

    /**
     * Generically builds data blocks from a base aggregate path and a
     * formating array of FormatDataBlock objects.
     * <p>
     * For each FormatDataBlock, the named sub-aggregate of the base aggregate is
     * read. If it is not found none of its content is rendered. If the entry has a
     * list id, the value is looked up in the matching option list.
     * <p>
     * Each non null separator string causes the separator to be appended after the
     * value, and the text continues to be filled. When a null formatInfo is
     * encountered, the text composed so far is added to the returned list (if not
     * empty) and the dedicated StringBuilder is reset.
     *
     * @param baseAggregatePath A writable readable aggregate name.
     * @param idArray           Currently not used.
     * @param formatDataBlock   Information about sub-aggregates that need to be
     *                          searched for in the base aggregate path, in the
     *                          order they are rendered.
     * @return A String array that will contain one or more rendered strings of
     *         familiar data blocks.
     */
    public String[] buildDataBlock(String baseAggregatePath, int[] idArray,
            FormatDataBlock[] formatDataBlock) {

        List<String> returnList = new LinkedList<>();
        StringBuilder buf = new StringBuilder();

        // Each entry is processed in array order. A missing value skips both the value and its
        // separator, so absent fields leave no doubled spaces. For example, Addr1 "1 Main St", no
        // Addr2, City "Springfield", StateProvCd "IL" and PostalCode "62701" give the single
        // string "1 Main St Springfield, IL 62701".
        for (int ix = 0; ix < formatDataBlock.length; ix++) {
            // The sub-aggregate name may itself be a dotted path, such as "PersonName.GivenName".
            // It is joined to the base path, which keeps its predicates.
            String fullAggregatePath = ElementPathExpression.buildNextElementPath(baseAggregatePath, formatDataBlock[ix].subAggregateName);
            // The value is read with whatever view type apData currently has. The public address
            // and name getters switch the view before calling this method, and switch it back
            // afterwards.
            String value = apData.getFieldValue(fullAggregatePath, null);
            if (null != value) {
                // The lookup runs only for entries with a list id and only when a value exists. A
                // code that is not in the option map is rendered as stored, not replaced.
                if (null != formatDataBlock[ix].listId) {
                    Map<String, String> lookupMap = getOptionMap(formatDataBlock[ix].listId, fullAggregatePath);
                    String lookupValue = lookupMap.get(value);
                    if (null != lookupValue) {
                        value = lookupValue;
                    }
                }
                buf.append(value);
                if (null != formatDataBlock[ix].formatInfo) {
                    buf.append(formatDataBlock[ix].formatInfo);
                }
            }
            // This check runs whether or not a value was found. A closing entry whose field is
            // missing still flushes the text gathered so far. In that case the last separator
            // stays in the text: without PostalCode the example above becomes "1 Main St
            // Springfield, IL ".
            if (null == formatDataBlock[ix].formatInfo) {
                // An empty buffer is never added, so a block whose fields are all missing adds no
                // entry instead of adding an empty string.
                if (0 < buf.length()) {
                    returnList.add(buf.toString());
                }
                // The buffer is cleared after every closing entry, so text never carries over from
                // one block into the next.
                buf.delete(0, buf.length());
            }
        }

        // This catches text left over when the last entry has a non-null separator. Without it, an
        // array that does not end in a closing entry would drop its final block.
        if (0 < buf.length()) {
            returnList.add(buf.toString());
        }

        // The list is copied into an array of the same length and order as the blocks that were
        // added.
        return ArrayHelper.copyToArray(returnList, String.class);
    }

    /**
     * Retrieves a date from a given fieldId and returns a formatted String with the
     * format that matches the defaultDisplayDateFormat.
     *
     * @param fieldId a writable and readable field id in the current APData that
     *                represents a date field.
     * @return A formatted date.
     */
    public String getDisplayDateField(String fieldId) {
        return getDisplayDateField(fieldId, APDataCollection.VIEW_CURRENT);
    }

    /**
     * Retrieves a date from a given fieldId and returns a formatted String with the
     * format that matches the defaultDisplayDateFormat.
     *
     * @param fieldId  a writable and readable field id in the current APData that
     *                 represents a date field.
     * @param viewType the view type from which this field should be accessed
     * @return A formatted date.
     */
    public String getDisplayDateField(String fieldId, int viewType) {
        String rawDate = getFieldValue(fieldId, null, viewType);
        // A missing date returns defaultReturnValue without attempting a parse.
        if (null == rawDate) {
            return defaultReturnValue;
        }
        try {
            // workDate is a single instance shared by every call on this object. Each call parses
            // into it and formats from it, so calls on one summarizer must not overlap.
            workDate.set(rawDate, defaultXMLStorageDateFormat);
            // With the default formats, a stored "2020-03-15" is displayed as "03-15-2020".
            return workDate.getStringDate(defaultDisplayDateFormat);
        } catch (ParseException pe) {
            // an unparsable date falls back to the default value
        }
        // This is reached only when the stored text does not match defaultXMLStorageDateFormat.
        return defaultReturnValue;
    }

    /**
     * Gets the option list and returns a lookup map.
     *
     * @param keys        List of Keys used to look up the section in the options.xml.
     * @param baseElement The element whose linkage (combo box) is used to get the
     *                    control data
     * @return A Map of option entries used to transliterate escape values.
     */
    protected Map<String, OptionEntry> getOptionMap(List<OptionList.Key> keys, BaseElement baseElement) {
        // This overload does not use listId or controlData. The option list is resolved from the
        // keys and the given element.
        OptionList list = OptionsMap.getOptionsList(keys, baseElement);
        return list.getLookupMap();
    }

    /**
     * Gets the option map for a list id. Typically this list ID corresponds to a id
     * tag the options.XML.
     *
     * @param listId      List ID maintain the options.xml.
     * @param elementPath the element's id and path
     * @return a map of option entries used to transliterate escape value.
     */
    protected Map<String, String> getOptionMap(String listId, String elementPath) {
        // The element's id and name are both set to the field path, so the option lookup sees the
        // same element context that a data entry page would.
        SelectListElement sle = new SelectListElement();
        sle.setControlData(controlData);
        sle.setId(elementPath);
        sle.setElementName(elementPath);
        sle.setOptionListReferenceTag(listId);
        sle.setControlData(controlData);
        // The map is keyed by the stored code and maps each code to its display text.
        // buildDataBlock keeps the raw value for keys that are not in the map.
        return OptionsMap.getLookupMap(listId, sle);
    }

    /**
     * Returns true if the passed in field ID represents a special field.
     *
     * @param id The field ID.
     * @return true if special field, otherwise false.
     */
    protected boolean isSpecialField(String id) {
        // Whether an id is special depends on the name of the current data collection as well as
        // the id.
        return SpecialFieldHelper.isSpecialField(id, apData.getName());
    }

    /**
     * Returns the special field value.
     *
     * @param baseElement            Base element corresponding to the field in the data
     *                               entry page.
     * @param defaultValueIfNotThere Default value returned when no value is set or no
     *                               special field helper is configured.
     *
     * @return the field value.
     */
    protected String getSpecialFieldValue(BaseElement baseElement, String defaultValueIfNotThere) {
        // The helper is looked up by the element id, with the dataManager kept from
        // initialization. If this summarizer was initialized from an APDataCollection only,
        // dataManager keeps whatever value it had before.
        SpecialFieldHelper spfh = SpecialFieldHelperFactory.create(baseElement.getId(), dataManager, null);
        // With no configured helper the field cannot be read, so a warning is logged and the
        // caller's default is returned.
        if (spfh == null) {
            LOGGER.warning("Policy summary rendering issue: special field with id: '" + baseElement.getId() + "' is not configured correctly to support generic display requirements");
            return defaultValueIfNotThere;
        }
        return spfh.readSpecialFieldValue(baseElement, defaultValueIfNotThere);
    }

    /**
     * Returns the value from the field associated with the BaseElement instance.
     * If the element has a view key with a registered IView, the value is read
     * through that view; otherwise special fields are read through their helper and
     * all other fields directly from the data collection.
     *
     * @param baseElement     the element
     * @param idArray         the id array that indicates the current contextual
     *                        path
     * @param defaultValue    the default value
     * @param viewType        the view type from which this field should be accessed
     *
     * @return The data value. Will be defaultValue if the attribute could not be
     *         found.
     */
    protected String getValueForBaseElement(BaseElement baseElement, int[] idArray,
            String defaultValue, int viewType) {
        // The previous view type is saved here and restored at the end. It is restored on every
        // path that returns normally.
        int save = apData.changeViewType(viewType);
        String returnValue = null;
        String xPath = baseElement.getId();
        IView view = null;
        ViewKey viewKey = baseElement.getViewKey();
        if (viewKey != null) {
            view = ViewRepository.get().getView(viewKey);
        }
        if (view != null) {
            try {
                // A registered view takes precedence over both special-field handling and the
                // direct read. If the view throws APException, the exception is logged at WARNING
                // and the caller gets defaultValue.
                returnValue = view.read(apData, idArray, defaultValue, xPath);
            } catch (APException ex) {
                LOGGER.log(Level.WARNING, ex.getMessage(), ex);
                returnValue = defaultValue;
            }
        } else {
            // This branch is used only when there is no view key or no view is registered for the
            // key. Special fields go through their helper, and every other id is read directly
            // with the given idArray.
            if (isSpecialField(xPath)) {
                returnValue = getSpecialFieldValue(baseElement, defaultValue);
            } else {
                returnValue = apData.getFieldValue(xPath, idArray, defaultValue);
            }
        }
        // The view type is restored unconditionally here, even when it did not change.
        apData.changeViewType(save);
        return returnValue;
    }

    /**
     * HTML-encodes the display value; empty values become an empty string.
     *
     * @param displayValue the value to encode.
     * @return the normalized display value.
     */
    protected String normalizeDisplayValue(String displayValue) {
        // Empty values are returned as an empty string, not encoded. Every other value is
        // HTML-encoded before display.
        if (BaseValidator.checkIsEmpty(displayValue)) {
            return "";
        } else {
            return HtmlTransliterator.encode(displayValue);
        }

    }

    /**
     * Getter method for the Policy type property.
     *
     * @return value of the policy type property.
     */
    public PolicyType getPolicyType() {
        return policyType;
    }

}
