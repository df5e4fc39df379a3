/*
 * Builds the list of actions a user may take on one work item and passes it either to a JSON
 * response or to an HTML page. execute first calls getActions, which loads the work item and asks
 * the resolver for its type for the actions. getActions then removes actions based on the related
 * account, the NAMESPACE request parameter and the record lock. execute then calls
 * getEndorsementTransactionId, which finds the ENDORSEMENT transaction of the same line of
 * business. Each helper loads the work item context on its own, with its own DatabaseResourceAgent
 * that is closed in a finally block. The Accept header then decides which output is produced.
 */
package com.quatator.workitem.command;

import com.quatator.database.locking.RecordLockStatus;
import com.quatator.database.locking.WorkItemLockManager;
import com.quatator.database.locking.WorkItemLockManagerFactory;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.rest.Status;
import com.quatator.rest.forwardwriter.ForwardWriterFactory;
import com.quatator.rest.forwardwriter.IForwardWriter;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.APSession;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItem;
import com.quatator.workitem.impl.WorkItemAction;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.impl.WorkItemOpenMode;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemActionResolver;
import com.quatator.workitem.model.WorkItemType;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

/**
 * Command that resolves the actions available for a work item.
 */
public class CommandGetWorkItemActionsImpl extends BaseCommandImpl
{

    /**
     * Value object that holds the resolved actions for a work item
     */
    public static final class Actions
    {

        /**
         * The list returned by the resolver, after getActions has removed entries from it; the
         * getter returns this same list object, not a copy.
         */
        private final List<WorkItemAction> workItemActions;
        /**
         * Open mode after the summary check, so it can be NO_OPEN_MODE even when the resolver
         * asked for summaryOnly.
         */
        private final WorkItemOpenMode workItemMode;

        /**
         * Constructor
         */
        private Actions(final List<WorkItemAction> workItemActions, final WorkItemOpenMode workItemMode)
        {
            // The constructor is private, so instances are created only by the enclosing command,
            // in getActions.
            this.workItemActions = workItemActions;
            this.workItemMode = workItemMode;
        }

        /**
         * Get the resolved actions for a work item
         * 
         * @return the resolved actions
         */
        public List<WorkItemAction> getWorkItemActions()
        {
            return this.workItemActions;
        }

        /**
         * Get the requested open mode
         * 
         * @return the open mode
         */
        public WorkItemOpenMode getWorkItemMode()
        {
            return this.workItemMode;
        }

    }

    /*
     * Json related
     */
    private final static String URL_TAG = "url";
    /**
     * Field names of each object in the JSON actions array written by execute; renaming one
     * changes the names in the JSON output.
     */
    private final static String ENDORSE_TRANSACTION_ID_TAG = "endorseTransactionId";
    private final static String LOCALIZED_TITLE_TAG = "localizedTitle";
    private final static String TITLE_TAG = "title";
    private final static String IS_PRIMARY_TAG = "isPrimary";
    private final static String CODE_TAG = "code";
    private final static String ACTIONS_TAG = "actions";

