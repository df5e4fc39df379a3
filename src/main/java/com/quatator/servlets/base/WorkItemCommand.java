/*
 * Builds the details view for an account work item, or leaves other work list types to the parent
 * command. buildWorkItemList sends the "AccountItemsView" type to openAccountDetails. That method
 * loads and locks the work item through getAccountWorkItem and resolves user names with
 * getSubjectName. It reads extra account-holder data from the stored XML through
 * populateAdditionalDetails and prepareAccountHolderLocation, then forwards to the site shell JSP.
 * The methods share state through the inherited request and controlData, and each database lookup
 * opens and closes its own DatabaseResourceAgent.
 */
package com.quatator.servlets.base;

import com.quatator.account.AccountDetails;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountManager;
import com.quatator.database.locking.WorkItemLockManager;
import com.quatator.database.locking.WorkItemLockManagerFactory;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.Page;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.APDate;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.URLBuilder;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.worklist.WorkListHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

/**
 * WorkItem command class send the payload to the UI layer.
 */
public class WorkItemCommand extends com.quatator.servlets.base.AbstractWorkItemCommand {

	/**
	 * Fetched once when the class loads and shared by all instances; getSubjectName takes its
	 * security provider from it.
	 */
	protected static final ISecurityProfileManager SECURITY_PROFILE_MANAGER = SecurityProfileManager.get();

	/**
	 * Returns the type of work item: Regular Lob Account
	 * 
	 * @return work item type
	 */
	protected WorkItemType appliesTo() {
		// openAccountDetails also stores this type's intValue() on the account details.
		return WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE;
	}

	protected void buildWorkItemList() throws APException, IOException, ServletException {
		String workListType = WorkListHelper.getWorkListType(request);

		// The match is exact and case-sensitive; buildEditLink emits this same value, so the edit
		// link comes back through this branch.
		if ("AccountItemsView".equals(workListType)) {
			openAccountDetails();
		} else {
			super.buildWorkItemList();
		}
	}

	protected void openAccountDetails() throws java.io.IOException, com.quatator.shared.APException,
			javax.servlet.ServletException {

		AccountDetails accountDetails = new AccountDetails();

		// Besides returning the account, this call writes the lock status and the merge flag into
		// accountDetails, so the details object has to exist before the call.
		IAccount account = getAccountWorkItem(accountDetails);

		Transaction tran = TransactionDefinitionManager.getTransaction(account.getTransactionId());

		// Only the first page of the account's transaction is published; an empty page array would
		// throw ArrayIndexOutOfBoundsException here.
		Page[] pages = tran.getAllPages();
		request.setAttribute("PAGE", pages[0]);

		setHTTPResponseFields();

		accountDetails.setWorkListType("AccountItemsView");
		accountDetails.setAccountId(getWorkItemId());
		accountDetails.setAccountNumber(account.getAccountNumber());
		accountDetails.setAccountWorkItem(account);
		accountDetails.setAccountEditLink(buildEditLink());
		accountDetails.setAccountTransactionId(account.getTransactionId());
		accountDetails.setWorkItemType(appliesTo().intValue());
		accountDetails.setCreatedBy(getSubjectName(account.getCreatedBy()));
		accountDetails.setCreatedTime(new APDate(account.getCreationTime()));
		accountDetails.setLastUpdated(new APDate(account.getLastUpdateTime()));
		accountDetails.setLastUpdatedBy(getSubjectName(account.getLastUpdatedBy()));
		accountDetails.setStreetAddress(account.getAddress());
		// The three parts are joined by plain concatenation, e.g. city "Springfield", state "IL",
		// postal "62701" gives "Springfield, IL 62701"; a null part appears as "null".
		accountDetails.setCityStateZip(account.getCity() + ", " + account.getStateProvCd() + " " + account.getPostalCode());
		accountDetails.setAccountType(account.getAccountType().toString());
		// This runs after the basic fields are set, because it may overwrite the home phone and it
		// also publishes the LOCATION_PARAMS request attribute.
		populateAdditionalDetails(accountDetails);

		request.setAttribute("accountDetails", accountDetails);

		// Get the resource file strings
		IResourceBundle resourceBundle = ResourceBundleManager.get().getHTMLEncodedResourceBundle(
				ILocaleConstants.ACCOUNT_MANAGEMENT_BUNDLE);
		request.setAttribute("ACCOUNT_MANAGEMENT_RB", resourceBundle.getEntries());

		IResourceBundle coreProductRB = ResourceBundleManager.get().getHTMLEncodedResourceBundle(
				ILocaleConstants.CORE_PROMPTS_BUNDLE);
		request.setAttribute("CORE_RB", coreProductRB.getEntries());

		request.setAttribute("NEXT_PAGE", "../account/accountDetail.jsp");

		// This runs after getAccountWorkItem has put WORKITEMID and the lock status into
		// controlData, so the request carries both.
		setControlDataInHTTPRequest();

		RequestDispatcher dispatcher = context.getRequestDispatcher("/site/site_shell.jsp");

		// forward control of HTTP Servlet Request and Response
		// objects to JSP
		dispatcher.forward(request, response);
	}

