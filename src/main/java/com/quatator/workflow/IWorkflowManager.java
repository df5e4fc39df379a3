package com.quatator.workflow;

import com.quatator.connector.model.Instruction;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemStatus;

import java.util.List;

/**
 * An WorkflowManager is responsible for implementing the business logic related to processing a workflow action
 * 
 */
public interface IWorkflowManager {
	
	/**
	 * Set the context for operations
	 * @param context
	 * @throws WorkflowException
	 */
	public abstract void setContext (WorkflowContext context) throws WorkflowException;

	/**
	 * Prepares the resource agent for unit-of-work processing
	 * @param databaseResourceAgent
	 */
	public abstract void beginUnitOfWork(DatabaseResourceAgent databaseResourceAgent);

	/**
	 * Persist data into the database
	 * @throws WorkflowException 
	 */
	public abstract void persist() throws WorkflowException;

	/**
	 * Commits the datasource unit of work
	 * @throws WorkflowException
	 */
	public abstract void commit() throws WorkflowException;
	
	/**
	 * Rolls back the datasource unit of work
	 */
	public abstract void rollback();

	/**
	 * Execute a list of instructions
	 * @param instructions
	 * @throws WorkflowException
	 */
	public void carryOut(List<Instruction> instructions) throws WorkflowException;

	/**
	 * Execute a custom instruction
	 * @param instruction
	 * @throws WorkflowException
	 */
	public void carryOutCustom(Instruction instruction) throws WorkflowException ;

	
	/**
	 * Change the workitem status
	 * @param workItemStatus
	 * @param workItem
	 * @throws WorkflowException
	 */
	public void changeStatus(IWorkItemStatus workItemStatus, IWorkItem workItem) throws WorkflowException ;

	/**
	 * Assign the work item
	 * @param assignee
	 * @param workItem
	 * @throws WorkflowException
	 */
	public void assign(Assignee assignee, IWorkItem workItem) throws WorkflowException ;

	/**
	 * Updates the apdata collection in the context with the information loaded from the connector data bundle.
	 * @throws WorkflowException
	 */
	public void updateAPData() throws WorkflowException ;
}
