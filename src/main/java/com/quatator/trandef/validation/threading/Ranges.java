package com.quatator.trandef.validation.threading;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class that represents a set of ranges.
 */
public class Ranges implements Iterable<Range> {
    
    /**
     * Holds one all-inclusive range, so every position is in range.
     */
    public static final Ranges ALL_INCLUSIVE_RANGES = loadAllInclusiveRanges();
    
    private static Ranges loadAllInclusiveRanges() {
        Ranges ranges = new Ranges();
        ranges.add(Range.ALL_INCLUSIVE_RANGE);
        return ranges;
    }

    private final List<Range> ranges = new ArrayList<Range>();
    
    public void add(Range range) {
        ranges.add(range);
    }
    
    /**
     * @return true if the position is included in any one of the <code>Range</code> that this instance is initialized with, otherwise false
     */
    public boolean isInRange(int off) {
        // Ranges may overlap, and the first match wins. A Ranges with no entries returns false for
        // every position.
        for (Range range : ranges) {
            if (range.isInRange(off)) {
                return true;
            }
        }
        return false;
    }
    
    @Override 
    public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        
        stateAsString.append('[');
        
        for (Range range : ranges) {
            stateAsString.append(range);
            stateAsString.append(';');
        }
        
        stateAsString.append(']');
        
        return stateAsString.toString();
    }

    /**
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<Range> iterator() {
        return ranges.iterator();
    }

}
