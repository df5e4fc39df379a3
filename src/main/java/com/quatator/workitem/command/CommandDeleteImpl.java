package com.quatator.workitem.command;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.workflow.WorkflowException;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Command implementation to delete a work item.
 * 
 * 
 */
public class CommandDeleteImpl extends BaseCommandImpl {

    /**
     * The internal dbResourceAgent for database resources
     */
    protected final DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(
	    this);

    @Override
    public Command execute(final Command command) throws APException {
	initialize(command);
	command.setNextPage("/worklist/worklistResponse.jsp");
	doDelete();
	return command;
    }

    /**
     * @throws WorkItemException
     */
    protected void doDelete() throws WorkItemException {

	// A failed delete is not thrown. It becomes a failure response whose reason is the localized
	// delete-failure message. Only JSON building errors escape this method.
	try {
	    
	    final Id workItemId = new Id(wiId);

	    try {
		
		this.delete(workItemId,
			SecurityProfileManager.get().acquire(
				request.getSession()));
	    
		
	    } catch (WorkItemException wex) {
		final JSONStringer json = new JSONStringer();
		json.object();

		json.key("actionResponse");
		json.array();

		json.object();
		json.key("outCome").value("failure");
		json.key("reason").value(wex.getMessage());	    
		json.endObject();


		json.endArray();

		json.endObject();
		final String jsonString = json.toString().trim();

		request.setAttribute("ResultJSONString", jsonString);
		
		return;
		
	    }
	    
	    final JSONStringer json = new JSONStringer();
	    json.object();

	    json.key("actionResponse");
	    json.array();

	    json.object();
	    
	    // On success, workitemid is written as a number, for example
	    // {"actionResponse":[{"workitemid":42,"outCome":"success"}]}.
	    json.key("workitemid").value(workItemId.intValue());

	    json.key("outCome").value("success");
	    json.endObject();

	    json.endArray();

	    json.endObject();
	    final String jsonString = json.toString().trim();

	    request.setAttribute("ResultJSONString", jsonString);
	} catch (JSONException jsonexp) {
	    ExceptionLogger.log(jsonexp, this.getClass(), "doDelete");
	    throw new WorkItemException(jsonexp);
	}
    }

    /**
     * Deletes the work item for the specified {@code Id} based on the
     * command's {@code WorkItemType}.
     * 
     * @param workItemId
     *            the ID of the work item to be deleted
     * @param securityProfile
     *            The security profile with which to execute the operation under
     * @throws WorkItemException
     */
    public void delete(final Id workItemId,
	    final ISecurityProfile securityProfile) throws WorkItemException {

	// Uses the command's own work item type.
	this.delete(workItemId, securityProfile, getWorkItemType() );
    }
    
    /**
     * Deletes the work item for the specified {@code Id} based on the
     * {@code WorkItemType}.
     * 
     * @param workItemId
     *            the ID of the work item to be deleted of
     *            {@code WorkItemType} type
     * @param securityProfile
     *            The security profile with which to execute the operation under
     * @throws WorkItemException
     */
    public void delete(final Id workItemId,
	    final ISecurityProfile securityProfile, final WorkItemType workItemType) throws WorkItemException {

	// The message key is chosen before the try, so every failure path reports the same localized
	// text. Account items get their own key.
	String messageResource = "message.WorkList.DeleteStatusError";

	if (workItemType.equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE)) {
	    messageResource = "message.WorkList.DeleteAccountError";
	}
	
	try {
	    final Connection connection = dbResourceAgent.getConnection(true);
	    final IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(workItemType);
	   // The item is read with the caller's profile and then soft-deleted on the same connection,
	   // and both are committed together.
	   final IWorkItem workItem = workItemManager.read(connection, workItemId, securityProfile);
	    workItemManager.softDelete(connection, workItem, securityProfile);
	    dbResourceAgent.commit(this);
	} catch (SQLException sqlexp) {
	    ExceptionLogger.log(sqlexp, this.getClass(), "delete");
	    throw new WorkItemException(ResourceBundleManager.get()
		    .getExceptionText(messageResource),
		    sqlexp);
	} catch (WorkflowException workflowexp) {
	    ExceptionLogger.log(workflowexp, this.getClass(), "ddelete");
	    throw new WorkItemException(ResourceBundleManager.get()
		    .getExceptionText(messageResource),
		    workflowexp);
	} catch (APException apexp) {
	    ExceptionLogger.log(apexp, this.getClass(), "delete");
	    throw new WorkItemException(ResourceBundleManager.get()
		    .getExceptionText(messageResource),
		    apexp);
	} finally {
	    // Resources are released on success and on failure.
	    dbResourceAgent.closeDatabaseResources(this);
	}
    }
}
