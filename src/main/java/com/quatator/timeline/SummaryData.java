/*
 * Holds one policy summary row, made up of page, section, field, current value and an optional
 * previous value, and renders it as a JSON object. sectionName is set only through its setter.
 * previousValue stays null unless the four-argument constructor or setPreviousValue supplies it.
 */
package com.quatator.timeline;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a data container class that is used to encapsulate policy summary data.
 *
 */
public class SummaryData {
	private String pageName;
	private String sectionName;
	private String fieldName;
	private String previousValue;
	private String value;

	public SummaryData(String pageName, String fieldName, String value) {
		this.pageName = pageName;
		this.fieldName = fieldName;
		this.value = value;
	}
	
	public SummaryData(String pageName, String fieldName, String value, String previousValue) {
		this(pageName, fieldName, value);
		this.previousValue = previousValue;
	}
	
	public void setPageName(String pageName){
		this.pageName = pageName;
	}

	public String getPageName(){
		return pageName;
	}
	
	public void setSectionName(String sectionName){
		this.sectionName = sectionName;
	}

	public String getSectionName(){
		return sectionName;
	}
	
	public void setFieldName(String fieldName){
		this.fieldName = fieldName;
	}
	
	public String getFieldName(){
		return fieldName;
	}
	
	public void setPreviousValue(String previousValue){
		this.previousValue = previousValue;
	}
	
	public String getPreviousValue(){
		return previousValue;
	}
	
	public void setValue(String value){
		this.value = value;
	}
	
	public String getValue(){
		return value;
	}
	
	public JSONObject toJSON(){
		JSONObject o = null;
	    try {
	    	// org.json drops a key whose value is null, so unset fields such as a missing previous
	    	// value are absent from the object. If a JSONException occurs, its stack trace is
	    	// printed and null is returned.
	    	o = new JSONObject().put("pageName", pageName)
	      	          .put("sectionName", sectionName)
	      	          .put("fieldName", fieldName)
	      	          .put("previousValue", previousValue)
	      	          .put("value", value);
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	    return o;
	}
}
