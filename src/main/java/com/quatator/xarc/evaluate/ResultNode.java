package com.quatator.xarc.evaluate;

import com.quatator.domXML.APDataCollection;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.xarc.adaptors.DataAdaptorDirectory;
import com.quatator.xarc.adaptors.MemoryDataAdaptor;
import com.quatator.xarc.rule.Message;
import com.quatator.xarc.rule.MessageContainer;
import com.quatator.xarc.rule.RuleException;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom2.Element;

/**
 * Class that contains the variable node results.
 * Contains a reference to the xml element being operated on.
 * 
 */
public class ResultNode {

    protected Element node;
    protected String sourceXpath;
    protected final Map<String, String> variableDataMap = new HashMap<String, String>();
    protected MemoryDataAdaptor memoryAdaptor;
    protected DataAdaptorDirectory dataAdaptorDirectory;
    protected String ruleName;
    protected APDataCollection apdata;
    protected APDataCollection originalApdata;
    
    public ResultNode(final String sourceXpath, final Element resultNode, final APDataCollection apData,  
                        final DataAdaptorDirectory dataAdaptorDirectory, final String ruleName) {
        node = resultNode;
        this.sourceXpath = sourceXpath;
        this.dataAdaptorDirectory = dataAdaptorDirectory;
        this.memoryAdaptor = (MemoryDataAdaptor)dataAdaptorDirectory.get("MEMORY");
        this.ruleName = ruleName;
        this.apdata = apData;
        
    }
    /**
     * This method evaluates data variables and stores the final values in the rule node's context.
     * 
     * @param dataVariables the variables to be evaluated
     * @param documentRoot required for performing data conversions
     * @throws RuleException 
     */
    public void processDataVariables(final List<DataVariable> dataVariables, final String documentRoot, final int index) throws RuleException  {       
        /*
         * Let's seed the variables with some system values thar are needed to be references by rules.
         */
    	variableDataMap.put("#TODAY", new APDate().getStringDate());
        
        for (DataVariable varOperand : dataVariables) {            
            String value =  varOperand.evaluate(sourceXpath, node, documentRoot, this, index); 
            
            /*
             * Scoped variables go to the memory adaptor, unscoped ones to the local map
             */
            if (varOperand.getScope() != null) {            	
            	if (varOperand.getScope().equals("GLOBAL")) {
            		memoryAdaptor.updateLogicalField("GLOBAL" + "." + varOperand.getName(), value);
            	} else {
            		memoryAdaptor.updateLogicalField(ruleName + "." + varOperand.getName(), value);
            	}
            } else {
            	if (value != null) {
            		variableDataMap.put(varOperand.getName(), value);
            	}
            }
        }        
    }
    
    /**
     * Method evaluates the select expression against the result node sourceXpath
     * 
     * @param varExp the select expression
     * @return the evaluation results
     * @throws RuleException
     */
    protected String evaluateExpression(SelectExpression varExp) throws RuleException {
        try {
            String normalizedXpath = normalizeXpath(varExp);
            XPathExpression<?> xPath = XPathExpression.get(normalizedXpath);
            Object result = xPath.evaluateFirst(node);
            return XPathExpression.normalizeXPathEvaluateResult(result).toString();
        } catch (XPathException e) {
            throw new RuleException(e); 
        }
    }
    
    /**
     * Normalizes the select expressions xpath. The xpath that is stored in the select expression
     * is stored with respect to the top of the document. We want to get it relative to the node with which
     * the rule creates the context for.
     * @param varExp
     * @return the normalized xpath
     */
    protected String normalizeXpath(SelectExpression varExp) {
        String xpath = varExp.getMsgVariableXpath();
        if (sourceXpath != null && xpath.equals(sourceXpath)) {
            xpath = ".";
        } else if (sourceXpath != null && xpath.startsWith(sourceXpath + "/")){
            xpath = xpath.substring(sourceXpath.length()+1);    
        }
        return xpath;
    }