    /**
     * initialize receives the command before any other step reads fields such as wiId, request or
     * response. The action list and the endorsement id are both computed before the output format
     * is chosen.
     */
    @Override
    public Command execute(final Command command) throws APException
    {
        this.initialize(command);
    	// The security profile is taken from the session separately for each helper, and each
    	// helper loads the work item again.
    	Actions actions = this.getActions(new Id(this.wiId), SecurityProfileManager.get().acquire(this.request.getSession()), command);
    	String endorseTransactionId = this.getEndorsementTransactionId(new Id(this.wiId), SecurityProfileManager.get().acquire(this.request.getSession()), command);
    	
        String acceptsHeader = this.request.getHeader("Accept");
        // Default format, kept when the Accept header is blank or cannot be parsed.
        MediaType mediaType = MediaType.TEXT_HTML_TYPE;
        if (!StringUtilities.isEmpty(acceptsHeader))
        {
            try
            {
                mediaType = MediaType.valueOf(acceptsHeader);
            }
            catch (final IllegalArgumentException iaException)
            {
                // A malformed Accept header is only logged; the HTML branch is still taken.
                ExceptionLogger.log(iaException, this.getClass(), "execute");
            }
        }
        // MediaType.equals compares type, subtype and parameters, so only an exact
        // application/json selects JSON; a value such as application/json;charset=UTF-8 falls
        // through to the HTML branch.
        if (MediaType.APPLICATION_JSON_TYPE.equals(mediaType))
        {

            command.setNextPage("/worklist/worklistResponse.jsp");
            
            try
            {
                // The writer buffers into a StringWriter. It produces response > results >
                // actions[], and the end calls after the loop must close these in reverse order of
                // the starts.
                final IForwardWriter fw = ForwardWriterFactory.get().create(MediaType.APPLICATION_JSON_TYPE, new StringWriter());
                fw.writeStartEntity("response");
                fw.writeNumberField("status", com.quatator.rest.Status.SUCCESS.getStatusValue());
                fw.writeStringField("message", com.quatator.rest.Status.SUCCESS.name());
                fw.writeStartEntity("results");
                fw.writeArrayFieldStart(ACTIONS_TAG);
                for (final WorkItemAction action : actions.getWorkItemActions())
                {
                    fw.writeStartObject();
                    fw.writeStringField(CODE_TAG, action.getActionCode());
                    fw.writeBooleanField(IS_PRIMARY_TAG, action.isPrimaryAction());
                    fw.writeStringField(TITLE_TAG, action.getActionTitle());
                    fw.writeStringField(LOCALIZED_TITLE_TAG, action.getLocalizedActionTitle());
                    // The same endorsement id is repeated on every action object; it is an empty
                    // string when no endorsement transaction was found.
                    fw.writeStringField(ENDORSE_TRANSACTION_ID_TAG, endorseTransactionId);
                    fw.writeStringField(URL_TAG, action.getActionUrl());
                    fw.writeEndObject();
                }
                fw.writeEndArray();
                fw.writeEndObject();
                fw.writeEndObject();
                fw.close();
                // The buffered text is read only after close and is passed to the next page
                // through the ResultJSONString attribute.
                this.request.setAttribute("ResultJSONString", fw.getWriter().toString());
            }
            catch (final Exception ioException)
            {
                // Any failure while writing, not only I/O, is logged and rethrown as an unchecked
                // WebApplicationException.
                ExceptionLogger.log(ioException, this.getClass(), "render");
                throw new WebApplicationException(ioException);
            }

        }
        else
        {
            // HTML branch: the action list, the open mode, the work item id and the endorsement id
            // are placed on the request for workitem-actions.jsp.
            command.setNextPage("/worklist/workitem-actions.jsp");
            this.request.setAttribute("WORK_ITEM_ACTIONS", actions.getWorkItemActions());
            this.request.setAttribute("WORK_ITEM_MODE", actions.getWorkItemMode());
            this.request.setAttribute("WORKITEMID", this.wiId);
            this.request.setAttribute("EndorseTransactionId", endorseTransactionId);
        }

        return command;
    }

