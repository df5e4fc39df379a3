package com.quatator.secure.profile;

import com.quatator.security.model.ISubject;

/**
 * The profile details a user keeps about himself: phone, location, time zone and picture.
 */
public class UserProfileInfo {

	private ISubject subject;

	private String phoneNumber;

	private String location;

	private String timeZone;

	private byte[] picture;

	/** @return the user */
	public ISubject getSubject() {
		return subject;
	}

	/** @param subject the user */
	public void setSubject(ISubject subject) {
		this.subject = subject;
	}

	/** @return the phone number */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/** @param phoneNumber the phone number */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/** @return the location */
	public String getLocation() {
		return location;
	}

	/** @param location the location */
	public void setLocation(String location) {
		this.location = location;
	}

	/** @return the time zone */
	public String getTimeZone() {
		return timeZone;
	}

	/** @param timeZone the time zone */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/** @return the picture bytes, or null */
	public byte[] getPicture() {
		return picture;
	}

	/** @param picture the picture bytes, or null */
	public void setPicture(byte[] picture) {
		this.picture = picture;
	}
}
