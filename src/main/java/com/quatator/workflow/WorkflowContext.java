/*
 * Carries the data a workflow action needs: the work item, security profile and transaction are
 * fixed at construction, while message maps, control data, data collection, connector bundle and
 * page are set afterward. setConnectorDataBundle also seeds the data collection and control data
 * from the bundle, but only where they are still null, so values set earlier through their own
 * setters win over the bundle.
 */
package com.quatator.workflow;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.MessageMap;
import com.quatator.domXML.APDataCollection;
import com.quatator.pagebuilder.Page;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.trandef.Transaction;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.model.IWorkItem;

import java.util.Map;

/**
 * This class encapsulates all data required to carry out a workflow action
 * 
 */
public class WorkflowContext {

    private final IWorkItem workItem;
    private final ISecurityProfile securityProfile;
    private MessageMap messageMap;
    private ControlData controlData;
	private APDataCollection dataCollection;
	private ConnectorDataBundle connectorDataBundle;
	private final Transaction transaction;
	private Map<String, MessageMap> connectorMessageMaps; 
	/**
	 * Protected rather than private, so subclasses can read or replace it directly as well as
	 * through setPage.
	 */
	protected Page page;
	
	
	/**
	 * Every other field stays null until its setter is called, so those getters may return null.
	 */
	public WorkflowContext(ISecurityProfile securityProfile, IWorkItem workItem, Transaction transaction) {
	    this.workItem = workItem;
	    this.securityProfile = securityProfile;
	    this.transaction = transaction;	    
	}

	public MessageMap getMessageMap() {
		return this.messageMap;
	}

	public void setMessageMap(MessageMap messageMap) {
		this.messageMap = messageMap;
	}

	public Map<String, MessageMap> getConnectorMessageMaps() {
		return connectorMessageMaps;
	}

	public void setConnectorMessageMaps(
			Map<String, MessageMap> connectorMessageMaps) {
		this.connectorMessageMaps = connectorMessageMaps;
	}
	
	public IWorkItem getWorkItem() {
		return workItem;
	}
	public ISecurityProfile getSecurityProfile() {
		return securityProfile;
	}

	public ConnectorDataBundle getConnectorDataBundle() {
		return this.connectorDataBundle;
	}

	
	public void setConnectorDataBundle(ConnectorDataBundle connectorDataBundle) {
		// The bundle must be non-null unless both dataCollection and controlData are already set,
		// because otherwise its getters are called below.
		this.connectorDataBundle = connectorDataBundle;
		if (this.dataCollection == null){
			this.dataCollection = connectorDataBundle.getDataCollection();
		}
		
		// Same rule as above; a later setControlData call still overwrites the value taken from
		// the bundle.
		if (this.controlData == null){
			this.controlData = connectorDataBundle.getControlData();
		}
	}

	public ControlData getControlData() {
		return controlData;
	}

	public void setControlData(ControlData controlData) {
		this.controlData = controlData;
	}

	public APDataCollection getDataCollection() {
		return dataCollection;
	}

	public void setDataCollection(APDataCollection dataCollection) {
		this.dataCollection = dataCollection;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setPage(Page page) {
		this.page = page;
		
	}

	public Page getPage() {
		return page;
	}

}