	/**
	 * Resolves a user id to a full name, returning an empty string when no subject is found or
	 * when the lookup throws a SecurityException (which is logged).
	 */
	protected String getSubjectName(Id subjectId) {
		ISecurityProvider securityProvider = SECURITY_PROFILE_MANAGER.getSecurityProvider();

		String returnString;

		try {
			ISubject subject = securityProvider.getSubject(subjectId);

			if (null == subject) {
				returnString = "";
			} else {
				returnString = subject.getUserInfo().getFullName();
			}
		} catch (com.quatator.security.exception.SecurityException ex) {
			com.quatator.logging.ExceptionLogger.log(ex, getClass(), "getSubjectName");
			returnString = "";
		}

		return returnString;
	}

	protected IAccount getAccountWorkItem(AccountDetails accountDetails) throws WorkItemException {
		// One agent per call, released in the finally block whether loading succeeds or fails.
		DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);
		try {
			Integer wiId = getWorkItemId();

			Id workItemId = new Id(wiId);

			WorkItemContext wiContext = WorkItemContextStore.load(workItemId, null, dbResourceAgent,
					getSecurityProfile());

			IWorkItem workItem = wiContext.getWorkItem();

			// controlData is created lazily so WORKITEMID can be stored before the lock manager,
			// which is built from controlData, reads it.
			if (null == controlData) {
				controlData = new ControlData();
			}

			controlData.put("WORKITEMID", wiId);

			WorkItemLockManager lockManager = WorkItemLockManagerFactory.create(controlData, apSession, dbResourceAgent);

			// The lock attempt must come before the next line, which reads the resulting lock
			// status back from controlData.
			lockManager.acquireLock();

			accountDetails.setRecordLockStatus(controlData.getLockStatus());

			// The manager is chosen by the loaded item's own type and cast to IAccountManager to
			// ask whether the account may merge with another type.
			IAccountManager wim = (IAccountManager) WorkItemFactory.createWorkItemManager(workItem.getWorkItemType());

			// can merge with certain other types
			accountDetails.setCanMergeWithOtherType(wim.canMergeAccountWithOtherType());

			return (IAccount) workItem;
		} catch (APException e) {
			ExceptionLogger.log(e, getClass(), "getAccountWorkItem()");
			throw new WorkItemException("Could not get account work item, retry your request.", e);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/**
	 * Populates the account details with the account holder's phone, e-mail, tax id and location data.
	 * 
	 * @param accountDetails
	 * @throws APException
	 */
	protected void populateAdditionalDetails(AccountDetails accountDetails) throws APException {

		DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);
		APDOMDBManager dbManager = null;
		try {
			Connection connection = dbResourceAgent.getConnection(true);
			Integer accountId = getWorkItemId();
			dbManager = new APDOMDBManager(connection);
			// Loads the stored "Account" data collection for the current work item id from the
			// connection opened above.
			APDataCollection apData = dbManager.get(accountId.intValue(), 5, "Account");

			// Each lookup passes an empty string as the fallback, so the details receive "" when
			// the path has no match.
			accountDetails
					.setHomePhone(apData
							.getFieldValue(
									"MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Communications.PhoneInfo[CommunicationUseCd='Home'].PhoneNumber",
									""));
			accountDetails
					.setEmailAddress(apData
							.getFieldValue(
									"MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Communications.EmailInfo[CommunicationUseCd='Business'].EmailAddr",
									""));

			String taxidType = apData.getFieldValue("BroadLOBCd", "");
			// The branch is chosen ignoring case: "c" or "C" takes the FEIN and DBA path, and any
			// other value, including an empty one, takes the SSN and phone path.
			if ("c".equalsIgnoreCase(taxidType)) {
				accountDetails.setTaxIdType("FEIN");
				accountDetails
						.setTaxId(apData
								.getFieldValue(
										"MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo.TaxIdentity[TaxIdTypeCd='FEIN'].TaxId",
										""));
				accountDetails
						.setDba(apData
								.getFieldValue(
										"MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo.SupplementaryNameInfo[SupplementaryNameCd='DBA'].SupplementaryName",
										""));
			} else {
				accountDetails.setTaxIdType("SSN");
				accountDetails
						.setTaxId(apData
								.getFieldValue(
										"MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo.TaxIdentity[TaxIdTypeCd='SSN'].TaxId",
										""));
				// In the SSN branch this replaces the home phone set above with a lookup that also
				// requires PhoneTypeCd='Phone', so the earlier value is lost even when this one
				// comes back empty.
				accountDetails
						.setHomePhone(apData
								.getFieldValue(
										"MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Communications.PhoneInfo[PhoneTypeCd='Phone' && CommunicationUseCd='Home'].PhoneNumber",
										""));
				accountDetails
						.setMobilePhone(apData
								.getFieldValue(
										"MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Communications.PhoneInfo[PhoneTypeCd='Cell' && CommunicationUseCd='Business'].PhoneNumber",
										""));
				accountDetails
						.setWorkPhone(apData
								.getFieldValue(
										"MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Communications.PhoneInfo[PhoneTypeCd='Phone' && CommunicationUseCd='Business'].PhoneNumber",
										""));
			}
			// Runs for both tax-id branches.
			prepareAccountHolderLocation(apData);
		} catch (SQLException e) {
			ExceptionLogger.log(e, getClass(), "populateAdditionalDetails()");
			// Only SQLException is wrapped here; an APException from the data lookup propagates as
			// declared.
			throw new WorkItemException("Could not get account work item, retry your request.", e);
		} finally {

			// dbManager stays null if getting the connection fails, so it is closed only when it
			// was built, and always before the agent releases its resources.
			if (null != dbManager) {
				dbManager.close();
			}

			dbResourceAgent.closeDatabaseResources(this);

		}

	}

