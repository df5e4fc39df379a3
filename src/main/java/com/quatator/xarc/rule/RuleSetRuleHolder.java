package com.quatator.xarc.rule;

import java.util.List;

import org.jdom2.Element;

/**
 * Allows the rule set to be constructed at once, and the execution of the
 * rules to be done as separate actions.
 */
public class RuleSetRuleHolder {
	private String ruleSetsFileName;
	private String ruleSetName;
	private final String ruleFileName;
	private final String ruleName;
	private String ruleId;
	private boolean isFromFilterSet;
	private boolean hasDynamicSelector;
	private final Element rootRuleElement;
	private final boolean highlightRostersOnTVR;
	
	/**
	 * Constructor.
	 * 
	 * @param rootRuleElement the single rule to be processed.
	 */
	RuleSetRuleHolder( Element rootRuleElement ) {
		this.rootRuleElement = rootRuleElement;
		this.ruleName = rootRuleElement.getAttributeValue("name");
		// The rule element must still sit under its rule_file, and that parent's name becomes the
		// rule file name.
		this.ruleFileName = rootRuleElement.getParentElement().getAttributeValue("name");
		// A missing attribute means true. Any value other than "true", in any letter case, means
		// false.
		this.highlightRostersOnTVR = Boolean.parseBoolean(rootRuleElement.getAttributeValue("highlightRostersOnTVR", Boolean.TRUE.toString()));
	} 

	void setRuleSetsFileName(String ruleSetsFileName) {
		this.ruleSetsFileName = ruleSetsFileName;
	}

	void setRuleSetName(String ruleSetName) {
		this.ruleSetName = ruleSetName;
	}

	void setRuleId(int ruleId) {
		// This is null until RuleSetManager numbers the holder. The value is the holder's 1-based
		// position in the rule set.
		this.ruleId = String.valueOf(ruleId);
	}
	
	void setHasDynamicSelector(boolean hasDynamicSelector) {
		this.hasDynamicSelector = hasDynamicSelector;
	}

	void setIsFromFilterSet(boolean isFromFilterSet) {
		this.isFromFilterSet = isFromFilterSet;
	}

	/**
	 * Gets the rule sets file name
	 * 
	 * @return String the rule sets file name
	 */
	public String getRuleSetsFileName() {
		return ruleSetsFileName;
	}
	
	/**
	 * Gets the rule set name
	 * 
	 * @return String the rule set name
	 */
	public String getRuleSetName() {
		return ruleSetName;
	}
	
	/**
	 * Gets the rule file name (which accesses the rule collection). 
	 * @return String the rule file name
	 */
	public String getRuleFileName() {
		return ruleFileName;
	}
	
	/**
	 * Gets the rule name
	 * @return String the rule name
	 */
	public String getRuleName() {
		return ruleName;
	}
	
	/**
	 * Gets the full rule path
	 * 
	 * @return String the full path, from the rule file name through the rule name
	 */
	public String getFullRulePath() {
		// For example, file "claims" and rule "checkA" give "claims.checkA". RuleProcessor uses
		// this as the memory key and to qualify unqualified dependsOn names.
		return ruleFileName + "." + ruleName;
	}

	/**
	 * Gets the rule id
	 * 
	 * @return String the rule id
	 */
	public String getRuleId() {
		return ruleId;
	}

	public boolean hasDynamicSelector() {
		return hasDynamicSelector;
	}
	
	public boolean isFromFilterSet() {
		return isFromFilterSet;
	}

	/**
	 * Gets the root rule element to be processed by the rule processor.
	 * 
	 * @return Element the rule root element
	 */
	public Element getRootRuleElement() {
		return rootRuleElement;
	}
	
	/**
	 * Gets the messages associated with this rule.
	 * 
	 * @return List<Message> Zero to many messages
	 * @throws RuleException 
	 * */
	
	public List<Message> getMessages() throws RuleException {
		// Messages are read from the parent rule_file element, not from this rule.
		return Message.getMessages(rootRuleElement.getParentElement());
	}

	/**
	 * @return the highlightRostersOnTVR
	 */
	public boolean highlightRostersOnTVR() {
		return highlightRostersOnTVR;
	}


}
