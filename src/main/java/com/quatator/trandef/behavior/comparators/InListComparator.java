package com.quatator.trandef.behavior.comparators;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <p>
 * This is a behavior predicate comparator that compares values against those provided in a list
 * </p>
 * 
 * <p>
 * Ex, population of country field must be one of USA or GB:
 * 
 * <pre>
 * <code>
 *  &lt;predicate&gt;
 *      &lt;field&gt;./QuoteInfo/CommlCoverage/RatingInfo/GeoLocation/State/CountryCd&lt;/field&gt;
 *      &lt;operand&gt;in('USA','GB')&lt;operand&gt;
 *  &lt;predicate&gt;
 * </code>
 * </pre>
 * </p>
 *
 */
public final class InListComparator extends BehaviorOperandComparator {

    /**
     * Matches when the evaluated value, or any element of an evaluated Set, is one of the listed
     * quoted values.
     */
    private static final long serialVersionUID = 2141238326673373630L;
    private Set<String> values;
    public static final String INLIST = "in(";

    /**
     * Compares against the objects contained in the {@link #values} using the equals contract. Wildcard matching not
     * permitted
     * 
     * @param evalObject the value that it is to be compared
     * @return whether the of the comparison is true, ignoring any negation operations
     */
    @Override
    protected boolean matches(final Object evalObject) {
        String currentEvaluationValueString = null;
        Set<String> currentEvaluationValueSet = null;

        // An empty Set never matches. Any other object is compared through its toString form.
        if (evalObject instanceof Set) {
            @SuppressWarnings("unchecked")
            Set<String> temp = (Set) evalObject;
            currentEvaluationValueSet = temp;
        } else {
            currentEvaluationValueString = evalObject.toString();
        }

        boolean matches = false;
        if (currentEvaluationValueSet == null) {
            matches = values.contains(currentEvaluationValueString);
        } else {
            // The loop stops at the first element found in the list.
            for (Iterator<String> it = currentEvaluationValueSet.iterator(); matches == false && it.hasNext();) {
                String searchValue = it.next();
                matches = values.contains(searchValue);
            }
        }
        return matches;
    }

    @Override
    protected void setValue(final String value) {
        this.values = parseInList(value);
    }

    /**
     * Parses the in list into values that can be used during comparison, assumes they are quoted string inputs
     * 
     * @param inList the raw in list operand
     * @return the unquoted values of the list
     */
    private static Set<String> parseInList(final String inList) {
        Set<String> oneOf = new HashSet<>();
        int leftParenPos = inList.indexOf('(');
        int rightParenPos = inList.indexOf(')');

        // A missing parenthesis on either side throws IllegalArgumentException.
        if (leftParenPos == -1 || rightParenPos == -1) {
            throw new IllegalArgumentException("Invalid in list format: '" + inList + "'. Missing parenthesis.");
        } else {
            String oneOfListValues = inList.substring(leftParenPos + 1, rightParenPos);
            StringTokenizer parser = new StringTokenizer(oneOfListValues, ",");
            while (parser.hasMoreTokens()) {
                String oneOfValue = parser.nextToken();
                // Every token must contain a quoted value, otherwise getQuotedValue throws.
                oneOfValue = getQuotedValue(oneOfValue);
                oneOf.add(oneOfValue);
            }
        }
        return oneOf;
    }
}
