package com.quatator.trandef;

import com.quatator.cache.ICacheableItem;
import com.quatator.connector.ConnectorVersion;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.fieldvalidation.FieldValsConfig;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.FieldSecurityElement;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleName;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.IPageFilter;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.product.Artifact;
import com.quatator.product.EntityType;
import com.quatator.product.Product;
import com.quatator.product.VersionKey;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleAssistant;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.IResourceVersionProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.shared.APException;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.EntityClassParser;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.trandef.validation.BasicPageTracker;
import com.quatator.trandef.validation.IPageTracker;
import com.quatator.trandef.workitemassistant.WorkItemAssistantProvider;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.ReadWriteMap;
import com.quatator.utils.ReadWriteSet;
import com.quatator.utils.text.StringUtilities;
import com.quatator.version.VersionNumber;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.xml.XMLOutputterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Represents transaction information read from the Transaction Definition File.
 */
public final class Transaction implements ITransactionEntity, ICacheableItem, IResourceVersionProvider {

    /**
     * Must stay unchanged for instances stored in serialized caches. Transient collaborators are
     * restored in readObject.
     */
    private static final long serialVersionUID = -5559219778804306443L;

    /**
     * Static fields initialize in textual order, and the static
     * TRANSACTION_TYPES_SUPPORTING_EMPTY_INITIAL_WORK_ITEMS initializer further down logs through
     * LOGGER. LOGGER must therefore stay declared above it.
     */
    private static final Logger LOGGER = LoggingManager.getLogger( Transaction.class.getPackage().getName() );

    private static final String NO_PAGE_FOR_TRANSACTION_ERROR_MESSAGE_TEMPLATE = "No page found with name of '%s' for transaction with key of '%s'";

    /**
     * Root element of the transaction DOM structure.
     */
    private final Element rootElement;
    /**
     * The transaction identifier.
     */
    private final String id;

    private final VersionKey versionKey;
    /***
     * Title of the transaction. This MAY be localized.
     */
    private LocalizedValue title;
    /**
     * Value of the "target" attribute of the transaction. The target provides
     * context necessary for the loading of data from the XML to underlying BOs
     * or other client-side data form representation.
     */
    private String target;

    /** LOB code. The line of business associated with this transaction. */
    private final LOBCode lob;

    /**
     * The mapping ID name.
     */
    private final String mappingId;

    /**
     * The work item assistant id.
     */
    private String workItemAssistantId;

    private transient WorkItemAssistantProvider workItemAssistantProvider;
    /**
     * The menu definition.
     */
    private MenuDefinitionMetaData menuDefinitionMetaData;
    /**
     * List of pages.
     */
    private List<Element> pageList;
    /**
     * Unconditional (i.e. unfiltered) list of page IDs for the transaction.
     * This is used to enforce page ordering during interest level computations.
     */
    private List<String> allPageIds;
    /**
     * Flag (property) to allow empty nodes in the transaction.
     */
    private boolean allowEmptyNodes = false;
    /**
     * Flag indicating whether the ModTran should auto maintain the "id"
     * attributes of repeating nodes.
     */
    private boolean autoMaintainIDAttributes = false;

    /** Transaction type. The possible types of transactions. */
    private final String transactionType;

    /** Transaction SubType. MONO or CPP. */
    private String transactionSubType;

    /** The summary page id. */
    private final String summaryPageId;

    /**
     * Field validation configuration associated with the transaction.
     */
    private final FieldValsConfig fieldValsConfig;

    private transient TransactionDefinitionProvider transactionDefinitionProvider;

    /**
     * The related transaction id. This is a simple transaction Id.
     */
    private final String relatedTransactionId;

    /**
     * The 'hasAvailableUI' attribute.
     */
    private boolean hasAvailableUI = true;

    /**
     * Indicates whether this transaction supports the defaults logic after the
     * underlying data archtiecture is populated.
     */
    private boolean supportsDefaults = false;

    /**
     * Indicates whether this transaction supports the upload data correction
     * support.
     */
    private boolean supportsUploadDataCorrection = false;

    /**
     * A map whose keys are page instance logical IDs and the values are the
     * {@link ResourceEntityKey} instances for the referenced pageLibrary.
     */
    private final Map<String, ResourceEntityKey> pageLibraryLogicalIds;

    private final ConnectorVersion connectorVersion;

    private final ReadWriteSet<String> pagesWithIndexPageElements = new ReadWriteSet<String>();

    private final ResourceBundleName resourceBundleName;

    private final ResourceEntityKey resourceBundleNameKey;

    private static final ResourceBundleEntryKey RB_TITLE_KEY = ResourceBundleEntryKey.create( "@title" );

    /**
     * Property name prefixes (transaction ID, LOB code and "application") in
     * the order in which to look for an appropriate server property value.
     * This is used against AppProperties.getStringProperty(...). As such
     * TRAN.propertyName=xyz wins over LOB.propertyName=xyz wins over
     * application.propertyName=xyz wins over the default. A TDF attribute of
     * the same name on the transaction root element wins over all of them.
     */
    private final List<String> propertyPrefixes = new ArrayList<String>();

    /**
     * Creates the Transaction using the supplied XML Document.
     *
     * @param document
     *            - the parsed XML document to load from
     * @param pageLibraryLogicalIds
     *            - the "logical" page instance ID to {@link ResourceEntityKey}
     *            of the referenced page libraries. Page instance IDs should be
     *            unique within a transaction.
     * @param underlyingResource
     *            the underlying TDF resource
     * @throws APException
     *             - for parsing/processing errors
     */
    Transaction( Document document, Map<String, ResourceEntityKey> pageLibraryLogicalIds,
            Resource underlyingResource ) throws APException {
        this( document, pageLibraryLogicalIds, underlyingResource, null );
    }

    /**
     * Creates the Transaction using the supplied XML Document.
     *
     * @param document
     *            - the parsed XML document to load from
     * @param pageLibraryLogicalIds
     *            - the "logical" page instance ID to {@link ResourceEntityKey}
     *            of the referenced page libraries. Page instance IDs should be
     *            unique within a transaction.
     * @param underlyingResource
     *            the underlying TDF resource
     * @param parentProduct
     *            the product used for artifact versions instead of the related
     *            product, if not null
     * @throws APException
     *             - for parsing/processing errors
     */

