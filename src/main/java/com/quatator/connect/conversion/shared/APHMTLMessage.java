package com.quatator.connect.conversion.shared;

/**
 * Holds an HTML string tagged with a type id. Nothing is validated, and both fields stay null
 * after the no-argument constructor.
 */
public class APHMTLMessage {
	String typeID,htmlString;

	
	public APHMTLMessage(){}
	
	public APHMTLMessage(String typeID,String htmlString) {
		this.typeID = typeID;
		this.htmlString = htmlString;
	}
	/**
	 * @return the typeID
	 */
	public String getTypeID() {
		return typeID;
	}
	/**
	 * @param typeID the typeID to set
	 */
	public void setTypeID(String typeID) {
		this.typeID = typeID;
	}
	/**
	 * @return the htmlString
	 */
	public String getHtmlString() {
		return htmlString;
	}
	/**
	 * @param htmlString the htmlString to set
	 */
	public void setHtmlString(String htmlString) {
		this.htmlString = htmlString;
	}

	@Override
	public String toString() {		
		return ("typeID="+this.typeID+" : " +"HTML STRING ="+this.htmlString);
	}
	
	
}
