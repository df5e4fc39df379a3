package com.quatator.trandef.behavior;

import com.quatator.trandef.behavior.comparators.BehaviorOperandComparator;
import com.quatator.trandef.behavior.comparators.BehaviorOperandComparatorFactory;
import com.quatator.trandef.behavior.comparators.IBehaviorOperandComparatorFactory;
import com.quatator.trandef.behavior.comparators.MatchAnyComparator;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.HotField;
import com.quatator.trandef.provider.IModifier;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Behavior entries are an internal class of this package. Entries are setup
 * using the package's 'builder' (the TransactionDefinitionBehaviorRepository).
 * Entries are associated with a key that dictates the page and apply-to level
 * to which the entry's behavior applies. Associated with a behavior entry is a
 * behavior of type T and an optional list of where clause(s) and/or an optional
 * entry id (e.g., valdefId).
 *
 * @param <T> Formal type of behavior entry to manage. Allows each implementing
 *            class to treat the generic case in a type safe and strongly typed
 *            manner.
 */
public class BehaviorEntry<T> implements Serializable {
    private static final long serialVersionUID = 8825639878659443945L;

    /**
     * This is read once, at class load. An entry logs only when this property and its own
     * debuggingOn flag are both true.
     */
    private static final boolean GLOBAL_BEHAVIOR_DEBUGGING_FLAG = AppProperties.getAppProperties()
            .getTrueFalseBooleanProperty("application.behavior_debugging_flag", false);

    /**
     * The key this entry is associated with.
     */
    private final CompoundKey key;
    /**
     * The where clause(s), if any, associated with this entry.
     */
    private WhereClause[] whereClauses;
    /**
     * The behavior associated with this entry.
     */
    private T behavior;
    /**
     * The compiled key as a set of comparators.
     */
    private BehaviorOperandComparator[] compiledKey;
    /**
     * The id associated with this entry.
     */
    private String id;

    /**
     * Sentinel value for behaviors, i.e., default, cannot be found.
     */
    private static final BehaviorEntry<?> NULL_BEHAVIOR = new BehaviorEntry<>();

    /**
     * A weight of 0 means none has been set. The constructor fills in a default for Integer and
     * IModifier[] behaviors only.
     */
    private byte weight;

    private boolean debuggingOn;

    private BehaviorOperandComparator[] compiledDebugFilter;

    /**
     * Get the null behavior.
     *
     * @return Will be a null behavior if not set
     */
    @SuppressWarnings("unchecked")
    public static final <T> BehaviorEntry<T> getNullBehavior() {
        return (BehaviorEntry<T>) NULL_BEHAVIOR;
    }

    /**
     * Test if a particular entry is null.
     *
     * @param behaviorEntry the entry to test
     * @return Will be true true if and only if the entry represents a null entry
     */
    public static final boolean isNull(BehaviorEntry<?> behaviorEntry) {
        // BehaviorEntry does not override equals, so the first test is an identity check against
        // the sentinel. Because && binds tighter than ||, an entry whose behavior, key and where
        // clauses are all null also counts as null.
        return behaviorEntry.equals(NULL_BEHAVIOR) || behaviorEntry.behavior == null && behaviorEntry.key == null
                && behaviorEntry.whereClauses == null;
    }

    /**
     * Partially construct instance intended only to be used as a null entry.
     */
    private BehaviorEntry() {
        // All fields stay null. The weight stays 0, because null is neither an Integer nor an
        // IModifier[].
        this(null, null, null);
    }

    /**
     * Construct instance. The builder in the repository class will use this
     * constructor.
     *
     * @param key           what this entry applies to
     * @param whereClauses  what must be true in order for this entry's behavior to
     *                      be applied
     * @param behaviorValue The behavior value associated with this entry.
     */
    public BehaviorEntry(CompoundKey key, WhereClause[] whereClauses, T behaviorValue) {
        super();
        this.key = key;
        this.whereClauses = whereClauses;
        this.behavior = behaviorValue;

        this.weight = 0;
        // An Integer behavior is treated as an interest level and gets that level's default
        // weight.
        if (behaviorValue instanceof Integer) {
            /*
             * If the behavior is an integer value (assumed to be an interest level value)
             * then we'll use the default weight associated with that particular interest
             * level.
             */
            this.weight = TransactionDefinitionProvider.getDefaultWeightForInterestLevel((Integer) behaviorValue);
        } else if (behaviorValue instanceof IModifier[]) {
            // This value must stay in step with the default that toString reports for modifiers.
            this.weight = 10; // Default for a modification.
        }
    }

    /**
     * Returns the key for this entry.
     *
     * @return compound key
     */
    public CompoundKey getKey() {
        return key;
    }

    /**
     * Returns the behavior attached to this entry.
     *
     * @return The behavior of this entry of formal type T
     */
    public T getBehavior() {
        return behavior;
    }

    /**
     * Returns the where clause(s) for this entry.
     *
     * @return list of where clauses, can be empty/length=0 indicating that this
     *         entry should match all pre-conditions
     */
    public WhereClause[] getWhereClauses() {
        return whereClauses;
    }

    /**
     * Compile this entry.
     *
     * @param comparatorFactory The means by which string keys and values will be
     *                          converted to more efficient in-memory
     *                          representations.
     */
    public void compile(IBehaviorOperandComparatorFactory comparatorFactory) {
        // compiledKey gets one comparator per key part. BehaviorComparator relies on this length
        // when it compares against the evaluation key's part count.
        this.compiledKey = new BehaviorOperandComparator[key.getPartCount()];
        for (int ix = 0; ix < compiledKey.length; ix++) {
            this.compiledKey[ix] = comparatorFactory.createInstance(key.getPart(ix));
        }
        // whereClauses must be non-null here. An empty array compiles nothing.
        for (int ix = 0; ix < whereClauses.length; ix++) {
            this.whereClauses[ix].compile(comparatorFactory);
        }
    }

