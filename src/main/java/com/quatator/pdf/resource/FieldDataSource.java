/*
 * Describes one place a PDF field reads its value from: a source string, which is an xpath or,
 * when isTdfId is set, a TDF id, plus the transaction id it applies to and an execution order.
 * FormField.getXpath takes the first source with isTdfId false. FormField.getTdfId looks for a
 * matching transaction id first and falls back to "*".
 */
package com.quatator.pdf.resource;

import com.quatator.utils.HashCodeCalculator;
import com.quatator.utils.text.StringUtilities;

import java.io.Serializable;

/**
 * Specifies where on the XML a PDF field goes. The tdfId and transactionId
 * attributes will be set only for those forms with fields that use form data
 * cloned from the question file. (ie: channel forms)
 * 
 * 
 */
public class FieldDataSource implements Serializable, Comparable<FieldDataSource> {
    
	private static final long serialVersionUID = -8146684135028300301L;
	private String source;
    /**
     * Starts as "*", the value FormField.DEFAULT_TRAN_ID names as the default entry.
     */
    private String transactionId = "*";
    private boolean isTdfId = false;
    private int executionOrder = 0;

    public FieldDataSource(String source) {
        this.setSource(source);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Blank input is ignored, so the id set earlier, or "*", is kept.
     */
    public void setTransactionId(String transactionId) {
        if (!StringUtilities.isEmptyOnTrim(transactionId))
            this.transactionId = transactionId;
    }

    public boolean isTdfId() {
        return isTdfId;
    }

    public void setTdfId(boolean isTdfId) {
        this.isTdfId = isTdfId;
    }

    public int getExecutionOrder() {
        return executionOrder;
    }

    /**
     * A blank string leaves the order unchanged. Text that is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    public void setExecutionOrder(String executionOrder) {
        if (!StringUtilities.isEmptyOnTrim(executionOrder))
            this.executionOrder = Integer.parseInt(executionOrder);

    }

    /**
     * Sorts ascending by execution order. For example, order 2 compared with order 5 gives -3, so
     * 2 comes first.
     */
    @Override
    public int compareTo(FieldDataSource o) {
        return this.getExecutionOrder() - o.getExecutionOrder();
    }

    /**
     * Hashes only the source, matching equals.
     */
    @Override
    public int hashCode() {
    	return HashCodeCalculator.calculate(new Object[]{FieldDataSource.class, "FieldDataSource",this.source});
    }


    /**
     * Equality rests only on source, so two entries with the same source but different transaction
     * ids or orders are equal.
     */
    @Override
    public boolean equals(Object obj) {
    	if (this == obj) {
    		return true;
    	}
    	
    	if (obj == null) {
    		return false;
    	}
    	
        if (obj instanceof FieldDataSource) {
            FieldDataSource toCopy = (FieldDataSource) obj;
            return this.getSource().equals(toCopy.source);
        }
        
       return false ;

    }
}
