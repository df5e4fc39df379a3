/*
 * Base for numeric comparisons. setValue fixes a reference number or an XPath from the operand,
 * and matches turns the evaluated object into a double. Subclasses supply only
 * satisfiesComparisonTest, which reads the reference through getValue.
 */
package com.quatator.trandef.behavior.comparators;

import com.quatator.xpath.XPathExpression;

/**
 * <p>
 * A comparator that serves as a primitive for all types of numeric related operations
 * </p>
 * 
 *
 */
public abstract class NumericOperandComparator extends BehaviorOperandComparator {

    private static final long serialVersionUID = -5897436306469678731L;

    private double value;
    private XPathExpression<?> xPath;

    @Override
    protected final void setValue(final String value) {
        // Takes the text between the first '(' and the last ')', so 'gt( 10 )' yields ' 10 ',
        // which is trimmed to 10.0; non-numeric text throws NumberFormatException.
        String parsedValue = getDelimitedValue(value, '(', ')');

        if (XPathExpression.containsXPath(parsedValue)) {
            xPath = XPathExpression.getAndValidate(parsedValue);
        } else if (parsedValue != null) {
            parsedValue = parsedValue.trim();
            this.value = Double.parseDouble(parsedValue);
        }
    }

    /**
     * Used by EqualityComparator to install an already parsed number; clearing xPath makes
     * getValue return this number.
     */
    final void setValue(final double value) {
        this.value = value;
        xPath = null;
    }

    @Override
    protected final boolean matches(final Object evalObject) {
        String currentEvaluationValueString = null;
        Double evalNumber = null;

        if (evalObject instanceof Double) {
            evalNumber = (Double) evalObject;
        } else {
            // Anything other than a Double or a String throws IllegalArgumentException here.
            currentEvaluationValueString = verifyEvaluationObjectAsString(evalObject);
        }

        // For '*' or a non-number, returning negate makes compareTo report a non-match whether or
        // not negation is on.
        if (MatchAnyComparator.MATCH_ANY.equals(currentEvaluationValueString)) {
            if (negate) {
                return true;
            }
            return false;
        }

        try {
            if (evalNumber == null) {
                evalNumber = Double.valueOf(currentEvaluationValueString);
            }
            return satisfiesComparisonTest(evalNumber);

        } catch (NumberFormatException nfex) {
            if (negate) {
                return true;
            }
            return false; /* if we can't compare */
        }
    }

    protected abstract boolean satisfiesComparisonTest(double evalNumber);

    protected final double getValue() {
        // An XPath reference is re-read from the preconditions on every call, with 0.0 as the
        // default.
        if (xPath != null) {
            Object pcValue = getPreConditionValue(xPath, "0.0");
            return Double.valueOf(pcValue.toString());
        } else {
            return value;
        }
    }
}
