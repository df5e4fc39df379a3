package com.quatator.xarc.evaluate;

import com.quatator.xarc.rule.RuleException;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * Factory class that instantiates the appropriate operator and sets its operator type value 
 *
 */
public final class OperatorFactory {
	
    private static final String[] NUMERIC_OPERATORS = { "<", ">=", ">", "<=", "+", "-", "*", "/" }; 

    private static final String NUMERIC_OPERATOR = "NUMERIC_OPERATOR";
    private static final String STRING_OPERATOR  = "STRING_OPERATOR";
    private static final String DATE_OPERATOR    = "DATE_OPERATOR";
    
    private static final Map<String, Class<? extends IXArcOperator>>  OPERATOR_MAP = new HashMap<String, Class<? extends IXArcOperator>>();
    static {
        OPERATOR_MAP.put(NUMERIC_OPERATOR, NumericOperator.class);
        OPERATOR_MAP.put(STRING_OPERATOR, StringOperator.class);
        OPERATOR_MAP.put(DATE_OPERATOR, DateOperator.class);
    }
    private OperatorFactory() {
        // Factory creation not allowed
    }
    
    /**
     * Creates the most appropriate operator based on the type attribute of the operator XML element.
     * Types starting with "date" give a date operator, numeric operator symbols give a numeric
     * operator and everything else gives a string operator.
     * @param operatorEl operator XML element
     * @param sourceXpath the data context node xpath
     * @return the operator created
     */
    public static IXArcOperator createOperatorInstance(Element operatorEl, String sourceXpath){
        String operatorText = operatorEl.getAttributeValue("type");
        if(operatorText == null) {
        	operatorText = "";
        }

        Class<? extends IXArcOperator> operatorClass = OPERATOR_MAP.get(STRING_OPERATOR);
        if (! operatorText.startsWith("date")) {
        	// Find if we have a numeric operators, by default is string.
            for (String operator : NUMERIC_OPERATORS){
                if (operatorText.equals(operator)) {
                    operatorClass = OPERATOR_MAP.get(NUMERIC_OPERATOR);
                    break;
                }
            }
        }
        else {
        	operatorClass = OPERATOR_MAP.get(DATE_OPERATOR);
        }
        
        try {
        	IXArcOperator operator = operatorClass.newInstance();
            operator.init(operatorEl,sourceXpath);
            return operator;
        }     
        catch (RuleException|InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Unable to initialize the operator : '" + operatorText + "'", e);
        }
    }

}
