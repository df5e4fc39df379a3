package com.quatator.secure.front;

import com.quatator.database.locking.RecordLockStatus;
import com.quatator.database.locking.WorkItemLockManager;
import com.quatator.database.locking.WorkItemLockManagerFactory;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.http.HttpRequestHelper;
import com.quatator.id.Id;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.MenuController;
import com.quatator.security.exception.AuthorizationFailedException;
import com.quatator.security.exception.OpenModeAuthenticationException;
import com.quatator.security.exception.PermissionsDeniedException;
import com.quatator.security.exception.SuspiciousRequestException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.security.resource.ISecureResource;
import com.quatator.servlets.base.RequestHelper;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.ObjectCache;
import com.quatator.utils.TimeBasedCacheRefresher;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.APSession;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.URLBuilder;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemAction;
import com.quatator.workitem.impl.WorkItemOpenMode;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemActionResolver;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Secure front controller.
 */
public class SecureFrontController implements ISecureResource {

	/** Logger instance. */
    private static final Logger LOGGER = LoggingManager.getLogger(SecureFrontController.class.getPackage().getName());

    private static final long serialVersionUID = 10987654L;

    /** Id for the front controller. */
    private static final Id ID = new Id(SecureFrontController.class.getName());
    
    /** A cache of roles used to authorize access to the servlet. */
    private static final ObjectCache<String, IRole> ROLES_CACHE = new ObjectCache<String, IRole>(
		new TimeBasedCacheRefresher(10));
    
    /** Map of actions to permission objects. Drives permission check for secure front controller. */
    private static final Map<String, IPermission> ACTION_TO_PERMISSION_MAP = loadActionToPermissionMap(); 
    