    Transaction( Document document, Map<String, ResourceEntityKey> pageLibraryLogicalIds, Resource underlyingResource,
            Product parentProduct ) throws APException {
        this.rootElement = document.getRootElement();
        this.pageLibraryLogicalIds = pageLibraryLogicalIds;
        this.underlyingResource = underlyingResource;
        // Must be built before setWorkItemAssistantProvider runs at the end of this constructor,
        // because that method looks up the work item assistant by the version stored in this map.
        // A transaction with no related or parent product gets an empty map, so every version
        // lookup returns null.
        this.artifactVersionMap = buildArtifactVersionMap( underlyingResource, parentProduct );
        this.id = this.rootElement.getAttributeValue( "id" );
        this.versionKey = new VersionKey( this.id, underlyingResource.getVersionNumber() );
        this.title = new LocalizedValue( this.rootElement.getAttributeValue( "title" ), true );
        this.allMenuEntriesEnabled = AppProperties
                .determineTrueFalseValue(
                        this.rootElement.getAttributeValue( "enableAllMenuEntries",
                                Boolean.FALSE.toString() ), false );
        this.target = this.rootElement.getAttributeValue( "target" );
        // Computed from the raw target, before the normalizeTarget call below rewrites a "dynamic"
        // target to "<lob code>-<normalized version>". Computed after that rewrite, this flag
        // would always be false.
        this.usesDynamicDataModel = usesDynamicDataModel( this.target );
        String lobCodeValue = this.rootElement.getAttributeValue( "lob" );
        this.mappingId = this.rootElement.getAttributeValue( "mappingId" );
        this.classes = EntityClassParser.parse( this.rootElement );

        // Enum.valueOf is case-sensitive and throws IllegalArgumentException for a name that is
        // not a ConnectorVersion constant. An absent attribute falls back to v4.
        this.connectorVersion = Enum.valueOf( ConnectorVersion.class, this.rootElement.getAttributeValue(
                "connectorVersion", ConnectorVersion.v4.name() ) );
        String allApplicationsSupportsIPDTRDynamicContent = AppProperties.getAppProperties().getStringProperty(
                "application.supports_IPDTR_dynamic_content", Boolean.FALSE.toString() );
        // The TDF attribute wins over the application-wide property. Both default to false, and an
        // unparsable value also yields false.
        this.supportsIPDTRDynamicContent = AppProperties.determineTrueFalseValue(
                this.rootElement.getAttributeValue( "supportsIPDTRDynamicContent",
                        allApplicationsSupportsIPDTRDynamicContent ), false );

        // Fields assigned above may still be null until this check passes. From here on, id,
        // target and the lob attribute are known to be present, which normalizeTarget and the key
        // and prefix setup below rely on.
        if ( this.id == null || this.title == null || this.target == null || lobCodeValue == null ) {
            LOGGER.severe( "A required attribute of the element 'transaction' not found" );
            LOGGER.severe( " Attribute 'id' ==> " + this.id );
            LOGGER.severe( " Attribute 'title' ==> " + this.title );
            LOGGER.severe( " Attribute 'target' ==> " + this.target );
            LOGGER.severe( " Attribute 'lob' ==> " + lobCodeValue );
            throw new ResourceException(
                    "Check all required attributes of the element 'transaction' for the transaction ==> " + this.id );
        }

        // Created only after the id is known to be non-null. It carries the classes parsed from
        // the root element at position 0.
        this.key = new CompoundKey( this.getId(), null, true );
        this.key.setClasses( 0, this.classes );

        this.lob = LOBCode.getLOBType( lobCodeValue );
        // The lob attribute is guaranteed non-null by the check above, and normalizeTarget only
        // uses it when the target is "dynamic".
        this.target = normalizeTarget( lobCodeValue, this.target, this.getVersion() );
        // The insertion order of these prefixes is the lookup precedence used by
        // getTranLOBAppStringBasedPropertyValue: transaction id first, then lob code, then
        // "application".
        this.propertyPrefixes.add( this.id );
        this.propertyPrefixes.add( this.lob.getCode() );
        this.propertyPrefixes.add( "application" );
        final String attrAllowEmptyNodes = this.rootElement.getAttributeValue( "allowEmptyNode" );
        // Only a case-insensitive "true" enables empty nodes. Any other value, or no attribute,
        // leaves the default of false.
        if ( attrAllowEmptyNodes != null ) {
            if ( attrAllowEmptyNodes.equalsIgnoreCase( Boolean.TRUE.toString() ) ) {
                this.allowEmptyNodes = true;
            }
        }

        String allApplicationsAutoMaintainIdAttributes = AppProperties.getAppProperties().getStringProperty(
                "autoMaintainIdAttributes", Boolean.FALSE.toString() );
        // The server-wide property here is read without any transaction or lob prefix. The TDF
        // attribute overrides it.
        this.autoMaintainIDAttributes = AppProperties.determineTrueFalseValue( this.rootElement.getAttributeValue(
                "autoMaintainIdAttributes", allApplicationsAutoMaintainIdAttributes ), false );

        this.transactionSubType = this.rootElement.getAttributeValue( "subType" );
        // Any subType other than a case-insensitive "CPP", including an unknown value, is stored
        // as "MONO". Null becomes "MONO" too.
        if ( this.transactionSubType != null ) {
            // Force an upper case value of either CPP or MONO...
            if ( this.transactionSubType.equalsIgnoreCase( "CPP" ) ) {
                this.transactionSubType = "CPP";
            } else {
                this.transactionSubType = "MONO";
            }
        } else {
            // Missing type equals MONO
            this.transactionSubType = "MONO";
        }

        final String rawTransactionType = this.rootElement.getAttributeValue( "type" );
        // Returns null when the upper-cased type has no entry in the transaction type resource
        // bundle for the default locale. That null is rejected just below.
        this.transactionType = resolveTransactionType( rawTransactionType );

        if ( this.transactionType == null ) {
            final StringBuilder errMsg = new StringBuilder();
            errMsg.append( "Invalid transaction type value of: '" );
            errMsg.append( rawTransactionType );
            errMsg.append( "' found on transaction with id: '" );
            errMsg.append( this.id );
            errMsg.append( "'. Verify that resource bundle: " );
            errMsg.append( ILocaleConstants.TRANSACTION_TYPE_BUNDLE.toString() );
            errMsg.append( " is configured properly." );

            throw new ResourceException( errMsg.toString() );
        }

        // Only the ACCOUNT type gets the account work item type; every other resolved type is
        // treated as a regular lob work item.
        if ( "ACCOUNT".equals( this.transactionType ) ) {
            this.workItemType = WorkItemType.ACCOUNT_WORK_ITEM_TYPE;
        } else {
            this.workItemType = WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE;
        }

        final ResourceBundleAssistant rbp = ResourceBundleAssistant.getInstance();
        this.resourceBundleNameKey = rbp.createResourceBundleNameKey( ResourceType.TDF, this.getId() );
        this.resourceBundleName = rbp.register( this.resourceBundleNameKey );

        // setPageList must run before initMenuDefinitionMetaData, the summary page check,
        // buildFieldElementMap and BasicPageTracker.create, because they all read pageList.
        setPageList();
        initMenuDefinitionMetaData();

        this.supportsFastForward = AppProperties.determineTrueFalseValue(
                this.rootElement.getAttributeValue( "supportsFastForward", Boolean.TRUE.toString() ), true );
        this.summaryPageId = this.rootElement.getAttributeValue( "summaryPageId" );
        if ( this.summaryPageId != null ) {
            try {
                // Dynamic is valid and we can assume the Summary page will be
                // on the transaction.
                if ( !this.summaryPageId.equals( "dynamic" ) ) {
                    // Only validates the id. getPage throws IllegalArgumentException when no page
                    // element has this id, and that exception is rewrapped below as a
                    // ResourceException. No TransactionDefinitionProvider is set yet at this
                    // point, so every page counts as in scope regardless of pre-conditions.
                    this.getPage( this.summaryPageId );
                }
            } catch ( final Exception ex ) {
                throw new ResourceException( "Invalid summary page id value of: '" + this.summaryPageId
                        + "' found on transaction with id: '" + this.id + "'", ex );
            }
        } else if ( this.supportsFastForward || ( this.transactionType.equals( "ENDORSEMENT" ) ) ) {
            throw new ResourceException(
                    "Summary page id is required on endorsement transactions or "
                            + "transactions with fast forward feature enabled." );
        }
        this.fieldValsConfig = new FieldValsConfig( this.rootElement );
        final String transactionLevelSupportsDefaultsFlag = this.rootElement
                .getAttributeValue( "supportsDefaults" );
        // For supportsDefaults, supportsUploadDataCorrection and hasAvailableUI the same rule
        // applies: a TDF attribute always wins, and only when it is absent is the application
        // property consulted. That application property defaults to true.
        if ( transactionLevelSupportsDefaultsFlag != null ) {
            // An unparsable attribute value yields false here, while the application property
            // fallback defaults to true.
            this.supportsDefaults = AppProperties.determineTrueFalseValue(
                    transactionLevelSupportsDefaultsFlag, false );
        } else {
            this.supportsDefaults = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                    "supportsDefaults", true );
        }

