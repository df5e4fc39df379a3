package com.quatator.trandef.behavior;

import com.quatator.preconditions.PreConditions;
import com.quatator.trandef.behavior.comparators.IBehaviorOperandComparatorFactory;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.ReadWriteMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class encapsulates the repository mechanism behind
 * TransactionDefinitionProvider. This is essentially having multiple
 * <CompoundKey, List<T>> associations for a single transaction definition.
 * Where CompoundKey is the traditional <app part id, component id, page id,
 * applyto> specifier (as used by the TransactionDefinitionProvider class). In
 * order to support expanded option designators (like class1 via the In and Not
 * modifiers) WHERE clauses are expanded to support In and Not. This class
 * provides a add and a find interface needed by the
 * TransactionDefinitionProvider class.
 * <p>
 * One of the key best practices is centered on minimizing string creation
 * and/or string compares for run-time queriers. This is especially true when
 * selecting one or more matching where clauses for given compound key. String
 * creation should be avoided since only a minimal set of individual where
 * clauses will be created relative to the much greater number of possible
 * compound key's.
 *
 * @param <T> The generic type of the class being searched upon.
 */
public class TransactionDefinitionBehaviorRepository<T> implements Serializable {
    private static final long serialVersionUID = 8890236584843751963L;
    /**
     * This comparator is to be used when none is explicitly supplied.
     */
    protected static final IBehaviorComparator DEFAULT_COMPARATOR = new BehaviorComparator();
    /**
     * Used to compare the compound keys of behavior entries known to this class
     * with compound keys and where clauses (found in the preconditions datasource).
     */
    protected IBehaviorComparator comparator = DEFAULT_COMPARATOR;

    /**
     * Indicates whether or not this repository contains behavior entries with
     * expanded page id syntax, i.e., page ids with expressions such as 'in()' and
     * 'not()'.
     */
    protected boolean hasBehaviorsWithIndeterminantPageId = false;

    /**
     * The means by which compound key parts are 'compiled' prior to querying.
     */
    protected IBehaviorOperandComparatorFactory behaviorOperandComparatorFactory;
    /**
     * This is the backing of this class.
     * <p>
     * The String at the first level of this map is a page id. If the compound key
     * contains an expanded page id designator (i.e., 'in()' and 'not()'), then this
     * will be the special page key of '*'.
     */
    protected final Map<String, PageBehaviors<T>> repository;

    /**
     * This map caches common compound key to behavior entry matchings. We associate
     * the elements of a compound key with the resulting matching behavior entries.
     * We do this since it should have the largest impact on performance of using
     * this repository as a run-time lookup structure.
     */
    protected transient ReadWriteMap<CompoundKey, List<BehaviorEntry<T>>> behaviorsByCompoundKey = new ReadWriteMap<>();

    /**
     * We'll save a reference to this so we can avoid manufacturing empty
     * collections over and over again.
     */
    protected final List<BehaviorEntry<T>> emptyBehaviorList = new LinkedList<>();

    /**
     * Creates an empty repository.
     */
    public TransactionDefinitionBehaviorRepository() {
        super();
        // The operand comparator factory is not set by any constructor. It must be set before
        // addBehavior or a search, because getPageBehaviors calls it.
        repository = new HashMap<>();
    }

    /**
     * Creates an empty repository with default capacity established by the
     * passed-in parameter.
     *
     * @param initialCapacity the initial capacity of the hash map when using
     *                        this constructor variant, can't be negative
     * @throws IllegalArgumentException if the initial capacity is negative
     */
    public TransactionDefinitionBehaviorRepository(int initialCapacity) {
        super();
        repository = new HashMap<>(initialCapacity);
    }

    /**
     * Creates an empty repository with default capacity and load factor used if not
     * set by the associated parameters.
     *
     * @param initialCapacity the initial capacity of the hash map when using
     *                        this constructor variant, can't be negative
     * @param loadFactor      the load factor of the hash map when using
     *                        this constructor variant, must be positive
     * @throws IllegalArgumentException if the initial capacity is negative or the
     *                                  load factor is not positive
     */
    public TransactionDefinitionBehaviorRepository(int initialCapacity, float loadFactor) {
        super();
        repository = new HashMap<>(initialCapacity, loadFactor);
    }

