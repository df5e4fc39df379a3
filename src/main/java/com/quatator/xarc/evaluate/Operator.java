package com.quatator.xarc.evaluate;

import com.quatator.logging.LoggingManager;
import com.quatator.xarc.rule.RuleException;

import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * XArc Operator
 * 
 * 
 */
public abstract class Operator implements IXArcOperator {

    private static final Logger LOGGER = LoggingManager.getLogger(Operator.class.getPackage().getName());

    protected String operatorExpression;
    protected boolean isNumericOperator = false;
    protected Operand[] operands = new Operand[2];
    
    
    /**
     * Returns the operator expression
     * 
     */
    public String getOperatorExpression() {
        return operatorExpression;
    }
    
    /**
     * Returns whether the operands of this operator should be cast to string
     * false by default and this method needs to be overridden by any operator 
     * that needs to handle string types.
     */
    public boolean shouldCastToString() {
        return false;
    }
    
    public boolean isSpecialOperator() {
        return false;
    }

    /**
     * Initializes the operator parsing its definition and creating the operands
     * based on the definition provided. Initializes all parts of the operator.
     * 
     * @param operatorEl
     *            the XMl definition of the operator
     * @param sourceXpath
     * 			  the data context node xpath
     * 
     */
    public void init(Element operatorEl, String sourceXpath) throws RuleException {
    	
        String operatorText = operatorEl.getAttributeValue("type");
        this.operatorExpression = operatorText == null ? "" : operatorText;
       
        initOperands(operatorEl, sourceXpath);
    }
    
    /**
     * Initializes operands
     * 
     * @param operatorEl
     *            the operator XMl definition
     * @param sourceXpath
     * 			  the data context node xpath
     * 
     * @throws RuleException
     */
    protected void initOperands(Element operatorEl, String sourceXpath) throws RuleException {
        
        List<Element> operandElements = null;
        
        if (isExpressionOperator(operatorEl)) {            
            operandElements = operatorEl.getChildren("expressionOperand");
        } else {
            operandElements = operatorEl.getChildren("operand");
        }
        
        /*
         * Should be two operands or just one
         */
        
        if (operandElements.size() > 2){
            LOGGER.severe("Operator cannot have more than two operands ==>"+operatorEl.toString());
            throw new RuleException("Operator cannot have more than two operands ==>"+ operatorEl.toString());
        }
        
        int i = 0;
        for (Element operandEl : operandElements) {
            Operand operand = OperandFactory.createOperand(operandEl,sourceXpath);
            operands[i++] = operand;
        }               
    }

    /**
     * Method builds the normalized form of the operator expression The xpaths
     * are qualified and the variable references are replaced with the actual
     * values. Data conversions are applied
     * 
     * @param nodeXpath
     *            required to convert relative xpaths to full xpaths
     * @param aggregateResult
     *            result node representing the state of the rule result variables
     * @return expression that can be used in an xpath evaluation
     * @throws RuleException 
     *             thrown when an operand cannot be normalized
     */
    public String getNormalizedXpath(String nodeXpath, ResultNode aggregateResult) throws RuleException {
    	
        String xpath = ".";
        String[] operandsXpaths = new String[2];
        boolean qualifyingXpath = false;        
        
        for(int i=0; i < operands.length; i++) {
        	Operand op = operands[i];
    		
        	if (op != null) {
	    		if (op.isXpathBasedOperand()){
	    			
	    			operandsXpaths[i] = op.getNormalizedExpression(nodeXpath, false, aggregateResult);

	                // We may need to qualify the final expression with one of more boolean operands.
	                // so by default qualifyingXpath is false otherwise if there are no qualifyingXpath operands
	                // We qualify with the boolean true field.
	
	                qualifyingXpath = qualifyingXpath ? true : op.hasQualifyingXpath();                                          
	
	            } else {            
	            	
	            	operandsXpaths[i] = op.getNormalizedExpression(nodeXpath, shouldCastToString(), aggregateResult);
	            }
        	}
        }
        
        xpath = buildXpath(qualifyingXpath, operandsXpaths);
        
        return xpath;
    }


    public Operand[] getOperands() {
        return operands;
    }

    public void setOperands(Operand[] operands) {
        this.operands = operands;
    }
    
    /**
     * Checks whether the operator element is expressionOperator
     * @param operatorEl
     * @return true if it is expression operator
     */
    protected boolean isExpressionOperator(Element operatorEl) {
        return operatorEl.getName().equals("expressionOperator");        
    }
    
    
	/**
	 * This method constructs the finnal xpath expression out of its various
	 * parts. In cases where the expression is a unary expression, the operand
	 * (only one) is a qualifying operand, so what it needs to do is construct
	 * it on its own. For binary operators we need to make sure we take in
	 * account the existence of qualifying expressions.
	 * 
	 * @param isQualifyingXpath
	 * 			  indicates whether the expression being built needs to be qualified    
	 * @param operandsXpaths
	 *            operand xpaths
	 * @return expression that can be use in an xpath statement
	 */
    protected String buildXpath(boolean isQualifyingXpath, String[] operandsXpaths) {
        String xpath = ".";

        if (operandsXpaths[1] != null) {
            if (getOperatorExpression().equals("in")) {
            	xpath = buildInExpression(operandsXpaths);
            } else {
            	xpath = operandsXpaths[0] + " " + getOperatorExpression() + " " + operandsXpaths[1];            
            }
        } else {
            xpath = ".[ " + operandsXpaths[0] + " ] ";
        }
        if (isQualifyingXpath) {
            xpath = ".[" + xpath + " ] "; // note we have a trailing space for
                                            // syntax reasons
        }
        return xpath;
    }
    
    /**
     * Constructs the 'in' expression. 
     * @param operandsXpaths operand xpaths
     * @return the expression that can be use in an xpath statement.
     */
    protected String buildInExpression(String[] operandsXpaths) {
    	
		StringBuffer exp = new StringBuffer(" ");
		String inValues = "";
		String function = "";
		
    	// Do we have a converter
    	
    	if (operandsXpaths[1].indexOf('(') >=0 ) {
    		function = operandsXpaths[1].substring(0, operandsXpaths[1].indexOf('('));
    		inValues = operandsXpaths[1].replace(function, "");
    		inValues = inValues.replace(")", "");
    		inValues = inValues.replace("(", "");
    		inValues = inValues.trim();
    	} else {
    		inValues = operandsXpaths[1];
    	}
    	
    	// Remove quotes 
    	
    	if (inValues.startsWith("'")) {
    		inValues = inValues.substring(1, inValues.length()-1);
    	}
    	
    	// Then tokenize it
    	
    	StringTokenizer tokenizer = new StringTokenizer(inValues,",");

    	if (!tokenizer.hasMoreTokens()) {
    		
    		// Is empty. The reason is i might be called without previously testing for empty
    		
    		exp.append(operandsXpaths[0] + " = ''");
    	}
    	
		// Tokenize, by comma, a list of strings that need to be compared against.
    	
    	boolean firstToken = true;
    	
		while (tokenizer.hasMoreTokens()) {
						
			// Convert the list of values to their actual values using the function if provided
			
			String token = tokenizer.nextToken();
			
			if (function.length()>0) {
				token = function + "('" + token + "')";
			} else {
				token = "'" + token + "'";
			}

			// encapsulate in =term

			if (!firstToken) {
				exp.append(" or ");
			} else {
				firstToken = false;
			}

			exp.append(operandsXpaths[0] + " = " + token);
		}

		return exp.toString();
    }
}
