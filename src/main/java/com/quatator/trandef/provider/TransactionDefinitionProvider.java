package com.quatator.trandef.provider;

import com.quatator.cache.ICacheableItem;
import com.quatator.connector.model.Connector;
import com.quatator.html.elements.BaseElement;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.shared.APException;
import com.quatator.threading.ApplicationContextStore;
import com.quatator.utils.TypeStringAssociation;
import com.quatator.version.VersionNumber;

import java.util.List;
import java.util.Set;

/**
 * Interface defining the methods used to make behavioral changes to a Transaction. This includes
 * such things as hot fields, hidden fields, pages etc.
 */
public abstract class TransactionDefinitionProvider implements ICacheableItem {

    /**
     * The Class TDPContextStore.
     */
    private static final class TDPContextStore extends ApplicationContextStore<Object> {

        /**
         * Instantiates a new TDP context store.
         */
        private TDPContextStore() {
            // The store is named after this nested class, which keeps its item apart from stores
            // created under other names.
            super(TDPContextStore.class.getName());
        }
    }

    /** The context store. */
    private static final TDPContextStore CONTEXT_STORE = new TDPContextStore();

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -6052741902417591548L;

    /** interest level of exclude. */
    public static final int INTEREST_LEVEL_EXCLUDE = 1;

    /** interest level of include. */
    public static final int INTEREST_LEVEL_INCLUDE = 2;

    /** interest level of alter. */
    public static final int INTEREST_LEVEL_ALTER = 4;
    
    /** interest level of exclude default weight. */
    public static final int INTEREST_LEVEL_EXCLUDE_DEFAULT_WEIGHT = 20;

    /** interest level of include default weight. */
    public static final int INTEREST_LEVEL_INCLUDE_DEFAULT_WEIGHT = 30;
    
    /** interest level of alter default weight. */
    public static final int INTEREST_LEVEL_ALTER_DEFAULT_WEIGHT = 10;
    
    /**
     * The Constant EXCLUDE_INTEREST.
     */
    protected static final Integer EXCLUDE_INTEREST = Integer.valueOf(TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE);

    /**
     * The Constant INCLUDE_INTEREST.
     */
    protected static final Integer INCLUDE_INTEREST = Integer.valueOf(TransactionDefinitionProvider.INTEREST_LEVEL_INCLUDE);

    /**
     * The Constant ALTER_INTEREST.
     */
    protected static final Integer ALTER_INTEREST = Integer.valueOf(TransactionDefinitionProvider.INTEREST_LEVEL_ALTER);

    /**
     * This table provides the interest level name used in the XML transaction description. The ints here correspond to the ints in the same order above.
     */
    private static final TypeStringAssociation[] INTEREST_LEVEL_TXLATE_TBL = { new TypeStringAssociation(
            TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE,
            "INTEREST_LEVEL_EXCLUDE"),
            new TypeStringAssociation(TransactionDefinitionProvider.INTEREST_LEVEL_INCLUDE,
                "INTEREST_LEVEL_INCLUDE"),
            new TypeStringAssociation(TransactionDefinitionProvider.INTEREST_LEVEL_ALTER,
                "INTEREST_LEVEL_ALTER") };

    /**
     * The identifier for a transaction.
     */
    protected String transactionId;

    /** The lob. */
    protected String lob;

    /** The version number for this provider. */
    protected VersionNumber version;

    /**
     * Sets the Id for a transaction.
     * 
     * @param id Identifier for a transaction.
     */
    public final void setTransactionId(final String id) {
        // The factory sets this before initialize, so initialize may rely on it. It is also the
        // value getId returns.
        this.transactionId = id;
    }

    /**
     * Gets the Id for a transaction.
     *
     * @return the transaction Id
     */
    public final String getTransactionId() {
        return transactionId;
    }

    /**
     * Returns the version.
     *
     * @return the version
     */
    public final VersionNumber getVersion() {
        return version;
    }

    /**
     * Sets the version.
     * 
     * @param version The version number
     */
    public final void setVersion(final VersionNumber version) {
        // The factory sets this before initialize. It stays null until then.
        this.version = version;
    }

    /**
     * Returns the lob.
     *
     * @return the lob
     */
    public final String getLob() {
        return lob;
    }

    /**
     * Sets the line of business.
     * 
     * @param lob line of business to set
     */
    public final void setLob(final String lob) {
        // The factory sets this before initialize. Note that lob plays no part in getId.
        this.lob = lob;
    }

    /**
     * Initializes the provider - specifically loads required/dependent data from a variety of sources.
     * Ordinarily, now that the lookup provider provides a way for connector's in need of data that is
     * used across all instances of a transaction of a particular version, this data need not be loaded
     * during a transaction definition providers contractInitialized methods operation.
     * 
     * @throws APException If provider initialization fails.
     */
    public abstract void initialize() throws APException;

