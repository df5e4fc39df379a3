/*
 * Matches dates against a DateEqual(, DateBefore( or DateAfter( operand. setValue hands the whole
 * operand to a DateExpressionEvaluator. matches converts the evaluated value to an APDate and asks
 * the evaluator, passing itself as the IValueProvider so that queries in the expression resolve
 * through getValue against the current preconditions.
 */
package com.quatator.trandef.behavior.comparators;

import com.quatator.date.DateExpressionEvaluator;
import com.quatator.domXML.IValueProvider;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.text.StringUtilities;

/**
 * <p>
 * Comparator for dates
 * </p>
 * 
 *
 */
public final class DateComparator extends BehaviorOperandComparator implements IValueProvider<APDate> {

    private static final long serialVersionUID = 1483204048345376062L;
    public static final String DATE_EQUAL = "DateEqual(";
    public static final String DATE_BEFORE = "DateBefore(";
    public static final String DATE_AFTER = "DateAfter(";
    private DateExpressionEvaluator evaluator;

    @Override
    protected void setValue(final String value) {
        evaluator = new DateExpressionEvaluator(value);
    }

    @Override
    protected boolean matches(final Object evalObject) {

        if (evalObject instanceof String && evalObject.toString().equals(MatchAnyComparator.MATCH_ANY)) {
            // Returning negate makes compareTo report non-matching in both modes (false when
            // plain, true when negated), so a '*' value or an unparsable date never satisfies the
            // operand.
            return negate;
        } // match any

        try {
            APDate evalDate = deriveDate(evalObject);
            return evaluator.matches(this, evalDate);
        } catch (APException exception) {
            return negate;
        }
    }

    @Override
    public APDate getValue(final String query) throws APException {
        return deriveDate(getPreConditionValue(query, ""));
    }

    private APDate deriveDate(final Object value) throws APException {
        if (value instanceof APDate) {
            return (APDate) value;
        } else if (value instanceof String) {
            String strDate = value.toString();
            // An empty or blank date, including the empty default used by getValue, becomes an
            // APException, which matches treats as a non-match.
            if (StringUtilities.isEmptyOnTrim(strDate)) {
                throw new APException("Empty date value encountered");
            }
            return APDate.parse(strDate);
        }
        return null;
    }
}
