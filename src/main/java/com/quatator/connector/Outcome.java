package com.quatator.connector;

import com.quatator.utils.HashCodeCalculator;

/**
 * When a request is terminated by a connector, the controller must know exactly
 * what to do next. A message bundle is insufficient to express what to do
 * next. In this case, an Outcome object is returned instead.
 * 
 *
 */
public final class Outcome {

    /**
     * The constructor is private, so these two are the only instances that exist.
     */
    public static final Outcome CONDITIONS_MET = new Outcome(true);

    public static final Outcome CONDITIONS_NOT_MET = new Outcome(false);

    private final boolean metConditions;

    private Outcome(final boolean metConditions) {
        this.metConditions = metConditions;
    }

    public boolean metConditions() {
        return metConditions;
    }

    public static boolean metConditions(final Outcome outcome) {
        // A null outcome counts as conditions not met.
        return outcome != null && outcome.equals(CONDITIONS_MET);
    }

    @Override
    public boolean equals(final Object object) {
        if (object instanceof Outcome) {
            final Outcome otherOutcome = (Outcome) object;
            // Equality depends on the flag alone.
            return this == otherOutcome || metConditions == otherOutcome.metConditions;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the flag alone, which keeps it consistent with equals.
        return HashCodeCalculator.calculate(new Object[] { metConditions });
    }

}
