/*
 * Turns a variable-reference operand into an xpath value: init keeps the scope attribute of the
 * operand's first child, and getNormalizedExpression reads the variable from the ResultNode in
 * that scope, quoting it when needed before any converter runs.
 */
package com.quatator.xarc.evaluate;

import com.quatator.xarc.dataconverter.DataConverter;
import com.quatator.xarc.rule.RuleException;

import org.jdom2.Element;

/**
 * This operand is specific to the situation where the expression is a variable reference otherwise it
 * behaves similarly to ValueOperand.
 * 
 */
public class VariableReferenceOperand extends ValueOperand  {

    protected String variableScope = "";
    
    protected void init(Element operandEl, String sourceXpath) throws RuleException {
    	
        super.init(operandEl, sourceXpath);
        
        Element varRefEl = (operandEl.getChildren().get(0));
        
        // A missing scope attribute leaves null, which ResultNode treats like any scope other than
        // GLOBAL or RULE, reading the local variable map.
        variableScope = varRefEl.getAttributeValue("scope");
    }
    
    protected String getNormalizedExpression(String nodeXpath, boolean shouldCastToString, ResultNode aggregateResult) {
        final String root = aggregateResult.getApdata().getName();
        String variableReference = getExpression();
        String variableValue =  aggregateResult.getVariableValue(variableReference, variableScope);
        
        if (shouldCastToString || (function != null && function.startsWith("fn:substring("))) {
        	variableValue = quoteXpathLiteral(String.valueOf(variableValue));
        }
    	
    	if (function != null) {
        	variableValue = DataConverter.applyConverter(variableValue, function, nodeXpath, root);
        }        
        
        return variableValue;
    }    

    static String quoteXpathLiteral(String value) {
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        // Both quote kinds present: e.g. it's "x" becomes concat('it', "'", 's "x"'), since an
        // xpath literal cannot escape its own delimiter.
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }
}
