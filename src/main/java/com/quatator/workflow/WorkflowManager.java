/*
 * Runs workflow instructions against the work item held in a WorkflowContext, keeps audit events
 * and records in memory, and writes everything out when persist or commit runs. beginUnitOfWork
 * must come first, because it supplies the database agent that persist, commit and rollback use.
 * setContext must follow, because it snapshots the work item for rollback and registers this
 * manager in the control data. carryOut then sends each instruction to changeStatus, assign,
 * updateAPData, writeAuditServiceData, carryOutCustom or the message map, and each of these
 * changes the work item or queues audit events. commit calls persist only when this manager
 * created its own agent, and then commits and closes database resources; rollback restores the
 * snapshot.
 */
package com.quatator.workflow;

import com.quatator.account.AccountManagementFeature;
import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.audit.AuditLink;
import com.quatator.audit.AuditRecord;
import com.quatator.audit.AuditWriterDispatcher;
import com.quatator.audit.IAuditWriter;
import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditMiscEvent;
import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.audit.core.events.AuditWorkItemEvent;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.connector.Message;
import com.quatator.connector.model.Instruction;
import com.quatator.connector.model.Target;
import com.quatator.data.DataManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.email.IEmailProvider;
import com.quatator.email.factory.EmailFactory;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.MenuController;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;
import com.quatator.solr.manager.ISolrManager;
import com.quatator.solr.manager.SolrManager;
import com.quatator.trandef.Transaction;
import com.quatator.utils.APDate;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses can reach the context, the database agent and the security profile manager through
 * the protected getters, and can override carryOutCustom to handle custom instructions.
 */
public class WorkflowManager implements IWorkflowManager {

    /**
     * The logger is looked up by package name, not class name, so it is shared with the rest of
     * the workflow package.
     */
    protected static final Logger LOGGER = LoggingManager.getLogger(WorkflowManager.class
            .getPackage().getName());

    /**
     * Stays null until beginUnitOfWork runs; persist, commit and rollback all dereference it.
     */
    private DatabaseResourceAgent dbResourceAgent;

    private WorkflowContext context;

    /**
     * Clone of the context's work item taken in setContext; rollback copies it back onto the live
     * work item.
     */
    private IWorkItem restorePoint;
    
    /**
     * Filled only through addAuditRecord and written to the workitem_status_tracking store during
     * persist.
     */
    private final List<AuditRecord> pendingAuditRecords = new ArrayList<AuditRecord>();
    
    /**
     * Filled by changeStatus, writeAuditServiceData and addAssignAuditRecord, and saved by
     * persist; any AuditStatusEvent in it makes persist commit the worklist Solr index.
     */
    private final List<BaseAuditEvent> pendingAuditEvents = new ArrayList<BaseAuditEvent>();