    /**
     * Get the list of actions for a given work item in a given state
     * 
     * @param workItemId The work item identifier
     * @param securityProfile The security profile
     * @param command The command object
     * @return A list of actions
     * @throws WorkItemException If a work item exception occurs
     */
    public Actions getActions(final Id workItemId, final ISecurityProfile securityProfile, final Command command) throws WorkItemException
    {
        
        // Owns the database resources for the load and the lock; the finally block closes them
        // whether the method returns or throws.
        final DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        
        try
        {
            final WorkItemContext wiContext = WorkItemContextStore.load(workItemId, null, dra, securityProfile);
            final IWorkItem workItem = wiContext.getWorkItem();
            /*
             * Check the work item type to determine the navigation
             */
            if (workItem.getWorkItemType().equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE))
            {
                command.setNextPage("/worklist/account-actions.jsp");
            }
            
            // The resolver is chosen by work item type, and both the action list and the open mode
            // come from it.
            final IWorkItemActionResolver actionResolver = WorkItemFactory.getWorkItemActionResolver(workItem.getWorkItemType());
            final List<WorkItemAction> workItemActions = actionResolver.getActions(securityProfile, workItem);

            /*
             * Remove the Move action when the work item has no related account
             */
            if (workItem instanceof WorkItem)
            {          
                // The sign of the related account id decides what is removed. Below zero drops
                // Move, above zero drops Link, and exactly zero keeps both. For example, -1
                // removes a Move action and keeps Link, while 42 removes Link and keeps Move.
                // Action codes are compared ignoring case.
                int accountId = ((WorkItem)workItem).getRelatedAccountId().intValue();
                /*
                 * If the Account is linked already remove the Link indicator
                 */
                final Iterator<WorkItemAction> iterator = workItemActions.iterator();
                while (iterator.hasNext())
                {
                    final String actionCode = iterator.next().getActionCode();
                    if ((accountId < 0) && "Move".equalsIgnoreCase(actionCode))
                    {
                        iterator.remove();
                    }
                    // The two sign conditions exclude each other, so remove is called at most once
                    // after each next(), as the iterator requires.
                    if ((accountId > 0) && "Link".equalsIgnoreCase(actionCode))
                    {
                        iterator.remove();
                    }
                }  
            }
            
            // The resolver's open mode is replaced below when it is summaryOnly and the work
            // item's transaction has no summary page id.
            WorkItemOpenMode workItemMode = actionResolver.getWorkItemOpenMode(securityProfile, workItem);
            
            /*
             * If the request for summary mode and the transaction does not have a summary, do not use summary mode
             */
            if (workItemMode.getOpenMode().equalsIgnoreCase("summaryOnly"))
            {
                final Transaction transaction = TransactionDefinitionManager.getTransaction(workItem.getTransactionId());
                if (transaction.getSummaryPageId() == null)
                {
                    workItemMode = WorkItemOpenMode.NO_OPEN_MODE;             
                }
            }
                        
            // Optional filter: when NAMESPACE is present, the property
            // <namespace>.worklist.actions lists the action codes that are kept.
            final String nameSpace = this.request.getParameter("NAMESPACE");
            if ( null != nameSpace )
            {
                final List<String> validActions = AppProperties.getAppProperties().getPropertyAsTokens(nameSpace+".worklist.actions");
                // The token default is dropped first, so it never counts as an allowed code.
                validActions.remove("default");

                final Iterator<WorkItemAction> iterator = workItemActions.iterator();
                // The empty check runs on every pass, so an empty list (for example a property
                // holding only default) keeps every action. contains is case-sensitive: with
                // tokens Open,Move, an action coded open is removed.
                while( iterator.hasNext() && !validActions.isEmpty() )
                {
                    final String actionCode = iterator.next().getActionCode();
                    if ( !validActions.contains(actionCode))
                    {
                        iterator.remove();
                    }
                }
            }



            // ControlData carries the work item id into the lock manager, and the lock status is
            // read back from it afterwards, so the status check must follow acquireLock.
            final ControlData controlData = new ControlData();
            controlData.put("WORKITEMID", this.wiId);
            
            final APSession apSession = APSession.retrieveExistingSession(this.request);
            final WorkItemLockManager lockManager = WorkItemLockManagerFactory.create(controlData, apSession, dra);
            lockManager.acquireLock();
            
            // When another user holds the lock, only Open actions remain, and the WORK_ITEM_LOCKED
            // response header is set. This check runs last, so it filters whatever the earlier
            // filters left.
            if(controlData.getLockStatus().equals(RecordLockStatus.LOCKED_BY_OTHER_USER))
            {
              final Iterator<WorkItemAction> iterator = workItemActions.iterator();
              while (iterator.hasNext())
              {
                  final String actionCode = iterator.next().getActionCode();
                  if ((!"Open".equalsIgnoreCase(actionCode)))
                  {
                      iterator.remove();
                  }
              }  
              this.response.setHeader("WORK_ITEM_LOCKED", "true");
            }
            

            return new Actions(workItemActions, workItemMode);

        }
        catch (final APException exception)
        {
            ExceptionLogger.log(exception, this.getClass(), "getActions");
            // Any APException from loading, resolving or locking becomes a WorkItemException with
            // the localized NoActions text and the original exception attached as its cause.
            throw new WorkItemException(ResourceBundleManager.get().getExceptionText("message.WorkList.NoActions"), exception);
        }
        finally
        {
            dra.closeDatabaseResources(this);
        }
    }
    
    /**
     * Get the endorsement transaction id for a given work item.
     * 
     * @param workItemId The work item identifier
     * @param securityProfile The security profile
     * @param command The command object
     * @return A string containing the the endorsement transaction id.
     * @throws WorkItemException If a work item exception occurs
     */
    public String getEndorsementTransactionId(final Id workItemId, final ISecurityProfile securityProfile, final Command command) throws WorkItemException
    {
    	// Returned unchanged when no ENDORSEMENT transaction exists for the line of business.
    	String endorseTransactionId = "";
    	
        final DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        
        try
        {
            final WorkItemContext wiContext = WorkItemContextStore.load(workItemId, null, dra, securityProfile);
            final IWorkItem workItem = wiContext.getWorkItem();
            
            final Transaction currentTran = TransactionDefinitionManager.getTransaction(workItem.getTransactionId());
            // Looks up the ENDORSEMENT transaction for the line of business code of the work
            // item's own transaction.
            final Transaction endorseTran = TransactionDefinitionManager.getTransaction( currentTran.getLobCode(), "ENDORSEMENT");
            
            if (endorseTran != null)
            	endorseTransactionId = endorseTran.getId();
        }
        catch (final APException exception)
        {
            ExceptionLogger.log(exception, this.getClass(), "getActions");
            throw new WorkItemException(ResourceBundleManager.get().getExceptionText("message.WorkList.NoActions"), exception);
        }
        finally
        {
            dra.closeDatabaseResources(this);
        }
        
        return endorseTransactionId;
    }


}
