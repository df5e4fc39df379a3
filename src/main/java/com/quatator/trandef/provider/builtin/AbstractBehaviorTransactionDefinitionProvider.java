package com.quatator.trandef.provider.builtin;

import com.quatator.connector.model.Connector;
import com.quatator.database.locking.RecordLockStatus;
import com.quatator.html.elements.BaseElement;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.behavior.BehaviorEntry;
import com.quatator.trandef.behavior.IBehaviorComparator;
import com.quatator.trandef.behavior.TransactionDefinitionBehaviorRepository;
import com.quatator.trandef.behavior.WhereClause;
import com.quatator.trandef.behavior.comparators.BehaviorOperandComparator;
import com.quatator.trandef.behavior.comparators.BehaviorOperandComparatorFactory;
import com.quatator.trandef.behavior.comparators.IBehaviorOperandComparatorFactory;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.HotField;
import com.quatator.trandef.provider.IModifier;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.ReadWriteMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * The {@code AbstractBehaviorTransactionDefinitionProvider} class facilitates quickly constructing transaction definition providesr driuven by pre condition sensitive behaviors.
 *
 *
 */
public abstract class AbstractBehaviorTransactionDefinitionProvider extends TransactionDefinitionProvider
{
    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -6979560788273593788L;

    private static final Logger LOGGER = LoggingManager.getLogger(AbstractBehaviorTransactionDefinitionProvider.class.getPackage()
            .getName());

    /**
     * A four-part key whose every part is "*". It is used for both lock read-only registrations.
     */
    protected static final CompoundKey ALL_FIELDS = new CompoundKey("*/*/*/*", "/", true);

    /**
     * Shared by the interest level and the modifier registrations, so both apply under the same
     * lock condition.
     */
    private static final WhereClause WHEN_WORKITEM_IS_LOCKED_BY_OTHER_USER[] =
    {
        new WhereClause(PreConditions.BUILTIN_RECORD_LOCK_STATUS,
                RecordLockStatus.LOCKED_BY_OTHER_USER.name())
    };

    /**
     * Sets the "readonly" attribute to "true" on every entity this entry applies to.
     */
    private static final PageEntityModifier[] READ_ONLY_MODIFIER =
    {
        new FieldElementModifier("readonly", Boolean.TRUE.toString())
    };

    /**
     * filterBehaviorsAccordingToWeights keeps the entry with this id whatever its weight. Both
     * registrations in addMakeTransactionReadOnlyWhenWorkItemLockedBehavior must carry it.
     */
    private static final String READ_ONLY_BEHAVIOR_ENTRY_ID = "SYSTEM-READ-ONLY-BEHAVIOR";

    protected final TransactionDefinitionBehaviorRepository<Integer> interestLevelRepository;
    protected final TransactionDefinitionBehaviorRepository<IModifier[]> alterationRepository;
    protected final List<BehaviorEntry<HotField>> hotFields = new LinkedList<>();
    /**
     * Transient fields are not restored by field initializers on deserialization. readObject
     * recreates all three from hotFields, which is serialized.
     */
    private transient ReadWriteMap<CompoundKey, BehaviorEntry<HotField>> hotFieldCache = new ReadWriteMap<>();
    protected transient Set<String> hotFieldIds = new HashSet<>();
    protected transient Map<String, Set<String>> hotFieldsByPageId = new HashMap<>();
    /**
     * A single instance shared across all providers and returned by getHotFields. Callers must not
     * add to it.
     */
    private static final Set<String> EMPTY_HOT_FIELD_SET = new HashSet<>();
    protected final Set<String> additionalFieldsToShred = new HashSet<>();
    protected final IBehaviorOperandComparatorFactory behaviorOperandComparatorFactory;
    protected final Set<String> whereClauseIds = new HashSet<>();

    private static final boolean OPTIMIZE_IPDTR_WEB_CONTENT_SIZE_FLAG = readOptimizeIPDTRWebContentFlag();

    /**
     * Reads the optimize_IPDTR_content_size application property (false when not set). When the flag is false
     * {@link #interestLevelIsRelatedToHotFieldPreConditionOnPage(CompoundKey)} simply always returns true, which
     * disables the content optimizations.
     *
     * @return the value of the optimize_IPDTR_content_size flag
     */
    private static boolean readOptimizeIPDTRWebContentFlag()
    {
        // Defaults to false when the property is not set.
        return AppProperties.getAppProperties().getTrueFalseBooleanProperty("optimize_IPDTR_content_size", false);
    }

    /**
     * Constructor.
     */
    public AbstractBehaviorTransactionDefinitionProvider()
    {
        // Allow subclasses to supply their own behavior operand comparator factory.
        this.behaviorOperandComparatorFactory = getBehaviorOperandComparatorFactory();
        // The factory must be assigned first, because both create methods pass
        // this.behaviorOperandComparatorFactory to their repository. These are overridable calls
        // made from the constructor, so subclass overrides run before subclass field initializers
        // and must not rely on subclass fields.
        this.interestLevelRepository = createInterestLevelRepository();
        this.alterationRepository = createAlterationRepository();
    }

