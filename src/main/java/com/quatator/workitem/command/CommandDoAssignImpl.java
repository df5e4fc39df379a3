/*
 * Assigns a work item to a user named in the request and writes the outcome as a JSON string in
 * the request attribute "ResultJSONString". execute calls initialize, sets the response page and
 * runs doAssign. doAssign checks the "assignee" parameter, resolves it to a security subject, and
 * either writes a localized failure response or calls assign and writes a success response. assign
 * reads the item, builds a workflow context around it and its transaction, and lets the workflow
 * manager apply and commit the assignment in a database unit of work.
 */
package com.quatator.workitem.command;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.webshared.ControlData;
import com.quatator.workflow.Assignee;
import com.quatator.workflow.IWorkflowManager;
import com.quatator.workflow.WorkflowContext;
import com.quatator.workflow.WorkflowFactory;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;

import java.sql.Connection;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * A base command implementation to assign a work item.
 * 
 * 
 */
public class CommandDoAssignImpl extends BaseCommandImpl {

    @Override
    public Command execute(final Command command) throws APException {
	// This runs before doAssign, which reads the request and wiId fields.
	initialize(command);
	command.setNextPage("/worklist/worklistResponse.jsp");
	this.doAssign();
	return command;
    }

    /**
     * @throws WorkItemException
     */
    protected void doAssign() throws WorkItemException {
	try {
	    final Id id = new Id(wiId);

	    // Only a null parameter is rejected here; an empty or blank value still goes on to the
	    // subject lookup below.
	    final String assignee = request.getParameter("assignee");
	    // add a check to see the ssignee is not null
	    if (assignee == null) {
		final JSONStringer json = new JSONStringer();
		json.object();

		json.key("actionResponse");
		json.array();

		json.object();
		json.key("outCome").value("failure");
		json.key("reason")
			.value(ResourceBundleManager
				.get()
				.getString(
					ILocaleConstants.WORKLIST_BUNDLE,
					"message.Assignee.IsNull",
					null));
		json.endObject();

		json.endArray();

		json.endObject();
		final String jsonString = json.toString().trim();

		request.setAttribute("ResultJSONString", jsonString);

		return;
	    }
	    final ISecurityProvider securityProvider = SecurityProfileManager
		    .get().getSecurityProvider();

	    // The value is trimmed before lookup, so " jdoe " is looked up as "jdoe"; an unknown name
	    // returns null and leads to the "Invalid" failure response.
	    final ISubject subject = securityProvider.getSubject(assignee.trim());

	    if (subject == null) {
		final JSONStringer json = new JSONStringer();
		json.object();

		json.key("actionResponse");
		json.array();

		json.object();
		json.key("outCome").value("failure");
		json.key("reason")
			.value(ResourceBundleManager
				.get()
				.getString(
					ILocaleConstants.WORKLIST_BUNDLE,
					"message.Assignee.Invalid",
					null));
		json.endObject();

		json.endArray();

		json.endObject();
		final String jsonString = json.toString().trim();

		request.setAttribute("ResultJSONString", jsonString);

		return;
	    }
	    // The assignee is built from the subject's own login id, not the raw request text, and is
	    // tagged with the type "user".
	    final Assignee workflowAssignee = new Assignee(subject.getLoginId(),
		    "user");
	    // A WorkItemException from assign is not caught here, so no failure JSON is written; it
	    // leaves doAssign to the caller, unlike the two checks above.
	    this.assign(
		    id,
		    workflowAssignee,
		    SecurityProfileManager.get().acquire(
			    request.getSession()));
	    final JSONStringer json = new JSONStringer();
	    json.object();

	    json.key("actionResponse");
	    json.array();

	    json.object();
	    json.key("outCome").value("success");

	    // The success response echoes the id of the assigned work item so the client can match it.
	    json.key("workitemid").value(id.intValue());
	    json.endObject();

	    json.endArray();

	    json.endObject();
	    final String jsonString = json.toString().trim();

	    request.setAttribute("ResultJSONString", jsonString);

	} catch (final com.quatator.security.exception.SecurityException securityException) {
	    ExceptionLogger.log(securityException, this.getClass(), "doAssign");
	    throw new WorkItemException(securityException);
	} catch (JSONException jsonexception) {
	    ExceptionLogger.log(jsonexception, this.getClass(), "doAssign");
	    throw new WorkItemException(jsonexception);
	}
    }

    /**
     * Assigns the work item to an assignee
     * 
     * @param workItemId
     * @param assignee
     * @param securityProfile
     * @throws WorkItemException
     */
    public void assign(final Id workItemId, final Assignee assignee,
	    final ISecurityProfile securityProfile) throws WorkItemException {
	// The agent is local to this call, so each assignment gets its own connection and commit
	// scope.
	final DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(
		this);
	try {
	    final Connection connection = dbResourceAgent.getConnection(true);
	    final IWorkItemManager workItemManager = WorkItemFactory
		    .createWorkItemManager(getWorkItemType());
	    final IWorkItem workItem = workItemManager.read(
		    connection, workItemId, securityProfile);
	    final Transaction transaction = TransactionDefinitionManager
		    .getTransaction(workItem.getTransactionId());
	    final WorkflowContext context = new WorkflowContext(securityProfile,
		    workItem, transaction);
	    context.setControlData(new ControlData());
	    final IWorkflowManager workflowManager = WorkflowFactory.create(
		    context, null);
	    // The assignment is applied before the unit of work starts; persist and the workflow
	    // commit then write it through the agent, and the agent's own commit comes last.
	    workflowManager.assign(assignee, workItem);
	    workflowManager.beginUnitOfWork(dbResourceAgent);
	    workflowManager.persist();
	    workflowManager.commit();
	    dbResourceAgent.commit(this);
	} catch (APException apex) {
	    ExceptionLogger.log(apex, this.getClass(), "assign");
	    throw new WorkItemException(apex);
	} catch (SQLException sqlExp) {
	    ExceptionLogger.log(sqlExp, this.getClass(), "assign");
	    throw new WorkItemException(sqlExp);
	} finally {
	    // Runs on success and on failure, so the connection is released whether or not the commit
	    // happened.
	    dbResourceAgent.closeDatabaseResources(this);
	}
    }
}