    /**
     * Creates instance from (populated) source base.
     *
     * @param srcRuleBase source to copy from
     */
    public TransactionDefinitionBehaviorRepository(TransactionDefinitionBehaviorRepository<T> srcRuleBase) {
        // This copies the map only. Both repositories share the same PageBehaviors objects, and
        // the comparator and factory are not copied. A null source leaves the map null.
        if (srcRuleBase != null) {
            repository = new HashMap<>(srcRuleBase.repository);
            hasBehaviorsWithIndeterminantPageId = srcRuleBase.hasBehaviorsWithIndeterminantPageId;
        } else {
            repository = null;
        }
    }

    /**
     * A high-performance method of looking up the correct PageRules object.
     *
     * @param key               the key of the overall page rules object trying to
     *                          be found
     * @param createIfNotThere  should a new instance be created if a PageRules
     *                          object can't be found
     * @return The page behaviors for the key's page id. Will be null if not found
     *     and not created.
     */
    protected PageBehaviors<T> getPageBehaviors(CompoundKey key, boolean createIfNotThere) {
        String pageId = key.getPageId();
        // Every inexact page id, such as one using in() or not(), shares the single "*" bucket.
        boolean isInExactPageId = behaviorOperandComparatorFactory.isInExact(pageId);
        if (isInExactPageId) {
            pageId = "*";
        }
        PageBehaviors<T> pageMap = repository.get(pageId);
        if (null != pageMap) {
            return pageMap;
        }
        if (createIfNotThere) {
            pageMap = createPageBehaviors();
            if (isInExactPageId) {
                // The flag is set only when the "*" bucket is created. Searches read it to decide
                // whether to also scan that bucket.
                this.hasBehaviorsWithIndeterminantPageId = true;
            }
            repository.put(pageId, pageMap);
        }
        return pageMap;
    }

    /**
     * Creates a new set of page behavior infrastructure which will be managed by
     * the repository.
     *
     * @return Will be a new instance of page behaviors.
     */
    protected PageBehaviors<T> createPageBehaviors() {
        return new PageBehaviors<>(this.behaviorOperandComparatorFactory);
    }

    /**
     * Add a key-where-clause-list/value (rule or link).
     *
     * @param key           key under which the value/behavior will be stored
     * @param whereClauses  list of where clauses, can't be null
     * @param behavior The behavior associated with the whereClauses.
     * @return Will be the behavior entry added to this repository.
     */
    public BehaviorEntry<T> addBehavior(CompoundKey key, WhereClause[] whereClauses, T behavior) {
        PageBehaviors<T> pageMap = getPageBehaviors(key, true);
        BehaviorEntry<T> entry = pageMap.put(key, whereClauses, behavior);
        behaviorsByCompoundKey = new ReadWriteMap<>();
        return entry;
    }