    /**
     * The PageManager will ask for the interest level for each page when the page is created. If any level other than INTEREST_LEVEL_INCLUDE is returned, the
     * PageManager will not attempt to create this page If the interest level for a page has changed (i.e. related to hot field action) since the last time, the
     * lifecycle of the page will be re-started.
     * 
     * Any value in the preconditions object should be used as an indicator of a added/removed child transaction.
     * 
     * @param pageKey The complete key of the element
     * @param preConditions Preconditions based upon which the evaluation is based
     * @return The interest level as defined in the map above
     */
    public abstract int interestLevelInPage(CompoundKey pageKey, PreConditions preConditions);

    /**
     * After a page is available, any changes to the page structure can be performed. Operations on the page element tree can be manipulated along with the page
     * element itself. This will be called once for every page in the transaction definition
     * 
     * Any value in the preconditions object should be used as an indicator of a added/removed child transaction.
     * 
     * @param page The page
     * @param preConditions the complete preConditions object available in memory
     */
    public abstract void alterPage(Page page, PreConditions preConditions);

    /**
     * Get the page title associated with this key. When generating the page title, the page title could be a property based on the key, or taken from a data
     * collection associated with the locale of the page title. If the page title cannot be computed,the passed in defaultTitle should be returned.
     * 
     * This call should be resolved exclusively using the key information and not involve any recursive calls.
     * 
     * @param pageKey the compound key for the page
     * @param preConditions the complete preConditions object available in memory
     * @param defaultTitle the title to be used in case a page title cannot be resolved
     * @return The page title that matches the key.
     */
    public abstract String getPageTitle(CompoundKey pageKey, PreConditions preConditions,
            String defaultTitle);

    /**
     * The ElementManager will ask for the interest level for each element when the element is created. If any level other than INTEREST_LEVEL_INCLUDE is
     * returned, the ElementManager will not attempt to create this element. If the interest level for an element has changed (i.e. related to hot field action)
     * since the last time, the lifecycle of the element will be re-started.
     * 
     * Any value in the preconditions object should be used as an indicator of a added/removed child transaction.
     * 
     * @param pageElement the page element maintaining the child. This is the page owning the parent if appropriate.
     * @param pageElementKey the key for the page element
     * @param preConditions the complete preConditions object available in memory
     * @return The interest level as defined in the map above
     */
    public int interestLevelInPageElement(final Page pageElement, final CompoundKey pageElementKey, final PreConditions preConditions) {
    	// The default ignores the owning page and delegates to the key-only overload. Override
    	// this when the answer depends on which page holds the element.
    	return interestLevelInPageElement(pageElementKey, preConditions);
    }

    /**
     * The ElementManager will ask for the interest level for each element when the element is created. If any level other than INTEREST_LEVEL_INCLUDE is
     * returned, the ElementManager will not attempt to create this element. If the interest level for an element has changed (i.e. related to hot field action)
     * since the last time, the lifecycle of the element will be re-started.
     * 
     * Any value in the preconditions object should be used as an indicator of a added/removed child transaction.
     * 
     * @param pageElementKey the key for the page element
     * @param preConditions the complete preConditions object available in memory
     * @return The interest level as defined in the map above
     */
    public abstract int interestLevelInPageElement(CompoundKey pageElementKey, PreConditions preConditions);

    /**
     * After page elements are available, any changes for a particular page element can be performed. Operations on the page element and its member fields,for
     * example, addition of new fields, etc. It will be called once for every page element in the transaction definition.
     * 
     * Any value in the preconditions object should be used as an indicator of a added/removed child transaction.
     * 
     * @param pageElement The BasePageElement that will be modified by the method
     * @param preConditions the complete preConditions object available in memory
     */
    public abstract void alterPageElement(BasePageElement pageElement, PreConditions preConditions);

    /**
     * The interest level function requires all of the information passed into the alterFieldElementOnPage call. The altered field may by interested in different
     * elements of the page model. So we need multiple interfaces for each level of the model. The ElementManager will ask for the interest level for each element
     * when the element is created. If any level other than INTEREST_LEVEL_INCLUDE is returned, the ElementManager will not attempt to create this element. If the
     * interest level for an element has changed (i.e. related to hot field action) since the last time, the lifecycle of the element will be re-started.
     * 
     * Any value in the preconditions object should be used as an indicator of a added/removed child transaction.
     * 
     * The CrossCalculate annotated function should use the same preconditions as annotated in this function. If transaction preconditions are wanted these
     * should either be named explicitly or added to the interest function.
     * 
     * @param fieldElementKey the field key
     * @param preConditions A container of basic PreCondition information which can be leveraged to determine whether a connector should be included or excluded
     * @return the interest level
     */
    public abstract int interestLevelInFieldElement(CompoundKey fieldElementKey, PreConditions preConditions);

