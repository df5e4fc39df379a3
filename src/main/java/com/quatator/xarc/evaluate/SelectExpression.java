package com.quatator.xarc.evaluate;

import com.quatator.domXML.ElementPathExpression;
import com.quatator.xarc.rule.RuleException;

import org.jdom2.Element;

/**
 * Class implements the SelectExpression specification that can be found in the rules.dtd
 * XArc declares this to collect information from node being operated on ie instance of rule
 * 
 * The variable has a name (to identify it thereafter) and an xpath.
 * The xpath is relative to the top node in the data collection.
 * 
 */
public class SelectExpression {

    protected String msgVariableName;
    protected String msgVariableXpath;
    
    /**
     * Initializes the select expression from its XML definition
     * @param selectEl select element XML definition
     * @throws RuleException if the variable name or the variable xpath is missing
     */
    public SelectExpression(Element selectEl) throws RuleException {
        
    	this.msgVariableName = selectEl.getAttributeValue("MsgVar");
    	this.msgVariableXpath = selectEl.getTextTrim();
    	ElementPathExpression xpathExpression = new ElementPathExpression(msgVariableXpath);
    	msgVariableXpath = xpathExpression.getW3CXPath();
    	if (msgVariableName == null || msgVariableName.length() == 0) {
            throw new RuleException("Variable name missing on select element: " + selectEl.toString());        
        }
    	if (msgVariableXpath == null || msgVariableXpath.length() == 0) {
            throw new RuleException("Variable xpah is missing on select element: " + selectEl.toString());        
        }
    }
    
    
    public String getMsgVariableName() {
        return msgVariableName;
    }


    public void setMsgVariableName(String msgVariableName) {
        this.msgVariableName = msgVariableName;
    }


    public String getMsgVariableXpath() {
        return msgVariableXpath;
    }


    public void setMsgVariableXpath(String msgVariableXpath) {
        this.msgVariableXpath = msgVariableXpath;
    }


}
