package com.quatator.workitem.context;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.threading.ApplicationContextStore;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.turnstile.SnippetDataManager;
import com.quatator.utils.text.StringUtilities;
import com.quatator.version.VersionNumber;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * The static repository for the the work item context. The work item context
 * represents an association between the application, a work item, and an 
 * application transaction.  
 *  
 * The work item context store is derived from the application context store.
 * The WorkItemContextStore is designed to hold a single thread safe instance 
 * of the WorkItemContext per request.
 */
public final class WorkItemContextStore extends ApplicationContextStore<WorkItemContext> {

	/**
	 * One shared store for the whole application. The context itself is held per request by
	 * ApplicationContextStore.
	 */
	private static final WorkItemContextStore CONTEXT_STORE = new WorkItemContextStore(); 
	
	/**
	 * Default constructor.
	 */
	private WorkItemContextStore() {
		super(WorkItemContext.class.getName());
	}
	
	/**
	 * Determines if the work item store is present.
	 * 
	 * @return true, if the work item store is present, otherwise false
	 */
	public static boolean isPresent() {
		return CONTEXT_STORE.exists();
	}
	
	/**
	 * Gets the current WorkItemStore.
	 * 
	 * @return the current WorkItemStore
	 */
	public static WorkItemContext get() {
		// Creates and registers a context on first use, so this never returns null. Use
		// isPresent() to check without creating one.
		WorkItemContext workItemContext = CONTEXT_STORE.getItem();
		if (workItemContext == null) {
			workItemContext = new WorkItemContext();
			CONTEXT_STORE.setItem(workItemContext);
		}
		return workItemContext;
	}
	
	/** 
	 * Clears the work item store data.
	 */
	public static void clearWorkItemContext() {
		CONTEXT_STORE.clear();
	}
	
	/**
	 * Loads the work item store after retrieving the work item using the
	 * identifier.
	 * 
	 * @param workItemId the work item identifier
	 * @param transaction the transaction associated to the work item or null
	 * @param dra the DatabaseResourceAgent, or null
	 * @param securityProfile the security profile for reading the work item
	 * @return an instance of the WorkItemContext
	 * @throws APException an QuataTor exception
	 */
	public static WorkItemContext load(Id workItemId, Transaction transaction,
			DatabaseResourceAgent dra, ISecurityProfile securityProfile) throws APException {
		
		WorkItemContext workItemContext = WorkItemContextStore.get();
		IWorkItem workItem = workItemContext.getWorkItem();
		
		// When the same work item is already loaded, returns at once. The given transaction, agent
		// and profile are then ignored, and a given agent is not closed.
		if (workItem != null && workItem.getWorkItemId().equals(workItemId)) {
			return workItemContext;
		}			
		
		workItemContext.setTransaction(transaction);
		
		DatabaseResourceAgent workingDRA = dra;
		// Resources are closed in the finally block whether or not the caller supplied the agent.
		if (workingDRA == null) {
			workingDRA = new DatabaseResourceAgent(WorkItemContextStore.class);
		}
		
		try {
			// Tries a regular LOB item first, then an account. A null result means
			// WorkItemException showed the id is not of that type.
			workItem = loadWorkItem(workingDRA, transaction, WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, workItemId, securityProfile);
			if (workItem == null) {
				workItem = loadWorkItem(workingDRA, transaction, WorkItemType.ACCOUNT_WORK_ITEM_TYPE, workItemId, securityProfile);
				if( workItem == null){
					throw new APException(String.format("No work item can be found for work item id: %s",workItemId));
				}
			}
		}catch ( APException e ){
			ExceptionLogger.log(e, WorkItemContextStore.class, "load");
			// Every failure, including "not found", is logged and rethrown wrapped in a new
			// APException.
			throw new APException(e);
		} finally {
			workingDRA.closeDatabaseResources(WorkItemContextStore.class);
		}
		
		return workItemContext;
	}
	
    private static IWorkItem loadWorkItem(DatabaseResourceAgent dra, Transaction transaction,
    		   							  WorkItemType workItemType, Id workItemId,
    		   							  ISecurityProfile securityProfile) throws APException {

    	// Fills the current context step by step, so a failure after setWorkItem leaves the
    	// context partly loaded.
    	WorkItemContext workItemContext = WorkItemContextStore.get();
        
    	try {
            IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(workItemType);

            Connection connection = dra.getConnection(true);
            IWorkItem workItem = workItemManager.read(connection, workItemId, securityProfile);
            workItemContext.setWorkItem(workItem);
            
            APDOMDBManager xmlDBMgr = new APDOMDBManager(connection);
            String target;
            if (transaction != null) {
            	target = transaction.getTarget();
            } else {
            	// With no transaction given, it is resolved from the work item's own id and
            	// version and stored on the context.
            	Transaction tran = TransactionDefinitionManager.getTransaction(
            			workItem.getTransactionId(), workItem.getVersion());
            	target = tran.getTarget();
            	workItemContext.setTransaction(tran);
            }

            APDataCollection dataCollection = xmlDBMgr.get(workItemId.intValue(), target);
            workItem.setDataCollection(dataCollection);
            workItemContext.setDataCollection(dataCollection);
            
            SnippetDataManager snipMgr = new SnippetDataManager(dra);
            APDataCollection snippetXMl = snipMgr.getSnippetDataCollection(workItemId.intValue());
            // Earlier snippet data on the context stays when none is found for this id.
            if (snippetXMl != null) {
            	workItemContext.setSnippetData(snippetXMl);
            }
		
            return workItem;
    	} catch (SQLException e) {
    		ExceptionLogger.log(e, WorkItemContextStore.class, "loadWorkItem");
    		throw new APException(e);
    	} catch (WorkItemException wiException){
    		// not a work item of this type
    		return null;
    	}
    }
    
	/**
	 * Gets the transaction from the request.
	 * 
	 * @param request the request 
	 * @return the current transaction
	 * @throws com.quatator.security.exception.SecurityException if the transaction cannot be resolved
	 */
	public static Transaction getTransaction(HttpServletRequest request) throws com.quatator.security.exception.SecurityException {
		String tranId = request.getParameter("TRANSACTION_NAME");

		// Checked first so that this lookup never creates a context as a side effect.
		if (isPresent()) {
			WorkItemContext workItemContext = WorkItemContextStore.get();
			Transaction transaction =  workItemContext.getTransaction();
			// The context transaction is reused when the request names the same id or names none.
			// Otherwise it is looked up from the definitions.
			if (transaction != null && tranId != null && transaction.getId().equals(tranId)) {
				return transaction;
			} else if (transaction != null && tranId == null) {
				return transaction;
			}
		}
		if (tranId == null) {
			return null;
		}

		try {
			String versionParm = request.getParameter("version");
			// A blank or missing "version" parameter means VersionNumber.UNKNOWN.
			VersionNumber version = VersionNumber.UNKNOWN;
			if (!StringUtilities.isEmptyOnTrim(versionParm)) {
				version = new VersionNumber(versionParm);
			}
			return TransactionDefinitionManager.getTransaction(tranId, version);
		} catch (IllegalStateException e) {
			//Runtime exceptions are expected to be caught
			throw new com.quatator.security.exception.SecurityException(e);
		}
	}
}