    /**
     * Gets the compiled key portion.
     *
     * @return Will be an array with length equal to the compound key's part count.
     */
    public BehaviorOperandComparator[] getCompiledCompoundKey() {
        return compiledKey;
    }

    /**
     * Gets the id for this entry.
     *
     * @return Will be null if not set.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the id for this entry.
     *
     * @param id The id to associate with this behavior entry.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Build a debug-level string representation of this entry's state.
     *
     * @return Will be a string value.
     */
    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder(this.getClass().getName());
        stateAsString.append(" [id=");
        stateAsString.append(this.id);
        stateAsString.append(", key=");
        stateAsString.append(this.key);
        stateAsString.append(", behavior=");

        if (this.behavior instanceof Integer) {
            int interestLevel = ((Integer) this.behavior).intValue();
            stateAsString.append(TransactionDefinitionProvider.interestLevelDescriptionFromCode(interestLevel));
            stateAsString.append(", weight=");
            stateAsString.append(this.weight);
            byte defaultWeight = TransactionDefinitionProvider.getDefaultWeightForInterestLevel(interestLevel);
            // This shows whether setWeight has overridden the default for this interest level.
            if (this.weight != defaultWeight) {
                stateAsString.append(" (a default weight of ");
                stateAsString.append(defaultWeight);
                stateAsString.append(" is typical for this interest level)");
            } else {
                stateAsString.append(" (set to default)");
            }

        } else if (this.behavior instanceof IModifier[]) {
            IModifier[] modifiers = (IModifier[]) this.behavior;
            stateAsString.append(", modifier count=");
            stateAsString.append(modifiers.length);
            stateAsString.append(", weight=");
            stateAsString.append(this.weight);
            byte defaultWeight = 10; // Default for a modification.
            if (this.weight != defaultWeight) {
                stateAsString.append(" (a default weight of ");
                stateAsString.append(defaultWeight);
                stateAsString.append(" is typical for an alteration)");
            } else {
                stateAsString.append(" (set to default)");
            }
        } else {
            stateAsString.append(this.behavior);
        }

        stateAsString.append(", where clauses=");
        stateAsString.append(ArrayHelper.copyToList(this.whereClauses, 0, new ArrayList<>()));
        stateAsString.append("]");
        return stateAsString.toString();
    }

    /**
     * Getter for debuggingOn.
     *
     * @return Returns the debuggingOn.
     */
    public boolean isDebuggingOn() {
        // Both the per-entry flag and the global property must be true.
        return debuggingOn && GLOBAL_BEHAVIOR_DEBUGGING_FLAG;
    }

    /**
     * Setter for debuggingOn.
     *
     * @param debuggingOn The debuggingOn to set.
     */
    public void setDebuggingOn(boolean debuggingOn) {
        this.debuggingOn = debuggingOn;
    }

    /**
     * Setter for debugging filter key.
     *
     * @param debugFilter The debug filter to set.
     */
    public void setDebugFilter(CompoundKey debugFilter) {
        // The filter is cleared first, so passing null removes any earlier filter.
        this.compiledDebugFilter = null;
        if (debugFilter != null) {
            // The filter is compiled with a new default factory, not with the factory used by
            // compile.
            IBehaviorOperandComparatorFactory behaviorOperandComparatorFactory = new BehaviorOperandComparatorFactory();
            this.compiledDebugFilter = new BehaviorOperandComparator[debugFilter.getPartCount()];
            for (int ix = 0; ix < compiledDebugFilter.length; ix++) {
                this.compiledDebugFilter[ix] = behaviorOperandComparatorFactory.createInstance(debugFilter.getPart(ix));
            }
        }
    }

    /**
     * Getter for debugging filter key.
     *
     * @return Returns the compiled debug filter, null if not set.
     */
    public BehaviorOperandComparator[] getCompiledDebugFilter() {
        return compiledDebugFilter;
    }

    /**
     * Gets the weight for this entry.
     *
     * @return Will be the weight of this entry. A value of 0 indicates that no
     *         weight has been set.
     */
    public byte getWeight() {
        return this.weight;
    }

    /**
     * Sets the weight for this entry.
     *
     * @param w The weight to assign to this entry.
     */
    public void setWeight(byte w) {
        this.weight = w;
    }

    /**
     * The cast of optimizeSelf's result to T cannot be checked at run time.
     */
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        inputStream.defaultReadObject();
        // This assumes the entry was compiled before it was serialized, so whereClauses and
        // compiledKey are non-null. An empty array is swapped for the shared NONE instance.
        if (this.whereClauses.length == 0) {
            // PERF: Use of NONE will eliminate one array creation
            // when this entry is tested for applicability.
            this.whereClauses = WhereClause.NONE;
        }
        for (int ix = 0; ix < this.compiledKey.length; ix++) {
            // Deserializing creates separate MatchAnyComparator objects; each one is replaced with
            // the shared instance.
            if (this.compiledKey[ix] instanceof MatchAnyComparator) {
                // PERF: Use of singleton will eliminate numerous object creations when this
                // BehaviorEntry is tested for applicability.
                this.compiledKey[ix] = MatchAnyComparator.get();
            }
        }

        // PERF: Lazy or 'just in time' creation of optimized/faster HotField
        // data structure.
        if (this.behavior instanceof HotField) {
            // After deserialization, getBehavior returns the optimized HotField, not the one that
            // was written.
            HotField hotField = (HotField) this.behavior;
            this.behavior = (T) hotField.optimizeSelf();
        }
    }

}
