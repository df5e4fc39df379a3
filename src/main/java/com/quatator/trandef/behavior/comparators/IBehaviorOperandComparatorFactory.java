package com.quatator.trandef.behavior.comparators;

import java.io.Serializable;

/**
 * <p>
 * Creates instances of the different comparators for <code>BehaviorOperandComparatorFactory</code> implementations
 * </p>
 *
 */
public interface IBehaviorOperandComparatorFactory extends Serializable {

    /**
     * Creates a <code>BehaviorOperandComparator</code> instance.
     * 
     * @param behaviorOperand the operand provided in the operand element
     * @return a newly created {@link BehaviorOperandComparator} instance or throws exception
     */
    BehaviorOperandComparator createInstance(String behaviorOperand);

    /**
     * <p>
     * This method indicates whether a value required for evaluation and matching is exact or not. This method should
     * return true if values is some form of range or wildcard
     * </p>
     * 
     * @param value the behavior input value
     * @return true if an exact match fails
     */
    boolean isInExact(String value);

}
