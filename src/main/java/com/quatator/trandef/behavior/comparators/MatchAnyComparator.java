/*
 * Shared singleton comparator that matches every value and ignores its operand; setNegationOn
 * throws, so its negate flag stays false and compareTo returns 0 for every input.
 */
package com.quatator.trandef.behavior.comparators;

/**
 * <p>
 * This {@link BehaviorOperandComparator} always matches
 * </p>
 *
 */
public final class MatchAnyComparator extends BehaviorOperandComparator {
    private static final long serialVersionUID = -6324929831518762176L;

    public static final String MATCH_ANY = "*";
    private static final MatchAnyComparator SINGLETON = new MatchAnyComparator();

    private MatchAnyComparator() {
    }

    /**
     * The factory hands out this single instance for the exact operand '*'.
     */
    public static MatchAnyComparator get() {
        return SINGLETON;
    }

    @Override
    protected boolean matches(final Object evalObject) {
        return true;
    }

    @Override
    protected void setValue(final String value) {
    }

    @Override
    public void setNegationOn() {
        throw new IllegalStateException("NOT operator cannot be combined with the '" + MATCH_ANY + "' (MATCH_ANY) operator");
    }
}
