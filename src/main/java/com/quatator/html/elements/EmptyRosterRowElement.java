package com.quatator.html.elements;

import com.quatator.locale.ResourceBundleStringUtils;

/**
 * The EmptyRosterRowElement class represents a row in an FROST defined Roster
 * that displays the configurable empty list message from the tdf.
 * 
 * 
 */
public class EmptyRosterRowElement extends BaseElement {
	
	private String rosterName;
	
	private int columnSpan;

	public EmptyRosterRowElement() {		
		super();
		templateName = "EMPTY_ROSTER_ROW";
	}
	
	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}
	
	public void setRosterName(String rosterName) {
		this.rosterName = rosterName;
	}
	
	/**
	 * The roster name must be set before this call, because the substitution uses it immediately.
	 */
	public void setEmptyRosterMessage(String emptyRosterMessage) {
		setValue(ResourceBundleStringUtils.makeSubstitutions(emptyRosterMessage, this.rosterName));
	}

	protected String replaceVariableInHtmlTemplate(String variable) {

		// Only @colspan is handled. Every other variable becomes empty, with no fallback to the
		// superclass.
		if (variable.equals("@colspan")) {
			// Zero if setColumnSpan was never called.
			return Integer.toString(this.columnSpan);
		} else {
			return "";
		}

	}

	protected void specialHandling() {
		// Nothing to do.
	}

}
