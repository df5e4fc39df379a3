package com.quatator.xarc.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class returns the results of a rule execution.
 * This can be used by the calling rule set if it wants to take action
 * as a result of some rule execution outcome.
 * 
 * This class also is used by the rule engine to communicate rule results.
 * 
 * The customData are user defined strings.
 */
public class RuleResult {
	
	private String name;
	private String completeRulePath;
	private String title;
	private List<MessageContainer> messages;
	/**
	 * This stays zero until setSeverityLevel is called.
	 */
	private int severityLevel;
	/**
	 * This stays false until setActualResult is called.
	 */
	private boolean result;
	private boolean highlightRostersOnTVR;

	// The variable length collection of custom data entries
	private Map<String,String> customData;
	
	/**
	 * Constructor.
	 * 
	 * @param name The rule name
	 * @param title The title for the rule (displayed to the end user)
	 * @param completeRulePath The full rule path, to uniquely identify this rule
	 */
	RuleResult( String name, final String title, String completeRulePath) {
		// Highlighting defaults to true, the same default RuleSetRuleHolder applies when the
		// attribute is absent.
		this( name, title, completeRulePath, true );
	}
	
	/**
	 * Constructor.
	 * 
	 * @param name The rule name
	 * @param title The title for the rule (displayed to the end user)
	 * @param completeRulePath The full rule path, to uniquely identify this rule
	 * @param highlightRostersOnTVR Whether a TVR should highlight rosters involved in this rule
	 */
	RuleResult( String name, final String title, String completeRulePath, boolean highlightRostersOnTVR) {
		this.name = name;
		this.completeRulePath = completeRulePath;
		this.title = title;
		this.highlightRostersOnTVR = highlightRostersOnTVR;
	}
	
	/**
	 * Gets name of the rule
	 * 
	 * @return String The name of the rule
	 */
	public String getTopRuleName() {
		return name;
	}
	
	/**
	 * Sets the result of the rule execution.
	 * 
	 * @param result true means pass, false means no or fail
	 */
	protected void setActualResult( boolean result ) {
		this.result = result;
	}
	
	/**
	 * Gets the result  of the rule execution.
	 * 
	 * @return boolean result, true means pass, false means no or fail
	 */
	public boolean getResult() {
		return result;
	}
	
	/**
	 * Sets the rule messages.
	 * 
	 * @param messages List<MessageContainer>
	 */
	protected void setMessages(List<MessageContainer> messages) {
		this.messages = messages;
	}
	
	/**
	 * Signals that this test has one or more messages
	 * 
	 * @return boolean true means yes or at least one message, false means there are no messages
	 */
	public boolean hasMessages() {
		// A null list and an empty list are treated alike.
		return messages != null && messages.size() > 0;
	}
	
	/**
	 * Gets the message collection
	 * 
	 * @return List<MessageContainer> the message collection
	 */
	public List<MessageContainer> getMessages() {
		if ( messages != null ) {
			return messages;
		}
		// Create a new early out list
		return new ArrayList<MessageContainer>(0);
	}
	
	/**
	 * Sets the severity level
	 * 
	 * @param level The raw severity level
	 */
	void setSeverityLevel( int level ) {
		severityLevel = level;
	}
	
	/**
	 * Gets the severity level
	 * 
	 * @return int The raw severity level
	 */
	public int getSeverityLevel() {
		return severityLevel;
	}
	
	/**
	 * Sets the custom data attribute.
	 * @param customData The custom data
	 */
	void setCustomData(Map<String, String> customData) {
		this.customData = customData;
	} 
	
	/**
	 * Returns the custom data attribute.
	 * @return the custom data
	 */
	public Map<String, String> getCustomData(){
		// Returns null unless setCustomData was called.
		return customData;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the highlightRostersOnTVR
	 */
	public boolean getHighlightRostersOnTVR() {
		return highlightRostersOnTVR;
	}

	/**
	 * @param highlightRostersOnTVR the highlightRostersOnTVR to set
	 */
	public void setHighlightRostersOnTVR(boolean highlightRostersOnTVR) {
		this.highlightRostersOnTVR = highlightRostersOnTVR;
	}



	/**
	 * @return the completeRulePath
	 */
	public String getCompleteRulePath() {
		return completeRulePath;
	}

	/**
	 * @param completeRulePath the completeRulePath to set
	 */
	public void setCompleteRulePath(String completeRulePath) {
		this.completeRulePath = completeRulePath;
	}

}
