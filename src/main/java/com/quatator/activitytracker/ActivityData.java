package com.quatator.activitytracker;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Base record of one audited event on a work item. Subclasses produce the display string through
 * buildDisplayString.
 */
public class ActivityData implements Comparable<Object>{	
	
	/**
	 * Work Item Id.
	 * 
	 */
	private int workItemId = -1;

	/**
	 * Username who caused the event.
	 * 
	 */
	private String createdBy;
	/**
	 * Group from who created the event.
	 * 
	 */
	private String createdByGroup;
	
	/**
	 * Event creation Time.
	 * 
	 */	
	private Timestamp creationTime;
	
	/**
	 * Display String built
	 *
	 */
	private String displayString;
	
	public void setWorkItemId(int workItemId) {
		this.workItemId = workItemId;
	}
	public int getWorkItemId() {
		return workItemId;
	}

	public void setCreationTime(Timestamp creationTime) {
		this.creationTime = creationTime;
	}
	public Timestamp getCreationTime() {
		return creationTime;
	}
	
	/**
	 * Replaces the created-by subject id with the name found in idToName. If the id is null or has
	 * no entry, the creating group's name is used instead. The display string is rebuilt
	 * afterwards so it shows the replaced value.
	 */
	public void normalizeCreatedBy(Map<String, String> idToName) {
		String subjectName = null;
		if (null != getCreatedBy()) 
			subjectName = idToName.get(getCreatedBy());
		
		if ( null != subjectName && null != getCreatedBy()) 
			setCreatedBy(subjectName);
		else
			setCreatedBy(getCreatedByGroup());
		
		buildDisplayString();
	}
	
	/**
	 * Hook for subclasses; it does nothing here.
	 */
	protected void buildDisplayString() {
		
	}
	
	/**
	 * Orders the newest first: returns 1 when the other event was created later than this one, -1
	 * when earlier. It returns 0 otherwise, including for objects that are not ActivityData.
	 */
	@Override
	public int compareTo(Object o) {
		if(o instanceof ActivityData){
			ActivityData data = (ActivityData)o;
			if(data.getCreationTime().after(this.getCreationTime())){
				return 1;
			}
			if(data.getCreationTime().before(this.getCreationTime())){
				return -1;
			}
			
		}
		return 0;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedByGroup(String createdByGroup) {
		this.createdByGroup = createdByGroup;
	}
	public String getCreatedByGroup() {
		return createdByGroup;
	}
	public void setDisplayString(String displayString) {
		this.displayString = displayString;
	}
	public String getDisplayString() {
		return displayString;
	}
}
