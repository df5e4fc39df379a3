package com.quatator.domXML.web;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Monitors xml load/save operations and performs customer specific behavior if desired
 * 
 */
public interface ICustomDBManagerMonitor {
	
	/**
	 * These values are passed as domainType to onLoad and onSave. persist(dataCollection, userId)
	 * and the get overloads without a type use DOMAIN_TYPE_ENTITY_WORKITEM. isAvailable passes
	 * DOMAIN_TYPE_UNKNOWN. The implementing class is named by the property
	 * custom_dbmanager_monitor_class_name and needs a no-argument constructor.
	 */
	public static final int DOMAIN_TYPE_ENTITY_WORKITEM = 1;
	public static final int DOMAIN_TYPE_ENTITY_PRECONDITIONS = 2;
	public static final int DOMAIN_TYPE_ENTITY_DEFAULTS = 3;
	public static final int DOMAIN_TYPE_ENTITY_CORRECTIONS = 4;
	public static final int DOMAIN_TYPE_ENTITY_ACCOUNT = 5;
	public static final int DOMAIN_TYPE_UNKNOWN = -1;
	
	/**
	 * Requests the monitor to perform customer specific processing upon an xml load of the
	 * specific instance of APDataCollection, i.e. workItem, preconditions, defaults, corrections
	 * 
	 * @param dataCollection APDataCollection
	 * @param dbConn Connection
	 * @param lastUpdated APDate
	 * @param domainType int
	 * @throws SQLException if a SQL error occurs
	 * @throws APException if some other error occurs
	 */
	void onLoad(APDataCollection dataCollection, Connection dbConn, APDate lastUpdated, int domainType) throws SQLException, APException;
	
	/**
	 * Requests the monitor to perform customer specific processing upon an xml save of the
	 * specific instance of APDataCollection, i.e. workItem, preconditions, defaults, corrections
	 * 
	 * @param dataAccessTypeCode int
	 * @param dataCollection APDataCollection
	 * @param dbConn Connection
	 * @param userId String
	 * @param domainType int
	 * @throws SQLException if a SQL error occurs
	 * @throws APException if some other error occurs
	 */
	void onSave(int dataAccessTypeCode, APDataCollection dataCollection, Connection dbConn, String userId, int domainType) throws SQLException, APException;
}
