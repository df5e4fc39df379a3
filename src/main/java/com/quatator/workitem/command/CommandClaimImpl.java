package com.quatator.workitem.command;

import com.quatator.account.AccountManagementFeature;
import com.quatator.account.AccountRelationshipManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.shared.utils.ProgressBarUtilFactory;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemCreator;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * This class is the Strategy implementator for a command
 * to create a copy of a policy work item belonging to someone else. This is the
 * related to claiming a new item in a work queue
 * 
 */
public class CommandClaimImpl extends BaseCommandImpl {

	/**The Default DatabaseResourceAgent. */
    private final DatabaseResourceAgent dbResourceAgent= new DatabaseResourceAgent(this);
    
    /*
     * (non-Javadoc)
     * @see com.quatator.workitem.command.ICommandHandler#execute(Command)
     */
    @Override
    public Command execute(Command command) throws APException {
        initialize(command);
        command.setNextPage("/worklist/worklistResponse.jsp");
        doClaim();
        return command;
    }

    /**
     * Claims the work item the user has the current focus on..
     * 
     * @throws WorkItemException throws this exception if something goes wrong after rollback
     */
    protected void doClaim() throws WorkItemException {
        try {   
            Id workItemId = new Id(this.wiId);
            IWorkItem newWorkItem = claim(workItemId, SecurityProfileManager
                    .get().acquire());
            JSONStringer json = new JSONStringer();
            json.object();
                json.key("response");
                json.array();
                json.object();
                    // The id is appended to "" and so written as a JSON string, e.g.
                    // {"response":[{"newWorkItemId":"57","openMode":"editMode"}]}.
                    json.key("newWorkItemId").value(newWorkItem.getWorkItemId().intValue() + "");
                    json.key("openMode").value("editMode");
                json.endObject();
                json.endArray();
            json.endObject();
            String jsonString = json.toString().trim();
            request.setAttribute("ResultJSONString", jsonString);
            return;
        } catch (JSONException jsonexp) {
            // claim has already committed and closed its resources. This rollback covers only a
            // failure while building the JSON.
            this.dbResourceAgent.rollback(this);
            ExceptionLogger.log(jsonexp, this.getClass(), "doClaim");
            throw new WorkItemException(jsonexp);
        }
    }

    /**
     * Claims the work item the user has the current focus on..
     * 
     * @param workItemId
     *            the work item id
     * @param securityProfile the security profile.
     * @throws WorkItemException throws this exception if something goes wrong after rollback
     * @return The newly created work Item
     */
    protected IWorkItem claim(Id workItemId, ISecurityProfile securityProfile)
        throws WorkItemException {
        
        try {
    
            // Replaces wiId with the source item's id for the rest of this handler.
            wiId = workItemId.intValue();
            
            WorkItemContext wiContext = WorkItemContextStore.load(
                    workItemId,
                    null, this.dbResourceAgent, securityProfile);

            // Obtain the source work item
            IWorkItem sourceWorkItem = wiContext.getWorkItem();
            
            // Create the claim work item
            LOBCode lobCode = LOBCode.getLOBType(sourceWorkItem.getLOB());

            // The claim copy is built from the "CLAIM" transaction of the source item's line of
            // business.
            Transaction targetTransaction = TransactionDefinitionManager.getTransaction(
                    lobCode, "CLAIM");
            WorkItemCreateInfo workItemCreateInfo = 
                new WorkItemCreateInfo(securityProfile, targetTransaction);
            // The source work item is given as the origin of the new item.
            workItemCreateInfo.setSourceWorkItem(sourceWorkItem);
            workItemCreateInfo.setCommitFlag(true);
            
            IWorkItemCreator creator = WorkItemFactory
                    .createWorkItemCreator(workItemCreateInfo);

            IWorkItem targetWorkItem = creator.createWorkItem(this.dbResourceAgent);
            
            if (AccountManagementFeature.get().isOn()) {
                AccountRelationshipManager reletionshipMgr = new AccountRelationshipManager(this.dbResourceAgent);
                Id accountId = reletionshipMgr.getAccountForWorkItem(workItemId);
                // A relationship is added only when an account is returned for the source item.
                // The new item then joins that same account.
                if (null != accountId) {
                    reletionshipMgr.addWorkItemRelationshipToAccount(accountId, targetWorkItem.getWorkItemId());
                }
            }
            
            Connection connection = this.dbResourceAgent.getConnection(false);
            
            IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
            workItemManager.persist(connection, targetWorkItem, securityProfile);
            // When the show_progress_bar property is set, calculate and store the
            // completion percentage of the new work item.
            boolean showProgressBar = AppProperties.getAppProperties().getBooleanProperty("show_progress_bar");
            // Progress is computed only when both items are regular LOB work items. The target
            // check is what makes the ILOBWorkItem casts below hold.
            if (showProgressBar && targetWorkItem.getWorkItemType().equals(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE)
                    && sourceWorkItem.getWorkItemType().equals(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE)) {
                int percentageComplete = ProgressBarUtilFactory.get().getTransactionProgress(targetTransaction,
                        workItemCreateInfo.getMenuController());
                ((ILOBWorkItem) targetWorkItem).setPercentComplete(percentageComplete);
                ((ILOBWorkItem) targetWorkItem).setDirtyFlag(true);
                // A second persist saves the percentage and dirty flag. Indexing here happens only
                // inside this branch.
                workItemManager.persist(connection, targetWorkItem, securityProfile);
                workItemManager.indexWorkItem(targetWorkItem, connection, securityProfile);
            }
            // Commits after creation, account linking and persist have all succeeded.
            this.dbResourceAgent.commit(this);
            
            return targetWorkItem;   

        } catch (APException|SQLException exeception) {
            
            // Any APException or SQLException rolls back work done through the agent, then is
            // rethrown wrapped. The finally block closes resources on both paths.
            this.dbResourceAgent.rollback(this);
            
            ExceptionLogger.log(exeception, this.getClass(), "doClaim");
            throw new WorkItemException(exeception);
            
        } finally {
            this.dbResourceAgent.closeDatabaseResources(this);
        }
    }

}

// End of file