        final String supportsUploadDataCorrectionFlag = this.rootElement
                .getAttributeValue( "supportsUploadDataCorrection" );
        if ( supportsUploadDataCorrectionFlag != null ) {
            this.supportsUploadDataCorrection = AppProperties.determineTrueFalseValue(
                    supportsUploadDataCorrectionFlag, false );
        } else {
            this.supportsUploadDataCorrection = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                    "supportsUploadDataCorrection", true );
        }

        this.relatedTransactionId = this.rootElement.getAttributeValue( "relatedTransactionId" );

        final String hasAvailableUIFlag = this.rootElement.getAttributeValue( "hasAvailableUI" );
        if ( hasAvailableUIFlag != null ) {
            // Unlike supportsDefaults, an unparsable attribute value here yields true.
            this.hasAvailableUI = AppProperties.determineTrueFalseValue( hasAvailableUIFlag, true );
        } else {
            this.hasAvailableUI = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                    "hasAvailableUI", true );
        }

        // Tokens are looked up with the transaction id and the lob code as property prefixes. Each
        // one is registered on APDataCollection as an element path, not stored on this
        // transaction.
        for ( String encryptionField : AppProperties.getAppProperties().getPropertyAsTokens(
                "encryption_fields", null, false, new String[] { this.id, this.lob.getCode() } ) ) {
            final ElementPathExpression epe = new ElementPathExpression( encryptionField );
            APDataCollection.registerEncryptionField( epe );
        }
        // Must follow setPageList, since it walks pageList. Field elements are registered page by
        // page in TDF order, so the first occurrence of a key wins.
        buildFieldElementMap();
        setWorkItemAssistantProvider();
        // Runs last so the tracker is handed a fully built transaction. readObject repeats this
        // step because the tracker is transient.
        this.pageTracker = BasicPageTracker.create( this );
    }

    /**
     * If true indicates that during Book or Rate/Bind/Issue that the ModTran
     * will attempt to maintain the "id" attributes of repeating nodes.
     *
     * @return boolean
     */
    public boolean shouldAutoMaintainIDAttributes() {
        return this.autoMaintainIDAttributes;
    }

    private static boolean usesDynamicDataModel( String target ) {
        return "dynamic".equals( target );
    }

    /** @see #usesDynamicDataModel() */
    private final boolean usesDynamicDataModel;

    private final Resource underlyingResource;

    private static String normalizeTarget( String lobCode, String target, VersionNumber version ) {
        if ( !usesDynamicDataModel( target ) ) {
            return target;
        }

        final StringBuilder normalizedTarget = new StringBuilder( LOBCode.getLOBType( lobCode ).getCode() );
        normalizedTarget.append( '-' );
        normalizedTarget.append( version.normalize() );
        return normalizedTarget.toString();
    }

    /**
     * Resolves the work item assistant provider configured through the
     * "workItemAssistantId" attribute of the transaction.
     */
    public void setWorkItemAssistantProvider() {

        // After deserialization the id already holds the persisted value, so the root element
        // attribute is read only the first time.
        if ( this.workItemAssistantId == null ) {
            this.workItemAssistantId = this.rootElement.getAttributeValue( "workItemAssistantId" );
        }

        if ( this.workItemAssistantId != null ) {
            try {
                final IResourceProvider resourceProvider = ResourceProvider
                        .getResourceProvider( ResourceType.WORK_ITEM_ASSISTANT );
                // Returning early leaves any provider already assigned untouched. The same happens
                // when no compiled entity matches the key below.
                if ( resourceProvider == null ) {
                    return;
                }
                final Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> resourceMap = resourceProvider
                        .getCompiledResourceEntities();
                if ( resourceMap == null ) {
                    return;
                }

                // The key is the assistant id plus the version recorded for it in
                // artifactVersionMap. A null version only matches an entry keyed with a null
                // version.
                final ResourceEntityKey mappingKey = ResourceEntityKey.create( new Comparable<?>[] {
                        this.workItemAssistantId,
                        getVersionForResource( this.workItemAssistantId ),
                } );

                final XMLCompiledResourceEntity compiledEntity = (XMLCompiledResourceEntity) resourceMap
                        .get( mappingKey );
                if ( compiledEntity != null ) {
                    this.workItemAssistantProvider = WorkItemAssistantProvider
                            .creatWorkItemAssistantProvider( this.workItemAssistantId );
                    this.workItemAssistantProvider.init( this, compiledEntity );
                }
            } catch ( final APException e ) {
                // An APException is rethrown unchecked because this method is also called from the
                // constructor and readObject, which declare other exception types.
                throw new IllegalArgumentException( "Unable to read workitemassistant for "
                        + "transaction with id: '" + this.id + "'", e );
            }

        } else {
            // Clears any provider left over from an earlier call.
            this.workItemAssistantProvider = null;
        }
    }

    /**
     * Accesses the workItemAssistantProvider object.
     *
     * @return - the reference to the workItemAssistantProvider
     */
    public WorkItemAssistantProvider getWorkItemAssistantProvider() {
        return this.workItemAssistantProvider;
    }

    private final Map<String, String> savedAttributeNameRepository = new HashMap<String, String>( 7 );

    private final Map<String, String> actionCodeAttributeNameRepository = new HashMap<String, String>( 7 );

    /**
     * Gets the XML attribute name whose value is interpreted by the server as
     * being something entered by the user (as opposed to config or calc'd by
     * the server). This is consumed during book/rate and download/import.
     *
     * @param pageId
     *            the page we are on
     *
     * @return attribute name
     */
    public String getSavedAttributeName( String pageId ) {
        String savedAttributeName = this.savedAttributeNameRepository.get( pageId );

        // Pages that do not share a roster source use the plain attribute name.
        if ( savedAttributeName == null ) {
            // not multi-instance
            savedAttributeName = "saved";
        }

        return savedAttributeName;
    }

    /**
     * Gets the action code attribute name for the given page. This value is
     * used to determine the user's intent on the page, i.e. is their any
     * entry/change or has the page been deleted (though delete only comes into
     * play with multi-instance pages). This is consumed during book/rate and
     * download/import.
     *
     * @param pageId
     *            the page we are on
     *
     * @return attribute name
     */
    public String getActionCodeAttributeName( String pageId ) {
        String actionCodeAttributeName = this.actionCodeAttributeNameRepository.get( pageId );

        if ( actionCodeAttributeName == null ) {
            // not multi-instance
            actionCodeAttributeName = "action_code";
        }

        return actionCodeAttributeName;
    }

    /**
     * Fills the local list of page objects.
     */
    private void setPageList() {
        // pageList receives every child of the root element, not only "page" elements. Positions
        // in pageList therefore count non-page children too, and determineNextPageMetaData and
        // createPage depend on that.
        this.pageList = new ArrayList<Element>();

        final List<Element> children = this.rootElement.getChildren();
        final Map<String, RosterSourceTracker> rosterSourceTrackerMap = new HashMap<String, Transaction.RosterSourceTracker>();
        loadPages( children, rosterSourceTrackerMap );

        // Now look for multi-instance pages, by observing roster pages having
        // the same source.
        final Iterator<Entry<String, RosterSourceTracker>> rosterSourceTrackerMapIterator = rosterSourceTrackerMap
                .entrySet().iterator();
        while ( rosterSourceTrackerMapIterator.hasNext() ) {
            final Entry<String, RosterSourceTracker> entry = rosterSourceTrackerMapIterator.next();
            final RosterSourceTracker rosterSourceTracker = entry.getValue();
            // Pages sharing one "source" attribute are multi-instance. Each such page gets its own
            // attribute names so their saved and action code markers do not collide. For example,
            // pages "A" and "B" with the same source get "saved_A"/"action_code_A" and
            // "saved_B"/"action_code_B". A page whose source is unique keeps the plain names.
            if ( rosterSourceTracker.rosterSourceCount > 1 ) {
                // We suddenly have multi-instance pages
                for ( final Iterator<String> pageIdIterator = rosterSourceTracker.pageIds.iterator(); pageIdIterator
                        .hasNext(); ) {
                    final String pageId = pageIdIterator.next();
                    final String savedAttributeName = "saved_" + pageId;
                    this.savedAttributeNameRepository.put( pageId, savedAttributeName );

                    final String actionCodeAttributeName = "action_code_" + pageId;
                    this.actionCodeAttributeNameRepository.put( pageId, actionCodeAttributeName );
                }
            }
        }

        // Collect the unfiltered page ids.
        this.allPageIds = new ArrayList<String>( this.pageList.size() );
        for ( final Iterator<Element> iter = this.pageList.iterator(); iter.hasNext(); ) {
            final Element pageMetaData = iter.next();
            if ( pageMetaData.getName().equals( "page" ) ) {
                final String pageId = pageMetaData.getAttributeValue( "id" );
                this.allPageIds.add( pageId );
                // Pages where the transaction is validated on display
                if ( AppProperties.determineTrueFalseValue(
                        pageMetaData.getAttributeValue( "validateTransactionOnDisplay" ), false ) ) {
                    // pagesWhereTVRIsRun is filled here during construction. Its field initializer
                    // has already run at this point, even though the field is declared near the
                    // end of the class, because instance initializers run before the constructor
                    // body.
                    this.pagesWhereTVRIsRun.add( pageId );
                }
            }
        }
    }

    private void loadPages( List<Element> pages, Map<String, RosterSourceTracker> rosterSourceTrackerMap ) {
        // First add all the pages, saving roster info so we can detect
        // multi-instance...
        for ( final Iterator<Element> iter = pages.iterator(); iter.hasNext(); ) {
            Element pageMetaData = iter.next();

            final String rosterSource = pageMetaData.getAttributeValue( "source" );
            if ( rosterSource != null ) {
                final String pageId = pageMetaData.getAttributeValue( "id" );
                RosterSourceTracker rosterSourceTracker = rosterSourceTrackerMap.get( rosterSource );
                if ( rosterSourceTracker == null ) {
                    rosterSourceTracker = new RosterSourceTracker();
                    rosterSourceTrackerMap.put( rosterSource, rosterSourceTracker );
                }
                // The count is per page element, so two pages with the same source count as 2 even
                // if they share an id. pageIds is a set and stores that id once.
                rosterSourceTracker.rosterSourceCount++;
                rosterSourceTracker.pageIds.add( pageId );
            }
            this.pageList.add( pageMetaData );
        }
    }

    /**
     * Scratch tally used only while setPageList runs; it counts the page elements that use one
     * roster source and records their ids.
     */
    private static final class RosterSourceTracker {

        private int rosterSourceCount = 0;

        private final Set<String> pageIds = new HashSet<String>();
    }

    /**
     * Transaction fields' static metadata.
     */
    public static class FieldElement implements Serializable {

        private static final long serialVersionUID = -2126239484146612217L;

        /** Related field identifiers. */
        private final String fieldId;

        /** Related field uniqueId from the tdf */
        private final String uniqueId;

        /** Related field view identifier. */
        private final String viewId;

        /** A reference to the parent fieldset's unique ID. */
        private final String parentFieldsetUniqueId;

        /** Related field element. */
        private final Element tdfFieldElement;

        /** is it a roster? */
        private final boolean isRoster;

        /**
         * Creates the FieldElement for the related field element.
         *
         * @param tdfFieldElement
         *            the field element
         * @param parentFieldsetUniqueId
         *            the unique ID of the parent field set (or null if it does not
         *            have one).
         * @param isRoster
         *            whether this is a roster (add/edit) page
         */
        public FieldElement( Element tdfFieldElement, String parentFieldsetUniqueId, boolean isRoster ) {
            this.tdfFieldElement = tdfFieldElement;
            this.parentFieldsetUniqueId = parentFieldsetUniqueId;
            this.fieldId = this.tdfFieldElement.getAttributeValue( "id" );
            this.uniqueId = this.tdfFieldElement.getAttributeValue( "uniqueId" );
            this.viewId = this.tdfFieldElement.getAttributeValue( "viewId" );
            this.isRoster = isRoster;
        }

        /**
         * Gets the field identifier.
         *
         * @return the field identifier
         */
        public String getFieldId() {
            return this.fieldId;
        }

        /**
         * Gets the uniqueId identifier.
         *
         * @return the field identifier
         */
        public String getUniqueId() {
            return this.uniqueId;
        }

        /**
         * Gets the field view identifier.
         *
         * @return the field view identifier
         */
        public String getViewId() {
            return this.viewId;
        }

        /**
         * Gets the related TDF field element for this field.
         *
         * @return the related TDF field element
         */
        public Element getTdfFieldElement() {
            return this.tdfFieldElement;
        }

        /**
         * Returns a unique key for this field element.
         * 
         * @return a key for this field, taking into account that there can be
         *         duplicate legacy ids.
         * @see #getKey(Element)
         */
        public String getKey() {
            return this.uniqueId != null ? this.uniqueId : this.fieldId;
        }

        /**
         * Returns an unique key for the provided field element.
         *
         * @param tdfFieldElement
         *            the related field element
         * @return an unique key for the provided field element.
         * @see #getKey()
         */
        public static String getKey( Element tdfFieldElement ) {
            final String uniqueId = tdfFieldElement.getAttributeValue( "uniqueId" );
            if ( uniqueId != null ) {
                return uniqueId;
            } else {
                return tdfFieldElement.getAttributeValue( "id" );
            }
        }

        /**
         * Returns the unique id of the parent field set. This will return null if
         * the parent field set does not have a defined uniqueId.
         *
         * @return a reference the parent field set object or null if the parent
         *         does not have an uniqueId.
         */
        public String getParentFieldsetUniqueId() {
            return this.parentFieldsetUniqueId;
        }

        /**
         * Indicates whether this field is registered in a roster (add/edit) page.
         * 
         * @return <code>true</code> if it is; <code>false</code> otherwise.
         */
        public boolean isRoster() {
            return this.isRoster;
        }
    }

    /**
     * Map that associates the field/fieldset id with the Element
     */
    private final ReadWriteMap<String, FieldElement> fieldElements = new ReadWriteMap<String, FieldElement>();

    private final ReadWriteMap<String, Integer> uniqueIdCount = new ReadWriteMap<String, Integer>();

    /**
     * Indicates whether the transaction is configured to support fast forward.
     */
    private boolean supportsFastForward = true;

    /**
     * Builds the fieldElement map from the transaction definition xml
     * structure.
     */
    private void buildFieldElementMap() {

        // Start with transaction real fields.
        for ( int ix = 0; ix < this.pageList.size(); ix++ ) {
            Element pageMetaData = this.pageList.get( ix );
            synchronizeWithPageMetaData( pageMetaData );
        }
        // The write lock makes the scan and the removals one step for readers of getNonUniqueIds.
        // The removal set is collected first so the map is not modified while it is being
        // iterated.
        this.uniqueIdCount.getWriteLock().lock();
        try {
            // Remove all-unique ids from the internal tally.
            final Set<String> trulyUniqueIds = new HashSet<String>();
            for ( Entry<String, Integer> uniqueIdEntry : this.uniqueIdCount.entrySet() ) {
                // After all pages are registered, keys seen once are dropped. Only keys that occur
                // two or more times remain. For example, key "X" registered on three pages keeps a
                // count of 3, while a key registered once disappears.
                if ( uniqueIdEntry.getValue().intValue() < 2 ) {
                    trulyUniqueIds.add( uniqueIdEntry.getKey() );
                }
            }
            for ( String trulyUniqueId : trulyUniqueIds ) {
                this.uniqueIdCount.remove( trulyUniqueId );
            }
        } finally {
            this.uniqueIdCount.getWriteLock().unlock();
        }
    }

    /**
     * Registers the index page elements and the fields of the questionnaire
     * and fieldset page elements of the given page.
     *
     * @param pageMetaData
     *            the page element of the TDF
     */
    public void synchronizeWithPageMetaData( Element pageMetaData ) {

        final String pageType = pageMetaData.getAttributeValue( "type" );
        boolean isRoster = Page.isRoster( pageType );
        // Step through each fieldset element
        List<Element> fieldSets = pageMetaData.getChildren( "pageElement" );
        for ( Iterator<Element> fieldSetsIterator = fieldSets.iterator(); fieldSetsIterator.hasNext(); ) {
            Element fieldSetElement = fieldSetsIterator.next();
            String type = fieldSetElement.getAttributeValue( "type" );

            if ( BaseValidator.checkIsEmpty( type ) ) {
                continue;
            }

            if ( type.equals( "index" ) ) {
                String idValue = pageMetaData.getAttributeValue( "id" );
                if ( !this.pagesWithIndexPageElements.contains( idValue ) ) {
                    this.pagesWithIndexPageElements.add( idValue );
                }
            }

            else if ( type.equals( "questionnaire" ) || type.equals( "fieldset" ) ) {
                synchronizeWithFieldSetMetaData( fieldSetElement, isRoster );
            }
        }
    }

    public void synchronizeWithFieldSetMetaData( Element fieldSetMetaData, boolean isRoster ) {
        // Get the fieldset id attribute value.
        String fieldSetUniqueId = fieldSetMetaData.getAttributeValue( "id" );
        // The fieldset identifier recorded on each field falls back to the legend, and stays null
        // when neither the id nor the legend attribute is present.
        if ( fieldSetUniqueId == null ) {
            // Fall back to the value of the legend attribute.
            fieldSetUniqueId = fieldSetMetaData.getAttributeValue( "legend" );
        }
        // Get all fieldElements in the fieldset and step through each fieldElement creating new FieldElement s
        List<Element> tdfFieldElements = fieldSetMetaData.getChildren( "fieldElement" );
        for ( Iterator<Element> fieldsIterator = tdfFieldElements.iterator(); fieldsIterator.hasNext(); ) {
            Element tdfFieldElement = fieldsIterator.next();
            String fieldId = tdfFieldElement.getAttributeValue( "id" );

            // A field without a non-empty "id" is skipped even when it has a uniqueId.
            if ( BaseValidator.checkIsEmpty( fieldId ) ) {
                continue;
            }
            String fieldKey = FieldElement.getKey( tdfFieldElement );
            // The first field element registered for a key is kept, with its parent fieldset id
            // and roster flag. Later duplicates only raise the count. Encryption at rest is
            // likewise registered only for the first occurrence, by its field id.
            if ( this.fieldElements.get( fieldKey ) == null ) {
                final FieldElement fieldElement = new FieldElement( tdfFieldElement, fieldSetUniqueId, isRoster );
                this.fieldElements.put( fieldKey, fieldElement );
                // Pruning of single counts happens only in buildFieldElementMap during
                // construction. A key first added by a later call to this method stays in
                // uniqueIdCount with a count of 1.
                this.uniqueIdCount.put( fieldKey, 1 );
                if ( FieldSecurityElement.parseEncryptedAtRest(
                        tdfFieldElement.getChild( "fieldSecurity" ) ) ) {
                    APDataCollection.registerEncryptionField(
                            new ElementPathExpression( fieldElement.getFieldId() ) );
                }

            } else {
                this.uniqueIdCount.put( fieldKey, this.uniqueIdCount.get( fieldKey ) + 1 );
            }
        }
    }

    /**
     * Gets the fieldElement.
     *
     * @param key
     *            the field/fieldset ID
     * @return the fieldElement of this field
     */
    public FieldElement getFieldElement( String key ) {
        return this.fieldElements.get( key );
    }

    /**
     * Gets the fieldElement by fieldId.
     *
     * @param fieldId
     *            the field id
     * @return the fieldElement for the provided fieldId
     */
    public FieldElement getFieldElementById( String fieldId ) {
        // A linear scan over every registered field. When several keys share one field id, any of
        // the matching elements may be returned. fieldId must not be null.
        for ( Entry<String, FieldElement> entry : this.fieldElements.entrySet() ) {
            final FieldElement fieldElement = entry.getValue();
            if ( fieldId.equals( fieldElement.getFieldId() ) ) {
                return fieldElement;
            }
        }
        return null;
    }

    /**
     * Builds the unfiltered menu definition.
     */
    private void initMenuDefinitionMetaData() {
        // A null page set means every page is in scope for the initial menu.
        this.menuDefinitionMetaData = buildMenuDefinitionMetaData( null );
    }

    /**
     * Gets the menu definition, regenerated for the current pre-conditions.
     *
     * @return the menu definition
     */
    public MenuDefinitionMetaData getMenuInformation() {
        return getMenuInformation( true );
    }

    public MenuDefinitionMetaData getMenuInformation( final boolean forceRegenIfPreconditionsInEffect ) {
        // The cached menu is returned only when regeneration is not forced and locales are off.
        // When the provider or the pre-conditions are missing and locales are off, the cached menu
        // is returned as well. Every other case rebuilds the menu and replaces the cached one,
        // which also changes what getFirstPageName reports afterwards.
        if ( !forceRegenIfPreconditionsInEffect && !ResourceBundleAssistant.isLocaleAware() ) {
            return this.menuDefinitionMetaData;
        }

        PreConditions preConditions = PreConditionsStore.getPreConditions();
        if ( ( this.transactionDefinitionProvider == null ) || ( preConditions == null ) ) {
            if ( !ResourceBundleAssistant.isLocaleAware() ) {
                return this.menuDefinitionMetaData;
            }
        }

        final Set<String> allPages = getPageIdSet( preConditions, ANY_PAGE_FILTER );

        this.menuDefinitionMetaData = buildMenuDefinitionMetaData( allPages );

        return this.menuDefinitionMetaData;
    }

    /**
     * Builds the menu definition for the given set of page ids.
     *
     * @param pageSet
     *            the page ids in scope, or null for all pages
     * @return the menu definition
     */
    private MenuDefinitionMetaData buildMenuDefinitionMetaData( final Set<String> pageSet ) {

        final MenuDefinitionMetaData menuDefinitions = new MenuDefinitionMetaData( this );

        menuDefinitions.setMenuTitle( getTitle() );

        final List<Element> children = this.rootElement.getChildren();
        int totalMenuLinesCounter = 0;
        for ( int ix = 0; ix < children.size(); ix++ ) {
            Element pageMetaData = children.get( ix );
            // "description" children produce no menu lines. The running line count returned by
            // addMenuLineItem is passed into the next call.
            if ( !pageMetaData.getName().equals( "description" ) ) {
                totalMenuLinesCounter = menuDefinitions.addMenuLineItem( pageMetaData, totalMenuLinesCounter,
                        pageSet );
            }
        }
        return menuDefinitions;
    }

    /**
     * Indicates if ALL menu entries for this TDF are enabled.
     */
    private final boolean allMenuEntriesEnabled;

    /**
     * @return Returns the allMenuEntriesEnabled.
     */
    public boolean allMenuEntriesEnabled() {
        return this.allMenuEntriesEnabled;
    }

    /**
     * Gets the name of the first page available from the menu.
     *
     * @return the name of the first page.
     */
    public String getFirstPageName() {
        return this.menuDefinitionMetaData.getFirstPageName();
    }

    /**
     * Finds the next page in scope after the given position, wrapping to the
     * first page when there is none.
     *
     * @param currentPagePos
     * @return the next page element
     */
    private Element determineNextPageMetaData( int currentPagePos, final Set<String> pageIdSet ) {

        final int pageCount = this.pageList.size();

        int currentPagePosition = currentPagePos;
        // Searches forward from the given position for the next element whose id is in the page
        // set. When none is found, it falls back to the first child in pageList whether or not
        // that child is in scope.
        while ( ++currentPagePosition < pageCount ) {
            final Element pageMetaData = this.pageList.get( currentPagePosition );
            final String pageId = pageMetaData.getAttributeValue( "id" );
            if ( pageIdSet.contains( pageId ) ) {
                return pageMetaData;
            }
        }
        return this.pageList.get( 0 );
    }

    /**
     * Creates the Page object for the given page element.
     *
     * @param pageMetaData
     * @param currentPagePos
     * @return the page
     */
    private Page createPage( Element pageMetaData, int currentPagePos, final Set<String> pageIdSet ) {

        return new Page( pageMetaData, determineNextPageMetaData( currentPagePos, pageIdSet ), this.allowEmptyNodes,
                this );
    }

    /**
     * Creates the Page object for a page name.
     *
     * @param pageName -
     *            the name of the page from the TDF file
     * @return -
     *         the Page object that represents the page
     */
    public Page getPage( String pageName ) {
        return getPage( pageName, false );
    }

    /**
     * Creates the Page object for a page name.
     *
     * @param pageName
     *            -
     *            the name of the page from the TDF file
     * @param verifyPageName
     *            -
     *            flag indicating whether we should verify that this page is a
     *            valid page in this transaction
     *
     * @return -
     *         the Page object that represents the page
     */
    public Page getPage( String pageName, boolean verifyPageName ) {

        Page page = null;
        final int pageCount = this.pageList.size();

        final PreConditions preConditions = PreConditionsStore.getPreConditions();
        final Set<String> pageIdSet = getPageIdSet( preConditions, ANY_PAGE_FILTER );

        if ( verifyPageName ) {
            // Verification checks the filtered, in-scope set. Without it, a page excluded by
            // pre-conditions is still built as long as its id exists in pageList.
            if ( !pageIdSet.contains( pageName ) ) {
                throw new IllegalArgumentException( String.format( NO_PAGE_FOR_TRANSACTION_ERROR_MESSAGE_TEMPLATE,
                        pageName, this.getVersionKey() ) );
            }
        }

        for ( int ix = 0; ix < pageCount; ix++ ) {
            final Element pageMetaData = this.pageList.get( ix );
            final String pageId = pageMetaData.getAttributeValue( "id" );
            // pageName must not be null. Each call builds a new Page object, so callers may modify
            // the returned page freely.
            if ( pageName.equals( pageId ) ) {
                page = createPage( pageMetaData, ix, pageIdSet );
                break;
            }
        }
        // Covers ids that are absent from pageList; the error names the version key so
        // misconfigured versions can be traced.
        if ( page == null ) {
            throw new IllegalArgumentException( String.format( NO_PAGE_FOR_TRANSACTION_ERROR_MESSAGE_TEMPLATE,
                    pageName, this.getVersionKey() ) );
        }
        return page;
    }

    /**
     * Gets the page id's that are in scope for the current pre-conditions based
     * on the supplied page filter.
     *
     * @param preConditions
     * @param pageFilter
     *            a non-null pageFilter.
     * @return a set of page ids.
     */
    private Set<String> getPageIdSet( PreConditions preConditions, IPageFilter pageFilter ) {
        final Set<String> pageSet = new HashSet<String>();
        final int pageCount = this.pageList.size();
        for ( int ix = 0; ix < pageCount; ix++ ) {
            final Element pageMetaData = this.pageList.get( ix );
            if ( pageMetaData.getName().equals( "page" ) ) {
                final String pageId = pageMetaData.getAttributeValue( "id" );
                if ( pageFilter.accept( pageId ) ) {
                    // Filtering by interest level applies only when both pre-conditions and a
                    // provider are present; otherwise every accepted "page" element is in scope.
                    // An interest level of exactly 1 removes the page; any other value keeps it.
                    if ( ( preConditions != null ) && ( this.transactionDefinitionProvider != null ) ) {
                        final CompoundKey pageKey = new CompoundKey( false, this.getKey(), pageId );
                        pageKey.setClasses( 1, EntityClassParser.parse( pageMetaData ) );

                        final int interestLevel = this.transactionDefinitionProvider.interestLevelInPage(
                                pageKey, preConditions );
                        // Skip pages that are NOT of interest.
                        if ( interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE ) {
                            continue;
                        }
                    }
                    pageSet.add( pageId );
                }
            }
        }
        return pageSet;
    }

    /**
     * Creates an array of Page objects based on the TDF file
     * page elements.
     *
     * @return -
     *         an array of all Page objects from this page
     */
    public Page[] getAllPages() {
        return getPages( ANY_PAGE_FILTER );
    }

    /**
     * Gets the page for the roster edit display.
     *
     * @param pageName
     *            the name of the page to return
     *
     * @return the page object for the roster edit display.
     */
    public Page getPageForEditDisplay( String pageName ) {
        // getPage returns a new Page, so adding roster edit buttons here does not affect pages
        // handed to other callers.
        final Page page = getPage( pageName );
        page.initializeForRosterEditDisplay();
        final BasePageElement buttonPageElement = page.createButtonPageElement( "ROSTER_EDIT_BUTTONS" );
        page.addPageContent( buttonPageElement );
        return page;
    }

    /**
     * @return transaction id.
     */
    public String getId() {
        return this.id;
    }

    /**
     * Gets the "target" from the TDF file for the transaction. A "dynamic"
     * target is normalized to the LOB code followed by the normalized version.
     *
     * @return target
     */
    public String getTarget() {
        return this.target;
    }

    /**
     * Gets the lob code.
     *
     * @return the lob code
     */
    public String getLob() {
        return getLobCode().getCode();
    }

    /**
     * Gets the lob code.
     *
     * @return the lob code
     */
    public LOBCode getLobCode() {
        return this.lob;
    }

    /**
     * Gets the mapping id.
     *
     * @return the mapping id
     */
    public String getMappingId() {
        return this.mappingId;
    }

    /**
     * Gets the work item assistant id.
     *
     * @return the work item assistant id
     */
    public String getWorkItemAssistantId() {
        return workItemAssistantId;
    }

    /**
     * Gets the page attribute from the TDF file
     *
     * @param pageName
     *            - the name of the page from the TDF file
     * @param attributeId
     *            -
     *            name of the attribute whose value we want to obtain
     *
     * @return
     *         the attribute value string
     */
    public String getPageMetaInfo( String pageName, String attributeId ) {
        // Go through each page.
        final int pageCount = this.pageList.size();
        // The page is looked up by id, and a null attribute value counts as missing unless the
        // attribute is "subtype". For example, a page that exists but has no "title" attribute
        // still throws when asked for "title", while a missing "subtype" returns null.
        boolean found = false;
        String info = null;
        for ( int ix = 0; ix < pageCount; ix++ ) {
            final Element pageMetaData = this.pageList.get( ix );
            final String pageId = pageMetaData.getAttributeValue( "id" );
            if ( pageName.equals( pageId ) ) {
                info = pageMetaData.getAttributeValue( attributeId );
                // the "subtype" attribute may legitimately be null.
                if ( ( info != null ) || ( "subtype".equals( attributeId ) ) ) {
                    found = true; // we now know the page and attribute are in the TDF
                }
                // Stops at the first element with a matching id, so later duplicates of the same
                // id are never consulted.
                break;
            }
        }

        // If the requested attribute is NOT "subtype" and the info is null
        // then the TDF is misconfigured.
        if ( !found ) {
            throw new IllegalArgumentException(
                    "Missing required configuration for page name: '"
                            + pageName
                            + "' attribute name: '"
                            + attributeId
                            + "'. For page names like 'launchPASRequest' which have no TDF manifestation "
                            + "you will need a class map entry in application properties to map the PAGE_NAME parameter to the Java servlet name." );
        }
        return info;
    }

    /**
     * Gets the "subtype" from the TDF file for the transaction
     *
     * @return subtype
     */
    public String getSubType() {
        return this.transactionSubType;
    }

    /**
     * Gets the "type" from the TDF file for the transaction
     *
     * @return type
     */
    public String getType() {
        return this.transactionType;
    }

    /**
     * Gets the localized transaction type
     *
     * @return localizedTransactionType
     */
    public String getLocalizedType() {
    	// Unlike resolveTransactionType, this lookup uses the bundle manager's current locale
    	// rather than the default locale.
    	return ResourceBundleManager.get().getString(ILocaleConstants.TRANSACTION_TYPE_BUNDLE, getType(), null);
    }

    /**
     * Gets the summary page for the transaction
     *
     * @return summary page id
     */
    public String getSummaryPageId() {
        String myId = this.summaryPageId;
        // Resolve any dynamic IDs.
        final boolean isDynamic = "dynamic".equals( myId );
        // A "dynamic" summary id resolves to the first in-scope page, in TDF order, whose
        // "isSummary" attribute is true. The result is null when no such page is in scope, and it
        // depends on the current pre-conditions.
        if ( isDynamic ) {
            // Find the summary page id; null if no page in scope is marked as summary.
            myId = null;
            final PreConditions preConditions = PreConditionsStore.getPreConditions();
            final Set<String> pageIdSet = getPageIdSet( preConditions, getAnyPageFilter() );

            for ( int ix = 0; ix < this.pageList.size(); ix++ ) {
                final Element pageMetaData = this.pageList.get( ix );
                final String pageId = pageMetaData.getAttributeValue( "id" );
                if ( pageIdSet.contains( pageId ) ) {
                    final String isSummaryValue = pageMetaData.getAttributeValue( "isSummary" );
                    final boolean isSummary = AppProperties.determineTrueFalseValue( isSummaryValue, false );
                    if ( isSummary ) {
                        myId = pageId;
                        break;
                    }
                }
            }
        }
        return myId;
    }

    /**
     * Return a boolean indicating if the transaction supports original values
     *
     * @return true if the transaction supports original values, false otherwise
     */
    public boolean supportsOriginalValues() {
        // Look at the meta information for the target and find the first one
        // that implements "ModInfo".
        final Entry<String, APDOMMetaInfo> entry = APDOMFactory.findFirstMetaInfoLike( this.target, "ModInfo" );

        return entry != null;
    }

    /**
     * Resolves the transaction type to, include applying defaults when
     * applicable. This method is really just a convenience method to make
     * things consistent regarding type resolution in one location. This includes
     * turning a raw type, null for example, into the actual internal type.
     *
     * @param type
     *            the (raw) type
     * @return the resolved transaction type
     */
    public static String resolveTransactionType( String type ) {
        // Determine the type of the transaction
        final String searchType = StringUtilities.isEmpty( type ) ? "NEW_BUSINESS" : type.toUpperCase();
        final String defaultLocalizedType = ResourceBundleManager.get().getString( ILocaleConstants.TRANSACTION_TYPE_BUNDLE,
        		searchType, null, Locale.getDefault());
        if( defaultLocalizedType != null ) {
        	// valid type
        	return searchType;
        }
        
        return null;
        
    }

	/**
     * Returns a flag indicating whether client debugging should be carried out.
     *
     * @return "true" if client debugging should be performed;
     *         "false" otherwise
     */
    public static boolean getClientDebugFlag() {
        return AppProperties.getAppProperties().getTrueFalseBooleanProperty( "client_debug", false );
    }

    /**
     * Indicates whether this transaction supports the defaults logic after the
     * underlying data archtiecture is populated.
     *
     * @return <code>true</code> if it does; <code>false</code> otherwise.
     */
    public boolean supportsDefaults() {
        return this.supportsDefaults;
    }

    /**
     * Gets the {@link FieldValsConfig} instance for the TDF configuration.
     *
     * @return the {@link FieldValsConfig} instance for the TDF configuration.
     */
    public FieldValsConfig getFieldValsConfig() {
        return this.fieldValsConfig;
    }

    /**
     * Gets the {@link TransactionDefinitionProvider} for the transaction
     * definition.
     *
     * @return the {@link TransactionDefinitionProvider}
     */
    public TransactionDefinitionProvider getTransactionDefinitionProvider() {
        return this.transactionDefinitionProvider;
    }

    /**
     * Sets the TransactionDefinitionProvider for the transaction. This should
     * only be done once by the {@link TransactionDefinitionManager}.
     *
     * @param transactionDefinitionProvider
     */
    public void setTransactionDefinitionProvider( TransactionDefinitionProvider transactionDefinitionProvider ) {
        this.transactionDefinitionProvider = transactionDefinitionProvider;
    }

    /**
     * Recreates an XML representation of this transaction.
     *
     * @return -
     *         the Document that represents the definition in memory - not
     *         necessarily the file behind it. The reason for this is that this
     *         object may have been modified from the on-disk version (e.g.
     *         localization)
     */
    public Document renderSelfAsXML() {
        final Element tranRoot = new Element( "transaction" );
        // Clone the attributes from the root in this transaction.
        List<Attribute> attributes = this.rootElement.getAttributes();
        Iterator<Attribute> it = attributes.iterator();
        while ( it.hasNext() ) {
            Attribute attr = it.next();
            // The attribute is cloned because, in JDOM, an attribute already attached to the root
            // element cannot be added to another element.
            attr = attr.clone();
            tranRoot.setAttribute( attr );
        }

        // Only pages in scope for the current pre-conditions are rendered, so the output can
        // differ from the TDF on disk.
        final Page[] pages = getAllPages();
        Element currentRoot = tranRoot;
        for ( int ix = 0; ix < pages.length; ix++ ) {
            currentRoot.addContent( pages[ ix ].renderSelfAsXML() );
        }
        return new Document( tranRoot );
    }

    /**
     * Renders a formatted XML representation of this
     * transaction Definition to a given OutputStream.
     *
     * @param outputStream
     *            The OutputStream to write to
     *            - closing the stream is the responsibility of the caller
     * @throws IOException
     */
    public void dump( OutputStream outputStream ) throws IOException {
        final Document doc = renderSelfAsXML();
        final XMLOutputter xmlOutputter = XMLOutputterFactory.create( "", true );
        xmlOutputter.output( doc, outputStream );
    }

    /**
     * Returns a string representation of this transaction definition.
     *
     * @return The string representation
     */
    @Override
    public String toString() {
        // Renders the whole transaction XML on every call. A ByteArrayOutputStream does not fail
        // on writes, so the IOException branch only rethrows unchecked to satisfy the signature.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            dump( bos );
        } catch ( final IOException ioEx ) {
            throw new IllegalStateException( ioEx );
        }
        final StringBuilder stateAsString = new StringBuilder();
        stateAsString.append( Transaction.class.getName() );
        stateAsString.append( "[" );
        stateAsString.append( "transaction id/version=" );
        stateAsString.append( getVersionKey() );
        stateAsString.append( ", title=" );
        stateAsString.append( getTitle() );
        stateAsString.append( ", LOB=" );
        stateAsString.append( getLobCode() );
        stateAsString.append( ", tdp=" );
        stateAsString.append( this.transactionDefinitionProvider );
        stateAsString.append( ", realized meta data=" );
        stateAsString.append( bos );
        stateAsString.append( "]" );
        return stateAsString.toString();
    }

    /**
     * Gets the related transaction id.
     *
     * @return the related transaction Id
     */
    public String getRelatedTransactionId() {
        return this.relatedTransactionId;
    }

    /**
     * Gets the related Transaction.
     *
     * @return the related Transaction
     */
    public Transaction getRelatedTransaction() {

        Transaction tran = null;
        if ( this.relatedTransactionId != null ) {
            // Look up the related transaction with the SAME version.
            tran = TransactionDefinitionManager.getTransaction( this.relatedTransactionId,
                    this.versionKey.getVersion() ); // Same version
        }

        return tran;
    }

    /**
     * Indicates whether this transaction can be fast forwarded.
     *
     * @return <code>true</code> if it does; <code>false</code> otherwise.
     */
    public boolean supportsFastForward() {
        // supportsFastForward can only be true when a summary page id is also configured.
        return this.supportsFastForward && ( this.summaryPageId != null );
    }

    /**
     * Indicates whether the transaction meta data is configured to support the
     * uploaded data correction feature.
     *
     * @return <code>true</code> if it does; <code>false</code> otherwise.
     */
    public boolean supportsUploadDataCorrection() {
        return this.supportsUploadDataCorrection;
    }

    /**
     * Given a page, find its position in the transactions pages array.
     *
     * @param pageId
     *            the page id of the page whose position we need
     * @param pagesInTran
     *            transaction pages.
     * @return an index position. An integer value out side the bounds will be
     *         returned if the pageId is null or not found in the transaction.
     */
    public static int pagePositionInTransaction( String pageId, Page[] pagesInTran ) {

        // Integer.MAX_VALUE as the "not found" value places unknown or null pages after every real
        // position when positions are compared.
        if ( pageId == null ) {
            return Integer.MAX_VALUE;
        }

        for ( int ix = 0; ix < pagesInTran.length; ix++ ) {
            if ( pageId.equals( pagesInTran[ ix ].getId() ) ) {
                return ix;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Accessor for the hasAvailableUI flag in the transaction definition.
     *
     * @return true if the transaction has a UI and false otherwise
     */
    public boolean hasAvailableUI() {
        return this.hasAvailableUI;
    }

    /**
     * Indicates whether this transaction definition reference the requested page
     * library.
     *
     * @param searchPageLibraryId
     *            the page library whose logical ID we need to determine
     * @return <code>true</code> if it does; <code>false</code> otherwise.
     */
    public boolean referencesPageLibrary( String searchPageLibraryId ) {
        for ( final ResourceEntityKey pageLibraryId : this.pageLibraryLogicalIds.values() ) {
            // Matches on the first key part, the library id, regardless of version.
            if ( pageLibraryId.getPart( 0 ).equals( searchPageLibraryId ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the all the referenced page libraries used by this transaction.
     *
     * @return a collection of {@link ResourceEntityKey}s.
     */
    public Set<ResourceEntityKey> getReferencedPageLibraries() {
        final Set<ResourceEntityKey> referencedPageLibraries = new HashSet<ResourceEntityKey>();
        for ( ResourceEntityKey pageLibraryId : this.pageLibraryLogicalIds.values() ) {
            // Only the library id part is kept and the version is null, so references to one
            // library across versions collapse into a single entry.
            referencedPageLibraries.add( new ResourceEntityKey( pageLibraryId.getPart( 0 ), null ) );
        }
        return referencedPageLibraries;
    }

    /**
     * Gets the page library resource id for the logical page library id.
     *
     * @param pageId
     *            the logical page library id
     * @return the page library resource id (also a {@link ResourceEntityKey}).
     */
    public ResourceEntityKey getImportPageId( String pageId ) {
        return this.pageLibraryLogicalIds.get( pageId );
    }

    public Product getRelatedProduct() throws ResourceException {
        final TDFResourceProvider tdfResourceProvider = TransactionDefinitionManager.getTDFResourceProvider();
        final Resource resource = tdfResourceProvider.getResourceForTransaction( this.id, this.getVersion() );
        return tdfResourceProvider.getRelatedProduct( resource );
    }

    // --------- ITransactionEntity methods ---------

    /** Compound key with just transactionId set. */
    private final CompoundKey key;

    /** Entity's classes. */
    private final Set<String> classes;

    /**
     * {@inheritDoc}
     *
     * @see com.quatator.trandef.ITransactionEntity#getKey()
     */
    @Override
    public CompoundKey getKey() {
        // Builds a new key on each call containing the transaction id and the transaction classes.
        final CompoundKey tranKey = new CompoundKey( this.getId(), null, true );
        tranKey.setClasses( 0, this.classes );
        return tranKey;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.quatator.trandef.ITransactionEntity#getParent()
     */
    @Override
    public ITransactionEntity getParent() {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.quatator.trandef.ITransactionEntity#getUniqueId()
     */
    @Override
    public String getUniqueId() {
        return getId();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.quatator.trandef.ITransactionEntity#getTitle()
     */
    @Override
    public String getTitle() {
        return this.title.getLocalizedValue( RB_TITLE_KEY, getResourceBundleName() );
    }

    /**
     * {@inheritDoc}
     *
     * @see com.quatator.trandef.ITransactionEntity#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes only the id while equals also compares the version, so equal transactions always
        // share a hash code and versions of one id share a bucket.
        return getUniqueId().hashCode();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.quatator.trandef.ITransactionEntity#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object other ) {
        if ( other == this ) {
            return true;
        }
        if ( other instanceof Transaction ) {
            final Transaction otherTran = (Transaction) other;
            // Two transactions are equal only when both id and version match.
            return getUniqueId().equals( otherTran.getUniqueId() )
                    && getVersion().equals( otherTran.getVersion() );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.quatator.trandef.ITransactionEntity#getChildren()
     */
    @Override
    public List<ITransactionEntity> getChildren() {
        // The cast works because Java arrays are covariant. The list is fixed-size, and it holds
        // only the pages in scope for the current pre-conditions.
        return Arrays.asList( (ITransactionEntity[]) getAllPages() );
    }

    /**
     * {@inheritDoc}
     *
     * @see com.quatator.trandef.ITransactionEntity#getEntityType()
     */
    @Override
    public EntityType getEntityType() {
        return EntityType.TRANSACTION;
    }

    public ConnectorVersion getConnectorVersion() {
        return this.connectorVersion;
    }

    /**
     * Gets all the pages that are accepted by the provided pageFilter.
     *
     * @param pageFilter
     *            a non-null pageFilter.
     * @return a (possibly empty) array of Page objects
     */
    public Page[] getPages( IPageFilter pageFilter ) {

        final int pageCount = this.pageList.size();
        final List<Page> allPages = new LinkedList<Page>();

        final PreConditions preConditions = PreConditionsStore.getPreConditions();
        // Pages come back in TDF order. Each Page's next page is computed against the same
        // filtered set.
        final Set<String> pageIdSet = getPageIdSet( preConditions, pageFilter );

        for ( int ix = 0; ix < pageCount; ix++ ) {
            final Element pageMetaData = this.pageList.get( ix );
            final String pageId = pageMetaData.getAttributeValue( "id" );
            if ( pageIdSet.contains( pageId ) ) {
                Page page = createPage( pageMetaData, ix, pageIdSet );
                allPages.add( page );
            }
        }
        return ArrayHelper.copyToArray( allPages, Page.class );

    }

    /**
     * Indicates whether this transaction contains any pages with index elements.
     *
     * @return <code>true</code> if it does; <code>false</code> otherwise.
     */
    public boolean hasPagesWithIndexElements() {
        return this.pagesWithIndexPageElements.size() > 0;
    }

    /**
     * Gets a list of all the pages that have index elements.
     *
     * @return the {@link List} of {@link Page} instances that contain index
     *         page elements.
     */
    public List<Page> getPagesWithIndexElements() {
        final List<String> myPageList = getAllPageIds();
        final List<Page> pagesWithIndexElements = new ArrayList<Page>();
        // Iterates the ordered, in-scope ids, so the result keeps transaction order and omits
        // pages filtered out by pre-conditions.
        for ( final String pageId : myPageList ) {
            if ( this.pagesWithIndexPageElements.contains( pageId ) ) {
                pagesWithIndexElements.add( getPage( pageId ) );
            }
        }

        return pagesWithIndexElements;
    }

    // --------- ITransactionEntity methods (end) ---------

    // --------- ILocaleEntity methods ---------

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
        final List<ResourceBundleEntry> entries = new LinkedList<ResourceBundleEntry>();
        // The title entry is listed first, followed by each in-scope page's entries, then the work
        // item assistant's entries when one is configured.
        entries.add( new ResourceBundleEntry( RB_TITLE_KEY, getTitle(), this ) );
        for ( final Page page : getAllPages() ) {
            entries.addAll( page.getEntries() );
        }
        if ( this.workItemAssistantProvider != null ) {
            entries.addAll( this.workItemAssistantProvider.getEntries() );
        }
        return entries;
    }

    // --------- ILocaleEntity methods (end) ---------

    private static final class AnyPageFilter implements IPageFilter {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean accept( String pageId ) {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "any page accepted by this filter";
        }
    }

    /**
     * Stateless, so one shared instance serves every caller.
     */
    private static final AnyPageFilter ANY_PAGE_FILTER = new AnyPageFilter();

    /**
     * Gets a page filter that accepts every page.
     *
     * @return the page filter
     */
    public IPageFilter getAnyPageFilter() {
        return ANY_PAGE_FILTER;
    }

    /**
     * Gets the ids of the pages in scope for the current pre-conditions, in
     * transaction order.
     *
     * @return the page ids
     */
    public List<String> getAllPageIds() {
        // Get the subset of pages that are of interest in the java pre-conditions.
        final PreConditions preConditions = PreConditionsStore.getPreConditions();
        final Set<String> pageIdSet = getPageIdSet( preConditions, getAnyPageFilter() );

        final List<String> allPagesInTran = new ArrayList<String>();
        for ( final String pageId : this.allPageIds ) {
            if ( pageIdSet.contains( pageId ) ) {
                allPagesInTran.add( pageId );
            }
        }
        return allPagesInTran;
    }

    /**
     * Returns the root element
     *
     * @return rootElement
     */
    public Element getRootElement() {
        return this.rootElement;
    }

    /**
     * Finds the position of a page in the given list of page ids.
     *
     * @param searchPageId
     * @param allPages
     * @param notInListReturnValue
     * @return the position, or notInListReturnValue if the page is not listed
     */
    public static int positionInTransaction( String searchPageId, List<String> allPages,
            int notInListReturnValue ) {
        int position = 0;
        for ( final String pageId : allPages ) {
            if ( pageId.equals( searchPageId ) ) {
                // Returns the first match. searchPageId may be null, in which case it is never
                // matched and the fallback value is returned.
                return position;
            }
            ++position;
        }
        return notInListReturnValue;
    }

    /**
     * Determines if 'testPage' occurs before 'basisPage' in the transaction.
     * This is used for situations where roster data and other miscellaneous
     * data needs to be pulled forward only when "backing up" from the summary
     * page (i.e. a page somewhere else in the transaction). I.e. the idea is to
     * pull forward if and only if the prior page is already as far into the
     * transaction as you may ever expect; a potentially wasted effort of
     * transformation.
     *
     * @param basisPage
     * @param testPage
     * @return true if testPage occurs before basis page
     */
    public static boolean before( String basisPage, String testPage, List<String> allPages ) {

        // -1 marks "not listed". A page compared with itself yields false for both before and
        // after.
        final int basisPosition = positionInTransaction( basisPage, allPages, -1 );
        final int testPosition = positionInTransaction( testPage, allPages, -1 );

        // If either page is invalid return false.
        if ( ( testPosition == -1 ) || ( basisPosition == -1 ) ) {
            return false;
        }

        // If the test page begins before the a basis page... its the prior one.
        return testPosition < basisPosition;
    }

    public static boolean after( String basisPage, String testPage, List<String> allPages ) {

        final int basisPosition = positionInTransaction( basisPage, allPages, -1 );
        final int testPosition = positionInTransaction( testPage, allPages, -1 );

        // If either page is invalid return false.
        if ( ( testPosition == -1 ) || ( basisPosition == -1 ) ) {
            return false;
        }

        // If the test page begins after the basis page... it follows it.
        return testPosition > basisPosition;
    }

    private transient IPageTracker pageTracker;

    /**
     * Gives access to a page tracker which could be used to optimize a
     * repetitive page access pattern.
     *
     * @return the page tracker
     */
    public IPageTracker getPageTracker() {
        return this.pageTracker;
    }

    private static final class PageTitleKey implements Serializable {

        private static final long serialVersionUID = -3590778663866252628L;

        private final String pageId;

        private final Locale locale;

        private PageTitleKey( String pageId ) {
            this.pageId = pageId;
            // The locale is captured when the key is built, so each title is cached per page and
            // per current locale.
            this.locale = LocaleStore.getLocale();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Both pageId and locale must be non-null, because hashCode and equals dereference
            // them.
            return this.pageId.hashCode() + this.locale.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object obj ) {
            if ( obj == this ) {
                return true;
            }
            if ( obj instanceof PageTitleKey ) {
                final PageTitleKey other = (PageTitleKey) obj;
                return other.pageId.equals( this.pageId ) && other.locale.equals( this.locale );
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return this.pageId + " " + this.locale.toString();
        }
    }

    private final ReadWriteMap<PageTitleKey, String> pageTitleCache = new ReadWriteMap<PageTitleKey, String>();

    /**
     * Look up the localized page title
     *
     * @param pageId
     * @param nonLocaleBasedPageTitle
     * @return the page title
     */
    String getLocalizedPageTitle( String pageId, String nonLocaleBasedPageTitle ) {

        if ( ResourceBundleAssistant.isLocaleAware() ) {
            final PageTitleKey thisKey = new PageTitleKey( pageId );
            String localizedTitle = this.pageTitleCache.get( thisKey );
            // The first title computed for a page and locale is kept for the life of this
            // transaction. When locales are off, the supplied title is returned and nothing is
            // cached.
            if ( localizedTitle == null ) {
                final Page page = getPage( pageId );
                localizedTitle = page.getTitle();
                this.pageTitleCache.put( thisKey, localizedTitle );
            }
            return localizedTitle;
        }
        return nonLocaleBasedPageTitle;
    }

    /**
     * Indicates whether this transaction is able to support the dynamic
     * content of the IPDTR concept.
     */
    private boolean supportsIPDTRDynamicContent = false;

    public boolean supportsIPDTRDynamicContent() {
        return supportsIPDTRDynamicContent;
    }

    /**
     * Gets a string valued property based on the transaction, LOB, or general
     * application property setting. A non-empty attribute of the same name on
     * the transaction root element wins; otherwise the property is looked up
     * with the transaction id, LOB code and "application" prefixes in that
     * order.
     *
     * @see AppProperties
     *
     * @param baseName
     *            the base name. The is a name "minus" any LOB prefix e.g.
     *            supportsAC
     * @param defaultValue
     *            the default value.
     *
     * @return the property specific just this transaction and LOB if
     *         appropriate.
     */
    public String getTranLOBAppStringBasedPropertyValue( String baseName, String defaultValue ) {
        // The TDF wins...
        final String value = this.rootElement.getAttributeValue( baseName );
        // A blank attribute on the root element does not count and falls through to the prefixed
        // properties.
        if ( !StringUtilities.isEmptyOnTrim( value ) ) {
            return value;
        }
        final AppProperties props = AppProperties.getAppProperties();
        return props.getStringProperty( baseName, defaultValue,
                ArrayHelper.copyToArray( this.propertyPrefixes, String.class ) );
    }

    public boolean getTranLOBAppBooleanBasedPropertyValue( String baseName, boolean defaultValue ) {
        final String value = getTranLOBAppStringBasedPropertyValue( baseName, Boolean.toString( defaultValue ) );
        return AppProperties.determineTrueFalseValue( value, defaultValue );
    }

    public int getTranLOBAppIntBasedPropertyValue( String baseName, int defaultValue ) {
        final String value = getTranLOBAppStringBasedPropertyValue( baseName, Integer.toString( defaultValue ) );
        // Throws NumberFormatException when the resolved value, whether from the TDF or a
        // property, is not an integer.
        return Integer.parseInt( value );
    }

    private final WorkItemType workItemType;

    /**
     * Gets the (internal) work item type associated with the name.
     *
     * @return the work item type that is used to support this transaction
     */
    public WorkItemType getWorkItemType() {
        return this.workItemType;
    }

    /**
     * Built once when the class loads, so later changes to the property have no effect until
     * restart.
     */
    private static final Set<String> TRANSACTION_TYPES_SUPPORTING_EMPTY_INITIAL_WORK_ITEMS = loadTransactionTypeSupportingEmptyInitialWorkItems();

    /**
     * Loads the collection of the transaction types that support empty initial work items
     * which includes properties configured, NEW_BUSINESS, ACCOUNT and QUICK_QUOTE.
     */
    private static Set<String> loadTransactionTypeSupportingEmptyInitialWorkItems() {
        List<String> transactionTypesInProperties = AppProperties.getAppProperties().getPropertyAsTokens(
                "application.transaction_types_supporting_empty_initial_work_items", null, false );
        Set<String> transactionTypesSupportingEmptyInitialWorkItems = new HashSet<String>(
                transactionTypesInProperties );
        // These three types are always included, whatever the property lists.
        transactionTypesSupportingEmptyInitialWorkItems.add( "NEW_BUSINESS" );
        transactionTypesSupportingEmptyInitialWorkItems.add( "ACCOUNT" );
        transactionTypesSupportingEmptyInitialWorkItems.add( "QUICK_QUOTE" );

        LOGGER.info( "Transaction types supporting empty initial work items: "
                + transactionTypesSupportingEmptyInitialWorkItems.toString() );
        return transactionTypesSupportingEmptyInitialWorkItems;
    }

    /**
     * Gets whether the current transaction type should support
     * the creation of initial work items.
     *
     * @see #TRANSACTION_TYPES_SUPPORTING_EMPTY_INITIAL_WORK_ITEMS
     * @return true if initial work items can be created for this transaction, otherwise false
     */
    public boolean supportsEmptyInitialWorkItems() {
        return TRANSACTION_TYPES_SUPPORTING_EMPTY_INITIAL_WORK_ITEMS.contains( getType() );
    }

    // dynamic runtime data. Not to be persisted with the transaction.
    private transient Map<String, BaseElement> dynamicTranFields = new HashMap<String, BaseElement>();

    /**
     * Accesses a dynamic tran field.
     *
     * @param fieldId
     *            the field id
     * @return the field if found otherwise null
     */
    public BaseElement getBaseElementById( String fieldId ) {
        return this.dynamicTranFields.get( fieldId );
    }

    private static TDFResourceProvider getResourceProvider() {
        return (TDFResourceProvider) ResourceProvider.getResourceProvider( ResourceType.TDF );
    }

    public static String getNormalizedTarget( String transactionId, VersionNumber version ) {
        final TDFResourceProvider tdfResourceProvider = getResourceProvider();
        try {
            // A missing TDF yields null. ResourceException is rethrown unchecked.
            final Document document = tdfResourceProvider.getXMLResource( transactionId, version );
            if ( document == null ) {
                return null;
            }
            final Element rootElement = document.getRootElement();
            final String target = rootElement.getAttributeValue( "target" );
            final String lobCodeValue = rootElement.getAttributeValue( "lob" );
            return normalizeTarget( lobCodeValue, target, version );
        } catch ( ResourceException e ) {
            throw new IllegalStateException( e );
        }
    }

    public VersionNumber getVersion() {
        return this.underlyingResource.getVersionNumber();
    }

    public VersionKey getVersionKey() {
        return this.versionKey;
    }

    public static Map<String, VersionNumber> buildArtifactVersionMap(
            Resource tdfResource,
            Product parentProduct ) throws ResourceException {
        final Map<String, VersionNumber> artifactVersionMap = new HashMap<String, VersionNumber>();

        final TDFResourceProvider tdfResourceProvider = getResourceProvider();
        Product myProduct = tdfResourceProvider.getRelatedProduct( tdfResource );

        // A non-null parentProduct replaces the related product as the source of versions.
        if ( parentProduct != null ) {
            myProduct = parentProduct;
        }

        if ( myProduct == null ) {
            return artifactVersionMap;
        }
        final Product[] products = myProduct.getSelfAndAllDependencies();
        for ( final Product product : products ) {
            final VersionNumber productVersion = product.getVersion();
            for ( final Artifact artifact : product.getArtifacts() ) {
                final ResourceType resourceType = artifact.getResourceType();
                final String resourceId = artifact.getResourceId();
                // Each artifact is keyed by its resource id and, when non-empty, by its internal
                // id. A product later in the array overwrites an earlier one for the same key.
                artifactVersionMap.put( resourceId, productVersion );
                final IResourceProvider resourceProvider = ResourceProvider.getResourceProvider( resourceType );
                final String internalId = resourceProvider.getInternalId( resourceId, productVersion );
                if ( !StringUtilities.isEmpty( internalId ) ) {
                    artifactVersionMap.put( internalId, productVersion );
                }
            }

        }
        return artifactVersionMap;
    }

    @Override
    public VersionNumber getVersionForResource( String resourceId ) {
        return this.artifactVersionMap.get( resourceId );
    }

    private final Map<String, VersionNumber> artifactVersionMap;

    /**
     * Indicates whether this transaction uses a dynamically-loaded data model.
     * <p>
     * Note that this is predicated only on {@link #getTarget() the transaction
     * target} being "dynamic" and will be false for interfaces in which the
     * data model is "hardcoded"/coupled to BOs.
     * </p>
     *
     * @return true if the transaction uses a dynamic data model, false otherwise
     */
    public boolean usesDynamicDataModel() {
        return this.usesDynamicDataModel;
    }

    private void readObject( ObjectInputStream is ) throws IOException, ClassNotFoundException {
        // Transient collaborators are rebuilt in this order: default fields first, then the work
        // item assistant provider, which reuses the persisted id, then the definition provider,
        // then the menu's back-reference, then the tracker.
        is.defaultReadObject();
        this.dynamicTranFields = new HashMap<String, BaseElement>();
        setWorkItemAssistantProvider();
        try {
            this.transactionDefinitionProvider = TransactionDefinitionManager.getTransactionDefinitionProvider(
                    this.id, this.lob.getCode(), getVersion() );
            this.menuDefinitionMetaData.setTransaction( this );
            this.pageTracker = BasicPageTracker.create( this );
        } catch ( APException apException ) {
            // APException is wrapped because readObject may only throw IOException or
            // ClassNotFoundException.
            throw new IOException( apException );
        }
    }

    public boolean isPersisted() {
        // Always reported as persisted; setIsPersisted ignores its argument.
        return true;
    }

    public void setIsPersisted( boolean isPersisted ) {
        // no op;
    }

    public static <T> T getParentEntityByType( ITransactionEntity transactionEntity, Class<T> type ) {
        ITransactionEntity transEntity = transactionEntity;
        while ( transEntity != null ) {
            // Checks the given entity itself first, then walks its parent chain. type.isInstance
            // guarantees the cast succeeds.
            if ( type.isInstance( transEntity ) ) {
                return (T) transEntity;
            }
            transEntity = transEntity.getParent();
        }
        return null;
    }

    /**
     * Gets the non unique ids and the number of time they are in used.
     *
     * @return a map whose key is the non-unique ID and the value is the number
     *         of usage.
     */
    public Map<String, Integer> getNonUniqueIds() {
        this.uniqueIdCount.getReadLock().lock();
        try {
            // Returns a copy taken under the read lock, so callers never see a later update
            // partway through.
            return new HashMap<String, Integer>( this.uniqueIdCount.get() );
        } finally {
            this.uniqueIdCount.getReadLock().unlock();
        }
    }

    /** Pages at transaction display where TVR should be run. */
    private final List<String> pagesWhereTVRIsRun = new ArrayList<String>();

    public int getNumberOfPagesWhereTVRIsRun() {
        return this.pagesWhereTVRIsRun.size();
    }

    public List<String> getPagesWhereTVRIsRun() {
        // A read-only view; the list itself is filled only while setPageList runs.
        return Collections.unmodifiableList( this.pagesWhereTVRIsRun );
    }
}
