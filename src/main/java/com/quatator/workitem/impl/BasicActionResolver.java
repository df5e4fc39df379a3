/*
 * Works out which actions a user may take on a work item, and how the item opens, by matching a
 * condition against the aggregated work item action definition XML. The condition is built from
 * the resolver's work item type, the item's transaction type and status, and whether the user
 * created or owns the item. getActions walks every workItemAction entry whose condition matches.
 * It drops entries the user lacks permission for, Open entries without a usable open mode, and
 * Claim entries whose line of business has no CLAIM transaction type, then builds a WorkItemAction
 * for each remaining entry. getWorkItemOpenMode walks the same entries and returns the first
 * non-empty open mode.
 */
package com.quatator.workitem.impl;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemActionResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Basic work item action resolver.
 */
public  abstract class BasicActionResolver implements IWorkItemActionResolver {


	/**
	 * Resolved once in the constructor; the aggregated XML itself is read again on every call to
	 * getActions and getWorkItemOpenMode.
	 */
	private WorkItemActionDefinitionResourceProvider resProvider;

	/**
	 * Fills the first placeholder of both XPath templates, so one resolver only matches
	 * definitions for its own type.
	 */
	private final String workItemType;
	
	protected static final String TEMPLATE_XPATH =
    	"workItemAction.when[@workItemType='%s | %s' && @status='%d' && @isCreator='%b' && @isOwner='%b']";
	
	
	/**
	 * The url entry is chosen by work item type alone, not by the when condition.
	 */
	protected static final String WORKITEM_ACTION_URL_XPATH =
		"workItemAction.url[@workItemType='%s']";

	public BasicActionResolver(String workItemType) {
		this.workItemType = workItemType;
		// The provider registered for WORK_ITEM_ACTION_DEFINITION must be a
		// WorkItemActionDefinitionResourceProvider, or this cast throws ClassCastException.
		resProvider =
				(WorkItemActionDefinitionResourceProvider) ResourceProvider.getResourceProvider(ResourceType.WORK_ITEM_ACTION_DEFINITION);
	}
	
	
	protected final static class OwnershipCreatorInfo {
		private final boolean isOwner;
		private final boolean isCreator;
		
		/**
		 * Constructor 
		 * @param isCreator
		 * @param isOwner
		 */
		public OwnershipCreatorInfo(final boolean isCreator,final boolean isOwner)  {
			this.isCreator = isCreator;
			this.isOwner = isOwner;
		}
		/**
		 * @return the isOwner
		 */
		public final boolean isOwner() {
			return isOwner;
		}

		/**
		 * @return the isCreator
		 */
		public final boolean isCreator() {
			return isCreator;
		}

	}
	
	/**
	 * Protected method to determine the isOwner and isCreator flags for the user talking to the object.
	 * @param securityProfile
	 * @param workItem
	 * @return isOwner, isCreator pair
	 */
	protected OwnershipCreatorInfo getOwnershipCreatorInfo(final ISecurityProfile securityProfile, final IWorkItem workItem) {
		
		final ISubject subject = securityProfile.getSubject();
		// check ownership.
		final boolean isCreator = workItem.getCreatedBy().equals(subject.getId());
		// Direct ownership is decided by the owner id equalling the subject id; group membership
		// below can only turn it on, never off.
		boolean isOwner = workItem.getOwner().equals(subject.getId());

		final Id ownerGroupId  = workItem.getOwnerGroupId();
		// If the user has no groups the loop does nothing and isOwner keeps the direct result; the
		// loop stops at the first group that matches the owner group.
		final Set<Id> userGroupIds = securityProfile.getUserGroups().getUserGroupIds(securityProfile.getSubject().getPrincipal());
		for (final Id id:userGroupIds) {
			if (id.equals(ownerGroupId)) {
				isOwner= true;
				break;
			}
		}
		return new OwnershipCreatorInfo(isCreator, isOwner);

	}
	