    /**
     * Formal creation and placement of the message object in
     * the global message container.
     * 
     * @param  message     the message element from the rule.
     */
    public void createMessage(Message message) {
        
        String messageText = message.getMessage();
        List<MessageContainer> messageBin = new ArrayList<MessageContainer>();
        messageText = substituteVariables(messageText);
        MessageContainer mc = new MessageContainer("", messageText);
        mc.setMessageClass(message.getMessageClass());
        mc.setSeverityLevel(Integer.parseInt(message.getSeverity()));
        messageBin.add(mc);
        message.addCompletedMessageContainers(messageBin);
    }
  
  /**
   * This method does message text substitutions based on the local variables
   * and the string values held in the memory adaptor.
   * 
   * @param  stringWithParams String that requires variable substitution. 
   *         
   * @return String is a parameterized version of the string that is passed in.
   * 
   */  
  public String substituteVariables(String stringWithParams) 
  {
      String processedString = stringWithParams;
      processedString = processedString.replace("#RULE#", ruleName+".");
      processedString = processedString.replace("#GLOBAL#", "GLOBAL"+".");

    
      //  From variableDataMap. 
      Properties props = new Properties();
      for (String key : variableDataMap.keySet()) {
          props.setProperty(key, variableDataMap.get(key));    
      }
      
      //  Handle substitution for keys and values in memory adapter
      
      Map<String, Object> aMap = (HashMap<String, Object>)memoryAdaptor.getNativeDataObject(); 
      
      Iterator<Map.Entry<String, Object>> iter = aMap.entrySet().iterator();
      
      while (iter.hasNext())
      {
          Map.Entry<String, Object> entry = iter.next();
          
          String key = entry.getKey();
          Object value = entry.getValue();
          
          if (value instanceof String)
          {
              props.setProperty(key, (String)value);
          }
      }
      processedString = AppProperties.checkForSubstitutions(processedString, props);
      return processedString;
  }
  

    /**
     * Returns the value of the variable looked up in the correct scope
     * @param variableName
     * @param variableScope applicable only for scope equal to GLOBAL or RULE
     * @return the variable's value if found null otherwise
     */
    public String getVariableValue(String variableName, String variableScope) {
    	String value = null;  
    
        if (variableScope != null && variableScope.equals("GLOBAL")) {
            value = memoryAdaptor.getLogicalField("GLOBAL" + "." + variableName);
        } else if (variableScope != null && variableScope.equals("RULE")) {
            value = memoryAdaptor.getLogicalField(ruleName + "." + variableName);
        } else {
            value = variableDataMap.get(variableName);
        }
        return value;
    }
    /**
     * Sets the variable's value in the correct scope
     * @param variableName
     * @param variableScope
     * @param value
     */
    public void setVariableValue(String variableName, String variableScope, String value) {
        
        if (variableScope != null && variableScope.equals("GLOBAL")) {            
            memoryAdaptor.updateLogicalField("GLOBAL" + "." + variableName, value);
        } else if (variableScope != null && variableScope.equals("RULE")) {
            memoryAdaptor.updateLogicalField(ruleName + "." + variableName, value);            
        } else {
            variableDataMap.put(variableName, value);
        }
    }
    
    public Element getNode() {
        return node;
    }
    
    public String getSourceXpath() {
        return sourceXpath;
    }

    public void setSourceXpath(String sourceXpath) {
        this.sourceXpath = sourceXpath;
    }

    public String getRuleName() {
        return ruleName;
    }
    public APDataCollection getApdata() {
        return apdata;
    }
    public APDataCollection getOriginalApdata() {
        return originalApdata;
    }
    protected void setOriginalApdata(APDataCollection originalApdata) {
        this.originalApdata = originalApdata;
    }
    public DataAdaptorDirectory getDataAdaptorDirectory() {
        return dataAdaptorDirectory;
    }
    public void setDataAdaptorDirectory(DataAdaptorDirectory dataAdaptorDirectory) {
        this.dataAdaptorDirectory = dataAdaptorDirectory;
    }
}