    /**
     * Finds all entries in this repository to which this key or preConditions
     * queries 'correspondTo'. Determination of when:<br>
     * <code>{key X corresponds to key Y}</code> is <code>true</code> is decided by
     * the IBehaviorComparator interface.
     * <p>
     * For simplicity, and to match the same comportment as the compoundKey
     * parameter, nulls are allowed as the PreConditions parameter. If the
     * PreConditions parameter is null, then we'll assume that the evaluation is
     * successful and return 'true'.
     *
     * @param key            the transaction definition key and where clause(s) (if
     *                       any) for which a corresponding set of behavior entries
     *                       should be found
     * @param preConditions  the preconditions object supplied by the client
     * @param comparatorKeys the comparator to use; the repository's comparator if
     *                       null
     * @return Will be a non-null (but possibly empty) collection of all matching
     *     behavior/link entries that need to be 'applied' against
     */
    public List<BehaviorEntry<T>> searchForAllMatchingEntries(CompoundKey key, PreConditions preConditions,
            IBehaviorComparator comparatorKeys) {
        if (comparatorKeys == null) {
            comparatorKeys = this.comparator;
        }
        List<PageBehaviors<T>> allApplicablePageRules;
        // Lookups pass false, so a search never creates a page bucket.
        PageBehaviors<T> directPageBehaviors = getPageBehaviors(key, false);
        List<BehaviorEntry<T>> behaviors = null;
        List<BehaviorEntry<T>> returnEntries = new ArrayList<>(4);
        // With no exact bucket and no "*" bucket, nothing can match, so the new empty list is
        // returned at once.
        if (directPageBehaviors == null && !hasBehaviorsWithIndeterminantPageId) {
            /*
             * We won't bother searching for anything if there are no behaviors with
             * matching compound keys and there are also no behaviors with some kind of
             * compound key that isn't defined exactly.
             */
            return returnEntries;
        }

        allApplicablePageRules = new ArrayList<>(2);
        if (directPageBehaviors != null) {
            // Entries from the exact page are scanned before those in "*", and this fixes their
            // order in the results.
            allApplicablePageRules.add(directPageBehaviors);
        }
        if (hasBehaviorsWithIndeterminantPageId) {
            PageBehaviors<T> indirectPageBehaviors = repository.get("*");
            if (indirectPageBehaviors != null) {
                allApplicablePageRules.add(indirectPageBehaviors);
            }
        }

        // Only the key match is cached, and only for the repository's own comparator. The
        // where-clause test below depends on each call's pre-conditions, so it is repeated every time.
        behaviors = comparatorKeys == this.comparator ? behaviorsByCompoundKey.get(key) : null;
        if (null == behaviors) {
            behaviors = new LinkedList<>();
            for (PageBehaviors<T> pageRules : allApplicablePageRules) {
                for (BehaviorEntry<T> entry : pageRules.getBehaviors()) {
                    int c = comparatorKeys.compare(entry, key);

                    if (0 == c) {
                        behaviors.add(entry);
                    }
                }
            }

            if (behaviors.isEmpty()) {
                // Misses are cached as the shared empty list, so later misses on the same key
                // allocate nothing. That list must never be modified.
                behaviors = this.emptyBehaviorList;
            }
            if (comparatorKeys == this.comparator) {
                behaviorsByCompoundKey.put(key, behaviors);
            }
        }

        /*
         * Now we can check to see if the where clauses (if any) match what's in the
         * supplied pre-conditions.
         */
        if (!behaviors.isEmpty()) {
            for (BehaviorEntry<T> entry : behaviors) {
                // The where clauses are tested per call. With null pre-conditions, the default
                // comparator returns 0, so every key-matched entry is returned.
                int c = comparatorKeys.compare(entry, preConditions);
                /*
                 * If all the behaviors and where clauses (if present) match we'll add it to the
                 * results that will get returned back to the client provider.
                 */
                if (0 == c) {
                    returnEntries.add(entry);
                }
            }
        }
        // This is a new list on every call, so the caller may change it without affecting the
        // cache.
        return returnEntries;
    }

    /**
     * Finds all behaviors entries in this repository to which <code>key</code>
     * semantically 'corresponds' and whose where clause(s) (if any) match those
     * provided in preConditions. Determination of when:<br>
     * <code>{key X corresponds to key Y}</code> is <code>true</code> is decided by
     * the IBehaviorComparator interface.
     * <p>
     * For simplicity, and to match the same comportment as the compoundKey
     * parameter, nulls are allowed as the PreConditions parameter. If the
     * PreConditions parameter is null, then we'll assume that the evaluation is
     * successful and return 'true'.
     *
     * @param compoundKey   the transaction definition key and where clause(s) (if
     *                      any) for which a corresponding set of behaviors entries
     *                      should be found
     * @param preConditions the preconditions object supplied by the client
     * @return an array of all matching placement behaviors (possibly empty)
     */
    public BehaviorEntry<T>[] findAllMatchingEntries(CompoundKey compoundKey, PreConditions preConditions) {
        return findAllMatchingEntries(compoundKey, preConditions, null);
    }