    /**
     * True only when beginUnitOfWork received no agent and built its own; then commit also runs
     * persist, and rollback also rolls back the database.
     */
    private boolean ownsUnitOfWork = false;
    

    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.workflow.IWorkflowManager#carryOut(
     * java.util.List)
     */
    public void carryOut(List<Instruction> instructions) throws WorkflowException {
        // Instructions run in list order. The first one that throws stops the loop, and the
        // in-memory changes made by earlier ones stay on the work item until rollback restores the
        // snapshot.
        for (Instruction instruction : instructions) {

            // Messages are only collected in the context's message map; nothing here sends them.
            if (instruction.getType().equals(Instruction.Type.generateMessage)) {
                Message message = new Message(instruction);
                context.getMessageMap().addResult(message);
            } else if (instruction.getType().equals(Instruction.Type.statusChange)) {

                // Check and see if we have a registered status that matches
                String statusMnemonic = instruction.getValue();

                // The mnemonic must match a registered status, or the whole carryOut call fails
                // with a WorkflowException.
                IWorkItemStatusManager workItemStatusManager = WorkItemFactory
                        .createWorkItemStatusManager();
                IWorkItemStatus status = workItemStatusManager.get(statusMnemonic);
                if (status != null) {
                    changeStatus(status, context.getWorkItem());
                } else {
                    throw new WorkflowException("The status mnemonic value of '" + statusMnemonic
                            + "' does not match any of the registered status code values.");
                }

            } else if (instruction.getType().equals(Instruction.Type.assign)) {
                // Each target is assigned in turn, and each call overwrites the owner fields. With
                // targets [userA, group7], the work item ends up owned by group7, and one ASSIGN
                // audit event is queued per target.
                List<Target> targets = instruction.getTargets();
                for (Target target : targets) {
                    Assignee assignee = new Assignee(target.getPrincipal(), target.getType());
                    assign(assignee, context.getWorkItem());
                }
            } else if (instruction.getType().equals(Instruction.Type.updateAPData)) {
                updateAPData();
            }else if(instruction.getType().equals(Instruction.Type.custom)){
            	carryOutCustom(instruction);
            }
            else if (instruction.getType().equals(Instruction.Type.updateServiceData)) {
                writeAuditServiceData(instruction);
            }
            // The level check avoids building the instruction string when FINE logging is off.
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine(instruction.toString() + " was executed");
            }
        }
    }
	
    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.workflow.IWorkflowManager#persist()
     */
    public void persist() throws WorkflowException {

        // Writes happen in a fixed order: dirty form data and preconditions, then the dirty work
        // item, then queued audit records, then queued audit events, and last the Solr and account
        // index updates.
        IWorkItem workItem = context.getWorkItem();
        
        try {
            
            APDataCollection apData = context.getDataCollection();
            ControlData controlData = context.getControlData();
            // The DataManager stored in control data under DATAMANAGER must be present whenever
            // the data collection is dirty. updateAPData sets that dirty flag.
            if (apData != null && apData.isDirty()) {
                DataManager dataManager = (DataManager) controlData
                            .get("DATAMANAGER");
                Connection connection = this.dbResourceAgent.getConnection(false);
                dataManager.executeUpdate(connection);
                // The last update time is stamped only when form data was actually written.
                workItem.setLastUpdateTime(new APDate().getTimestamp());

                // Preconditions are saved on the same connection as the data update, and only
                // inside this dirty-data branch.
                PreConditions pc = dataManager.getPreConditions();
                if (pc != null && pc.isDirty()) {
                    PreConditionsStore.persist(pc, connection);
                }
            }
            
            // The work item manager is picked by the transaction's work item type, so the
            // transaction in the context must be set.
            if (workItem.isDirty()) {
                // All we really need to do is fire the persist rule
                Transaction tran = getContext().getTransaction();
                IWorkItemManager workItemManager = WorkItemFactory
                        .createWorkItemManager(tran.getWorkItemType());

                workItemManager.persist(this.dbResourceAgent.getConnection(false), workItem,
                        context.getSecurityProfile());
            }
            
            if (pendingAuditRecords.size() > 0) {
                // Every pending record is written to the workitem_status_tracking store through
                // the writer the dispatcher returns.
                IAuditWriter auditWriter = AuditWriterDispatcher.get();
                for (AuditRecord auditRecord : pendingAuditRecords) {
                	auditWriter.write("workitem_status_tracking",auditRecord, this.dbResourceAgent);
                }
            }
            
            // Set when at least one queued event is a status event. Events from service data or
            // assignment alone do not set it.
            boolean statusChanged = false;
            if (pendingAuditEvents.size() > 0) {
                AuditManager auditManager = new AuditManager(this.dbResourceAgent);
                for (BaseAuditEvent auditEvent : pendingAuditEvents) {
                    auditManager.persist(auditEvent);
                    if (auditEvent instanceof AuditStatusEvent) {
                        statusChanged = true;
                    }
                }
            }
            
            // if any status events have created, we will commit any pending
            // solr updates and update the account solr index if the work item is a 
            // line of business work item in an account.
            if (statusChanged) {
                ISolrManager solrManager = SolrManager.getSolrManager();
                // Pending worklist updates are committed only after the status events have been
                // saved.
                solrManager.commit("worklist");
                
                // Account re-indexing applies only to regular line-of-business work items, and
                // only when the account management feature is on.
                if (WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE.equals(workItem.getWorkItemType())
                        && AccountManagementFeature.get().isOn()) {
                    AccountRelationshipManager relMgr = new AccountRelationshipManager(this.dbResourceAgent);
                    
                    try {
                        Id accountId = relMgr.getAccountForWorkItem(workItem.getWorkItemId());
                        // A work item with no related account returns NULL_ACCOUNT_ID, and in that
                        // case the account index is left alone.
                        if (!ILOBWorkItem.NULL_ACCOUNT_ID.equals(accountId)) {
                            Connection connection = this.dbResourceAgent.getConnection(false);
                            IWorkItemManager workItemmanager = WorkItemFactory
                                    .createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);

                            // The account work item is read with the current security profile, and
                            // then its data collection, keyed by the account id's int value, is
                            // loaded and attached before indexing.
                            IWorkItem accountItem = workItemmanager.read(connection, accountId, 
                                    context.getSecurityProfile());
                            
                            APDOMDBManager domManager = new APDOMDBManager(connection);
                            APDataCollection accountApData = domManager.get(accountId.intValue());
                            
                            accountItem.setDataCollection(accountApData);
                            IAccountLookupProvider provider = AccountRelationshipManager.getAccountLookupProvider();
                            // The cast assumes the account work item manager returns an IAccount
                            // implementation.
                            provider.indexAccount(connection, (IAccount)accountItem);
                            
                        }
                    } catch (WorkItemException e) {
                        // These WorkflowExceptions are caught again by the outer catch below, so
                        // callers receive them nested inside the commit-failure exception.
                        LOGGER.log(Level.SEVERE,e.getMessage(),e);
                        throw new WorkflowException(e);
                    } catch (SQLException ex) {
                        LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
                        throw new WorkflowException(ex);
                    } catch (APException apex) {
                        LOGGER.log(Level.SEVERE,apex.getMessage(),apex);
                        throw new WorkflowException(apex);                        
                    }
                }
            }
        } catch (Exception workItemException) {
            // Every failure in persist, whether checked or unchecked, surfaces as one
            // WorkflowException that names the work item id.
            throw new WorkflowException("Commit of work item: " + workItem.getWorkItemId()
                    + " failed.", workItemException);
        }
    }

    /**
     * Change the status of a work item
     * @param newStatus the new status to change the work item to
     * @param workItem the work item to change 
     */
    public void changeStatus(IWorkItemStatus newStatus, IWorkItem workItem) throws WorkflowException {

        // The previous status is kept for the audit event. The work item must already hold a
        // status, because its code value is read below.
        IWorkItemStatus oldStatus = workItem.getWorkItemStatus();
        workItem.setWorkItemStatus(newStatus);

        // The status change email is always attempted; the status audit event
        // is only recorded when a security profile is present.
        ISecurityProfile securityProfile = context.getSecurityProfile();
        
        

        // An email failure is logged and swallowed, so the status change and its audit event still
        // go ahead.
        try{
            IEmailProvider emailProvider = EmailFactory.get().createEmailProvider();
            emailProvider.sendStatusChangeMessage(context, securityProfile);
        } catch(APException e) {
        	LOGGER.severe("Unable to send status change email message for work item " 
        			+ workItem.getWorkItemId() + " due to:  " + e.getMessage());
        	ExceptionLogger.log(e, getClass(), "changeStatus");
        }
       

        // With no security profile, no status event is queued, and persist then skips the Solr
        // commit and account indexing.
        if (null != securityProfile) {
            try {
                 AuditStatusEvent statusEvent = (AuditStatusEvent) AuditManager
                        .getAuditEventFactory().createEvent("STATUS",
                                context.getDataCollection(), workItem.getWorkItemId());
               statusEvent.setOldStatus(oldStatus.getStatusCodeValue().intValue());
               statusEvent.setStatus(newStatus.getStatusCodeValue().intValue());
                // The event is queued before its remaining fields are set. The list holds the same
                // object, so the setters below still reach what persist saves.
                pendingAuditEvents.add(statusEvent);
    
                MenuController menuController = (MenuController) context.getControlData().get(
                        "MENU_CONTROLLER");
                // Stays empty when there is no menu controller in control data or no page matches.
                String lastPageId = "";
                if (null != menuController) {
                    // Find the last page that was visited or is the current page
                    List<String> pages = context.getTransaction().getAllPageIds();
    
                    // The loop keeps the last match in the transaction's page order, not the most
                    // recently visited page. With pages [p1, p2, p3], p1 visited, p2 current and
                    // p3 unvisited, the result is p2.
                    for (String page : pages) {
                        if (menuController.hasPageBeenVisited(page)
                                || page.equals(context.page.getId())) {
                            lastPageId = page;
                        }
                    }
                }
    
                statusEvent.setLastPageId(lastPageId);
    
                statusEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
                IUserGroups userGrps = securityProfile.getUserGroups();
                if (null != userGrps) {
                    // The event takes the group and name of the subject's primary group, if there
                    // is one.
                    IUserGroup grp = userGrps.getPrimaryUserGroup(securityProfile.getSubject().getPrincipal());
                    if (null != grp) {
                        statusEvent.setGroupId(grp.getId());
                        statusEvent.setGroupName(grp.getName());
                    }
                }
    
            } catch (APException apex) {
                throw new WorkflowException(apex.getMessage());
            }
        }
    }

	/**
	 * Default behaviour for custom instructions is to log them at FINE and do nothing else.
	 */
	@Override
	public void carryOutCustom(Instruction instruction) throws WorkflowException {
		LOGGER.fine(instruction.toString() + " was ignored. Work flow carryOutCustom method must be implemented by application.");
	}

    /**
     * Queues a SERVICE_DATA audit event whose description is the instruction's title. Nothing is
     * recorded when there is no security profile.
     */
    private void writeAuditServiceData(Instruction instruction)
            throws WorkflowException {
        ISecurityProfile securityProfile = context.getSecurityProfile();
        if (null != securityProfile) {
            try {
                 AuditWorkItemEvent serviceDataEvent = (AuditWorkItemEvent) AuditManager
                            .getAuditEventFactory().createEvent("SERVICE_DATA",
                                    context.getDataCollection(), context.getWorkItem().getWorkItemId());
                pendingAuditEvents.add(serviceDataEvent);
                serviceDataEvent.setDescription(instruction.getTitle());
                // The page id is set only when the context has a current page.
                if (null != context.getPage()) {
                	serviceDataEvent.setPageId(context.getPage().getId());
                	
                }
                
                serviceDataEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
                IUserGroups userGrps = securityProfile.getUserGroups();
                if (null != userGrps) {
                    IUserGroup grp = userGrps.getPrimaryUserGroup(securityProfile.getSubject().getPrincipal());
                    if (null != grp) {
                    	serviceDataEvent.setGroupId(grp.getId());
                    	serviceDataEvent.setGroupName(grp.getName());
                    }
                }
            } catch (APException apex) {
                throw new WorkflowException(apex);
            }
        }
    }
    /*
     * Get the primary user group of a subject
     */
    private IUserGroup getUserGroup(ISubject subject, ISecurityProvider securityProvider)
            throws com.quatator.security.exception.SecurityException {

        if (subject == null) {
            return null;
        }

        IUserGroups userGroups = securityProvider.getUserGroups(subject.getId());

        if (userGroups != null) {
            return userGroups.getPrimaryUserGroup(subject.getPrincipal());
        }
        return null;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.workflow.IWorkflowManager#assign(com.quatator
     * .workflow.Assignee, com.quatator.workitem.model.IWorkItem)
     */
    public void assign(Assignee assignee, IWorkItem workItem) throws WorkflowException {

        try {
            ISecurityProfileManager securityProfileManager = getSecurityProfileManager();
            ISecurityProvider securityProvider = securityProfileManager.getSecurityProvider();
            // The security profile and its subject are dereferenced without a check, so assignment
            // needs a logged-in profile in the context.
            ISecurityProfile securityProfile = getContext().getSecurityProfile();

            // Get the current owner.
            ISubject currentSubject = securityProfile.getSubject();
            IUserInfo currentUser = currentSubject.getUserInfo();

            // Start building the audit record descriptor
            StringBuffer description = new StringBuffer();
            description.append("Changed ownership from ");
            description.append(currentUser.getFullName());
            description.append(" to ");

            if (securityProvider == null) {
                throw new WorkflowException(
                        "Work item assignment operation failed, no security provider available in application.");
            }

            Id ownerId = null;
            Id ownerGroupId = null;

            if (assignee.getType().equals("user")) {
                // Get the assigned owner.
                ISubject assigneeSubject = securityProvider.getSubject(assignee.getPrincipal());

                if (assigneeSubject != null) {
                    IUserInfo assignedUser = assigneeSubject.getUserInfo();
                    description.append(assignedUser.getFullName());

                    // A user found without a primary group leaves ownerGroupId null, which leads
                    // to the unrecognized-assignee exception below.
                    IUserGroup assigneeUserGroup = getUserGroup(assigneeSubject, securityProvider);

                    if (assigneeUserGroup != null) {
                        ownerId = assigneeSubject.getId();
                        ownerGroupId = assigneeUserGroup.getId();
                    }
                }

            } else if (assignee.getType().equals("group")) {
                IUserGroup assigneeUserGroup = securityProvider.getUserGroup(assignee
                        .getPrincipal());
                if (assigneeUserGroup != null) {
                    ownerGroupId = assigneeUserGroup.getId();
                    description.append(assigneeUserGroup.getName());
                }
            }

            // ownerGroupId is the sole test of success, because both successful branches set it.
            if (ownerGroupId == null) {
                throw new WorkflowException("Assignee designation of " + assignee.toString()
                        + " was not recognized");
            }

            // The audit code must have ids so if this is assigned to a group we want ({-1},{group id})
            Id auditOwnerLink = ownerId;
            // Example: assigning to group 42 gives owner -1 and owner group 42, and the audit
            // owner link uses 42 because there is no user id to record.
            if (ownerId == null) {
                ownerId = new Id(-1);
                auditOwnerLink = ownerGroupId;
            }

            // The audit event is queued before the owner fields change. Its failures are
            // swallowed, so the assignment still proceeds.
            addAssignAuditRecord(securityProfile, workItem,  auditOwnerLink, description.toString());
            workItem.setOwner(ownerId);
            workItem.setOwnerGroupId(ownerGroupId);

        } catch (com.quatator.security.exception.SecurityException securityException) {
            throw new WorkflowException("Work item aAssignment operation failed.",
                    securityException);
        }
    }
    
    /**
     * Builds an ASSIGN audit event with no data collection or work item id passed to the factory.
     * The fields are filled in and the event queued only when the factory returns an
     * AuditMiscEvent; any other event type is dropped.
     */
    private void addAssignAuditRecord(ISecurityProfile securityProfile, IWorkItem workItem, Id auditOwnerLink, String  message)  {
    	 AuditLink actor = securityProfile.getSubjectAuditLink();
         // The target link records the new owner's id, or the group id for group assignments,
         // under type status and short name owner.
         AuditLink ownerAuditLink = AuditLink.create(auditOwnerLink, "status", "owner");
         try {
           BaseAuditEvent auditEvent = AuditManager
                            .getAuditEventFactory().createEvent("ASSIGN",
                                    null, null);
           if(auditEvent instanceof AuditMiscEvent){
        	   AuditMiscEvent miscEvent = (AuditMiscEvent)auditEvent;  
        	   miscEvent.setActionCode("update");
        	   miscEvent.setActorShortName(actor.getShortName());
        	   miscEvent.setActorType(actor.getType());
        	   miscEvent.setActorValue(actor.getKey().toString());
        	   miscEvent.setTargetShortName(ownerAuditLink.getShortName());
        	   miscEvent.setTargetType(ownerAuditLink.getType());
        	   miscEvent.setTargetValue(ownerAuditLink.getKey().toString());
        	   // The work item's own audit link becomes the second target, if the work item has
        	   // one.
        	   if(null != workItem.getAuditLink()){
        		   miscEvent.setTargetShortName2(workItem.getAuditLink().getShortName());
            	   miscEvent.setTargetType2(workItem.getAuditLink().getType());
            	   miscEvent.setTargetValue2(workItem.getAuditLink().getKey().toString());
        	   }
        	   if(null != message){
        		   miscEvent.setDecription(message);
        	   }
        	   miscEvent.setWorkItemId(workItem.getWorkItemId());
               pendingAuditEvents.add(miscEvent);
               // As in changeStatus, the event object is already in the queue, so these later
               // setters still reach the persisted event.
               miscEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
               IUserGroups userGrps = securityProfile.getUserGroups();
               if (null != userGrps) {
                   IUserGroup grp = userGrps.getPrimaryUserGroup(securityProfile.getSubject().getPrincipal());
                   if (null != grp) {
                	   miscEvent.setGroupId(grp.getId());
                	   miscEvent.setGroupName(grp.getName());
                   }
               }
           }
            
    	 } catch (Exception e){
             // Any exception while building the event is logged at WARNING and not rethrown.
             LOGGER.logp(Level.WARNING,WorkflowManager.class.getName(),"addAssignAuditRecord",e.getMessage());
         }
         
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.workflow.IWorkflowManager#commit()
     */
    public void commit() throws WorkflowException {
        // When the agent came from the caller, this method does not persist pending changes; it
        // still commits the agent and closes its resources.
        try {
            if (this.ownsUnitOfWork)
                persist();
            
            // A WorkflowException from persist skips this commit, but the finally block still
            // closes database resources.
            this.dbResourceAgent.commit(this);
        } catch (SQLException sqlException) {
            throw new WorkflowException("Commit of workflow instructions failed.",
                    sqlException);
        } finally {
            this.dbResourceAgent.closeDatabaseResources(this);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.workflow.IWorkflowManager#rollback()
     */
    public void rollback() {
        try {
            // The in-memory work item is always restored from the snapshot. A database rollback
            // happens only when this manager owns the unit of work, and resources are always
            // closed.
            context.getWorkItem().copy(restorePoint);
            if (this.ownsUnitOfWork)
                this.dbResourceAgent.rollback(this);
        } finally {
            this.dbResourceAgent.closeDatabaseResources(this);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.workflow.IWorkflowManager#setContext
     * (com.quatator.workflow.WorkflowContext)
     */
    public final void setContext(WorkflowContext context) throws WorkflowException {

        // Assigns the context before cloning, so a clone failure leaves the context set but the
        // restore point unchanged.
        try {
            this.context = context;
            restorePoint = (IWorkItem) context.getWorkItem().clone();
            // Registering here makes this manager reachable from the control data for the rest of
            // the request.
            context.getControlData().setWorkflowManager(this);
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            ExceptionLogger.log(cloneNotSupportedException, getClass(), "setContext");
            throw new WorkflowException(cloneNotSupportedException);
        }

    }

    protected WorkflowContext getContext() {
        return context;
    }

    protected DatabaseResourceAgent getDatabaseResourceAgent() {
        return dbResourceAgent;
    }
    
    protected ISecurityProfileManager getSecurityProfileManager() {
        return SecurityProfileManager.get();
    }

    /* (non-Javadoc)
     * @see com.quatator.workflow.IWorkflowManager#beginUnitOfWork(com.quatator.database.provider.DatabaseResourceAgent)
     */
    public void beginUnitOfWork(DatabaseResourceAgent databaseResourceAgent) {
        // A non-null agent is used as supplied. A null one makes this manager create and own its
        // own agent.
        this.dbResourceAgent = databaseResourceAgent;
        // Without a caller supplied agent this manager creates and owns the unit of work
        if (this.dbResourceAgent == null) {
            this.dbResourceAgent = new DatabaseResourceAgent(this);
            this.ownsUnitOfWork = true;
        }
    }
    
    /**
     * Queues a record that persist writes to the workitem_status_tracking store.
     */
    protected void addAuditRecord(AuditRecord auditRecord) {
        pendingAuditRecords.add(auditRecord);
    }
    /**
     * {@inheritDoc}
     */
    public void updateAPData()  throws WorkflowException {
        // Marks the data collection dirty so persist writes it, updates the precondition state
        // from the data, and then transfers the data onto the work item through the manager for
        // the transaction's work item type.
        try {
        	APDataCollection apData = context.getDataCollection();
            // The dirty flag is set before the transfer, so it stays set even if the transfer
            // throws.
            apData.setDirtyFlag(true);
            PreConditions pc = PreConditionsStore.getPreConditions();
            if (pc != null) {
            	pc.updatePersistableState(apData);
            }
        	Transaction transaction = context.getTransaction();
        	IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(transaction.getWorkItemType());
        	workItemManager.transfer(context.getDataCollection(), transaction, context.getWorkItem(), context.getSecurityProfile());
        } catch (WorkItemException workItemException) {
        	throw new WorkflowException(workItemException);
        } catch (APException apEx) {
        	throw new WorkflowException(apEx);
        }
	
    }
        
}
