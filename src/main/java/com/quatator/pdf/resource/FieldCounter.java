package com.quatator.pdf.resource;

import com.quatator.pdf.PDFFormUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Field counters are used in multi-location and schedule processing.  The counter
 * is used to generate alphabet characters that are used in the e-labels for fields
 * in PDF forms.
 * 
 * For example:
 *   the field label is +!AGTLCOM where AGT = Agreement and L = Location and COM is 
 *   the field code X.  The field counter is used by the replacement rules if the code
 *   contains an 'L'.
 *   
 *   1 = "A"
 *   2 = "B"
 *   etc
 *   
 *   Therefore the 
 *   
 *   location 1 = +!AGTACOM
 *   location 2 = +!AGTBCOM
 *   etc
 *   
 */
public class FieldCounter implements Serializable {
    
    private static final long serialVersionUID = -1695680093566436037L;

    private static final String DEFAULT_COUNTER = "A";
    
    private List<String[]> arrayCounters = new ArrayList<String[]>();
    
	public List<String[]> getRepeatFieldCounters() {
        return arrayCounters;
    }

    public void addArrayCounters(String[] counters) {
        this.arrayCounters.add(counters);
    }
    
    /**
     * With no configured rows this is "A". Otherwise it is the first counter of row 0, or "A" when
     * that row is empty.
     */
    public String getFieldCounter() {
        if(arrayCounters.isEmpty())
            return DEFAULT_COUNTER;
        
        return getFieldCounter(0);
    }
    
    /**
     * Once counters exist, only row 0 is consulted. An index past the end of row 0 yields "A"
     * rather than a derived letter, so row 0 must cover every index used.
     */
    public String getFieldCounter(int index) {
        // without configured counters the counter is derived from the index.
        if(arrayCounters.isEmpty())
            return PDFFormUtility.getELabelCounter(index);
        
        String[] rowCounters = arrayCounters.get(0);
        if(index < rowCounters.length)
            return rowCounters[index];
        
        // will return the default counter if none supplied.
        return DEFAULT_COUNTER;
    }
    
    /**
     * Get a counter for a schedule.
     * 
     * @param row The schedule row starting at 0
     * @param index The index for one of counters to use
     * @return      The counter character.
     */
    public String getFieldCounter(int row, int index) {
        // Example with rows [["A","B"]]: (0,1) gives "B", (0,2) gives "", and (1,0) gives "A". A
        // missing row and a missing index give different results. A negative row or index throws.
        String counter = DEFAULT_COUNTER;
        if(row >= arrayCounters.size())
            // will return the default counter if row does not exist.
            return counter;
        
        String[] rowCounters = arrayCounters.get(row);
        
        if(index >= rowCounters.length)
            return "";
        
        return rowCounters[index];
    }
    
    public boolean hasCounter(){
        return !arrayCounters.isEmpty();
    }
}
