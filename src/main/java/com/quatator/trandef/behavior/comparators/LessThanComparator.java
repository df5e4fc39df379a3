package com.quatator.trandef.behavior.comparators;

/**
 * Basic support for constraints / behaviors for a less than operation..
 * 
 *
 */
public final class LessThanComparator extends NumericOperandComparator {

    private static final long serialVersionUID = 1500247541306891733L;
    public static final String LESS_THAN = "lt(";

    @Override
    protected boolean satisfiesComparisonTest(final double evalNumber) {
        // Strictly less: with lt(5), an evaluated 5 does not match.
        return evalNumber < getValue();
    }

}