    /**
     * Creates the interest level repository.
     *
     * @return the transaction definition behavior repository
     */
    protected TransactionDefinitionBehaviorRepository<Integer> createInterestLevelRepository()
    {
        final TransactionDefinitionBehaviorRepository<Integer> repository =
                new TransactionDefinitionBehaviorRepository<>();
        // Sharing the provider's factory keeps comparators consistent between both repositories
        // and the hot field entries.
        repository.setBehaviorOperandComparatorFactory(this.behaviorOperandComparatorFactory);
        return repository;
    }

    /**
     * Creates the alteration repository.
     *
     * @return the transaction definition behavior repository
     */
    protected TransactionDefinitionBehaviorRepository<IModifier[]> createAlterationRepository()
    {
        final TransactionDefinitionBehaviorRepository<IModifier[]> repository =
                new TransactionDefinitionBehaviorRepository<>();
        repository.setBehaviorOperandComparatorFactory(this.behaviorOperandComparatorFactory);
        return repository;
    }

    /**
     * This method provides the default interest level for page entities when no other behavior entry matches the query.
     * This method can be overridden so that it can adapt better to application needs without having to register the default
     * value over and over.
     * 
     * @param pageEntityKey
     *            a compound key providing the location/path to the page entity inside the definition
     * @param preconditions
     *            The pre conditions for the transaction.
     * @return the default interest level for any uninteresting element in the definition
     */
    protected int getDefaultInterestLevel(final CompoundKey pageEntityKey, final PreConditions preconditions)
    {
        // Returned whenever no entry matches. Override this instead of registering a catch-all
        // entry.
        return INTEREST_LEVEL_INCLUDE;
    }

    /**
     * Selects the most significant interest entry based on pre-conditions, and unless the most significant represents
     * uninteresting, {@link Display#NOT_INTERESTED}, it checks if there are any alteration intents, I.e.
     * {@link Display#ALTERED} behavior matches for any pre-conditions. If such behaviors are found the interest level will be
     * overridden to altered.
     * 
     * @param pageEntityKey
     *            a compound key providing the location/path to the page entity inside the definition
     * @param preconditions
     *            The pre conditions for the transaction.
     * @return the interest level for the selected item.
     */
    protected int getInterestInItem(final CompoundKey pageEntityKey, final PreConditions preconditions)
    {
        // Collect all interest level entries matching the key and the pre conditions.
        final BehaviorEntry<Integer>[] matchingRuleEntries =
                this.interestLevelRepository.findAllMatchingEntries(pageEntityKey, preconditions);

        BehaviorEntry<Integer> behaviorWithGreatestPrecedenceWeight = BehaviorEntry.getNullBehavior();
        boolean alterationIntended = false;
        List<BehaviorEntry<Integer>> debugBehaviors = null;

        // This loop only decides whether any matching entry has debugging on, and it stops at the
        // first one. Once it is on, every matching entry is collected for the dump, not just the
        // debugging ones.
        for (final BehaviorEntry<Integer> potentialDebugBehavior: matchingRuleEntries)
        {
            if (potentialDebugBehavior.isDebuggingOn() && debugBehaviors == null)
            {
                debugBehaviors = new ArrayList<>();
                break;
            }
        }

        for (final BehaviorEntry<Integer> behavior: matchingRuleEntries)
        {
            // Any matching entry at level 4 sets the flag, even one lighter than the selected
            // entry.
            if (behavior.getBehavior().intValue() == INTEREST_LEVEL_ALTER)
            {
                alterationIntended = true;
            }

            if (debugBehaviors != null)
            {
                debugBehaviors.add(behavior);
            }

            // A strict comparison means that on equal weights the earliest matching entry wins. An
            // entry only replaces the starting null behavior when it weighs more than that null
            // entry.
            if (behavior.getWeight() > behaviorWithGreatestPrecedenceWeight.getWeight())
            {
                behaviorWithGreatestPrecedenceWeight = behavior;
            }
        }

        // This branch is taken when nothing matched or no entry outweighed the null behavior. The
        // debug dump is skipped in that case.
        if (BehaviorEntry.isNull(behaviorWithGreatestPrecedenceWeight))
        {
            // no matching rule entries. Return the default for page interest items.
            return this.getDefaultInterestLevel(pageEntityKey, preconditions);
        }

        if (debugBehaviors != null)
        {
            dumpBehaviorDebuggingInfo(debugBehaviors, behaviorWithGreatestPrecedenceWeight);
        }

        // Interest level of the heaviest matching behavior.
        final int derivedInterestLevel = behaviorWithGreatestPrecedenceWeight.getBehavior().intValue();

        // A selected level of 1 is returned as is, even when an entry at level 4 also matched. It
        // takes precedence over the alteration override below.
        if (derivedInterestLevel == INTEREST_LEVEL_EXCLUDE)
        {
            return derivedInterestLevel;
        }

        if (alterationIntended)
        {
            // only if a non-NOT_INTERESTED code has been registered. If NOT_INTERESTED, means it should be omitted
            // from web page.
            return INTEREST_LEVEL_ALTER;
        }

        return derivedInterestLevel;
    }

