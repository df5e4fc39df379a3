package com.quatator.trandef.validation.threading;

/**
 * Simple class that represents a range
 */
public class Range {
    
    /**
     * MIN_VALUE to MAX_VALUE covers every int, so isInRange is always true for this range.
     */
    public static final Range ALL_INCLUSIVE_RANGE = new Range(Integer.MIN_VALUE, Integer.MAX_VALUE);

    private final int starting;
    private final int ending;
    
    /**
     * Initializes the instance accordingly
     * @param starting - the starting (inclusive) position in zero based numbering system
     * @param ending - the inclusive position that represents the end of the range.
     */
    public Range(int starting, int ending) {
        this.starting = starting;
        this.ending = ending;
    }
    
    /**
     * @param position - the position to check
     * @return true if the position is included in the range, otherwise false
     */
    public boolean isInRange(int position) {
        // Both ends are inclusive, so Range(0, 4) covers five positions, 0 to 4. A start greater
        // than the end matches nothing.
        return (position >= starting) && (position <= ending);
    }
    
    /**
     * @return the starting
     */
    public int getStarting() {
        return starting;
    }
    /**
     * @return the ending
     */
    public int getEnding() {
        return ending;
    }       
    
    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        
        stateAsString.append("Range: starting at ");
        stateAsString.append(starting);
        stateAsString.append(" & ending at ");
        stateAsString.append(ending);
        
        return stateAsString.toString();
    }
}