    /** Determines if work item actions should be verified. */
    private static final boolean VERIFY_WORK_ITEM_ACTIONS = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
    	"security.verify_work_item_actions",
    	true);
    
    /**
     * Parses the "security.action_to_permission_map" application property into a map of actions and corresponding resolved
     * permission instances. Note this is not lazy ("delay") loaded. It can be if this artifact does not get initialized until the 
     * {@link SecurityProfileManager} has been initialized.  
     * 
     * @return map of action to permission. The permission may be <code>null</code> if the permission name cannot be 
     * 	resolved by the actual implementation.
     */
    private static Map<String, IPermission> loadActionToPermissionMap(){
    	// Runs during static initialization, so SecurityProfileManager must already be usable when
    	// this class first loads. Any exception here surfaces as ExceptionInInitializerError and
    	// leaves the class unusable.
    	ISecurityProvider provider = SecurityProfileManager.get().getSecurityProvider();
    	List<String> actionPermissionConfiguration = AppProperties.getAppProperties().getPropertyAsTokens(
    		"security.action_to_permission_map", null, false);
    	Map<String, IPermission> actionToPermissionMap = new HashMap<String, IPermission>();
    	for(String actionPermissionPair : actionPermissionConfiguration){
    		// Each token must be "action,permissionName"; for example "someAction,somePermission"
    		// gives pair[0]="someAction" and pair[1]="somePermission". A token without a comma
    		// throws ArrayIndexOutOfBoundsException and fails class initialization. Nothing is
    		// trimmed, and a repeated action overwrites the earlier entry.
    		String[] pair = actionPermissionPair.split(",");
    		IPermission permission = provider.getPermission(pair[1]);
    		if(permission == null){
    			LOGGER.severe(String.format("Unable to map permission name of '%s' to a permission instance", pair[1]));
    		}else{
    			LOGGER.info(String.format("Mapped action of '%s' to a permission instance = %s", 
    				pair[0], permission.toString()));		
    		}
    		
    		/* Note we allow the permission to be null when inserting it in the map. Why? Because it is better to deny 
    		permission based on an implementation error (permission does not exist), than to silently allow. */
    		actionToPermissionMap.put(pair[0], permission);
    	}
    	
    	return actionToPermissionMap;
    }
    
    /**
     * {@inheritDoc}
     */
    public Id getId() {
    	return ID;
    }

	/**
	 * {@inheritDoc}
	 */
	public boolean recognizesRequest(HttpServletRequest request, ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		// Either id parameter alone is enough to claim the request, whatever the servlet path.
		boolean hasWorkItem = request.getParameter("WORKITEMID") != null;
        boolean hasFileAttachmentId = request.getParameter("WI_ASSISTANT_ID") != null;
        boolean hasEitherWorkItemIdOrFileAttachmentId = hasWorkItem || hasFileAttachmentId;
        // The leading slash is stripped so that "/FrontServlet" and "FrontServlet" match alike.
        // These are prefix tests, so "FrontServletX" matches too.
        String servletPath = HttpRequestHelper.getNormalizedServletPath(request);
        if(servletPath.startsWith("/")){
        	servletPath = servletPath.substring(1);
        }
		return hasEitherWorkItemIdOrFileAttachmentId ||
        servletPath.startsWith("FrontServlet") || 
        servletPath.startsWith("LaunchWorkItem") ||
        servletPath.startsWith("WorkItemAction");
	}

	/**
	 * Returns the work item id of the request, or the file attachment id if there is no work item id.
	 */
	public Id getDataItemIdAssociatedWithRequest(HttpServletRequest request, ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		// The work item id takes precedence. A WORKITEMID that is present but invalid throws here
		// and never falls back to WI_ASSISTANT_ID.
		Id entityId = getEntityId(request, "WORKITEMID");
		if (entityId == null) {
			entityId = getEntityId(request, "WI_ASSISTANT_ID");
		}
		return entityId;
	}
	
	/**
	 * Gets the {@link Id} object if this request contains valid unique identification
	 * information for a entity.
	 * 
	 * @param request The input request.
	 * @param entityTypeRequestParamName the request parameter name that identifies the entity type. For example 'WORKITEMID'.
	 * @return The Id if unique information is included, <code>null</code> otherwise.
	 * @throws com.quatator.security.exception.SecurityException If the unique information was included 
	 * 		but was not valid.
	 */
	public static Id getEntityId(HttpServletRequest request, String entityTypeRequestParamName) throws com.quatator.security.exception.SecurityException {
		// Only an absent parameter yields null. A present but empty value goes on to validation
		// and fails there.
		String workItemId = request.getParameter(entityTypeRequestParamName);
		if (workItemId == null) {
			return null;
		}
		Id wiId = new Id(workItemId);
		// Tags the id with the parameter name, so callers can tell a work item id from an
		// attachment id.
		wiId.setEntityType(entityTypeRequestParamName);
		return validateDataItemId(wiId);
	}
	
	/**
	 * Gets permission names for the passed in LOB. Default is in the form of: "access[lob code]". 
	 * 
	 * @param lob the LOB objects whose permission names are asked.
	 * @return the permission names.
	 */
	protected Set<String> getPermissionNamesForLOBCode(LOBCode lob){
		Set<String> permissionNames = new HashSet<String>();
		// For example, a LOB code "AUTO" yields "accessAUTO". Every name returned must resolve
		// later, or the whole request fails.
		permissionNames.add("access" + lob.getCode());
		return permissionNames;
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getPermissionsNeededForExecutingRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */
	public Set<IPermission> getPermissionsNeededForExecutingRequest(HttpServletRequest request,
																	ISecurityProfile securityProfile) 
	throws com.quatator.security.exception.SecurityException {
		
		Set<IPermission> permissionSet = new HashSet<IPermission>();
		// The work item check runs first. It may throw before any LOB permission is looked up, and
		// it adds the action permission to this same set.
		verifyDataItemActionAndOpenMode(request, securityProfile, permissionSet);
		
		LOBCode lob = getLOB(request);
		
		// With no transaction, or with a policy type of 0, no LOB permission is added.
		if(lob != null && lob.getPolicyType() != PolicyType.UNKNOWN){
			
			Set<String> permissionNames = getPermissionNamesForLOBCode(lob);
			ISecurityProvider provider = SecurityProfileManager.get().getSecurityProvider();
			for(String permissionName : permissionNames){
				// An unresolved LOB permission fails the request; unresolved role names are
				// skipped instead.
				IPermission lobPermission = provider.getPermission(permissionName);
				if(lobPermission != null){
					permissionSet.add(lobPermission);
				}else{
					String templateMsg = ResourceBundleManager.get().getExceptionText("message.Security.PermissionNotFound");
					String resolvedMsg = ResourceBundleStringUtils.makeSubstitutions(templateMsg, permissionName);
					throw new AuthorizationFailedException(resolvedMsg);
				}
			}
		}

		// The guard avoids fetching the principal and formatting the message when FINER is off.
		if(LOGGER.isLoggable(Level.FINER)){
			IPrincipal user = securityProfile.getSubject().getPrincipal();
			LOGGER.finer(String.format("Permissions user %s needs for executing request: %s are: %s",
				user, request.getRequestURI(), permissionSet));
		}
		return permissionSet;
	}
	
	/**
	 * Verify that the subject contained in the security profile may open the work item specified 
	 * by the input request and that the subject has the necessary permissions to perform any of the actions in this request.
	 * 
	 * @param request The input request that specifies the work item name and the action (operation) name.
	 * @param permissions Permissions set that gets returned.
	 * 
	 * @throws PermissionsDeniedException If the subject is not authorized to open the work item.
	 */
	@SuppressWarnings("deprecation")
	protected void verifyDataItemActionAndOpenMode(HttpServletRequest request, ISecurityProfile securityProfile, Set<IPermission> permissions) throws com.quatator.security.exception.SecurityException{
		// Only requests carrying WORKITEMID are verified here. Requests with only an attachment id
		// add no action permission.
		Id workItemId = getEntityId(request, "WORKITEMID");
		if(workItemId != null){
		    DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
            try {
                // The request may not carry a transaction. In that case the one held by the loaded
                // context is used from then on.
                Transaction transaction = getTransaction(request);
                WorkItemContext wiContext = WorkItemContextStore.load(workItemId, transaction, dra, securityProfile);
                IWorkItem workItem = wiContext.getWorkItem();
                
                if (transaction == null) {
                    transaction = wiContext.getTransaction();
                }

                IWorkItemActionResolver workItemActionResolver = WorkItemFactory.getWorkItemActionResolver(transaction.getWorkItemType());
                String next = request.getParameter("NEXT");
                // The open-mode check is skipped when NEXT is exactly "WorkItemAssistant" or
                // contains "AutoSave" anywhere (case-sensitive). The context's open mode is then
                // left unset.
                if (next == null || !("WorkItemAssistant".equals(next) || (next.indexOf("AutoSave") != -1))) {
                    WorkItemOpenMode wiOpenMode = checkOpenModeForPage(request, securityProfile, transaction, workItem, workItemActionResolver);
                    wiContext.setWorkItemOpenMode(wiOpenMode);
                }
                // Action verification runs even when the open-mode check was skipped.
                verifyWorkItemAction(permissions, request, securityProfile, transaction, workItem, dra, workItemActionResolver);
            } catch (com.quatator.security.exception.SecurityException e) {
            	// Security exceptions are rethrown unchanged and are logged only when flagged as a
            	// security risk.
            	if (e.isSecurityRisk()) {
            		ExceptionLogger.log(e, getClass(), "verifyWorkItemActionAndOpenMode");
            	}
            	throw e;
            } catch (APException | SQLException e) {
            	// Other checked failures are wrapped, so callers only ever see SecurityException.
            	ExceptionLogger.log(e, getClass(), "verifyWorkItemActionAndOpenMode");
            	throw new com.quatator.security.exception.SecurityException(e);
            } finally {
                // Runs on every path, including throws, so database resources tied to this
                // controller are released.
                dra.closeDatabaseResources(this);
            }  
		}
	}
	
	/**
	 * Ensures that the passed in work item id is a valid number. 
	 */
	protected static Id validateDataItemId(Id dataItemId) throws com.quatator.security.exception.SecurityException{
		try{
			// Only a value parseable as a 32-bit int passes. "42", "-7" and "+7" pass; "", " 42",
			// "4.2" and "2147483648" fail. The parsed number is discarded and the Id is returned
			// unchanged.
			Integer.parseInt(dataItemId.asString());
			return dataItemId;
		}catch(NumberFormatException nfe){
			String errMsg = ResourceBundleManager.get().getExceptionText("message.Security.WorkItemIdVerificationFailure");
			throw new com.quatator.security.exception.SecurityException(errMsg, nfe);
		}
	}

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResource#getValidRolesNeededForExecutingRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */
	public Set<IRole> getValidRolesNeededForExecutingRequest(
			HttpServletRequest request,
			ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {

		// Roles are constrained only for a LOB with a non-zero policy type; otherwise null is
		// returned.
		LOBCode lob = getLOB(request);
		if(lob != null && lob.getPolicyType() != PolicyType.UNKNOWN){
			Set<String> roleNames = getRoleNamesForLOB(lob);
			// Null means no role property is configured. That differs from the empty set returned
			// when roles are configured but none resolve.
			if(null == roleNames){
				return null;
			}
			Set<IRole> validRoles  = new HashSet<IRole>();
			ISecurityProvider provider = SecurityProfileManager.get().getSecurityProvider();
			for(String roleName : roleNames){
				// The cache is consulted first. Names the provider cannot resolve are never
				// cached, so they are retried against the provider on every request.
				IRole role = ROLES_CACHE.lookup(roleName);
				if(role == null){
					role = provider.getRole(roleName);
					if(role == null){
						continue;
					}else{
						ROLES_CACHE.update(roleName, role);
					}
				}
				validRoles.add(role);	
			}
			if(LOGGER.isLoggable(Level.FINER)){
				IPrincipal user = securityProfile.getSubject().getPrincipal();
				LOGGER.finer(String.format("Valid roles user %s needs for executing request: %s are: %s",
					user, request.getRequestURI(), validRoles));
				
			}
			return validRoles;
		}
		return null;
	}

	/**
	 * Gets the {@link LOBCode} associated with the request.
	 * 
	 * @param request The incoming request.
	 * @return The LOBCode.
	 */
	protected LOBCode getLOB(HttpServletRequest request) throws com.quatator.security.exception.SecurityException {
		Transaction transaction = getTransaction(request);
		if(transaction == null){
			return null;
		}
		return transaction.getLobCode();
	}
	
	/**
	 * Gets the names of the roles allowed for the input LOB. 
	 * 
	 * @param lob The lob.
	 * @return The names of the roles allowed for the input LOB.
	 */
	@SuppressWarnings("unchecked")
	protected Set<String> getRoleNamesForLOB(LOBCode lob){
		// The property name is "Roles." followed by the policy type's description.
		String propertyName = "Roles." + PolicyType.getDescriptionForType(lob.getPolicyType());
		String rolesForLOB = 
			AppProperties.getAppProperties().getStringProperty(propertyName, null);
		// A missing or empty property yields null rather than an empty set.
		if(BaseValidator.checkIsEmpty(rolesForLOB)){
			return null;
		}
		// Names are separated by semicolons and not trimmed, so "a; b" yields "a" and " b". "a;;b"
		// also yields an empty name, while trailing empty entries are dropped by split. Duplicates
		// collapse in the set.
		String[] roles = rolesForLOB.split(";");
		return (Set<String>) ArrayHelper.copyToCollection(roles, 0, new HashSet<String>()); 

	}
	
	/**
	 * Gets the {@link Transaction} object associated with the input request
	 * using {@link WorkItemContextStore#getTransaction(HttpServletRequest)}.
	 * 
     * @param request the {@link HttpServletRequest} to retrieve transaction object from.
	 *
     * @return the transaction object for the request. Could be null
	 */
	protected Transaction getTransaction(HttpServletRequest request) throws com.quatator.security.exception.SecurityException {
		return WorkItemContextStore.getTransaction(request);
		
	}
	
	/**
	 * Gets the parameter value corresponding to the given name from the
	 * servlet request.
	 * 
	 * @param request the request being made to the servlet.
	 * @param paramaterName String for name of the parameter.
	 * @return String for value of the parameter, <code>null</code> if the request has no session.
	 */
	private String getParameter(HttpServletRequest request, String paramaterName){
		
		// Passing false never creates a session. Without an existing session every value read
		// through this helper is null; for "action" that means checkOpenModeForPage treats the
		// request as an open and verifyWorkItemAction returns early.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		return request.getParameter(paramaterName);
	}

	/**
     * 
     * Verify that the subject contained in the security profile may open the work item specified 
     * by the input request with the requested page.
     * 
     * @param request The input request that specifies the work item name and the action (operation) name.
	 * @param securityProfile The security profile for the user who's requesting the work item.
	 * @param transaction The work item transaction.
	 * @param workItem The work item that's being verified.
	 * @param workItemActionResolver The resolver that maps actions to a given work item type.
	 * @return the open mode of the work item, <code>null</code> if the action is not an open.
     * @throws OpenModeAuthenticationException If the subject is not allowed to open the work item or the page.
	 * @throws APException
	 * @throws SQLException
	 */
    protected WorkItemOpenMode checkOpenModeForPage(HttpServletRequest request, ISecurityProfile securityProfile,
        Transaction transaction, IWorkItem workItem, IWorkItemActionResolver workItemActionResolver)
        throws APException, SQLException
    {
        String intendedAction = getParameter(request, "action");

        WorkItemOpenMode workItemOpenMode = null;
        String requestedPage = getParameter(request, "PAGE_NAME");
        // The message is resolved up front because several throw sites below share it.
        String openModeMsg = ResourceBundleManager.get().getExceptionText("message.Security.InvalidOpenMode");
        Id workItemId = workItem.getWorkItemId();
        String resolvedMsg = ResourceBundleStringUtils.makeSubstitutions(openModeMsg, workItemId.toString());
    
        // Only "Open", or an empty or absent action, goes through the open-mode check; any other
        // action returns null.
        if ("Open".equals(intendedAction) || StringUtilities.isEmpty(intendedAction)) {
            workItemOpenMode = workItemActionResolver.getWorkItemOpenMode(securityProfile, workItem);
            // The false argument marks the open mode as not valid and supplies no redirect URL.
            if (WorkItemOpenMode.NO_OPEN_MODE.equals(workItemOpenMode)) {
                throw new OpenModeAuthenticationException(resolvedMsg, false, null);
            }
            String summaryPageId = transaction.getSummaryPageId();	
            // The open mode is exposed to the rest of the request as attribute OPEN_MODE.
            request.setAttribute("OPEN_MODE", workItemOpenMode);
            if (workItemOpenMode.getOpenMode().equals("summaryOnly")) {
                // In summaryOnly mode, any existing page other than the summary page is refused. A
                // name the transaction does not know fails hasPage and is not refused here.
                if ((requestedPage != null && !summaryPageId.equals(requestedPage) && hasPage(transaction, requestedPage))) {
                    String requestOpenMode = getParameter(request, "OPEN_MODE");
                    boolean isValidOpenMode = true;
                    String url = null;
                    // A client-sent OPEN_MODE other than summaryOnly is refused with no redirect.
                    // An absent or summaryOnly value gets the ValidOpenMode message and a URL back
                    // to the summary page.
                    if (requestOpenMode != null && !requestOpenMode.equals("summaryOnly")) {
                        isValidOpenMode = false;
                    }
                    else {
                        resolvedMsg = ResourceBundleManager.get().getExceptionText("message.Security.ValidOpenMode");
                        resolvedMsg = ResourceBundleStringUtils.makeSubstitutions(resolvedMsg, workItemId.toString());
                        url = URLBuilder.buildFrontServletURL(
                            workItemId.intValue(), transaction.getSummaryPageId(), null, transaction.getId(), "Display", true);
                    }
                    throw new OpenModeAuthenticationException(resolvedMsg, isValidOpenMode, url);
                }
            }
            String nextVal = request.getParameter("NEXT");
            // This calls acquireLock, so the check itself tries to take the lock, even when no
            // page was requested.
            boolean isWorkItemLocked = isWorkItemLockedByOtherUser(request, securityProfile, workItem);
            // While another user holds the lock, only already-visited pages may be opened. The
            // attachment page and special recognized NEXT values are exempt.
            if (requestedPage != null && !"WorkItemAssistantFileAttachment".equals(requestedPage) && isWorkItemLocked && 
                !RequestHelper.isSpecialRecognizedAction(nextVal)) {
                    boolean isPageVisited = isPageVisited(workItem, requestedPage, transaction);
                    if ((isWorkItemLocked && !isPageVisited)) {
                        throw new OpenModeAuthenticationException(resolvedMsg, false, null);
                    }
            }

            if(LOGGER.isLoggable(Level.FINER)){
                IPrincipal user = securityProfile.getSubject().getPrincipal();
                LOGGER.finer(String.format("Verified that subject: %s is authorized to open work item: %s with an open mode of: %s", 
                    user, workItem.getWorkItemId(), workItemOpenMode));
            }
        }
        // Null whenever the action is not an open.
        return workItemOpenMode;
    }
    
    private boolean hasPage(Transaction transaction, String pageName) {
    	// A null or empty name counts as present. Any exception from the lookup is taken to mean
    	// the page does not exist.
    	if (!StringUtilities.isEmpty(pageName)) {
    		try {
    			transaction.getPageMetaInfo(pageName, "id");
    		} catch (Exception e) {
				LOGGER.info("requesting page: " + pageName);
				return false;
    		}
    	}
    	return true;
    }
    
    private boolean isPageVisited(IWorkItem workItem, String pageName, Transaction transaction) {
        // Builds menu state from the work item id and transaction name, only to ask whether the
        // page was visited.
        ControlData controlData = new ControlData();
        controlData.put("WORKITEMID", workItem.getWorkItemId().intValue());
        controlData.put("TRANSACTION_NAME", transaction.getId());
        MenuController menuController = new MenuController();
        menuController.init(controlData);
        return menuController.hasPageBeenVisited(pageName);
    }
	
    /**
     * Checks if the work item is locked by another user 
     * @param request the request for the work item
     * @param securityProfile the work item's security profile used in this request 
     * @param workItem the work item object {@link IWorkItem}
     * @return boolean true if the item is locked by other user.
     * @throws APException in {@link WorkItemLockManager#acquireLock()}
     */
    private boolean isWorkItemLockedByOtherUser(HttpServletRequest request, ISecurityProfile securityProfile, IWorkItem workItem) throws APException {
        ControlData controlData = new ControlData();
        controlData.put("WORKITEMID", workItem.getWorkItemId().intValue());
        APSession apSession= APSession.retrieveExistingSession(request);
        WorkItemLockManager lockManager = WorkItemLockManagerFactory.create(controlData, apSession, null);
        // The outcome is read back from controlData after acquireLock. Any status other than
        // LOCKED_BY_OTHER_USER counts as not locked by another user.
        lockManager.acquireLock();
        if(controlData.getLockStatus().equals(RecordLockStatus.LOCKED_BY_OTHER_USER)){
            return true;
        }
        return false;
    }
    /**
	 * Allows the caller to verify that the subject contained in the security profile
	 * may open the work item specified by the input request and that the subject
	 * has the necessary permissions to perform any of the actions in this request.
	 * 
	 * @param permissions The permissions needed for executing the action (operation).
	 * @param request The input request that specifies the work item name and the action (operation) name.
	 * @param securityProfile The security profile for the user who's requesting the work item.
	 * @param transaction The work item transaction.
	 * @param workItem The work item that's being verified.
	 * @param workItemActionResolver The resolver that maps actions to a given work item type.
	 * @throws APException
	 * @throws SQLException
	 * @throws com.quatator.security.exception.SecurityException
	 */
	protected void verifyWorkItemAction(Set<IPermission> permissions, HttpServletRequest request, ISecurityProfile securityProfile, Transaction transaction, IWorkItem workItem, DatabaseResourceAgent dra, IWorkItemActionResolver workItemActionResolver) throws APException, SQLException{

		/* Make sure the application is configured to do this verification. Default is do verification. */
		if(!VERIFY_WORK_ITEM_ACTIONS){
			// Setting security.verify_work_item_actions to false turns off every check in this
			// method.
			return;
		}
		
		String intendedAction = getParameter(request, "action");
		if(StringUtilities.isEmpty(intendedAction)){
			return;
		}
		
		// This action skips the permission lookup entirely.
		if("GetWorkItemActions".equals(intendedAction)){
			/* Our implementation of the action resolver makes sure the user is authorized
			 * to view the actions of the work item. */
			return;
		}
		
		// A null here covers both an action missing from the map and one mapped to an unresolvable
		// permission, so neither is silently allowed. IllegalStateException is not caught by
		// verifyDataItemActionAndOpenMode and propagates unlogged.
		IPermission permission = ACTION_TO_PERMISSION_MAP.get(intendedAction);
		if(permission == null){
			throw new IllegalStateException(String.format(
				"Unable to resolve intended action of %s to a physical permission instance", intendedAction));
		}
		
		// Added before the resolver check, so the caller also verifies that the subject holds this
		// permission.
		permissions.add(permission);
		
		List<WorkItemAction> workItemActions = workItemActionResolver.getActions(securityProfile, workItem); 
		
		boolean foundAction = false;
		for(WorkItemAction workItemAction : workItemActions){
			// The match is on the required permission name, not the action name. An empty action
			// list always denies.
			if(workItemAction.getRequiredPermission().equals(permission.getName())){
				foundAction = true;
				break;
			}
		}
		
		if(!foundAction){
			String workItemActionMsg = ResourceBundleManager.get().getExceptionText("message.Security.Authorization.WorkItemAction");
			String resolvedMsg = ResourceBundleStringUtils.makeSubstitutions(workItemActionMsg, intendedAction);
			Set<IPermission> deniedPermissions = new HashSet<IPermission>();
			deniedPermissions.add(permission);
			
			IPrincipal user = securityProfile.getSubject().getPrincipal();
			
			LOGGER.severe(String.format("Verification of user's intent to apply work item action: %s on work item: %s failed. User: %s authorized with these actions: %s", 
				intendedAction, workItem.getWorkItemId(), user, workItemActions));
			
			throw new PermissionsDeniedException(resolvedMsg, deniedPermissions);
		}
		
		// For any action but Open, a lock held by another user refuses the request as suspicious.
		// Open is handled by checkOpenModeForPage instead.
		if (!intendedAction.equals("Open")) {
			if(isWorkItemLockedByOtherUser(request, securityProfile, workItem)) {
				String workItemActionMsg = ResourceBundleManager.get().getExceptionText("message.Security.Authorization.WorkItemAction");
				String resolvedMsg = ResourceBundleStringUtils.makeSubstitutions(workItemActionMsg, intendedAction);
				LOGGER.severe(String.format("Action: %s is not allowed at this time as the workitem: %s is locked.", 
						intendedAction, workItem.getWorkItemId()));
				throw new SuspiciousRequestException(resolvedMsg);
			}
			
		}
		
		if(LOGGER.isLoggable(Level.FINER)){
			IPrincipal user = securityProfile.getSubject().getPrincipal();
			LOGGER.finer(String.format("Verified that subject: %s is authorized to perform action: %s on work item: %s", 
				user, intendedAction, workItem.getWorkItemId()));
		}
		
	}
}