    /**
     * Dumps the behavior debugging info to the log stream.
     * 
     * @param debugBehaviors
     * @param finalBehavior
     */
    private void dumpBehaviorDebuggingInfo(final List<BehaviorEntry<Integer>> debugBehaviors,
            final BehaviorEntry<Integer> finalBehavior)
    {
        final StringBuilder debugInfo = new StringBuilder("Final behavior selected: ");
        debugInfo.append(finalBehavior);
        debugInfo.append(AppProperties.LINE_BREAK);
        debugInfo.append("Behaviors evaluated as part of this set.");
        debugInfo.append(AppProperties.LINE_BREAK);
        for (final BehaviorEntry<Integer> candidateBehavior: debugBehaviors)
        {
            debugInfo.append(candidateBehavior);
            debugInfo.append(AppProperties.LINE_BREAK);
        }

        LOGGER.info(debugInfo.toString());
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int interestLevelInPage(final CompoundKey pageKey, final PreConditions preconditions)
    {
        return getInterestInItem(pageKey, preconditions);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void alterPage(final Page page, final PreConditions preconditions)
    {
        final BehaviorEntry<IModifier[]>[] ruleEntries =
                this.alterationRepository
                        .findAllMatchingEntries(page.getPageKey(), preconditions);
        modify(page, ruleEntries, preconditions);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public String getPageTitle(final CompoundKey pageKey, final PreConditions preconditions, final String tdfPageTitle)
    {
        // The title is only replaced when the interest level is 4. Computing that level does a
        // separate repository lookup from the one below.
        if (interestLevelInPage(pageKey, preconditions) != 4)
        {
            return tdfPageTitle;
        }

        // Visit the applicable receivers and determine if any of them are page title modifiers. Only the first one
        // detected will apply. Multiple registrations in the alterationRepository are just on record but only the first
        // one to be located will be used.
        final BehaviorEntry<IModifier[]>[] ruleEntries =
                this.alterationRepository
                        .findAllMatchingEntries(pageKey, preconditions);

        // The first PageModifier in repository order that alters the title wins. Unlike modify,
        // this path does not filter entries by weight.
        for (final BehaviorEntry<IModifier[]> behavior: ruleEntries)
        {
            final IModifier[] alterationSet = behavior.getBehavior();
            for (final IModifier modifier: alterationSet)
            {
                if (modifier instanceof PageModifier)
                {
                    final PageModifier pageModifier = (PageModifier)modifier;
                    if (pageModifier.altersPageTitle())
                    {
                        return pageModifier.getAlteredPageTitle(preconditions);
                    }
                }
            }
        }

        return tdfPageTitle;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int interestLevelInPageElement(final CompoundKey pageElementKey, final PreConditions preconditions)
    {
        return getInterestInItem(pageElementKey, preconditions);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void alterPageElement(final BasePageElement pageElement, final PreConditions preconditions)
    {
        final BehaviorEntry<IModifier[]>[] ruleEntries =
                this.alterationRepository
                        .findAllMatchingEntries(pageElement.getPageElementKey(), preconditions);
        modify(pageElement, ruleEntries, preconditions);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int interestLevelInFieldElement(final CompoundKey baseElementKey, final PreConditions preconditions)
    {
        return getInterestInItem(baseElementKey, preconditions);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int interestLevelInConnectorEntity(final CompoundKey connectorEntityKey, final PreConditions preconditions)
    {
        return getInterestInItem(connectorEntityKey, preconditions);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void alterFieldElement(final BaseElement baseElement, final PreConditions preconditions)
    {
        final BehaviorEntry<IModifier[]>[] ruleEntries =
                this.alterationRepository
                        .findAllMatchingEntries(baseElement.getFieldElementKey(), preconditions);
        modify(baseElement, ruleEntries, preconditions);
    }

    /**
     * Go over set of applicable behavior entries and identify the set of behaviors that should indeed be applied. This
     * step is applied when non-readonly alterations are detected. The highest weights should result in only one set of the
     * alteration rules taking effect but if heterogeneous weights are detected then the highest weight resulting behavior
     * is honored. Alterations that don't make the cut will not be applied to the {@link ITransactionEntity} instance that
     * is being altered.
     * 
     * Note: Readonly alterations will be honored as usual and so the weighting mechanisms described here will not impact
     * those.
     * 
     * @param ruleEntries
     *            set of entries to evaluate
     * @return possibly a new array with the selected entries ready to be processed.
     */
    private BehaviorEntry<IModifier[]>[] filterBehaviorsAccordingToWeights(final BehaviorEntry<IModifier[]>[] ruleEntries)
    {
        // Optimize for most cases:
        final int ruleCount = ruleEntries.length;
        // With zero or one entry there is nothing to choose between, so the same array is returned
        // without copying.
        if (ruleCount == 1 || ruleCount == 0)
        {
            return ruleEntries;
        }

        // Evaluate which behaviors should apply based on weight value.
        boolean hasHeterogeneousWeights = false;
        // Weights are bytes. Starting at -1 lets any weight of zero or more become the heaviest.
        byte heaviest = -1; // negative won't win until compared.
        for (final BehaviorEntry<IModifier[]> behaviorEntry: ruleEntries)
        {
            final byte weight = behaviorEntry.getWeight();
            // Any weight other than 10 marks the set as heterogeneous. If every entry weighs
            // exactly 10, the whole array is applied unchanged.
            if (weight != 10)
            {
                hasHeterogeneousWeights = true;
            }
            if (weight > heaviest)
            {
                heaviest = weight;
            }
        }

        if (!hasHeterogeneousWeights)
        {
            // no optimization attempts will follow. Ruleentries have consistent weight meaning that all modifiers in
            // those entries should be applied.
            return ruleEntries;
        }

        final List<BehaviorEntry<IModifier[]>> filteredModifierBehaviors = new ArrayList<>();
        for (final BehaviorEntry<IModifier[]> behavior: ruleEntries)
        {
            // Entries at the heaviest weight are kept in their original order. The lock read-only
            // entry is kept even when it weighs less, and it is inserted at index 0 so its
            // modifiers run before the others. Any other lighter entry is dropped. For example,
            // weights {10, 12, 12} give heaviest 12 and keep both weight-12 entries.
            if (heaviest == behavior.getWeight())
            {
                filteredModifierBehaviors.add(behavior);
            }
            else if (READ_ONLY_BEHAVIOR_ENTRY_ID.equals(behavior.getId()))
            {
                // make readonly modifiers stick. These modifiers are registered internally and so are not selected
                // based on weights to avoid interference.
                filteredModifierBehaviors.add(0, behavior);
            }
        }

        // A new array is built only on the filtering path. The callers only iterate over it.
        return (BehaviorEntry<IModifier[]>[]) ArrayHelper.copyToArray(filteredModifierBehaviors, BehaviorEntry.class);
    }

    /**
     * Modifies the passed in page entity with the modifiers enumerated by the applicable behavior entries.
     * 
     * @param pageEntity
     *            the page entity to modify
     * @param ruleEntries
     *            the rule entries holding the modifiers
     * @param preconditions
     *            the preconditions of the transaction at the time of evaluation.
     */
    private void modify(final ITransactionEntity pageEntity, final BehaviorEntry<IModifier[]>[] ruleEntries,
            final PreConditions preconditions)
    {
        final CompoundKey lookupKey = pageEntity.getKey();
        for (final BehaviorEntry<IModifier[]> behaviorEntry: filterBehaviorsAccordingToWeights(ruleEntries))
        {
            // The decision to log is made once per entry and reused for each of its modifiers.
            // Each modifier is logged before it alters the entity.
            final boolean shouldLog = shouldLogAlteration(lookupKey, behaviorEntry);

            for (final IModifier modifer: behaviorEntry.getBehavior())
            {
                if (shouldLog)
                {
                    logAlteration(lookupKey, behaviorEntry, modifer, preconditions);
                }
                modifer.alter(pageEntity, preconditions);
            }
        }
    }

    /**
     * Register an item of interest. Most instances of this class will need to invoke this method to flag items of interest
     * during the lifetime of a transaction. The implementation will enhance this with storage of this information and
     * possibly with behavior management to alter items.
     * 
     * @param pageEntityPreConditionKey
     *            a compound key giving the location inside the transaction definition.
     * @param whereClauses
     *            optional preconditions the must be met to consider item eligible for inclusion in work item context. Use
     *            <b>WhereClause.NONE</b> when any preconditions are considered to be eligible.
     * @param interestLevel
     *            the interest level being signaled.
     * @return a reference to the newly registered behavior entry.
     */
    protected BehaviorEntry<Integer> registerInterestLevel(final CompoundKey pageEntityPreConditionKey,
            final WhereClause[] whereClauses, final Integer interestLevel)
    {
        // Where clause property names are recorded before the behavior is added, and both
        // registration paths do this.
        registerWhereClauseFieldIds(whereClauses);
        return this.interestLevelRepository.addBehavior(pageEntityPreConditionKey, whereClauses, interestLevel);
    }

    /**
     * Registers a modifier behavior entry. When behavior is modifier, {@link Display#ALTERED} behavior, and the entry is
     * selected, the modifiers registered for the behavior will be invoked as needed. If multiple modifiers are registered,
     * each of the applicable modifiers will be used based on the actual interest level and when invoked they can selectively
     * engage.
     * 
     * @param pageEntityPreConditionKey
     *            the location inside the transaction definition
     * @param whereClauses
     *            the pre conditions required.
     * @param modifierSet
     *            the modifiers
     * @return a reference to the newly created behavior entry.
     */
    protected BehaviorEntry<IModifier[]> registerModifierSet(final CompoundKey pageEntityPreConditionKey,
            final WhereClause[] whereClauses, final IModifier[] modifierSet)
    {
        registerWhereClauseFieldIds(whereClauses);
        return this.alterationRepository.addBehavior(pageEntityPreConditionKey, whereClauses, modifierSet);
    }

    /**
     * Registers the cross cutting fields used by precondition where clauses internally in a cache. This data is later grabbed
     * by {@link #getPreConditionFieldNames()}. Property names containing "${" are skipped.
     * 
     * @param whereClauses
     *            the preconditions to extract cross cutting field elements.
     */
    private void registerWhereClauseFieldIds(final WhereClause[] whereClauses)
    {
        if (whereClauses != null)
        {
            for (int ix = 0; ix < whereClauses.length; ix++)
            {
                final String propertyName = whereClauses[ix].getPropertyName();
                // Property names containing "${" are not recorded, so they never appear in
                // getPreConditionFieldNames. A null array is allowed, but each clause and its
                // property name must be non-null.
                if (!propertyName.contains("${"))
                {
                    this.whereClauseIds.add(propertyName);
                }
            }
        }
    }

    /**
     * Registers a hot field rule in the implementation of the transaction definition provider. It also registers the
     * field's id internally to make the provider's life easier when evaluating whether fields are involved in different
     * scenarios. A hot field entry is one that has at least one reference to a field that is cross-cuting to the web
     * interface. I.e. the field is used in multiple pages of a single interface.
     * 
     * @param hotFieldKey
     *            the key to the field hot field.
     * @param hotField
     *            the hot field behavior
     * @return the behavior entry that holds the hot field behavior {@link BehaviorEntry}
     */
    protected BehaviorEntry<HotField> registerHotField(final CompoundKey hotFieldKey, final HotField hotField)
    {
        // Hot field entries carry no where clauses. They are compiled with the same factory so
        // that matchesHotField can use the compiled key parts.
        final BehaviorEntry<HotField> behaviorEntry = new BehaviorEntry<>(hotFieldKey, WhereClause.NONE, hotField);
        behaviorEntry.compile(this.behaviorOperandComparatorFactory);
        // globals are cached when retrieved so just add into native collection.
        this.hotFields.add(behaviorEntry);

        // The cache is not cleared here, so keys already looked up keep their earlier result,
        // including cached misses. Register hot fields before lookups begin.
        this.hotFieldIds.add(hotFieldKey.getFieldElementId());

        final String pageId = hotFieldKey.getPageId();
        Set<String> hotFieldsOnPage = this.hotFieldsByPageId.get(pageId);
        if (hotFieldsOnPage == null)
        {
            hotFieldsOnPage = new HashSet<>();
            this.hotFieldsByPageId.put(pageId, hotFieldsOnPage);
        }

        hotFieldsOnPage.add(hotFieldKey.getFieldElementId());

        return behaviorEntry;
    }

    /**
     * Registers the hot field with HotField.DEFAULT_HOT_FIELD as its behavior.
     */
    protected BehaviorEntry<HotField> registerHotField(final CompoundKey hotFieldKey)
    {
        return registerHotField(hotFieldKey, HotField.DEFAULT_HOT_FIELD);
    }

    /**
     * Registers an additional field whose id is reported by {@link #getPreConditionFieldNames()} along with the hot
     * field and where clause field ids.
     * 
     * @param additionalFieldToShredId
     *            the compound id of the field to shread from input collections.
     */
    protected void registerAdditionalFieldToShred(final String additionalFieldToShredId)
    {
        this.additionalFieldsToShred.add(additionalFieldToShredId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHotField(final CompoundKey baseElementKey)
    {
        return hasOrIsHotField(baseElementKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pageHasHotFields(final CompoundKey pageKey)
    {
        return hasOrIsHotField(pageKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HotField getHotField(final CompoundKey baseElementKey)
    {
        final BehaviorEntry<HotField> hotFieldEntry = findFirstHotField(baseElementKey);
        if (hotFieldEntry != null)
        {
            return hotFieldEntry.getBehavior();
        }

        return null;
    }

    /**
     * Evaluates if a page entity key has or is a hot field.
     * 
     * @param pageEntityKey
     *            the key to evaluate. Can be a page Key or a field element key.
     * @return true if the entity or any of it's children has a registered hot field.
     */
    private boolean hasOrIsHotField(final CompoundKey pageEntityKey)
    {
        return findFirstHotField(pageEntityKey) != null;
    }

    /**
     * Locates the first interesting HotField {@link BehaviorEntry} for the indicated entity key.
     * 
     * @param pageEntityKey
     *            the key into the transaction definition to evaluate.
     * @return null when no entry exists, the first matching HotField {@link BehaviorEntry} when one exists.
     */
    private BehaviorEntry<HotField> findFirstHotField(final CompoundKey pageEntityKey)
    {
        // exact key match:
        BehaviorEntry<HotField> hotField = this.hotFieldCache.get(pageEntityKey);
        // Misses are cached as the null behavior so that repeated misses skip the scan. isNull
        // turns that marker back into null for callers.
        if (hotField != null)
        {
            return BehaviorEntry.isNull(hotField) ? null : hotField;
        }

        // Not found in cache - use the slower key matching routine. Use the hotFields collection as a set of prefixes
        // and only return 0 when the entry evaluated holds a prefixed entry.
        final Iterator<BehaviorEntry<HotField>> hotFieldsIt = this.hotFields.iterator();
        boolean hasOrIsAHotField = false;
        // Hot fields are tried in registration order, and the first match wins and is cached for
        // this key.
        while (!hasOrIsAHotField && hotFieldsIt.hasNext())
        {
            hotField = hotFieldsIt.next();
            hasOrIsAHotField = matchesHotField(hotField, pageEntityKey);
        }

        if (hasOrIsAHotField)
        {
            // add to cache to reduces comparisons on subsequent evaluations.
            this.hotFieldCache.put(pageEntityKey, hotField);

            return hotField;
        }

        // mark as not found:
        this.hotFieldCache.put(pageEntityKey, BehaviorEntry.getNullBehavior());

        return null;
    }

    /**
     * Evaluates if the pageEntityKey matches the hotField overriding comparison to 0 if the entity key holds a hotField entry.
     * 
     * @param hotField
     *            a potential hot field {@link BehaviorEntry}
     * @param pageEntityKey
     *            the key into the transaction definition being evaluated.
     * @return true if the pageEntity matches a hot field.
     */
    private static boolean matchesHotField(final BehaviorEntry<HotField> hotField, final CompoundKey pageEntityKey)
    {
        final BehaviorOperandComparator[] behaviorOperandComparator = hotField.getCompiledCompoundKey();

        int diff = 0;
        // Only as many parts as the evaluated key has are compared, and the loop stops at the
        // first non-zero result. So a shorter page key matches any hot field whose leading parts
        // match it, which is how pageHasHotFields answers for a whole page. For example, a
        // two-part page key checked against a four-part hot field key compares parts 0 and 1 only.
        // The evaluated key must not have more parts than the hot field's compiled key.
        for (int keyIx = 0; diff == 0 && keyIx < pageEntityKey.getPartCount(); keyIx++)
        {
            final String evalSubKey = pageEntityKey.getPart(keyIx);
            diff = behaviorOperandComparator[keyIx].compareTo(evalSubKey);
        }

        return diff == 0;
    }

    /**
     * Returns true if the altered state condition should be logged. Generally this will return true when load debug level is
     * reached, but when it doesnt a specific set of debugging behaviors trigger logging. When debugging behaviors are getting
     * invoked a full print of the transaction behavior debugging information is issued.
     * 
     * @param pageEntityKey
     *            the page entity key to evaluate
     * @param behavior
     *            the behavior being executed.
     * @return true when conditions have been satisfacorilly met to trigger a log entry.
     */
    protected boolean shouldLogAlteration(final CompoundKey pageEntityKey, final BehaviorEntry<IModifier[]> behavior)
    {
        // At FINE every alteration is logged. Otherwise only debugging entries whose key matches
        // under the alteration repository's comparator are logged.
        if (LOGGER.isLoggable(Level.FINE))
        {
            // This key is logged at LOAD debug level.
            return true;
        }

        if (behavior.isDebuggingOn())
        {
            // logs when it's a debugging behavior entry that is being evaluated. This allows us to catch normaly invisible
            // cases.
            final IBehaviorComparator comparator = this.alterationRepository.getComparator();
            return comparator.compare(behavior, pageEntityKey) == 0;
        }

        return false;
    }

    /**
     * Logs the alteration at LOAD debug level.
     * 
     * @param behavior
     *            alteration behavior taking effect.
     * @param modifier
     *            the modifier being used
     * @param pageEntityKey
     *            the page entity key being altered
     * @param preConditions
     *            the preconditions at the time of the alteration
     */
    protected static void logAlteration(final CompoundKey pageEntityKey, final BehaviorEntry<IModifier[]> behavior,
            final IModifier modifier, final PreConditions preConditions)
    {
        final StringBuilder logLine = new StringBuilder();
        logLine.append("Altering page entity with key of '");
        logLine.append(pageEntityKey);
        logLine.append("'. Modifier: '");
        logLine.append(modifier);
        logLine.append(", behavior: ");
        logLine.append(behavior);

        // Preconditions are appended only at FINE, but the line itself is always written at INFO.
        if (LOGGER.isLoggable(Level.FINE))
        {
            logLine.append(" for preconditions: '");
            logLine.append(preConditions);
            logLine.append("'");
        }

        LOGGER.info(logLine.toString());
    }

    /**
     * Override to provide the behavior operand comparator factory used by the interest level and alteration
     * repositories and by hot field entries to generate comparators.
     * 
     * @return a new {@link BehaviorOperandComparatorFactory}
     */
    protected IBehaviorOperandComparatorFactory getBehaviorOperandComparatorFactory()
    {
        return new BehaviorOperandComparatorFactory();
    }

    /**
     * Registers the default preconditions value to be used by both the interest level and the alteration repositories.
     * 
     * @param preConditionsGlobalDefaultValue
     *            the distinct string value to be used when any values are NULL.
     */
    protected void registerPreConditionsGlobalDefaultValue(final String preConditionsGlobalDefaultValue)
    {
        this.interestLevelRepository.setPreConditionsGlobalDefaultValue(preConditionsGlobalDefaultValue);
        this.alterationRepository.setPreConditionsGlobalDefaultValue(preConditionsGlobalDefaultValue);
    }

    /**
     * Scans the behaviors for hot fields on a page collection.
     * 
     * @param pageId
     *            the page id
     * @param behaviors
     *            the behavior entries
     * @return true if a behavior related to a hot field is found on the indicated page.
     */
    private boolean behaviorContainsHotFieldOnPage(final String pageId, final BehaviorEntry<?>[] behaviors)
    {
        final int behaviorLength = behaviors.length;
        for (int ix = 0; ix < behaviorLength; ix++)
        {
            final BehaviorEntry<?> behavior = behaviors[ix];
            final BehaviorOperandComparator[] comparators = behavior.getCompiledCompoundKey();
            // The compiled key's second part is compared against the page id, so each entry's key
            // needs at least two parts.
            if (comparators[1].compareTo(pageId) == 0)
            {
                // field is in the page...
                final WhereClause[] whereClauses = behavior.getWhereClauses();

                for (int ij = 0; ij < whereClauses.length; ij++)
                {
                    final WhereClause whereClause = whereClauses[ij];
                    // Property names are matched against hot field element ids, not against full
                    // keys.
                    if (this.hotFieldIds.contains(whereClause.getPropertyName()))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determine if the interest level should be paid attention to when evaluated a Page Element.
     * 
     * This algorithm can be affected by the optimize_IPDTR_content_size flag. When this flag is false the system will always
     * return true. When true the system will look to see if there are any pre condition related to the page at hand or it's
     * fields that relate to any hot fields. If there are it will report as true (content needed), but if there aren't it will
     * self optimize returning nothing (false) on the content.
     * 
     * @param pageEntityKey
     *            the compound key of the page entity to evaluate.
     * @return true when there are pre-conditions related to a hot field that are relevant to this page. False if not.
     */
    @Override
    public boolean interestLevelIsRelatedToHotFieldPreConditionOnPage(final CompoundKey pageEntityKey)
    {
        // The flag is read once at class load, so changing the property later has no effect on a
        // loaded class.
        if (!OPTIMIZE_IPDTR_WEB_CONTENT_SIZE_FLAG)
        {
            // optimization is disabled:
            return true;
        }

        // Preconditions are passed as null here. Only the where clause property names of the
        // matching entries are inspected, and no clause is evaluated.
        final BehaviorEntry<Integer>[] allRelatedInterestLevelBehaviors =
                this.interestLevelRepository.findAllMatchingEntries(pageEntityKey, null);
        final String thisPage = pageEntityKey.getPageId();
        if (behaviorContainsHotFieldOnPage(thisPage, allRelatedInterestLevelBehaviors))
        {
            return true;
        }
        // could still have a hot field on the page accessible via an alteration:
        final BehaviorEntry<IModifier[]>[] allRelatedAlterationBehaviors =
                this.alterationRepository.findAllMatchingEntries(pageEntityKey, null);
        return behaviorContainsHotFieldOnPage(thisPage, allRelatedAlterationBehaviors);
    }

    /**
     * Gets the pre-condition data field names (hot field ids, where clause field ids and additional fields to shred)
     * and returns them in a new set.
     * 
     * @return the pre condition field names.
     */
    @Override
    public Set<String> getPreConditionFieldNames()
    {
        // A new set is built on each call, so callers may modify it without affecting the
        // provider. Duplicate ids across the three sources collapse into one entry.
        final Set<String> preConditionsFieldNames = new HashSet<>(this.hotFieldIds);
        preConditionsFieldNames.addAll(this.whereClauseIds);
        preConditionsFieldNames.addAll(this.additionalFieldsToShred);
        return preConditionsFieldNames;
    }

    /**
     * Adds a default behavior related to the {@link PreConditions#BUILTIN_RECORD_LOCK_STATUS} itemKey conditional
     * registration that makes transaction readonly when work item is locked by another user. Note that this does not prevent
     * the transaction from being directly accessed, but protects the risk of letting the user access content that may be
     * altered by the owner of the lock.
     * 
     * When enabled all pages will by default become {@link Display#ALTERED} and specifically modifications will still be
     * altered in accordance with developer intent but will all be readonly.
     */
    protected void addMakeTransactionReadOnlyWhenWorkItemLockedBehavior()
    {
        // Every key matching ALL_FIELDS gets level 4 and the readonly modifier while the record
        // lock status precondition equals LOCKED_BY_OTHER_USER. The ids are set right after
        // registration so the weight filter recognises both entries.
        final BehaviorEntry<Integer> interestLevelBehavior =
                registerInterestLevel(ALL_FIELDS, WHEN_WORKITEM_IS_LOCKED_BY_OTHER_USER, INTEREST_LEVEL_ALTER);
        interestLevelBehavior.setId(READ_ONLY_BEHAVIOR_ENTRY_ID);

        final BehaviorEntry<IModifier[]> modifierBehavior =
                registerModifierSet(ALL_FIELDS, WHEN_WORKITEM_IS_LOCKED_BY_OTHER_USER, READ_ONLY_MODIFIER);
        modifierBehavior.setId(READ_ONLY_BEHAVIOR_ENTRY_ID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void alterConnectorEntity(final Connector connector, final PreConditions preconditions)
    {
        final BehaviorEntry<IModifier[]>[] ruleEntries =
                this.alterationRepository
                        .findAllMatchingEntries(connector.getKey(), preconditions);
        modify(connector, ruleEntries, preconditions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IModifier> getEntityModifers()
    {
        // All modifiers are flattened in repository order regardless of preconditions or weights.
        // A modifier registered in several entries appears once per entry.
        final List<BehaviorEntry<IModifier[]>> behaviors = this.alterationRepository.getAllBehaviors();
        final List<IModifier> modifiers = new LinkedList<>();
        for (final BehaviorEntry<IModifier[]> behavior: behaviors)
        {
            final IModifier[] alterationSet = behavior.getBehavior();
            for (final IModifier modifier: alterationSet)
            {
                modifiers.add(modifier);
            }
        }

        return modifiers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getHotFields(final String pageId)
    {
        // Never returns null. A page without hot fields gets the shared empty set.
        Set<String> hotFieldsOnPage = this.hotFieldsByPageId.get(pageId);
        if (hotFieldsOnPage == null)
        {
            hotFieldsOnPage = EMPTY_HOT_FIELD_SET;
        }

        return hotFieldsOnPage;
    }

    /**
     * Invoked when the object is de-serialized. It executes default read object and then also rebuilds all transient
     * mappings from the deserialized data.
     * 
     * @param is
     *            the object input stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(final ObjectInputStream is) throws IOException, ClassNotFoundException
    {
        // The non-transient fields, including hotFields, are read first so the derived collections
        // can be rebuilt from them. Unlike registerHotField, this also seeds the cache with each
        // exact hot field key.
        is.defaultReadObject();

        // fillup the transient collections based on data deserialized from stream.
        this.hotFieldCache = new ReadWriteMap<>();
        this.hotFieldIds = new HashSet<>();
        this.hotFieldsByPageId = new HashMap<>();
        for (final BehaviorEntry<HotField> behaviorEntry: this.hotFields)
        {
            final CompoundKey hotfieldKey = behaviorEntry.getKey();
            this.hotFieldCache.put(hotfieldKey, behaviorEntry);

            this.hotFieldIds.add(hotfieldKey.getFieldElementId());

            final String pageId = hotfieldKey.getPageId();
            Set<String> hotFieldsOnPage = this.hotFieldsByPageId.get(pageId);
            if (hotFieldsOnPage == null)
            {
                hotFieldsOnPage = new HashSet<>();
                this.hotFieldsByPageId.put(pageId, hotFieldsOnPage);
            }

            hotFieldsOnPage.add(hotfieldKey.getFieldElementId());
        }
    }
}
