/*
 * Filters a list of result nodes by one condition read from a where element: a custom class named
 * in a javaclass child, an xpath child, or a single operator element built through
 * OperatorFactory. The constructor picks one of these sources, in that order of priority. evaluate
 * then walks the aggregate results and computes a truth value for each node, optionally negated.
 * It removes every node whose value is false from the list and detaches it from its document.
 * Before evaluation, xpath text is made relative to the source path, #ROOT is replaced by the
 * document root name, and position()=#INDEX predicates are rewritten into an id test.
 */
package com.quatator.xarc.evaluate;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.xarc.rule.RuleException;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.jdom2.Element;

public class WhereClause {
	private static final Logger LOGGER = LoggingManager
			.getLogger(WhereClause.class.getPackage().getName());

	/**
	 * When true, evaluate keeps nodes whose condition fails and drops those whose condition holds.
	 */
	protected boolean negate;

	/**
	 * Read from the continueOnFailure attribute; this class only stores and exposes it.
	 */
	protected boolean continueOnFailure = false;

	/**
	 * Built only when neither a javaclass nor an xpath child exists, so it is null for custom and
	 * literal-xpath clauses.
	 */
	protected IXArcOperator operator;

	protected String xpath;

	/**
	 * A non-null value makes isCustomCondition true and routes evaluate to evaluateCustom.
	 */
	protected String javaclass;

	/**
	 * Placeholder that substituteCurrentIndex replaces, inside a position()=#INDEX predicate, with
	 * a test on the current node's id attribute.
	 */
	private static final String INDEX_VALUE = "#INDEX";

	private static final String POSITION_VALUE = "position()";

	public WhereClause(Element whereNode,
			String sourceXpath) throws RuleException{
		// Negate attribute
		if (whereNode.getAttribute("negate") == null) {
			negate = false;
		}
		else {
			// Only the exact, case-sensitive value "true" turns negation on.
			negate = whereNode.getAttribute("negate").getValue().equals("true");
		}

		// Continue on failure attribute
		if (whereNode.getAttribute("continueOnFailure") != null) {
			continueOnFailure = (whereNode.getAttribute("continueOnFailure")
					.getValue().equals("true")) ? true : false;
		}

		Element javaclass = whereNode.getChild("javaclass");
		Element xpath = whereNode.getChild("xpath");
		// javaclass wins over xpath: when both children exist, the xpath is ignored and no
		// operator is built.
		if (javaclass != null) {
			this.javaclass = javaclass.getTextTrim();
		}
		else if (xpath != null) {
			// Unlike the class name, the xpath text is not trimmed, so surrounding whitespace
			// stays part of the expression and of the prefix match in getNormalizeXpath.
			this.xpath = xpath.getText();
		}
		else {
			initOperator(whereNode,sourceXpath);
		}
	}

    /**
     * Creates the single operator configured on the where clause.
     * @param whereNode
     * @param sourceXpath
     * @throws RuleException
     */
    protected void initOperator (Element whereNode, String sourceXpath) throws RuleException {
        // Exactly one operator element is expected; none or more than one is rejected.
        List<?> operatorElements = whereNode.getChildren("operator");
        // No operator is rejected without logging, while more than one is logged as severe and
        // then rejected.
        if (operatorElements.isEmpty()) {
            throw new RuleException("WhereClause must have one operator ==>"
                    + whereNode.toString());
        }
        if (operatorElements.size() > 1) {
            LOGGER.severe("WhereClause cannot have more than one operator ==>"
                    + whereNode.toString());
            throw new RuleException("WhereClause cannot have more than one operator ==>"
                    + whereNode.toString());
        }
        operator = OperatorFactory.createOperatorInstance((Element) operatorElements.get(0),
                sourceXpath);
    }

	/**
	 * Makes the condition relative to the node being tested: with nodeXpath "/A/B", the xpath
	 * "/A/B/C='1'" becomes "C='1'", while "/X/Y" is returned unchanged. Clauses without an xpath
	 * delegate to the operator.
	 */
	public String getNormalizeXpath(String nodeXpath, ResultNode aggregateResult) throws RuleException {
		String xpathExpression=".";

		if (xpath != null) {
			if(xpath.startsWith(nodeXpath + "/")){
				xpathExpression = xpath.substring(nodeXpath.length() + 1);
			}
			else{
				xpathExpression = xpath;
			}
		}
		else {
			xpathExpression = operator.getNormalizedXpath(nodeXpath, aggregateResult);
		}

		return xpathExpression;
	}

	public boolean isNegate() {
		return negate;
	}

	public void setNegate(boolean negate) {
		this.negate = negate;
	}

	public boolean isContinueOnFailure() {
		return continueOnFailure;
	}

	public void setContinueOnFailure(boolean continueOnFailure) {
		this.continueOnFailure = continueOnFailure;
	}