	/* (non-Javadoc)
	 * @see com.quatator.workitem.model.IWorkItemActionResolver#getActions(com.quatator.security.profile.ISecurityProfile, com.quatator.workitem.model.IWorkItem)
	 */
	@Override
	public List<WorkItemAction> getActions(ISecurityProfile securityProfile, IWorkItem workItem) {
		
		final List<WorkItemAction> actions = new ArrayList<WorkItemAction>();
		final  IUserPrincipal currentUser = securityProfile.getSubject().getPrincipal();

		final OwnershipCreatorInfo ownershipInfo = getOwnershipCreatorInfo(securityProfile, workItem);
		// Built once per call because the condition depends only on the item and the user, not on
		// the entry being tested.
		final ElementPathExpression baseXpath = new ElementPathExpression(buildBaseAPXpath(workItem, ownershipInfo));
		final String actionUrlXpath = String.format(WORKITEM_ACTION_URL_XPATH, workItemType);

		APDataCollection workItemActionDataCollection = null;
		IResourceBundle coreProductRB =ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.CORE_PROMPTS_BUNDLE);
		try {
			// A load failure is rethrown unchecked, so callers get an IllegalStateException
			// instead of a ResourceException.
			workItemActionDataCollection = new APDataCollection("workItemActionDefinition",resProvider.getAggregatedXMLResource());
		} catch (ResourceException e) {
			throw new IllegalStateException("Could not load workItemActionDefinition xml resources.",e);
		}
		// Each index array addresses one workItemAction entry; the relative paths below are
		// resolved against that entry.
		for(final int [] indices:workItemActionDataCollection.createIndexTraversalBasis("workItemAction")) {
			// see if the condition specified in the action definition file matches the current 
			// worklist item, granting it access to possible actions associated with that work item.
			if (workItemActionDataCollection.exists(baseXpath, indices)) {
					// if the user has the declared required permission, add the action, otherwise, punt and try another
					// action.
					String requiredPermission = workItemActionDataCollection.getFieldValue(
						"workItemAction.@requiredPermission", 
						indices, "");
					if (!securityProfile.getRoles().checkPermission(currentUser, requiredPermission)) {
						continue; // move on to the next action.
					}
					final String actionCode = workItemActionDataCollection.getFieldValue(
						"workItemAction.@actionCode", indices, null);
					
					
					if ("Open".equals(actionCode)) {
						// The open mode is read from the matched when element, not from the action
						// element itself.
						final String openMode = workItemActionDataCollection.getFieldValue(baseXpath + ".@openMode",indices, null);
						// valueOf throws IllegalArgumentException if the attribute holds a name
						// that WorkItemOpenMode does not define.
						if (StringUtilities.isEmpty(openMode) || WorkItemOpenMode.valueOf(openMode).equals(WorkItemOpenMode.NO_OPEN_MODE)) {
							continue;
						}
					}
					
					else if ("Claim".equals(actionCode)) {
						
						final LOBCode lobCode = LOBCode.getLOBType(workItem.getLOB());
						final Set<String> tranTypesForLOB = TransactionDefinitionManager.getRegisteredTranTypes(lobCode);
						// Claim is offered only when the item's line of business has a registered
						// CLAIM transaction type.
						if (!tranTypesForLOB.contains("CLAIM")) {
							continue;
						}
					}
					
					// May be null when no url entry exists for this type; normalizeUrl then
					// returns null unchanged.
					final String actionUrl = workItemActionDataCollection.getFieldValue(actionUrlXpath, indices, null);
					final WorkItemAction action  = createWorkItemAction(); 
					action.setActionCode(actionCode);

					// Looks up the bundle key "action." plus the code, e.g. "action.Open", with
					// the definition's @title passed as the second argument.
					final  String localizedTitle = coreProductRB.getString("action."+actionCode,
						workItemActionDataCollection.getFieldValue(
								"workItemAction.@title", 
								indices, null));
					action.setActionTitle(localizedTitle);
					action.setRequiredPermission(requiredPermission);
					// The flag is passed on as a string, and a missing attribute defaults to
					// "true".
					action.setIsPrimary(workItemActionDataCollection.getFieldValue(
							"workItemAction.@isPrimary",
							indices, "true"));
					action.setActionUrl(normalizeUrl(actionUrl, workItemActionDataCollection, securityProfile,workItem));
					// Actions are collected in the order of the definition entries.
					actions.add(action);
				}
			}
		return actions;
	}

	/**
	 * Substitutes work item values for any variables in the configured url.
	 * @param configuredUrl the unnormalized url, relative to AppRoot 
	 * @param workItemActionDataCollection
	 * @param securityProfile 
	 * @param workItem
	 * @return the url with its variables substituted, or the configured url if it has none
	 */
	protected String normalizeUrl(String configuredUrl, APDataCollection workItemActionDataCollection, ISecurityProfile securityProfile, IWorkItem workItem) {
	
		WorkItemVariableSubstitutor vSub = new WorkItemVariableSubstitutor(workItem);
		// Substitution runs only for a non-empty URL that contains variables; any other URL,
		// including null, is returned as it came in.
		if (!StringUtilities.isEmpty(configuredUrl) && WorkItemVariableSubstitutor.containsVariables(configuredUrl)){
			return vSub.normalizeWorkItemForValues(configuredUrl);
		} else {
			return configuredUrl;
		}
	}


	private String buildBaseAPXpath(IWorkItem workItem, OwnershipCreatorInfo ownershipInfo) {
		// The transaction type is lowercased with the system locale so that it lines up with the
		// second half of the type pair in the template.
		return String.format(TEMPLATE_XPATH,workItemType,
				Transaction.resolveTransactionType(workItem.getTransactionType()).toLowerCase(LocaleStore.getSystemLocale()), 
				workItem.getWorkItemStatus().getStatusCodeValue().intValue(), ownershipInfo.isCreator(),ownershipInfo.isOwner());
	}


	// override in customer implementations.
	protected WorkItemAction createWorkItemAction() {
		
		// getActions sets every field after this call, so an override only has to return a fresh
		// instance, possibly of a subtype.
		return new WorkItemAction();
	}


	/* (non-Javadoc)
	 * @see com.quatator.workitem.model.IWorkItemActionResolver#getWorkItemOpenMode(com.quatator.security.profile.ISecurityProfile, com.quatator.workitem.model.IWorkItem)
	 */
	@Override
	public WorkItemOpenMode getWorkItemOpenMode(
			ISecurityProfile securityProfile, IWorkItem workItem) {

		final OwnershipCreatorInfo ownershipInfo = getOwnershipCreatorInfo(securityProfile, workItem);
		// Stays NO_OPEN_MODE when no matching entry declares an open mode.
		WorkItemOpenMode mode = WorkItemOpenMode.NO_OPEN_MODE;
		final ElementPathExpression baseXpath = new ElementPathExpression(buildBaseAPXpath(workItem, ownershipInfo));
		APDataCollection workItemActionDataCollection = null;
		try {
			workItemActionDataCollection = new APDataCollection("workItemActionDefinition",resProvider.getAggregatedXMLResource());
			} catch (ResourceException e) {
				throw new IllegalStateException("Could not load workItemActionDefinition xml resources.",e);
			}
		for (final int [] indices:workItemActionDataCollection.createIndexTraversalBasis("workItemAction")) {
			if (workItemActionDataCollection.exists(baseXpath,indices)) {
				final String openMode = workItemActionDataCollection.getFieldValue(baseXpath+".@openMode",indices, null);
				if (!StringUtilities.isEmpty(openMode)) {
					// The first matching entry in definition order that has an open mode wins, and
					// later matches are ignored.
					mode = WorkItemOpenMode.valueOf(openMode);
					break; // done.
				}
			}
		}
		return mode;
	}

}
