package com.quatator.api.workitemassistant.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * 
 * The Class ActiveUserEntry.
 *         </p>
 * 
 * 
 */
@XmlRootElement
public class ActiveUserEntry extends BaseEntry implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -848694446908132012L;
	/** The active user. */
	private String activeUser;

	/**
	 * Gets the active user.
	 *
	 * @return the active user
	 */
	@JsonProperty("userName")
	@XmlAttribute(name = "activeUser")
	public String getActiveUser() {
		// Serialized as "userName" in JSON but as the "activeUser" XML attribute, so the two
		// formats use different names for the same value.
		return activeUser;
	}

	/**
	 * Sets the active user.
	 *
	 * @param activeUser
	 *            the new active user
	 */
	public void setActiveUser(String activeUser) {
		this.activeUser = activeUser;
	}
}
