package com.quatator.workitem.model;

import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.trandef.Transaction;
import com.quatator.workitem.impl.WorkItemException;

import java.sql.Connection;
import java.util.Map;

/**
 * Management interface defining the work item persistence hierarchy.
 * <p>
 * Work Item mangement provides the following specific interface design:
 * <ul>
 * <li> Define the set of operations used in work item basic persistence
 * <li> Define the operations used to provide creation of work items.
 * <li> Provide API methods to abstract underlying persistence layer allowing for multiple DB implementation.
 * <li> Assign work item type associated to the manager.
 * <li> Define the work item index strategy
 * <li> Provide a generic API to abstract any non supported DML statements specific to target DB technologies.
 * </ul>
 * 
 * 
 */

public interface IWorkItemManager {
	
	/**
	 * The key representing the work item create information associated to custom attributes. This
	 * creation information is populated by {@link IWorkItemFactory#createWorkItem} methods. A value 
	 * aligned with this SHOULD be associated to a {@link WorkItemCreateInfo} object in the executing thread.
	 * The {@link WorkItemCreateInfo} will contain any additional information, such as a 
	 * valid {@link IWorkItemAssigner}, which would be required for the creation operation.
	 */
	public static final String WORK_ITEM_CREATE_INFO_CUSTOM_ATTRIBUTE_KEY =  "WORK_ITEM_CREATE_INFO"; 

	/**
	 * Persist the provided {@link IWorkItem}
	 * 
	 * @param con
	 * @param workItem
	 * @return
	 * @throws WorkItemException
	 */
	IWorkItem persist(Connection con, IWorkItem workItem, ISecurityProfile securityProfile)
			throws WorkItemException;

	/**
	 * Read a work item from the persistent store.
	 * 
	 * @param con
	 * @param workitemId
	 * @return
	 * @throws WorkItemException
	 */
	IWorkItem read(Connection con,Id workitemId, ISecurityProfile securityProfile) throws WorkItemException;

	/**
	 * Delete an {@link IWorkItem} from the persistent store.
	 * 
	 * @param con
	 * @param workItem
	 * @throws WorkItemException
	 */
	void delete(Connection con, IWorkItem workItem, ISecurityProfile securityProfile)
			throws WorkItemException;

	/**
	 * Perform a soft delete of a work item.
	 * 
	 * @param con
	 * @param workItem
	 * @throws WorkItemException
	 */
	void softDelete(Connection con, IWorkItem workItem, ISecurityProfile securityProfile)
			throws WorkItemException;

	/**
	 * Soft delete is performed by applying a specific terminal status code to
	 * an {@link IWorkItem}. This method should supply that specific status.
	 * 
	 * @return the applicable soft delete status.
	 */
	IWorkItemStatus getSoftDeleteStatus();

	/**
	 * Create a work item given the source data collection.
	 * 
	 * @param con
	 * @param dataCollection
	 * @param transaction
	 * @param userId
	 * @param groupId
	 *            this may be null.
	 * @param isUpload
	 * @param theCommitFlag
	 * @param securityProfile
	 * @param attributes
	 * @return
	 * @throws WorkItemException
	 */
	IWorkItem createWorkItem(Connection con, APDataCollection dataCollection,
			Transaction transaction, Id userId, Id groupId, Boolean isUpload, Boolean theCommitFlag, ISecurityProfile securityProfile, Map<?, ?> attributes)
			throws WorkItemException;

	/**
	 * Transfer a work item to another agent.
	 * 
	 * @param dataCollection
	 * @param transaction
	 * @param workItem
	 * @throws WorkItemException
	 */
	void transfer(APDataCollection dataCollection, Transaction transaction,
			IWorkItem workItem, ISecurityProfile securityProfile) throws WorkItemException;
	
	/**
	 * Returns the workitem type this workitem manager applies to
	 * @return
	 */
	public WorkItemType appliesTo();

	/**
	 * Establish the index strategies associated to work item management within
	 * solr api.
	 * 
	 * @param workItem
	 * @param connection
	 * @throws WorkItemException
	 */
	public void indexWorkItem(final IWorkItem workItem, final Connection connection, ISecurityProfile securityProfile) throws WorkItemException;
	
	/**
	 * Returns the appropriate soft delete statement for the underlying
	 * persistence store.
	 * 
	 * @return a soft delete sql statement
	 */
	public String getSoftDeleteStatement();
}