    /**
     * After page elements are available, any changes for a particular page element can be performed. Operations on the page element and its member fields,for
     * example, addition of new fields, etc. It will be called once for every page element in the transaction definition.
     * 
     * Any value in the preconditions object should be used as an indicator of a added/removed child transaction.
     * 
     * The CrossCalculate annotated function should use the same preconditions as annotated in this function. If transaction preconditions are wanted these
     * should either be named explicitly or added to the interest function.
     * 
     * @param fieldElement The BaseElement that will be modified by the method
     * @param preConditions A container of basic PreCondition information which can be leveraged to determine whether a connector should be included or excluded
     */
    public abstract void alterFieldElement(BaseElement fieldElement, PreConditions preConditions);

    /**
     * Gets the interest level description from code.
     *
     * @param interestLevel the interest level
     * @return the interest level description from code
     */
    public static String interestLevelDescriptionFromCode(final int interestLevel) {
        // Maps only the codes 1, 2 and 4 to their names. What an unknown code yields is decided by
        // TypeStringAssociation.
        return TypeStringAssociation.getDescription(TransactionDefinitionProvider.INTEREST_LEVEL_TXLATE_TBL, interestLevel);
    }

    /**
     * Translates a description into an interest level code.
     * 
     * @param interestLevelDescription the interest level description
     * @return the interest level code
     */
    public static int interestLevelFromDescription(final String interestLevelDescription) {
        // This is the inverse of interestLevelDescriptionFromCode. It expects exactly the names in
        // INTEREST_LEVEL_TXLATE_TBL, such as "INTEREST_LEVEL_INCLUDE", as written in the XML
        // transaction description.
        return TypeStringAssociation.getType(TransactionDefinitionProvider.INTEREST_LEVEL_TXLATE_TBL,
                interestLevelDescription);
    }

    /*
     * There are many hooks (page, page element, field element and connector entity) that require querying the status of the
     * rules which represent the "preconditions" necessary for inclusion. Many of the rule categories requiring inquiry overlap.
     * Depending on the setting of preconditions during the set up phase "this account is part of "hotPeril1" and "riskState" equals "NY"
     * we determine that we should only check for transaction exclusion. Certainly we could go further, process the statements and set a more
     * delimited alteration list but for now we simply determine whether exclusion checks have to be made. the statements are reduced to bit flags
     * represented by one of three possible values stored as an Integer.
     * 
     * "isHotField" and "pageHasHotFields" adds an extra level of optimization by allowing the calling routine to perform some optional feature
     * (ex: tree node tooltips) if we are certain the BasePageEntity we are inquiring about is a hotField.
     */

    /**
     * For a page, element or field we cache whether this entity is a point of Hot field interest or not (i.e. a status rule or value rule associated with the
     * element is considered a hot field rule).
     * 
     * @param fieldElementKey the field element key
     * @return true, if is hot field
     */
    public abstract boolean isHotField(CompoundKey fieldElementKey);

    /**
     * Does Page have Hot Fields.
     * 
     * @param pageElementKey the page element key
     * @return true, if is hot field
     */
    public abstract boolean pageHasHotFields(CompoundKey pageElementKey);
    
    /**
     * For a given entity (Page, PageElement, FieldElement or ConnectorEntity), determines whether its interest level is related to
     * hot field preconditions on the page. <b> This has nothing to do with
     * whether the preConditions this entity is interested in are hotFields or not. You could have an entity which is very interested in hotField conditions
     * but it knows the precondition items don't vary very often (age) whereas "state" might. The viewHandler can also choose to be smarter
     * if it knows that if "age" varies those steps involved in changing age do not result in a affect on the calculation performed to 
     * determine what is included or excluded. </b>
     * 
     * @param key the key
     * @return true, if interest level is related to hot field precondition on page.
     */
    public boolean interestLevelIsRelatedToHotFieldPreConditionOnPage(final CompoundKey key) {
    	// The default answers true for every key, so every entity is treated as possibly affected
    	// by hot field preconditions. An override should return false only where the entity's
    	// interest level does not hinge on them.
    	return true;
    }

    /**
     * If isHotField returns true, this accessor allows us to obtain the hot field properties.
     * 
     * @param fieldKey field key
     * @return HotField
     */
    public abstract HotField getHotField(CompoundKey fieldKey);

    /**
     * Returns all preCondition field Names known by this TDP.
     * 
     * @return a set of all field names that feature in preCondition rules.
     */
    public Set<String> getPreConditionFieldNames() {
    	// The default returns null, not an empty set, so callers must handle null.
    	return null;
    }
    
