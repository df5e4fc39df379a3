/*
 * Compares a boolean operand with a Boolean or its string form; setValue turns any text other than
 * case-insensitive 'true' into false, and evaluated objects of any other type never match before
 * negation.
 */
package com.quatator.trandef.behavior.comparators;

public final class BooleanOperandComparator extends BehaviorOperandComparator {

    private Boolean value;

    private static final long serialVersionUID = -5868827844868951817L;

    @Override
    protected void setValue(final String value) {
        this.value = Boolean.parseBoolean(value);
    }

    @Override
    protected boolean matches(final Object evalObject) {

        Boolean evalAsBoolean = null;

        if (evalObject instanceof Boolean) {
            evalAsBoolean = (Boolean) evalObject;
        } else if (evalObject instanceof String) {
            evalAsBoolean = Boolean.valueOf((String) evalObject);
        } else {
            return false;
        }
        return evalAsBoolean.equals(value);
    }

}
