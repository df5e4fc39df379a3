package com.quatator.timeline;

/**
 * What the timeline page shows for one audit event: its id, title, time and an optional
 * description.
 */
public class EventDisplayData {

	private final String eventId;
	private final String title;
	private final String createTime;
	private String description;

	/**
	 * @param eventId the id of the audit event
	 * @param title the localized title of the event
	 * @param createTime the localized time the event was recorded
	 */
	public EventDisplayData(String eventId, String title, String createTime) {
		this.eventId = eventId;
		this.title = title;
		this.createTime = createTime;
	}

	/**
	 * @return the id of the audit event
	 */
	public String getEventId() {
		return eventId;
	}

	/**
	 * @return the localized title of the event
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the localized time the event was recorded
	 */
	public String getCreateTime() {
		return createTime;
	}

	/**
	 * @return the description, or null when the event has none
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description of the event
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
