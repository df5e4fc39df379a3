package com.quatator.defaults;

import com.quatator.domXML.APDataCollection;
import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;

/**
 * The DefaultsItem represents a set of placeholder values that will be used to
 * fill blank fields within a transaction.
 *
 *
 */
public class DefaultsItem {
	//Types of owners that can own a defaults item.
	public static final int OWNER_TYPE_UNKNOWN = 0;
	public static final int OWNER_TYPE_USER = 1;
	public static final int OWNER_TYPE_AGENT = 1 << 1;
	public static final int OWNER_TYPE_AGENCY = 1 << 2;
	public static final int OWNER_TYPE_CARRIER = 1 << 3;
	public static final int ALL_OWNERS = OWNER_TYPE_USER | OWNER_TYPE_AGENT | OWNER_TYPE_AGENCY | OWNER_TYPE_CARRIER;

	private int defaultsId = -1;
	/** This name that will be presented on the UI to describe the defaults item. */
	private String defaultsName;
	/** A value that describes which group or person owns this defaults item */
	private int ownerType = OWNER_TYPE_UNKNOWN;
	/** The indentifier of the owner. ie, user id, agent id, etc. */
	private String ownerId;
	/** The line of business */
	private String lob;
	/** The actual defaults information to be added to the work item. */
	private APDataCollection defaultsXMLStream;

	/**
	 * Factory method that will create an instance of the DefaultsItem.
	 *
	 * @return The instance of DefaultsItem
	 * @throws APException
	 */
	public static DefaultsItem create() throws APException {
		return (DefaultsItem) GenericFactory.create("defaults_item_class_name", DefaultsItem.class.getName());
	}

	/**
	 * @return The unique identifier for the DefaultsItem
	 */
	public int getDefaultsId() {
		return defaultsId;
	}

	/**
	 * @param defaultsId
	 *            The unique identifier to set to the DefaultsItem
	 */
	public void setDefaultsId(int defaultsId) {
		this.defaultsId = defaultsId;
	}

	/**
	 * @return The display name for the DefaultsItem
	 */
	public String getDefaultsName() {
		return defaultsName;
	}

	/**
	 * @param defaultsName
	 *            The display name for the DefaultsItem
	 */
	public void setDefaultsName(String defaultsName) {
		this.defaultsName = defaultsName;
	}

	/**
	 * @return The LOB associated with this DefaultsItem
	 */
	public String getLob() {
		return lob;
	}

	/**
	 * @param lob
	 *            The LOB associated with this DefaultsItem
	 */
	public void setLob(String lob) {
		this.lob = lob;
	}

	/**
	 * @return The identifier of thye owner. ie, user id, agent id, etc.
	 */
	public String getOwnerId() {
		return ownerId;
	}

	/**
	 * @param ownerId
	 *            The identifier of thye owner. ie, user id, agent id, etc.
	 */
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * @return The type of owner who can reference this DefaultsItem
	 */
	public int getOwnerType() {
		return ownerType;
	}

	/**
	 * @param ownerType
	 *            The type of owner who can reference this DefaultsItem
	 */
	public void setOwnerType(int ownerType) {
		this.ownerType = ownerType;
	}

	/**
	 * @return The raw XML document that contains the placeholder values.
	 */
	public APDataCollection getDefaultsXMLStream() {
		return defaultsXMLStream;
	}

	/**
	 * @param defaultsXMLStream
	 *            The raw XML document that contains the placeholder values.
	 */
	public void setDefaultsXMLStream(APDataCollection defaultsXMLStream) {
		this.defaultsXMLStream = defaultsXMLStream;
		if (this.defaultsXMLStream != null) {
			this.defaultsXMLStream.setOriginalDocument(null, false);
		}
	}

	/**
	 * This method will populate the xml stream with a clone of any existing work item data collection to allow
	 * fields with existing properties to be retained. It will also clear the default id and set isPersisted attribute to false.
	 * @param existingWorkItemDataCollection
	 */
	public void baseOn(APDataCollection existingWorkItemDataCollection) {
		// xml stream on this new default item should be based on and inherit property settings from the existing work item
		this.defaultsXMLStream = (APDataCollection) existingWorkItemDataCollection.clone();
		this.defaultsId = -1;
		this.defaultsXMLStream.setId(this.defaultsId);
		this.defaultsXMLStream.setIsPersisted(false);
		this.defaultsXMLStream.setOriginalDocument(null, false);
	}
}
