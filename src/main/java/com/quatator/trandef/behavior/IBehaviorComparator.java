package com.quatator.trandef.behavior;

import com.quatator.preconditions.PreConditions;
import com.quatator.trandef.provider.CompoundKey;

import java.io.Serializable;

/**
 *         Interface for a class that knows how to compare behavior entries
 *         against compound key's and pre-conditions.
 */
public interface IBehaviorComparator extends Serializable {
    /**
     * Compare the key. Behavior entries for this particular implementation, when
     * compared against compound key's will be associated with a 'key' and/or one or
     * more 'where clause' items.
     *
     * @param behaviorEntry The behavior entry to use for comparison.
     * @param evalKey       The compound key or the key that is to be compared
     *                      against.
     * @return Will be zero if equal, non-zero integer, either positive or negative,
     *         if not equal.
     */
    int compare(BehaviorEntry<?> behaviorEntry, CompoundKey evalKey);

    /**
     * Compare the pre-conditions. Behavior entries for this particular
     * implementation will include zero or more 'where clause' items, each of these
     * WhereClause items must match against the supplied pre-conditions.
     * <p>
     * For simplicity, and to match the same comportment as the overloaded
     * compare's compoundKey parameter, nulls are allowed as the PreConditions
     * parameter. If the PreConditions parameter is null, then we'll assume that the
     * evaluation is successful and return zero.
     *
     * @param behaviorEntry    The behavior entry to use for comparison.
     * @param preConditionsObj The pre-conditions or the data store that is to be
     *                         compared against. Can be null in which case we always
     *                         return zero
     * @return Will be zero if equal, non-zero integer, either positive or negative,
     *         if not equal.
     */
    int compare(BehaviorEntry<?> behaviorEntry, PreConditions preConditionsObj);

    /**
     * Sets the value to use as the default when a where clause can't be found in
     * pre-conditions.
     *
     * @param preConditionsGlobalDefaultValue The default value to use if a
     *                                        pre-condition value for a where clause
     *                                        can't be found.
     */
    void setPreConditionsGlobalDefaultValue(String preConditionsGlobalDefaultValue);
}
