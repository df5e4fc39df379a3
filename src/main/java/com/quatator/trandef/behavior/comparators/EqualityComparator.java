package com.quatator.trandef.behavior.comparators;

import com.quatator.xpath.XPathExpression;

import java.util.Set;

/**
 * Compares two strings for equality, as the operation name suggests
 * 
 *
 */
public final class EqualityComparator extends BehaviorOperandComparator {

    private static final long serialVersionUID = 4149711973356334541L;
    private String value;
    private NumericEqualityComparator numericEqualityComparator;
    private XPathExpression<String> xPath;

    @Override
    protected boolean matches(final Object evalObject) {

        // An XPath operand is resolved on every match call, defaulting to "".
        String ourValue = value;
        if (xPath != null) { // xPath can only be a scalar, evalObject must be a string
            ourValue = getPreConditionValue(xPath, "").toString();
        }

        if (evalObject instanceof String) {
            String currentEvaluationValueString = (String) evalObject;
            return currentEvaluationValueString.equals(ourValue);
        } else if (evalObject instanceof Set) { // for instances where an element exists in multiples
            @SuppressWarnings("unchecked")
            Set<String> currentEvaluationValueSet = (Set) evalObject;
            return currentEvaluationValueSet.contains(ourValue);
        } else if (evalObject instanceof Double && numericEqualityComparator != null) {
            return numericEqualityComparator.matches(evalObject);
        }
        // Any other type is compared through its toString form.
        String currentEvaluationValueString = evalObject.toString();
        return currentEvaluationValueString.compareTo(ourValue) == 0;
    }

    @Override
    protected void setValue(final String value) {

        if (XPathExpression.containsXPath(value)) {
            xPath = XPathExpression.getAndValidate(value);
        } else {
            this.value = value.intern();
            try {
                // A String evaluation value still uses exact text equality, so the string "5.0"
                // does not match operand "5".
                double evalNumber = Double.parseDouble(value);
                numericEqualityComparator = new NumericEqualityComparator();
                numericEqualityComparator.setValue(evalNumber); // set internal variables and don't parse
            } catch (NumberFormatException nfex) {
                /*
                 * if numeric equality comparison fails, just leave it as a string we don't expect numbers to be
                 * compared all the time.
                 */
            }
        }

    }

}