    /**
     * Returns all hot field names known by this transaction definition provider for this page. A null return value is the same as saying "I know about all of the hot fields".
     * 
     * @param pageId the page id
     * @return a set of all field names that are considered hot fields on a particular page.
     */
    public Set<String> getHotFields(final String pageId) {
    	return null;
    }
    
    /**
     * For a given connector, the ViewManager will ask for the interest level for Instantiation+View participation. If any level other than
     * INTEREST_LEVEL_INCLUDE is returned, the ViewManager will not make reference to the connector. The TDP provides the full key reference.
     * 
     * Any value in the preconditions object should be used as an indicator of a added/removed child transaction.
     * 
     * @param connectorKey complete key to the connector
     * @param preConditions A container of basic PreCondition information which can be leveraged to determine whether a connector should be included or excluded
     * @return The interest level as defined in the map above.
     */
    public abstract int interestLevelInConnectorEntity(CompoundKey connectorKey, PreConditions preConditions);

    /**
     * For a given connector, this call is expected to return a modified Connector object. This is one way that information available to the TDP is able to
     * influence the behavior of a connector. The TDP caches the Connector result.
     * 
     * The PreConditions object has multiple sets of name,value pairs:
     * <ol>
     * <li>PreConditions associated with the level of the calculation</li>
     * <li>System level pre-conditions embedded in the connector deployment descriptor</li>
     * <li>Data items gathered at the time this entity was added to the Presentation Model</li>
     * </ol>
     * 
     * Any value in the preconditions object should be used as an indicator of a added/removed child transaction.
     * 
     * If the TDP is cognizant that the inclusion/exclusion or state of this connector will be altered as the result of a transaction definition change, the
     * exclusion or inclusion elements will be automatically reflected in the calculation results. However, in most cases the TDP may alter a property of the
     * connector/connector action.
     * 
     * This method is called only once per connector. It is advisable that this function be used in cases where it is known that the operation will have
     * application wide implications.
     * 
     * @param connector the base connector to adjust
     * @param preConditions A container of basic PreCondition information which can be leveraged to determine whether a connector should be included or excluded
     */
    public abstract void alterConnectorEntity(Connector connector, PreConditions preConditions);
    
    /**
     * These modifiers provide an extension point for related data items based upon the alteration made to an entity. All involved chilren should be included.
     * @return List of IModifier
     */
    public abstract List<IModifier> getEntityModifers();

    /**
     * Gets the request state.
     *
     * @return the request state
     */
    public Object getRequestState() {
        // CONTEXT_STORE is static, so every provider shares one store. State set through one
        // provider is returned by any other provider on the same thread.
        return TransactionDefinitionProvider.CONTEXT_STORE.getItem();
    }

    /**
     * Sets the request state.
     * 
     * @param state The object to associate with this thread
     */
    public void setRequestState(final Object state) {
        // This replaces whatever any provider stored earlier on this thread, because all providers
        // share the same store.
        TransactionDefinitionProvider.CONTEXT_STORE.setItem(state);
    }

    /**
     * Clear request state.
     */
    public void clearRequestState() {
        // Clears the state for every provider on this thread, not just this one. Call it once the
        // request is done, so that later work on the same thread does not see stale state.
        TransactionDefinitionProvider.CONTEXT_STORE.clear();
    }

    /**
     * Returns a unique id.
     *
     * @return the id
     */
    @Override
    public String getId() {
        // The id is the transaction id alone. Lob and version are not part of it, so providers for
        // two versions of one transaction report the same id.
        return transactionId;
    }
    
    /**
     * Returns a default precedence weight based upon the interest level.
     * 
     * @param interestLevel The interest level
     * @return The value of the weight
     */
    public static byte getDefaultWeightForInterestLevel(final int interestLevel) {

        // Only the three exact codes are accepted, and the resulting precedence is include 30,
        // exclude 20, alter 10. A combined bit value such as 3 (exclude | include) is not decoded
        // and falls through to the exception.
        if (interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE) {
            // These int constants may be returned as byte only because they are compile-time
            // constants in byte range. A weight above 127 would stop this from compiling.
            return TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE_DEFAULT_WEIGHT;
        } else if (interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_INCLUDE) {
            return TransactionDefinitionProvider.INTEREST_LEVEL_INCLUDE_DEFAULT_WEIGHT;
        } else if (interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_ALTER) {
            return TransactionDefinitionProvider.INTEREST_LEVEL_ALTER_DEFAULT_WEIGHT;
        } else {
            // Thrown for any other code, for example 0, 3 or 8.
            throw new IllegalArgumentException("Cannot compute precedence weight for interest level value of: " + interestLevel);
        }
    }


	@Override
	public String toString() {
		// Lists id, lob and version only, with no provider-specific state.
		return "TransactionDefinitionProvider [transactionId=" + transactionId
				+ ", lob=" + lob + ", version=" + version + "]";
	}
}