    /**
     * Mutates and returns the same list it was given. Removed nodes are also detached from their
     * parent element in the JDOM tree, so later processing of the document no longer sees them.
     */
    public List<ResultNode> evaluate(Element dataRoot,
    		String sourceXpath,
    		List<ResultNode> aggregateResults,
    		String documentRootName) throws RuleException {

    	try {

	    	Iterator<ResultNode> it = aggregateResults.iterator();
	    	boolean conditionMet = true;
	    	String lastEvaluatedXPath = "";
	    	// Caches the last compiled expression, so that consecutive nodes producing an
	    	// identical xpath string reuse it instead of compiling again.
	    	XPathExpression<?> xPathExpression = null;
	    	while(it.hasNext()) {
	    		PerfObject perfObject = PerfObjectCollector.startNew("WhereClause.evaluate");
	    		ResultNode aggregateResult = it.next();
	    		Element el = aggregateResult.getNode();
	    		if(isCustomCondition()){
	    			LOGGER.info("EVALUATING CUSTOM CONDITION");
	    			conditionMet = evaluateCustom(aggregateResult);
	    		}
	    		else{
		    		String qualifiedXpath = getNormalizeXpath(sourceXpath, aggregateResult);
		    		String xpathToEvaluate = qualifiedXpath.replace("#ROOT", documentRootName);
		    		// Index substitution uses this node's id, so the final string can differ from
		    		// node to node; that is why the cache compares strings.
		    		xpathToEvaluate = substituteCurrentIndex(xpathToEvaluate, el);

		    		LOGGER.info("EVALUATING XPATH=" + xpathToEvaluate);
		    		Object result = null;

		   			if (xpathToEvaluate.equals(lastEvaluatedXPath)) {
		   				result = xPathExpression.evaluateFirst(el);
		   			}
		   			else {
		   				xPathExpression = XPathExpression.get(xpathToEvaluate);
		   				result = xPathExpression.evaluateFirst(el);
		   				lastEvaluatedXPath = xpathToEvaluate;
		   			}
		   			// A Boolean result is used as is; any other non-null result, such as a matched
		   			// node, counts as met; null counts as not met.
		   			if(result instanceof Boolean){
		   				conditionMet= ((Boolean)result);
		   			}
		   			else if (result != null) {
		   				conditionMet=true;
		   			}
		   			else {
		   				conditionMet=false;
		   			}
	    		}
	    		// Removes the node when negate is false and the condition failed, or when negate
	    		// is true and the condition held.
	    		if ((negate && conditionMet) || (!negate && !conditionMet)) {
	    			it.remove();
	    			el.detach();
	    			LOGGER.info("EVALUATION RESULT=false");
				} else {
			    	LOGGER.info("EVALUATION RESULT=true");
			    }
	    		perfObject.stop();
	    	}
    	}
    	catch (XPathException e1) {
            LOGGER.severe("Exception evaluating Xpath expressions. Error message: "
                    + e1.getMessage());
            // Only XPath errors are wrapped here; a RuleException from the custom or operator path
            // propagates as is.
            throw new RuleException(e1);
        }
        return aggregateResults;
	}

	protected boolean isCustomCondition(){
		return (javaclass == null ? false: true);
	}

	/**
	 * A new condition instance is created for every node. If it cannot be created, the condition
	 * counts as met, so the node is kept unless negate is set.
	 */
	protected boolean evaluateCustom(ResultNode aggregateResult)throws RuleException{
		ICustomCondition customCondition = getCustomConditionInstance();
		if(customCondition != null){
			return customCondition.evaluate(aggregateResult);
		}else {
			LOGGER.warning("Unable to create an instnace of the custom class. Ignoring the custom condition");
			return true;
		}
	}

	ICustomCondition getCustomConditionInstance(){
		try {
			return (ICustomCondition)GenericFactory.create(javaclass);
		} catch (APException e) {
			LOGGER.warning("Unable to create custom condition class: " + javaclass);
		}
		return null;
	}

	public static String substituteCurrentIndex(String xpath, Element node) {
		int startPos = 0;
		int endPos = 0;
		String evaluatedXpath = xpath;
		if(!evaluatedXpath.contains(INDEX_VALUE)){
			return evaluatedXpath;
		}
		while (startPos > -1) {
			startPos = evaluatedXpath.indexOf(POSITION_VALUE, endPos);
			endPos = evaluatedXpath.indexOf(INDEX_VALUE, startPos);
			if(startPos > -1 && isPositionIndex(evaluatedXpath, startPos, endPos)){
				String posPred = evaluatedXpath.substring(startPos, endPos+INDEX_VALUE.length());
				posPred = posPred.replaceAll("\\s", ""); //Remove spaces
				if (posPred.equals(POSITION_VALUE + "=" + INDEX_VALUE)) {
					evaluatedXpath = evaluatedXpath.substring(0, startPos)
					                    + " @id='"
					                    	+ node.getAttributeValue("id")
					                    	+ "' "
					                    + evaluatedXpath.substring(endPos	+ INDEX_VALUE.length());
				}
			}
			else{ // Move the end pos by 1 and look for the next index
				// No usable predicate here, so the search resumes just past this position().
				endPos = startPos+1;
			}
		}

		return evaluatedXpath;
	}

	/**
	 * True only when a #INDEX follows startIndex before the first "]" after it, with no other
	 * position() in between. For "a[position()=1][position()=#INDEX]", checking the first
	 * position() gives false.
	 */
	private static boolean isPositionIndex(String xpath,int startIndex, int endIndex){
		boolean isPositionIndex = true;

		int nextPositionIndex = xpath.indexOf(POSITION_VALUE, startIndex+1);
		int endBracket = xpath.indexOf("]", startIndex);
		if((endIndex == -1 || endIndex > endBracket)	|| (nextPositionIndex > -1 && nextPositionIndex < endIndex)){
			isPositionIndex= false;
		}

		return isPositionIndex;
	}

}
