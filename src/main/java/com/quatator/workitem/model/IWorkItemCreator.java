package com.quatator.workitem.model;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.workitem.impl.WorkItemException;

import java.sql.Connection;

/**
 * Specification representing the obligations associated to creating new {@link IWorkItem} instances given
 * a existing work item source.  External clients use this interface as part of transfering work items using 
 * the {@link IWorkItemManager#transfer} method.
 */
public interface IWorkItemCreator {
	
	/**
	 * Creates a new {@link IWorkItem} based on the implementation provided by the concrete implementor
	 *
	 * @param resourceAgent the {@link DatabaseResourceAgent} containing the current connection associated with
	 * 	the work item source.
	 * @return a {@link IWorkItem} based on the specific concrete creator, never null.
	 * @throws WorkItemException if creation fails.
	 */
	public IWorkItem createWorkItem(DatabaseResourceAgent resourceAgent) throws WorkItemException;
	

	/**
	 * Replication method allowing the concrete worker item creator to replicate file attachments to the target
	 * during transfer.  It is left to the concrete work item creator to implement.
	 * 
	 * @param con a {@link Connection} instance containing the current connection.
	 * @param sourceWorkItem
	 * @param targetWorkItem
	 * @param securityProfile contains the actual security profile of the {@link ISecurityProfile}. 
	 * @throws WorkItemException if the copy of any file attachments fails for target work item generation.
	 */
	public void copyFileAttachments(Connection con, IWorkItem sourceWorkItem,
			IWorkItem targetWorkItem, ISecurityProfile securityProfile)
			throws WorkItemException;
}
