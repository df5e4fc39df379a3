package com.quatator.domXML.refintegrity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.widgets.LOBCode;

/**
 * The circumstances a referential integrity manager is created and applied in.
 */
public class ReferentialIntegrityVariables {

	private LOBCode lobCode;
	private Object dataManager;
	private int dataAccessType;
	private APDataCollection dataCollection;

	/**
	 * @param lobCode the line of business of the data
	 */
	public void addLOBCode(LOBCode lobCode) {
		this.lobCode = lobCode;
	}

	/**
	 * @return the line of business of the data, or null
	 */
	public LOBCode getLOBCode() {
		return lobCode;
	}

	/**
	 * @param dataManager the data manager (com.quatator.data.DataManager) working on the data
	 */
	public void addDataManager(Object dataManager) {
		this.dataManager = dataManager;
	}

	/**
	 * @return the data manager working on the data, or null
	 */
	public Object getDataManager() {
		return dataManager;
	}

	/**
	 * @param dataAccessType the kind of data access that changed the data
	 */
	public void addDataAccessType(int dataAccessType) {
		this.dataAccessType = dataAccessType;
	}

	/**
	 * @return the kind of data access that changed the data
	 */
	public int getDataAccessType() {
		return dataAccessType;
	}

	/**
	 * @param dataCollection the data collection
	 */
	public void addAPDataCollection(APDataCollection dataCollection) {
		this.dataCollection = dataCollection;
	}

	/**
	 * @return the data collection, or null
	 */
	public APDataCollection getAPDataCollection() {
		return dataCollection;
	}
}