    /**
     * Finds all behaviors entries in this repository to which <code>key</code>
     * semantically 'corresponds' and whose where clause(s) (if any) match those
     * provided in preConditions. Determination of when:<br>
     * <code>{key X corresponds to key Y}</code> is <code>true</code> is decided by
     * the IBehaviorComparator interface.
     * <p>
     * For simplicity, and to match the same comportment as the compoundKey
     * parameter, nulls are allowed as the PreConditions parameter. If the
     * PreConditions parameter is null, then we'll assume that the evaluation is
     * successful and return 'true'.
     *
     * @param compoundKey   the transaction definition key and where clause(s) (if
     *                      any) for which a corresponding set of behaviors entries
     *                      should be found
     * @param preConditions the preconditions object supplied by the client
     * @param comparatorKeys the comparator to use; the repository's comparator if
     *                       null
     * @return an array of all matching placement behaviors (possibly empty)
     */
    @SuppressWarnings("unchecked")
    public BehaviorEntry<T>[] findAllMatchingEntries(CompoundKey compoundKey, PreConditions preConditions,
            IBehaviorComparator comparatorKeys) {

        List<BehaviorEntry<T>> returnEntries = searchForAllMatchingEntries(compoundKey, preConditions, comparatorKeys);
        // The list is copied into a typed array, giving an empty array when there are no matches.
        return (BehaviorEntry<T>[]) ArrayHelper.copyToArray(returnEntries, BehaviorEntry.class);
    }

    /**
     * Getter for comparator.
     *
     * @return Returns the comparator.
     */
    public IBehaviorComparator getComparator() {
        return comparator;
    }

    /**
     * Setter for comparator.
     *
     * @param comparator The comparator to set.
     * @return The previous comparator if there was one.
     */
    public IBehaviorComparator setComparator(IBehaviorComparator comparator) {
        IBehaviorComparator previous = this.comparator;
        this.comparator = comparator;
        behaviorsByCompoundKey = new ReadWriteMap<>();
        return previous;
    }

    /**
     * Getter for the associated operand comparator factory.
     *
     * @return Will be null if not set.
     */
    public IBehaviorOperandComparatorFactory getBehaviorOperandComparatorFactory() {
        return behaviorOperandComparatorFactory;
    }

    /**
     * Setter for the associated operand comparator factory.
     *
     * @param behaviorOperandComparatorFactory the comparator factory
     */
    public void setBehaviorOperandComparatorFactory(
            IBehaviorOperandComparatorFactory behaviorOperandComparatorFactory) {
        this.behaviorOperandComparatorFactory = behaviorOperandComparatorFactory;
    }

    /**
     * Sets the value to use as the default when a where clause can't be found in
     * pre-conditions.
     *
     * @param preConditionsGlobalDefaultValue The default value to use if a
     *                                        pre-condition value for a where clause
     *                                        can't be found.
     */
    public void setPreConditionsGlobalDefaultValue(String preConditionsGlobalDefaultValue) {
        // Unless setComparator has replaced it, the comparator is the static DEFAULT_COMPARATOR.
        // This value is then shared by every repository still using that instance.
        this.comparator.setPreConditionsGlobalDefaultValue(preConditionsGlobalDefaultValue);
    }

    /**
     * Gets all behavior entries in this repository.
     *
     * @return Will be a non-null collection.
     */
    public List<BehaviorEntry<T>> getAllBehaviors() {
        List<BehaviorEntry<T>> allBehaviors = new LinkedList<>();
        // The order follows HashMap iteration over pages, not the order in which behaviors were
        // added.
        for (PageBehaviors<T> behaviors : repository.values()) {
            allBehaviors.addAll(behaviors.getBehaviors());
        }
        return allBehaviors;
    }

    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        // The cache is transient, so it would be null after deserialization; a new empty one is
        // created.
        inputStream.defaultReadObject();
        // Recreate the transient backing of this class.
        this.behaviorsByCompoundKey = new ReadWriteMap<>();
        // If a singleton then we want to make sure we serialize/de-serialize to the
        // fastest implementation we know about.
        if (this.comparator.getClass().equals(DEFAULT_COMPARATOR.getClass())) {
            this.comparator = DEFAULT_COMPARATOR;
        }
    }

    @Override
    public String toString() {
        return "TransactionDefinitionBehaviorRepository [repository=" + repository + "]";
    }

}
