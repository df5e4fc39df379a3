/*
 * Carries one unit of threaded work: a data collection and the inclusive Range of 0-based
 * traversal entries to process, both fixed at construction.
 */
package com.quatator.trandef.validation.threading;

import com.quatator.domXML.APDataCollection;

public class BasicTask {

    private final APDataCollection dataCollection;
    private final Range range;
    
    public BasicTask(APDataCollection dataCollection, Range range) {
        super();
        this.dataCollection = dataCollection;
        this.range = range;
    }

    public APDataCollection getDataCollection() {
        return dataCollection;
    }

    public Range getRange() {
        return range;
    }
}
