/*
 * Merges one account into another and reports the outcome as JSON in the ResultJSONString request
 * attribute. mergeAccounts uses the current work item id as the target and the SRC_ACCOUNT request
 * parameter as the source. It runs the account manager's merge, commits, and stores a success
 * result. execute catches any failure from it and stores a failure result with a localized reason
 * instead, so both outcomes render through worklistResponse.jsp.
 */
package com.quatator.workitem.command;

import com.quatator.account.model.IAccountManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.WorkItemType;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Command for merging two existing accounts
 */
public class CommandMergeAccountImpl extends BaseCommandImpl
{

    @Override
    public Command execute(final Command command) throws APException
    {
        this.initialize(command);
        
        command.setNextPage("/worklist/worklistResponse.jsp");
        
        try
        {
            this.mergeAccounts();
        }
        catch (final Exception e)
        {
            // Every exception ends here, including a missing or non-numeric SRC_ACCOUNT; the
            // result has the shape {actionResponse:[{outCome:failure, reason:...}]}.
            ExceptionLogger.log(e, this.getClass(), "execute");
            final JSONStringer json = new JSONStringer();
            try
            {
                json.object();
                json.key("actionResponse");
                json.array();
                json.object();
                json.key("outCome").value("failure");
                json.key("reason").value(ResourceBundleManager.get().getString(ILocaleConstants.ACCOUNT_MANAGEMENT_BUNDLE,"account.actions.error", null));
                json.endObject();
                json.endArray();
                json.endObject();
            }
            catch (final JSONException jsonex)
            {
                // Only a failure while building the failure JSON itself escapes, as an
                // APException.
                throw new APException(jsonex);
            }

            final String jsonString = json.toString().trim();
            this.request.setAttribute("ResultJSONString", jsonString);
        }
        return command;
    }

    
    /**
     * Merge the source account given by the SRC_ACCOUNT parameter into the current account and store the JSON result
     * on the request.
     * 
     * @throws SQLException on a database error
     * @throws JSONException if the JSON response cannot be built
     * @throws APException if the merge fails
     */
    protected void mergeAccounts() throws SQLException, JSONException, APException
    {
        final DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);

        try
        {
            // The current work item id is the merge target; SRC_ACCOUNT names the account merged
            // into it.
            final Integer targetAccountId = this.getWorkItemId();
            final String sourceAccountId = this.request.getParameter("SRC_ACCOUNT");
            if (null == sourceAccountId)
            {
                throw new WorkItemException("Source account is not defined.");
            }

            final Id toAccountId = new Id(targetAccountId);
            // Integer.parseInt throws NumberFormatException for non-numeric input, which execute
            // turns into the failure response.
            final Id fromAccountId = new Id(Integer.parseInt(sourceAccountId));

            final IAccountManager accountManager = (IAccountManager) WorkItemFactory
                    .createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);

            final ISecurityProfile securityProfile = SecurityProfileManager.get().acquire(this.request.getSession());
            accountManager.mergeAccount(dbResourceAgent, fromAccountId, toAccountId, securityProfile);

            // The commit is reached only after mergeAccount returns; if anything throws, the
            // finally block closes the resources without committing.
            dbResourceAgent.commit(this);

            // Success result has the shape {actionResponse:[{outCome:success}]}, with no reason
            // field.
            final JSONStringer json = new JSONStringer();

            json.object();
            json.key("actionResponse");
            json.array();
            json.object();
            json.key("outCome").value("success");
            json.endObject();
            json.endArray();
            json.endObject();

            final String jsonString = json.toString().trim();
            this.request.setAttribute("ResultJSONString", jsonString);
        }
        finally
        {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }

}
