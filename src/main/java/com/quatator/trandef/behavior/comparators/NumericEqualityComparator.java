package com.quatator.trandef.behavior.comparators;

/**
 * <p>
 * Compares numerical equality for doubles. This is semantically different from two strings representing digits
 * </p>
 * 
 *
 */
public final class NumericEqualityComparator extends NumericOperandComparator {

    private static final long serialVersionUID = -4473797201189903005L;

    @Override
    protected boolean satisfiesComparisonTest(final double evalNumber) {
        // Exact double equality with no tolerance, and NaN never matches. The value is set through
        // setValue(double), so no parentheses are parsed.
        return evalNumber == getValue();
    }
}
