package com.quatator.xarc.evaluate;

/**
 * This operand is specific where its final value is independent of the document/xml or nodes.
 * For this reason the operand expression is appended as is to the final xpath expression
 * 
 * 
 */
public class ValueOperand extends Operand {
        
    protected String getExpression() {
        return expression;
    }
	
    @Override
    protected boolean isValueOperand() {
        return true;
    }
}
