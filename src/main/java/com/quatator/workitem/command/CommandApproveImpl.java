/*
 * Approves a regular line-of-business work item from the work list and leaves a JSON outcome on
 * the request for the response page. execute copies the command's request, response and id into
 * the inherited fields, then doApprove wraps approve and turns its result into JSON. approve reads
 * the item, sets the APPROVE status, persists and reindexes it, reindexes a linked account when
 * account management is on, records a status audit, then commits the database and the "worklist"
 * search index. The database agent is a field shared by approve and audit, so the audit event goes
 * through the same connection handling as the status change.
 */
package com.quatator.workitem.command;

import com.quatator.account.AccountManagementFeature;
import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.solr.manager.ISolrManager;
import com.quatator.solr.manager.SolrManager;
import com.quatator.utils.APDate;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.impl.WorkItemStatusManager;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * This class is the Strategy implementator for an command from the
 * work list to approve a policy by the underwriter.
 */
public class CommandApproveImpl extends BaseCommandImpl {

	/** The database resource agent.*/
    protected final DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);

    /*
     * (non-Javadoc)
     * @see com.quatator.workitem.command.ICommandHandler#execute(Command)
     */
    @Override
    public Command execute(Command command) throws APException {
        // initialize must run first, because doApprove reads wiId and request from the inherited
        // fields.
        initialize(command);
        command.setNextPage("/worklist/worklistResponse.jsp");
        doApprove();
        return command;
    }
    
    /**
     * Orchestrates the logic needed to approve.
     * 
     * @throws WorkItemException - If an error occurs
     */
    protected void doApprove() throws WorkItemException {

        StringBuilder buf = new StringBuilder();
        // The id is written unquoted as a JSON number; for id 42 a success ends up as
        // {"actionResponse":[{"workitemid":42,"outCome":"success"}]}.
        buf.append("{\"actionResponse\":[{" + "\"workitemid\":" + wiId.toString() + ",\"outCome\":");
        Id workItemId = new Id(wiId);
        try {
            // The security profile is taken from the HTTP session of the current request.
            approve(workItemId, SecurityProfileManager.get()
                    .acquire(request.getSession()));
            buf.append("\"success\"");
        } catch (WorkItemException wex) {
            // A failed approval becomes a "failure" outcome instead of an exception, so the page
            // still gets a JSON string; JSONObject.quote escapes the message and wraps it in
            // quotes.
            buf.append("\"failure\",\"reason\":"
                    + JSONObject.quote(wex.getMessage()));
        }
        // Closes the object and the array opened in the prefix, for both the success and the
        // failure branch.
        buf.append("}]}");
        // Set the result string as a request attribute.
        request.setAttribute("ResultJSONString", buf.toString());
    }

    /**
     * Approves the work item the user has the current focus on..
     * 
     * @param workItemId the work item id
     * @param securityProfile the security profile.
     * @throws WorkItemException throws this exception
     *             if something goes wrong
     */
    public void approve(Id workItemId, ISecurityProfile securityProfile) throws WorkItemException {
        // Resource key for the localized text of the WorkItemException thrown when the database or
        // platform work fails.
        String messageResource = "message.WorkList.ApproveStatusError";

        try {
            Connection connection = dbResourceAgent.getConnection(true);

            IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
            IWorkItem workItem = workItemManager.read(connection, workItemId, securityProfile);

            WorkItemStatusManager statusManager = new WorkItemStatusManager();
            // The old status is captured before it is overwritten so the audit event can record
            // the transition from it to APPROVE.
            int status = workItem.getWorkItemStatus().getStatusCodeValue().intValue();
            workItem.setWorkItemStatus( statusManager.get("APPROVE"));

            workItemManager.persist(connection, workItem, securityProfile);
            
            APDOMDBManager domManager = new APDOMDBManager(connection);
            // The data collection is reloaded after persist so the index entry and the audit event
            // are built from the stored data.
            APDataCollection workItemApData = domManager.get(workItem.getWorkItemId().intValue());
            workItem.setDataCollection(workItemApData);
            workItem.setLastUpdateTime(new APDate().getTimestamp());
            workItem.setLastUpdatedBy(securityProfile.getSubject().getId());
            workItemManager.indexWorkItem(workItem, connection, securityProfile);
            
            if (AccountManagementFeature.get().isOn()) {
                AccountRelationshipManager relMgr = new AccountRelationshipManager(this.dbResourceAgent);
                Id accountId = relMgr.getAccountForWorkItem(workItem.getWorkItemId()); 
                // NULL_ACCOUNT_ID marks a work item with no linked account, in which case no
                // account is reindexed.
                if (!ILOBWorkItem.NULL_ACCOUNT_ID.equals(accountId) ) {
                    
               
                    IWorkItemManager workItemmanager = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE); 
                    IWorkItem accountItem = workItemmanager.read(connection, accountId, securityProfile);

                    // The account's data is loaded through the same DOM manager and connection as
                    // the work item's.
                    APDataCollection accountApData = domManager.get(accountId.intValue());
                    accountItem.setDataCollection(accountApData);
                    accountItem.setLastUpdateTime(new APDate().getTimestamp());

                    IAccountLookupProvider  provider = AccountRelationshipManager.getAccountLookupProvider();
                    provider.indexAccount(connection, (IAccount)accountItem);
                }
            }
            // Auditing happens after indexing but before the commit, so the audit event is written
            // before anything is committed.
            audit(status, workItem, securityProfile);
             
            // The database commit comes before the search index commit, so the "worklist" index is
            // committed only after the database changes.
            this.dbResourceAgent.commit(this);

            ISolrManager solrManager = SolrManager.getSolrManager();
            solrManager.commit("worklist");

        } catch (SQLException|APException sqlexp) {

            // SQL and platform failures are logged, then rethrown with localized text and the
            // original exception as the cause.
            ExceptionLogger.log(sqlexp, this.getClass(), "approve");
            throw new WorkItemException(ResourceBundleManager.get().getExceptionText(
                    messageResource), sqlexp);

        } finally {
            // Database resources are released whether approval succeeded or failed.
            this.dbResourceAgent.closeDatabaseResources(this);
        }
    }
    
    /**
     * Audit.
     *
     * @param oldStatus the old status
     * @param workItem the work item
     * @param securityProfile the security profile
     * @throws APException the AP exception
     */
    private void audit(int oldStatus, IWorkItem workItem, ISecurityProfile securityProfile) throws APException {
        
        // The cast relies on the audit event factory returning an AuditStatusEvent for the
        // "STATUS" event type.
        AuditStatusEvent statusEvent = (AuditStatusEvent) AuditManager
                .getAuditEventFactory().createEvent("STATUS", workItem.getDataCollection(),
                        workItem.getWorkItemId());
        statusEvent.setOldStatus(oldStatus);
        // The new status is read back from the work item, so it is the APPROVE status set in
        // approve.
        statusEvent.setStatus(workItem.getWorkItemStatus().getStatusCodeValue()
                .intValue());    
        statusEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
        IUserGroups userGrps = securityProfile.getUserGroups();
        // Group details are optional: without user groups or a primary group the event is saved
        // with no group id or name.
        if (null != userGrps) {
            IUserGroup grp = userGrps.getPrimaryUserGroup(securityProfile
                    .getSubject().getPrincipal());
            if (null != grp) {
                statusEvent.setGroupId(grp.getId());
                statusEvent.setGroupName(grp.getName());
            }
        }
        AuditManager auditManager = new AuditManager(this.dbResourceAgent);
        // The event is persisted through the shared database agent used by approve.
        auditManager.persist(statusEvent);
    }
}