	protected void prepareAccountHolderLocation(APDataCollection apData) {
		Hashtable<String, String> locationParams = new Hashtable<>();
		String basepath = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Addr.";
		String[] contactLocationFields = { "ContactAddressLine1", "ContactAddressLine2", "ContactAddressCity",
				"ContactAddressState", "ContactAddressZip", "ContactAddressType" };
		// The arrays are parallel: index i pairs a request key with an address path suffix, e.g.
		// i=2 reads "...Addr.City" and stores it under "ContactAddressCity".
		String[] paths = { "Addr1", "Addr2", "City", "StateProvCd", "PostalCode", "AddrTypeCd" };

		for (int i = 0; i < contactLocationFields.length; i++) {
			String value = apData.getFieldValue(basepath + paths[i], "");
			// Empty values are skipped, so the map holds only the fields that are present; with
			// none present an empty map is still published.
			if (!BaseValidator.checkIsEmpty(value)) {
				locationParams.put(contactLocationFields[i], value);
			}
		}

		request.setAttribute("LOCATION_PARAMS", locationParams);
	}

	/**
	 * Build a well-formed edit link.
	 * 
	 * @return well-formed edit link
	 * @throws WorkItemException
	 *             if a new well-formed link could not be built
	 */
	protected String buildEditLink() throws WorkItemException {
		// The link reopens this work item in edit mode with WorkListType "AccountItemsView",
		// matching the check in buildWorkItemList.
		return URLBuilder.buildURL("LaunchWorkItem", URLBuilder.parm("WORKITEMID",
				getWorkItemId()), URLBuilder.parm("action", "Open"), URLBuilder
				.parm("openmode", "editMode"), URLBuilder.parm("WorkListType", "AccountItemsView"));
	}
}
