package com.quatator.preconditions;

import com.quatator.domXML.APDataCollection;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;

import java.util.Arrays;

/**
 * Simple data object used to uniquely identify a cached preconditions object.
 * This data object is formed from a combination of the following data items: preconditions name, index and view type.
 */
public final class PreConditionsCacheKey {

    private final String preConditionName;
    private final int[] index;
    private final Integer viewType;

    /**
     * Creates an instance of {@code PreConditionsCacheKey} for given {@code preConditionName}.
     *
     * @param preConditionName name of the preconditions instance.
     * @param index            the index associated with the preconditions instance. May be null.
     * @param viewType         the view type for which this preconditions should be associated.
     * @return {@code PreConditionsCacheKey} instance.
     */
    public static PreConditionsCacheKey create(String preConditionName, int[] index, int viewType) {
        return new PreConditionsCacheKey(preConditionName, index, viewType);
    }

    /**
     * Factory to create a cache key instance from a preconditions instance.
     *
     * @param preConditionName name of the preconditions instance.
     * @param index            the index associated with the preconditions instance. May be {@code null}.
     * @param preconditions    the preconditions from which a cache key should be created.
     * @return the {@code PreConditionsCacheKey} instance.
     */
    public static PreConditionsCacheKey create(String preConditionName, int[] index, PreConditions preconditions) {
        // Takes the view type from the preconditions' data collection, so preconditions must be
        // non-null and have a data collection.
        return create(preConditionName, index, preconditions.getDataCollection().getViewType());
    }

    private PreConditionsCacheKey(String preConditionName, int[] index, int viewType) {
        this.preConditionName = preConditionName;
        this.index = ArrayHelper.clone(index);
        // Boxed once so it can sit in the Object arrays used by hashCode and equals.
        this.viewType = Integer.valueOf(viewType);
    }

    @Override
    public String toString() {
        return "CacheKey [preConditionName=" + preConditionName + ", index=" + Arrays.toString(index) +
              ", viewType=" + APDataCollection.getViewTypeDescription(viewType.intValue()) + "]";
    }

    @Override
    public int hashCode() {
        // index is left out of the hash. Keys that are equal still hash alike, and keys differing
        // only by index share a hash.
        return HashCodeCalculator.calculate(new Object[] {preConditionName, viewType});
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PreConditionsCacheKey) {
            if (this == obj) {
                return true;
            }

            final PreConditionsCacheKey other = (PreConditionsCacheKey) obj;
            // Arrays.equals treats two null indexes as equal, and a null index as unequal to a
            // non-null one.
            return Arrays.equals(this.index, other.index) &&
                  EqualityChecker.areEqual(new Object[] {this.preConditionName, other.preConditionName, this.viewType, other.viewType});
        }

        return false;
    }
}
