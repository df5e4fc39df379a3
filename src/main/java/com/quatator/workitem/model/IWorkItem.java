package com.quatator.workitem.model;

import com.quatator.audit.AuditLink;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.version.VersionNumber;
import com.quatator.workitem.impl.WorkItemException;

import java.sql.Timestamp;

import org.apache.solr.common.SolrInputDocument;

/**
 * IWorkItem defines the common core attributes which comprise an {@link IWorkItem}.  This interface is not
 * used directly by client applications, rather it is implemented by specific domain based interfaces such
 * as {@link ILOBWorkItem}.
 *
 * @see WorkItem
 * @see ILOBWorkItem
 * @see IAccount
 * @see LOBWorkItem
 */
public interface IWorkItem extends Cloneable {
	
	/**
	 * @return true if the work item has been chnaged since last commit, false otherwise.
	 */
	public boolean isDirty() ;
	
	/**
	 * Set the dirty flag for the value of the work item after commitment. Use with extreme caution
	 * @param dirty
	 */
	public void setDirtyFlag(boolean dirty);
	
	/**
	 * Creation time and last-updated-by carry no null or ordering rule at this level.
	 */
	Timestamp getCreationTime();

	void setCreationTime(Timestamp creationTime);

	Id getLastUpdatedBy();

	void setLastUpdatedBy(Id lastUpdatedBy);

	/**
	 * Gets the last update timestamp of the {@link IWorkItem}.
	 * 
	 * @return the timestamp when the {@link IWorkItem} was last updated.
	 */
	Timestamp getLastUpdateTime();

	/**
	 * Sets the last update timestamp of the {@link IWorkItem}.
	 * 
	 * @param lastUpdateTime
	 *            the timestamp when the {@link IWorkItem} was last updated.
	 */
	void setLastUpdateTime(Timestamp lastUpdateTime);

	/**
	 * Gets the {@link IAccount} LOB.
	 * @return the {@link IAccount} LOB.
	 */
	String getLOB();

	/**
	 * Sets the {@link IAccount} LOB.
	 * @param theLob the {@link IAccount} LOB.
	 */
	void setLOB(String theLob);

	/**
	 * The getter is getTransactionId but the setter is setTransaction, so implementers must supply
	 * both names.
	 */
	String getTransactionId();

	void setTransaction(String transactionId);

	Id getUserGroupId();

	void setUserGroupId(Id groupId);

	Id getWorkItemId();

	void setWorkItemId(Id workItemId);

	/**
	 * By contract the setter below takes no null status.
	 */
	IWorkItemStatus getWorkItemStatus();

	/**
	 * Sets the {@link IWorkItem} status.
	 * 
	 * @param theStatus
	 *            the {@link IWorkItemStatus}, can not be null.
	 */
	void setWorkItemStatus(IWorkItemStatus theStatus);

	String getEntityName();
	
	public void setEntityName(String entityName);
	
	/**
	 * Generic access by property name. WorkItemVariableSubstitutor calls the getter with token
	 * text and treats null as not set.
	 */
	public void setPropertyValue(String propertyName, Object propertyValue);
	
	public Object getPropertyValue(String propertyName);

	/**
	 * Sets the {@link IWorkItem} commit flag.
	 * 
	 * @param theFlag
	 *            the commit flag of the {@link IWorkItem}, can be null.
	 */
	void setCommitFlag(Boolean theFlag);

	/**
	 * May be null, so callers must handle null as well as true and false.
	 */
	Boolean getCommitFlag();
	
	Id getCreatedBy();

	/**
	 * Sets the id of the agent who initially created it.
	 * 
	 * @param createdBy
	 *            the unique id of the agent who created it.
	 */
	void setCreatedBy(Id createdBy);

	Id getOwner();
	
	void setOwner(Id theOwner);
	
	Id getOwnerGroupId();
	
	void setOwnerGroupId(Id theOwnerGroupId);
	
	AuditLink getAuditLink();

	void copy(final IWorkItem theWorkItem);

	/**
	 * Redeclared public because Object.clone is protected. Implementers may still throw
	 * CloneNotSupportedException.
	 */
	public Object clone() throws CloneNotSupportedException;
	
	/**
	 * @return the transaction type associated with this {@link IWorkItem}.
	 */
	String getTransactionType();

	/**
	 * Sets the transaction type of this {@link IWorkItem}.
	 * 
	 * @param theTransactionType the transaction type, can be null.
	 */
	void setTransactionType(String theTransactionType);
	/**
	 * Compare with equals, not ==. A deserialized WorkItemType is a new object that equals its
	 * constant by int value.
	 */
	public WorkItemType getWorkItemType();

	APDataCollection getDataCollection();
	
	public void setDataCollection(APDataCollection dataCollection);
	
	/**
	 * Builds the document to index in Solr. Failures are reported as WorkItemException.
	 */
	public SolrInputDocument toSolrInputDocument() throws WorkItemException;
	
	/**
	 * @return Gets the version of the work item. This value is tightly coupled with the optimistic locking process 
	 * 
	 */
	VersionNumber getVersion();

	/**
	 * Set the version of the work item.
	 * 
	 * @param theVersion the work item version.
	 */
	void setVersion(VersionNumber theVersion);
	
	
	/**
	 * Name of the solr index map to construct.
	 * @return
	 */
	public String getSolrIndexMapName() ;
	

    /**
     * @return true if the work item is preparing or waiting for serialization, false otherwise.
     */
    public boolean isInSerializationMode();
    
    /*
     * Set the state of serialization.
     */
	public void setInSerializationMode(boolean inSerializationMode) ;
}
