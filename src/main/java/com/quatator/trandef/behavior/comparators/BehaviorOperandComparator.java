package com.quatator.trandef.behavior.comparators;

import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.trandef.behavior.WhereClause;
import com.quatator.xpath.XPathExpression;

import java.io.Serializable;

/**
 * <p>
 * This is the base type for all of the different types of comparison operation that populate our behaviors and
 * constraints
 * </p>
 * 
 *
 */
public abstract class BehaviorOperandComparator implements Comparable<Object>, Serializable {

    /**
     * compareTo reports a match as 0 and a non-match as 2, never a negative value, so it works as
     * a match test rather than an ordering.
     */
    private static final long serialVersionUID = 7297299647109412807L;
    protected boolean negate = false;

    @Override
    public final int compareTo(final Object evalObject) {
        // The result is a match when matches() differs from negate, so negation inverts the
        // outcome.
        boolean itMatches = matches(evalObject);
        int retVal = 2; // initialize to non-matching
        if (negate == false && itMatches) {
            retVal = 0;
        } else if (negate == true && itMatches == false) {
            retVal = 0;
        }
        return retVal;

    }

    /**
     * Used by the {@link BehaviorOperandComparatorFactory} to set the original raw value from which the comparator is to
     * evaluate.
     * 
     * @param value
     */
    protected abstract void setValue(String value);

    /**
     * This method is to be used internally by the base class to understand if a matching operation succeeds.
     * 
     * @param evalObject the value that it is to be compared
     * @return whether the of the comparison is true, ignoring any negation operations
     */
    protected abstract boolean matches(Object evalObject);

    /**
     * Negation can only be switched on; nothing in this class switches it back off.
     */
    public void setNegationOn() {
        negate = true;
    }

    /**
     * Common method to retrieve a string delimited value, denoted by quotes
     * 
     * @param inValue the input value
     * @return the parsed value
     * @throws IllegalArgumentException if no quoted value is present
     */
    protected static String getQuotedValue(final String inValue) {
        return getDelimitedValue(inValue, '\'', '\'');
    }

    /**
     * Returns the text between the first begin delimiter and the last end delimiter, so inner
     * delimiters are kept. For example, "lt(count(x))" with '(' and ')' gives "count(x)", and
     * "'O'Neil'" with quotes gives "O'Neil". Throws IllegalArgumentException when no begin
     * delimiter is present.
     */
    protected static String getDelimitedValue(final String inValue, final char beginDelimiter, final char endDelimiter) {
        String parsedValue = null;

        int firstPos = inValue.indexOf(beginDelimiter);
        if (-1 != firstPos) {
            // in case someone put 's in a quoted value
            int fromBackSecondPos = inValue.lastIndexOf(endDelimiter, inValue.length() - 1);

            int secondPos = inValue.indexOf(endDelimiter, firstPos + 1);
            if (fromBackSecondPos > secondPos) {
                secondPos = fromBackSecondPos;
            }
            if (secondPos > firstPos) {
                parsedValue = inValue.substring(firstPos + 1, secondPos);
            }
        }
        if (parsedValue == null) {
            throw new IllegalArgumentException("Invalid delimited value. Not parsable: '" + inValue
                    + "'. Unmatched number of delimiters");
        }
        return parsedValue;
    }

    /**
     * Any evaluation object that is not a String is rejected with IllegalArgumentException.
     */
    protected String verifyEvaluationObjectAsString(final Object evalObject) {
        if (evalObject instanceof String) {
            return (String) evalObject;
        }
        String err = this.getClass().getName()
                + " is designed to only evaluate a single string value. Attempting to evaluate on an object of type: '"
                + evalObject.getClass().getName()
                + "'. Design flaw in preconditions data model or incorrect index management state encountered.";
        throw new IllegalArgumentException(err);
    }

    /**
     * When PreConditionsStore holds no PreConditions, the default is returned as given.
     */
    protected static Object getPreConditionValue(final String query, final String defaultValue) {
        PreConditions pc = PreConditionsStore.getPreConditions();
        if (pc != null) {
            return pc.getFieldValue(query, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Same fallback as above, but the value is resolved by running the XPath with no where clause.
     */
    protected static Object getPreConditionValue(final XPathExpression<?> xPath, final String defaultValue) {
        PreConditions pc = PreConditionsStore.getPreConditions();
        if (pc != null) {
            return pc.executeXPath(xPath.getExpression(), xPath, defaultValue, WhereClause.NULL_WHERE_CLAUSE);
        }

        return defaultValue;
    }
}
