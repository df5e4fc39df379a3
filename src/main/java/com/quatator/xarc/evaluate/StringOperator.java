package com.quatator.xarc.evaluate;

/**
 * String operator class 
 * 
 */
public class StringOperator extends Operator {

    /**
     * Override to indicate that the operands should be cast to string
     */
    public boolean shouldCastToString() {
        return true;
    }
}
