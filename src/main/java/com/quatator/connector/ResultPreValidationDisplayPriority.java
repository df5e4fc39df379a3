package com.quatator.connector;

/** 
 * Representation of the priority of information to be reported 
 * amongst all messages that are generated for downstream user consumption. The 
 * priority provides a way for functionality to succinctly tag messages in terms 
 * of their relative importance sans the notion of a message type (e. g., warning 
 * versus error). This mechanism can be used to cull lower priority messages during 
 * operations like the pre-validation call.
 * 
 */
public class ResultPreValidationDisplayPriority implements Comparable<ResultPreValidationDisplayPriority> {
    
    /**
     * Higher is more important: LOW is 1, MEDIUM is 2, HIGH is 3.
     */
    private final int priority;

    /** The lowest display priority. */
    public static final ResultPreValidationDisplayPriority LOW = new ResultPreValidationDisplayPriority(1);

    /** The medium display priority. */
    public static final ResultPreValidationDisplayPriority MEDIUM = new ResultPreValidationDisplayPriority(2);

    /** The highest display priority. */
    public static final ResultPreValidationDisplayPriority HIGH = new ResultPreValidationDisplayPriority(3);
    
    /** The default priority for messaging. */
    public static final ResultPreValidationDisplayPriority DEFAULT = MEDIUM;
    
    /**
     * The constructor is private, so only the three constants exist, and DEFAULT is the same
     * object as MEDIUM.
     */
    private ResultPreValidationDisplayPriority(final int priority) {
        this.priority = priority;
    }
    
    @Override
    public int compareTo(final ResultPreValidationDisplayPriority o) {
        if (this.equals(o)) {
            return 0;
        }
        // equals is identity here. The difference sign orders the values, for example HIGH
        // compared with LOW gives 3 - 1 = 2, and values this small cannot overflow.
        return this.priority - o.priority;
    }
    
    @Override
    public String toString() {
        if (compareTo(LOW) == 0) {
            return "LOW";
        }
        if (compareTo(MEDIUM) == 0) {
            return "MEDIUM";
        }
        // Any value that is neither LOW nor MEDIUM prints as "HIGH".
        return "HIGH";
    }
}
