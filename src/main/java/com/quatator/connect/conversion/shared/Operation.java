/*
 * Holds an operation's type, submission type and related id, starting from "Unknown" defaults and
 * filled from an XML element by init.
 */
package com.quatator.connect.conversion.shared;

import com.quatator.id.Id;

public class Operation {

	private String type;
	private String submissionType;
	private Id relatedId;
	private String relatedIdType;
	public static final String REALTIME_RATING_TYPE = "RealtimeRating";
	
	public Operation(){
	final String unknow = "Unknown";
		type = unknow;
		relatedIdType = unknow;
		relatedId = new Id("-1");
	}
	
	public void init(org.jdom2.Element operation){
		if(operation==null)
			return;		
		
		// A missing type attribute keeps the current value, so type stays non-null.
		type = operation.getAttributeValue("type", type);
		submissionType = operation.getChildTextTrim("Submission");
		org.jdom2.Element id = operation.getChild("ID");
		// Without an ID child, the defaults "-1" and "Unknown" remain; with one lacking a type
		// attribute, relatedIdType becomes null.
		if(id!=null){
			
			relatedId = new Id(id.getTextTrim());
			relatedIdType = id.getAttributeValue("type");
		}			
		
	}

	public String getType() {
		return type;
	}

	public String getSubmissionType() {
		return submissionType;
	}

	public Id getRelatedId() {
		return relatedId;
	}

	public String getRelatedIdType() {
		return relatedIdType;
	}	
	
	public boolean isRealTimeRating(){
		
		// Case-sensitive match, so "realtimerating" returns false.
		return this.type.equals(REALTIME_RATING_TYPE);
	}
}
