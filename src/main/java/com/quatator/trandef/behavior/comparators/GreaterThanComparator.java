/*
 * Matches when the evaluated number is strictly above the operand: gt(5) matches 6.0 but not 5.0.
 */
package com.quatator.trandef.behavior.comparators;

public class GreaterThanComparator extends NumericOperandComparator {

    private static final long serialVersionUID = -31747415146570750L;

    public static final String GREATER_THAN = "gt(";

    @Override
    protected boolean satisfiesComparisonTest(final double evalNumber) {
        return evalNumber > getValue();
    }
}
