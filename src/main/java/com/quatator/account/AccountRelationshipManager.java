/*
 * Keeps the account_member table, which links work item ids to account ids, and offers lookups,
 * inserts, deletes and bulk reassignment over it. Each database method gets a connection from
 * dbResourceAgent and prepares one of the SQL strings built once in the static block. It binds Id
 * values as ints, releases resources in a finally block and wraps APException and SQLException in
 * WorkItemException. Adding a single link first reads the work item's current account. Reassigning
 * an account reads its work items before the update, so they can be re-read and re-indexed
 * afterwards. Two static collaborators, an account lookup provider and a downfill transform
 * manager, are created by GenericFactory when the class loads, and each is null if creation fails.
 */
package com.quatator.account;

import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.account.model.IAccountTransformManager;
import com.quatator.audit.core.AuditManager;
import com.quatator.database.provider.BaseDBProvider;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountRelationshipManager extends BaseDBProvider  {

	/** The logger. */
	private static final Logger LOGGER = LoggingManager.getLogger(AccountRelationshipManager.class.getPackage().getName());

	private static final String TABLENAME = "account_member";
	private static final String ACCOUNT_ID = "account_id";
	private static final String WORK_ITEM_ID = "work_item_id";

	/**
	 * Column lists named for the key they pair with: when account_id is the key, work_item_id is
	 * the other column, and the next list is the reverse, for work_item_id as key.
	 */
	private static final String[] ACCOUNT_KEY_NON_KEY_COLUMN_NAME_LIST = { WORK_ITEM_ID };
	private static final String[] WORK_ITEM_KEY_NON_KEY_COLUMN_NAME_LIST = { ACCOUNT_ID };
	private static final String[] NON_KEY_COLUMN_NAME_LIST = { ACCOUNT_ID, WORK_ITEM_ID };

	private static final String ADD_WORK_ITEM_TO_ACCOUNT_SQL;
	private static final String DELETE_WORK_ITEM_FROM_ACCOUNT_SQL;
	private static final String DELETE_WORK_ITEMS_FROM_ACCOUNT_SQL;
	private static final String DELETE_WORK_ITEMS_SQL;
	private static final String SELECT_WORK_ITEMS_FOR_ACCOUNT_SQL;
	private static final String SELECT_ACCOUNT_FOR_WORKITEM_SQL;
	private static final String UPDATE_ACCOUNT_WORKITEM_SQL;

	static {
		// Parameter order follows NON_KEY_COLUMN_NAME_LIST, so the insert and the pair delete are
		// bound with the account id first and the work item id second, as addOrDeleteRelationship
		// does.
		ADD_WORK_ITEM_TO_ACCOUNT_SQL = databaseAgent.normalizeSQLStatement(
				BaseDBProvider.buildInsertStatementExt(TABLENAME, null, NON_KEY_COLUMN_NAME_LIST));

		DELETE_WORK_ITEM_FROM_ACCOUNT_SQL = databaseAgent
				.normalizeSQLStatement(BaseDBProvider.buildDeleteStatement(TABLENAME, NON_KEY_COLUMN_NAME_LIST));

		// Filters on account_id alone, so binding one account id removes every row of that
		// account.
		DELETE_WORK_ITEMS_FROM_ACCOUNT_SQL = databaseAgent.normalizeSQLStatement(
				BaseDBProvider.buildDeleteStatement(TABLENAME, new String[] { ACCOUNT_ID }));
		
		// Filters on work_item_id alone, whatever account holds it; chosen when a caller passes a
		// null account.
		DELETE_WORK_ITEMS_SQL=databaseAgent.normalizeSQLStatement(
				BaseDBProvider.buildDeleteStatement(TABLENAME, ACCOUNT_KEY_NON_KEY_COLUMN_NAME_LIST));

		SELECT_WORK_ITEMS_FOR_ACCOUNT_SQL = databaseAgent.normalizeSQLStatement(
				BaseDBProvider.buildSelectStatement(TABLENAME, ACCOUNT_ID, ACCOUNT_KEY_NON_KEY_COLUMN_NAME_LIST));

		SELECT_ACCOUNT_FOR_WORKITEM_SQL = databaseAgent.normalizeSQLStatement(
				BaseDBProvider.buildSelectStatement(TABLENAME, WORK_ITEM_ID, WORK_ITEM_KEY_NON_KEY_COLUMN_NAME_LIST));

		// Bound with the new account id first and the old account id second, so all rows of one
		// account move to another in one statement.
		UPDATE_ACCOUNT_WORKITEM_SQL = databaseAgent.normalizeSQLStatement(
				BaseDBProvider.buildUpdateStatement(TABLENAME, ACCOUNT_ID, WORK_ITEM_KEY_NON_KEY_COLUMN_NAME_LIST));

	}

	/** The Constant ACCOUNT_DOWNFILL_MANAGER_CLASS. */
	private static final String ACCOUNT_DOWNFILL_MANAGER_CLASS = "account.downfill.manager.classname";

	/** The Constant ACCOUNT_LOOKUP_PROVIDER_PROPERTY. */
	private static final String ACCOUNT_LOOKUP_PROVIDER_PROPERTY = "application.account.lookup.provider";

	/**
	 * Initialized after LOGGER in textual order, so the factory's failure path can log; a failed
	 * creation leaves this null and getAccountLookupProvider returns that null.
	 */
	private static final IAccountLookupProvider ACCOUNT_LOOKUP_PROVIDER = createAccountLookupProvider();

	/**
	 * Factory method for instantiating an IAccountLookupProvider object based on a
	 * system property.
	 * 
	 * @return IAccountLookupProvider The IAccountLookupProvider implementation
	 */
	private static IAccountLookupProvider createAccountLookupProvider() {
		try {
			return (IAccountLookupProvider) GenericFactory.create(ACCOUNT_LOOKUP_PROVIDER_PROPERTY,
					"com.quatator.account.impl.AccountLookupProvider");
		} catch (APException e) {
			LOGGER.logp(Level.SEVERE, AccountRelationshipManager.class.getName(), "createAccountLookupProvider",
					e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Gets the account look up provider.
	 *
	 * @return the account look up provider
	 */
	public static IAccountLookupProvider getAccountLookupProvider() {
		return ACCOUNT_LOOKUP_PROVIDER;
	}

	/** The Constant ACCOUNT_DOWNFILL_MANAGER. */
	private static final IAccountTransformManager ACCOUNT_DOWNFILL_MANAGER = setAccountDownFillManager();

	/**
	 * Sets the account down fill manager.
	 * 
	 * @return the account down fill manager
	 */
	private static IAccountTransformManager setAccountDownFillManager() {

		try {
			return (IAccountTransformManager) GenericFactory.create(ACCOUNT_DOWNFILL_MANAGER_CLASS,
					"com.quatator.account.impl.AccountWorkItemTransformManager");
		} catch (APException ex) {
			LOGGER.logp(Level.SEVERE, AuditManager.class.getName(), "setAuditEventFactory", ex.getMessage(), ex);
		}
		// Reached only when the factory throws APException; getAccountDownFillManager then returns
		// null.
		return null;
	}

	/**
	 * Gets the account down fill manager.
	 * 
	 * @return the account down fill manager
	 */

	public static IAccountTransformManager getAccountDownFillManager() {
		return ACCOUNT_DOWNFILL_MANAGER;
	}
	
	public AccountRelationshipManager() {		
	}
	
	public AccountRelationshipManager(DatabaseResourceAgent dbResourceAgent) {
		super(dbResourceAgent);
	}

	public Id getAccountForWorkItem(Id workItemId) throws WorkItemException {
		return readAccountForWorkItem(workItemId, true);
	}

	/**
	 * Uses only the first matching row. With no row it returns ILOBWorkItem.NULL_ACCOUNT_ID rather
	 * than null, so callers can call equals on the result. The auto-commit flag is passed through:
	 * true for the public lookup, false when called before an insert.
	 */
	private Id readAccountForWorkItem(Id workItemId, boolean autoCommitFlag) throws WorkItemException {
		try {
			dbResourceAgent.getConnection(autoCommitFlag);

			PreparedStatement pStmt = dbResourceAgent.getPreparedStatement(SELECT_ACCOUNT_FOR_WORKITEM_SQL);
			pStmt.setInt(1, workItemId.intValue());

			ResultSet resultSet = dbResourceAgent.executeQuery(pStmt);
			if (resultSet.next()) {
				return new Id(resultSet.getInt(ACCOUNT_ID));
			} else {
				return ILOBWorkItem.NULL_ACCOUNT_ID;
			}
		} catch (APException apException) {
			throw new WorkItemException(apException);
		} catch (SQLException sqlException) {
			throw new WorkItemException(sqlException);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/**
	 * Returns a new HashSet, empty when the account has no rows; duplicate work item ids collapse
	 * to one entry.
	 */
	public Set<Id> getWorkItemsForAccount(Id accountId) throws WorkItemException {
		try {
			try {
				dbResourceAgent.getConnection(true);

				PreparedStatement pStmt = dbResourceAgent.getPreparedStatement(SELECT_WORK_ITEMS_FOR_ACCOUNT_SQL);
				pStmt.setInt(1, accountId.intValue());

				ResultSet resultSet = dbResourceAgent.executeQuery(pStmt);
				Set<Id> workItemsInAccount = new HashSet<Id>();
				while (resultSet.next()) {
					workItemsInAccount.add(new Id(resultSet.getInt(WORK_ITEM_ID)));
				}

				return workItemsInAccount;
			} catch (APException apException) {
				throw new WorkItemException(apException);
			} catch (SQLException sqlException) {
				throw new WorkItemException(sqlException);
			}
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/**
	 * Binding depends on which ids are null: with an account, it is parameter 1 and a non-null
	 * work item is parameter 2; with a null account, the work item is parameter 1. Both null
	 * throws NullPointerException at intValue. The connection is taken with auto-commit off.
	 */
	private void addOrDeleteRelationship(Id accountId, Id workItemId, String sql) throws WorkItemException {
		try {
			dbResourceAgent.getConnection(false);

			PreparedStatement pStmt = dbResourceAgent.getPreparedStatement(sql);
			if (null != accountId) {
				pStmt.setInt(1, accountId.intValue());
				if (workItemId != null) {
					pStmt.setInt(2, workItemId.intValue());
				}
			} else {
				pStmt.setInt(1, workItemId.intValue());
			}
			pStmt.executeUpdate();
		} catch (APException apException) {
			throw new WorkItemException(apException);
		} catch (SQLException sqlException) {
			throw new WorkItemException(sqlException);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	public void addWorkItemRelationshipToAccount(Id accountId, Id workItemId) throws WorkItemException {
		// Example: if work item 7 is stored under account 3, adding it to account 3 does nothing,
		// while adding it to account 5, or adding a work item with no row (NULL_ACCOUNT_ID), runs
		// the insert.
		Id currentAccountId = readAccountForWorkItem(workItemId, false);
		if (!currentAccountId.equals(accountId)) {
			addOrDeleteRelationship(accountId, workItemId, ADD_WORK_ITEM_TO_ACCOUNT_SQL);
		}
	}

	public void addWorkItemRelationshipsToAccount(Id accountId, Set<Id> workItemIds) throws WorkItemException {
		// Inserts every id without the single-item method's current-account check, acquiring and
		// releasing resources per id; an empty set does nothing.
		for (Id workItemId : workItemIds) {
			addOrDeleteRelationship(accountId, workItemId, ADD_WORK_ITEM_TO_ACCOUNT_SQL);
		}
	}

	public void deleteWorkItemRelationshipFromAccount(Id accountId, Id workItemId) throws WorkItemException {
		addOrDeleteRelationship(accountId, workItemId, DELETE_WORK_ITEM_FROM_ACCOUNT_SQL);
	}

	public void deleteWorkItemRelationshipsFromAccount(Id accountId, Set<Id> workItemIds) throws WorkItemException {
		// A null account selects the delete by work item id, so each listed work item loses its
		// link to whatever account holds it; otherwise only rows matching both ids are removed.
		String deleteSql = DELETE_WORK_ITEMS_SQL;
		if (null != accountId) {
			deleteSql = DELETE_WORK_ITEM_FROM_ACCOUNT_SQL;
		}
		for (Id workItemId : workItemIds) {
			addOrDeleteRelationship(accountId, workItemId, deleteSql);
		}
	}

	public void deleteWorkItemRelationshipsFromAccount(Id accountId) throws WorkItemException {
		// A null work item means only the account id is bound, removing all of that account's
		// rows.
		addOrDeleteRelationship(accountId, null, DELETE_WORK_ITEMS_FROM_ACCOUNT_SQL);
	}

	public void updateWorkItemRelationships(Id fromAccountId, Id toAccountId) throws WorkItemException {
		try {
			// first get the list of work items currently associated with
			// 'fromAccount'
			Set<Id> workItemIdsWithFromAccount = getWorkItemsForAccount(fromAccountId);

			// The set was read before the update because afterwards no row carries fromAccountId.
			// The update runs on a connection with auto-commit off, and that same connection is
			// passed to read and indexWorkItem, so they work inside the transaction holding the
			// update.
			Connection connection = dbResourceAgent.getConnection(false);
			PreparedStatement pStmt = dbResourceAgent.getPreparedStatement(UPDATE_ACCOUNT_WORKITEM_SQL);
			pStmt.setInt(1, toAccountId.intValue());
			pStmt.setInt(2, fromAccountId.intValue());

			pStmt.executeUpdate();
			
			// Now each of those workitems is re-read and re-indexed so that it
			// carries the new account info.
			IWorkItemManager wim = WorkItemFactory
					.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
			
			ISecurityProfile securityProfile = SecurityProfileManager.get().acquire();
			// Only work items found before the update are re-read and re-indexed; with none, the
			// loop does nothing.
			for(Id id : workItemIdsWithFromAccount) {
				IWorkItem workItem = wim.read(connection, id, securityProfile);
				wim.indexWorkItem(workItem, connection, securityProfile);
			}
			
		} catch (APException apException) {
			throw new WorkItemException(apException);
		} catch (SQLException sqlException) {
			throw new WorkItemException(sqlException);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	public IAccount readAccount(Id accountId,ISecurityProfile profile) throws WorkItemException {
		try {
			IWorkItemManager wim = WorkItemFactory
					.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
			// The read result is cast to IAccount; a failed cast, like any other exception here,
			// comes out as WorkItemException.
			return (IAccount) wim.read(dbResourceAgent.getConnection(false), accountId,profile);
		} catch (Exception exception) {
			throw new WorkItemException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

}
