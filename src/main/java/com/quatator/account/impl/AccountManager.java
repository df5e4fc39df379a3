/*
 * Stores account work items in the account table and keeps their links to other work items, their
 * lookup index entries and their audit trail in step with the rows. Creation runs
 * customInitializeWorkItem, then transfer to copy worksheet values onto the account, then
 * bindDataToStatement for the insert, and finally re-reads the row through mapResultSetToWorkItem.
 * The bind and map methods must both follow the column order held in nonKeyColumnNameList.
 * Relationship loading, saving and deleting go through an AccountRelationshipManager, and index
 * updates go through the shared account lookup provider. Merge, move, soft delete and hard delete
 * combine these pieces, and subclasses extend the column list and the bind, map and initialize
 * hooks.
 */
package com.quatator.account.impl;

import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.IAccountConstants;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccount.AccountType;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.account.model.IAccountManager;
import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.BaseDBProvider;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.APDate;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.BasicWorkItemManager;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AccountManager provides the base implementation of an account manager. Line of business
 * specific account managers should extend this class.
 * <p>
 */
@SuppressWarnings({"S1845", "S1132", "S1170"})
public class AccountManager extends BasicWorkItemManager implements IAccountManager {

    // Package-level logger, used for entry tracing and for logging SQL failures as severe in
    // mergeAccount and moveWorkItems.
    private static final Logger LOGGER = LoggingManager.getLogger(AccountManager.class.getPackage().getName());

    // Table and column names used to build the account SQL statements and to read columns back by
    // name in mapResultSetToWorkItem. The key column is kept out of the non-key list and passed to
    // the statement builders on its own.
    private static final String TABLENAME       = "account";                    // database table definition
    private static final String ACCOUNT_ID      = "account_id";
    private static final String OTHER_NAME      = "other_name";
    private static final String PHONE_NUMBER    = "phone_number";
    private static final String ADDRESS         = "address";
    private static final String CITY            = "city";
    private static final String STATE_PROV_CD   = "state_prov_cd";
    private static final String POSTAL_CODE     = "postal_code";
    private static final String BROAD_LOB       = "broad_LOB";
    private static final String TAX_ID          = "tax_id";
    private static final String ACCOUNT_NUMBER  = "account_number";
    private static final String ACCOUNT_TYPE    = "account_type";
    private static final String ACCOUNT_PAS_ID  = "account_pas_id";

    /**
     * Default list for non key columns, used during persistence to the data store.
     * For custom account objects a subclass should override and provide an additional list of column names.
     *
     * @see getNonKeyColumnNameList()
     */
    private static final String [] DEFAULT_NON_KEY_COLUMN_NAME_LIST = {
                // Common work item columns
                "user_group_id",            // 1
                "creator_id",               // 2
                "owner_id",                 // 3
                "owner_group_id",           // 4
                "status",                   // 5
                "broad_LOB",                // 6
                "creation_time",            // 7

                // Account Specific Columns
                "entity_name",              // 8
                OTHER_NAME,                 // 9
                PHONE_NUMBER,               // 10
                ADDRESS,                    // 11
                CITY,                       // 12
                STATE_PROV_CD,              // 13
                POSTAL_CODE,                // 14

                // Common work item columns
                "transaction_id",           // 15
                "last_update_by",           // 16
                "last_update_time",         // 17
                "commit_flag",              // 18

                // Account specific columns
                ACCOUNT_NUMBER              // 19
              , ACCOUNT_TYPE                // 20
              , ACCOUNT_PAS_ID              // 21
              , TAX_ID                      // 22

    };

    // Built once per instance during field initialization, so getAdditionalCustomColumnNameList is
    // consulted at construction time. The resulting order fixes the parameter positions used by
    // bindDataToStatement and customBindDataToStatement for the life of the instance. Because it
    // runs from this class's initializer, an override runs before the subclass's own field
    // initializers and should not depend on them.
    private final String [] nonKeyColumnNameList = getNonKeyColumnNameList();


    // Single-column list used by getSoftDeleteStatement, so a soft delete rewrites only the status
    // of the account row.
    private static final String [] STATUS_COLUMN = {
                "status" //
    };

    /**
     * The canonical name of the (possibly derived) class containing this data.
     * For use when tracing.
     */
    protected final String derivedClassName = this.getClass().getName();

    /**
     * Populates the data in the work item based on the mapping information specified in the transaction.
     *
     * @param apdata                 - actual data collection
     * @param transaction            - transaction information
     * @param workItem               - work item
     * @param securityProfile        - security profile for current logged-in user
     *
     * @throws WorkItemException - Work item exception
     */
    @Override
    public void transfer(APDataCollection apdata, Transaction transaction, IWorkItem workItem, ISecurityProfile securityProfile) throws WorkItemException {
        // The base transfer runs first, and the account-specific values below are applied on top
        // of whatever it set.
        super.transfer(apdata, transaction, workItem, securityProfile);

        IAccount theAccount = downcast(workItem);

        // The account number comes from the worksheet field AccountNumber when it is present.
        // Otherwise the work item id is used as text, so an account with id 1045 and no
        // AccountNumber gets the account number "1045". An empty string is not null, so it is
        // stored as it is.
        String accNumber = apdata.getFieldValue("AccountNumber", null);
        if (accNumber != null) {
            theAccount.setAccountNumber(accNumber);
        }
        else {
            theAccount.setAccountNumber(theAccount.getWorkItemId().toString());
        }

        // Settles the account type and entity name from the account holder's name fields in the
        // worksheet.
        transferCommercailAccountData(apdata, workItem);
    }

    // Chooses the account type from the account holder party and writes the same type into
    // BroadLOBCd, so the worksheet matches the account. An account that is already commercial
    // stays commercial and always takes the commercial name, even an empty one. A type U account
    // becomes C when a commercial name exists, or else P when a given name exists. Any other
    // account keeps its type and entity name.
    protected void transferCommercailAccountData(APDataCollection apdata, IWorkItem workItem) {

        IAccount theAccount = downcast(workItem);

        // Empty string is the default, so a missing commercial name counts as empty in the isEmpty
        // test below.
        String entityName = apdata.getFieldValue("MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo.CommlName.CommercialName", "");

        // If account is already commercial don't switch
        if (theAccount.isCommercialAccount() || (theAccount.getAccountType().equals(AccountType.U) && !StringUtilities.isEmpty(entityName))) {
            theAccount.setEntityName(entityName);
            theAccount.setAccountType(AccountType.C);
            apdata.setFieldValue("BroadLOBCd", AccountType.C.toString());
        }
        else {
            // Check if person name has values we can instead use
            entityName = apdata.getFieldValue("MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo[NameTypeCd='P'].PersonName.GivenName", "");
            // Only a type U account switches to personal here; a type P account keeps its stored
            // entity name. Example: type U, no commercial name and a given name of "Ann" give
            // entity name "Ann", type P and BroadLOBCd set to the string form of P.
            if (theAccount.getAccountType().equals(AccountType.U) && !StringUtilities.isEmpty(entityName)) {
                theAccount.setEntityName(entityName);
                theAccount.setAccountType(AccountType.P);
                apdata.setFieldValue("BroadLOBCd", AccountType.P.toString());
            }
        }
    }

    // Binds every column of one account for either the insert or the update statement. For an
    // insert the key goes to parameter 1 and each column shifts up by one. For an update the
    // columns start at 1 and the key takes the position one past the column count. With the 22
    // default columns, an insert binds the key at 1 and the columns at 2 to 23, and an update
    // binds the columns at 1 to 22 and the key at 23. Serialization mode is switched off in the
    // finally block even when a bind throws.
    @Override
    protected final void bindDataToStatement(IWorkItem workItem, PreparedStatement pStmt, boolean isInsertMode) throws SQLException {
        workItem.setInSerializationMode(true);
        try {

            int ordinalOfNextBoundParameter;
            IAccount theAccount = downcast(workItem);
            final int nInsertAdjust;
            // The extra one counts the key column. With two custom columns the list holds 24
            // names, so the update key moves to 25, after the custom columns.
            final int totalColumns = nonKeyColumnNameList.length + 1;

            if (isInsertMode) {
                nInsertAdjust = 1;
                // Creation time is stamped only on insert. An update rebinds whatever creation
                // time the object already carries, normally the one read from the row.
                theAccount.setCreationTime(new APDate().getTimestamp());
                pStmt.setInt(1, theAccount.getWorkItemId().intValue());      // set the key for insert.
            }
            else{
                nInsertAdjust = 0;
                pStmt.setInt(totalColumns, theAccount.getWorkItemId().intValue());      // set the key for update.
            }

            // Parameter offsets from here on follow DEFAULT_NON_KEY_COLUMN_NAME_LIST position by
            // position. Reordering that list without reordering these binds would write values
            // into the wrong columns.
            setId(pStmt, 1 + nInsertAdjust, theAccount.getUserGroupId());      // set the user group id
            setId(pStmt, 2 + nInsertAdjust, theAccount.getCreatedBy());      // set the creator id
            setId(pStmt, 3 + nInsertAdjust, theAccount.getOwner());    // set the owner id
            setId(pStmt, 4 + nInsertAdjust, theAccount.getOwnerGroupId());      // set the owner group id
            pStmt.setInt(5 + nInsertAdjust, theAccount.getWorkItemStatus().getStatusCodeValue().intValue());      // set the workItem status id

            pStmt.setString(6 + nInsertAdjust, theAccount.getLOB());
            pStmt.setTimestamp(7 + nInsertAdjust, theAccount.getCreationTime());

            pStmt.setString(8 + nInsertAdjust, theAccount.getEntityName());
            pStmt.setString(9 + nInsertAdjust, theAccount.getOtherName());
            pStmt.setString(10 + nInsertAdjust, theAccount.getPhoneNumber());
            pStmt.setString(11 + nInsertAdjust, theAccount.getAddress());
            pStmt.setString(12 + nInsertAdjust, theAccount.getCity());
            pStmt.setString(13 + nInsertAdjust, theAccount.getStateProvCd());
            pStmt.setString(14 + nInsertAdjust, theAccount.getPostalCode());
            pStmt.setString(15 + nInsertAdjust, theAccount.getTransactionId());
            pStmt.setString(16 + nInsertAdjust, theAccount.getLastUpdatedBy().toString());
            // The last update time is always the current time at binding, not the value held on
            // the object, so the row and the in-memory account can differ until the account is
            // read again.
            pStmt.setTimestamp(17 + nInsertAdjust, new APDate().getTimestamp());

            // The flag is stored as a short, 1 for true and 0 for false, which matches the
            // read-back rule in mapResultSetToWorkItem.
            final boolean commitFlag = theAccount.getCommitFlag();
            if (commitFlag) {
                pStmt.setShort(18 + nInsertAdjust, (short) 1);
            }
            else {
                pStmt.setShort(18 + nInsertAdjust, (short) 0);
            }

            pStmt.setString(19 + nInsertAdjust, theAccount.getAccountNumber());
            // A null account type is stored as SQL NULL. Otherwise the enum constant name is
            // stored, and mapResultSetToWorkItem later passes it to valueOf.
            pStmt.setString(20 + nInsertAdjust, theAccount.getAccountType() != null ? theAccount.getAccountType().name() : null);
            pStmt.setString(21 + nInsertAdjust, theAccount.getAccountPASId());
            pStmt.setString(22 + nInsertAdjust, theAccount.getTaxId());

            // Reserved for future expansion.
            ordinalOfNextBoundParameter = 23 + nInsertAdjust;
            // Custom columns start right after the defaults: at parameter 23 for an update and at
            // 24 for an insert.
            customBindDataToStatement (theAccount, pStmt, ordinalOfNextBoundParameter);

        }
        finally{
            workItem.setInSerializationMode(false);
        }
    }


    // Hook for subclasses that add columns through getAdditionalCustomColumnNameList. They must
    // bind those columns starting at the given ordinal, in the same order as that list. The base
    // binds nothing, which matches its empty custom column list.
    protected void customBindDataToStatement (IAccount workItem,
                                              PreparedStatement pStmt,
                                              int ordinalOfNextBoundParameter)
        throws SQLException {
        // Nothing in this class.
    }


    // Creates and stores a new account. It allocates a new id, sets the ownership and transaction
    // fields from the arguments, runs customInitializeWorkItem and transfer, inserts the row and
    // then re-reads it, so the returned object reflects the stored state. APException and
    // SQLException are logged and rethrown as WorkItemException. The database resources are closed
    // and the timer is stopped on every path.
    @Override
    public IWorkItem createWorkItem(final Connection     connection,
                                    final APDataCollection apdata,
                                    final Transaction transaction,
                                    final Id userId,
                                    final Id userGroupId,
                                    final Boolean isUpload,
                                    final Boolean commitFlag,
                                    final ISecurityProfile securityProfile,
                                    final Map<?, ?> customAttributes) throws WorkItemException {
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".createWorkItem");
        final DatabaseResourceAgent dra = new DatabaseResourceAgent(connection);
        try {
            // The new id is taken from the WorkItemId sequence through an IDCreator on the same
            // connection as the insert.
            final IDCreator idCreator = new IDCreator(connection);
            // obtain a new ID for the new account
            final Id id = new Id(idCreator.createId("WorkItemId").intValue());

            // The instance comes from the factory for this manager's type, and downcast rejects it
            // if it is not an account.
            IAccount account = downcast(WorkItemFactory.createWorkItem(appliesTo()));

            account.setWorkItemId(id);
            account.setLastUpdatedBy(userId);
            account.setUserGroupId(userGroupId);
            account.setCreatedBy(userId);
            account.setOwner(userId);
            account.setOwnerGroupId(userGroupId);
            account.setTransaction(transaction.getId());

            // Subclasses should override this method to get the value for the broad LOB column
            account.setLOB(transaction.getLobCode().getCode());
            account.setCommitFlag(commitFlag);
            account.setTransactionType("ACCOUNT");

            // customInitializeWorkItem runs before transfer. Any account type and names it loads
            // from the custom attributes are therefore already in place when
            // transferCommercailAccountData checks the type and reads the worksheet.
            customInitializeWorkItem(account, apdata, transaction, userId, userGroupId, isUpload, commitFlag, securityProfile, customAttributes);

            transfer(apdata, transaction, account, securityProfile);

            final PreparedStatement pStmt = dra.getPreparedStatement(getInsertStatement());
            // Insert mode stamps the creation time and puts the new key at parameter 1.
            bindDataToStatement(account, pStmt, true);
            pStmt.executeUpdate();

            // The read goes back through mapResultSetToWorkItem, which clears the dirty flag and
            // resolves the status object through the status manager.
            account = downcast(this.read(connection, id, securityProfile));

            // The worksheet used during creation is attached to the re-read account before the
            // account is audited and returned.
            account.setDataCollection(apdata);

            auditWorkItemCreation(dra, securityProfile, account);

            return account;
        }
        catch (APException e) {
            com.quatator.logging.ExceptionLogger.log(e, getClass(), "createWorkItem");
            throw new WorkItemException(e);
        }
        catch (SQLException e) {
            com.quatator.logging.ExceptionLogger.log(e, getClass(), "createWorkItem");
            throw new WorkItemException(e);
        }
        finally {
            dra.closeDatabaseResources(this);
            perfObject.stop();
        }

    }

    // Insert SQL is built from the table, the key and the non-key columns, then normalized for the
    // database through DATABASEAGENT. It is rebuilt on every call.
    private String getInsertStatement() {
        return DATABASEAGENT.normalizeSQLStatement(BaseDBProvider.buildInsertStatement(TABLENAME, ACCOUNT_ID, nonKeyColumnNameList));
    }

    // Deletes by account_id only, so exactly one key parameter is bound.
    @Override
    protected String getDeleteStatement() {
        return DATABASEAGENT.normalizeSQLStatement(BaseDBProvider.buildDeleteStatement(TABLENAME, new String[] { ACCOUNT_ID }));
    }

    // Uses the same column list as the insert. bindDataToStatement relies on the key coming after
    // all of these columns in this statement.
    @Override
    protected String getUpdateStatement() {
        return DATABASEAGENT.normalizeSQLStatement(BaseDBProvider.buildUpdateStatement(TABLENAME, ACCOUNT_ID, nonKeyColumnNameList));
    }

    // Selects the same columns, and mapResultSetToWorkItem then reads them by name.
    @Override
    protected String getSelectStatement() {
        return DATABASEAGENT.normalizeSQLStatement(BaseDBProvider.buildSelectStatement(TABLENAME, ACCOUNT_ID, nonKeyColumnNameList));
    }

    // When there are no custom columns, returns the static default array itself. Otherwise it
    // builds a new array with the defaults first and the custom names appended in their given
    // order. Example: one custom column "extra_col" gives 23 names with "extra_col" last, bound by
    // customBindDataToStatement at ordinal 23 for an update.
    private String[] getNonKeyColumnNameList() {

        final String[] additionalCustomColumnNameList = getAdditionalCustomColumnNameList();

        if (additionalCustomColumnNameList.length == 0) {
            return DEFAULT_NON_KEY_COLUMN_NAME_LIST;
        }
        else {
            final List<String>tempColumnNameList = new ArrayList<>(DEFAULT_NON_KEY_COLUMN_NAME_LIST.length
                                                                           + additionalCustomColumnNameList.length);

            ArrayHelper.copyToCollection(DEFAULT_NON_KEY_COLUMN_NAME_LIST, 0, tempColumnNameList);
            ArrayHelper.copyToCollection(additionalCustomColumnNameList, 0, tempColumnNameList);

            return ArrayHelper.copyToArray(tempColumnNameList, String.class);
        }
    }

    /**
     * This override of this method, in a subclass, to provide a list of additional
     * custom database columns to be combined with the default columns.
     * @return A list of zero, or more valid database column names.
     */
    protected String[] getAdditionalCustomColumnNameList() {
        // An empty array means no custom columns, so getNonKeyColumnNameList returns the defaults
        // unchanged.
        return new String[0];
    }

    // Fills the account from one result row. Every column is read by name, so the column order of
    // the select does not matter here. Serialization mode wraps the whole mapping and is reset in
    // the finally block. The status is resolved through the status manager from its stored numeric
    // id.
    @Override
    protected final void mapResultSetToWorkItem(final DatabaseResourceAgent dra,
                                                IWorkItem workItem,
                                                final ResultSet rs,
                                                final IWorkItemStatusManager workItemStatusManager) throws WorkItemException, SQLException, ParseException {
        workItem.setInSerializationMode(true);
        try
        {
            final IAccount theAccount = downcast(workItem);

            theAccount.setWorkItemId(new Id (rs.getObject(ACCOUNT_ID)));
            theAccount.setUserGroupId(new Id (rs.getObject("user_group_id")));
            theAccount.setCreatedBy(new Id (rs.getObject("creator_id")));
            theAccount.setOwner(new Id (rs.getObject("owner_id")));
            theAccount.setOwnerGroupId(new Id (rs.getObject("owner_group_id")));

            final IWorkItemStatus workItemStatus = workItemStatusManager.get(new Id (rs.getObject("status")));

            theAccount.setWorkItemStatus(workItemStatus);

            theAccount.setLOB(rs.getString(BROAD_LOB));
            theAccount.setCreationTime(rs.getTimestamp("creation_time"));

            theAccount.setEntityName(rs.getString("entity_name"));
            theAccount.setOtherName(rs.getString(OTHER_NAME));
            theAccount.setPhoneNumber(rs.getString(PHONE_NUMBER));
            theAccount.setAddress(rs.getString(ADDRESS));
            theAccount.setCity(rs.getString(CITY));
            theAccount.setStateProvCd(rs.getString(STATE_PROV_CD));
            theAccount.setPostalCode(rs.getString(POSTAL_CODE));
            theAccount.setAccountNumber(rs.getString(ACCOUNT_NUMBER));

            String acctTypeString = rs.getString(ACCOUNT_TYPE);
            // A NULL column gives a null type. Any other text must be an exact enum constant name,
            // or valueOf throws IllegalArgumentException.
            theAccount.setAccountType(acctTypeString == null ? null : AccountType.valueOf(acctTypeString));

            theAccount.setAccountPASId(rs.getString(ACCOUNT_PAS_ID));

            theAccount.setTransaction(rs.getString("transaction_id"));
            theAccount.setLastUpdatedBy(new Id (rs.getString("last_update_by")));
            theAccount.setLastUpdateTime(rs.getTimestamp("last_update_time"));
            theAccount.setTaxId(rs.getString(TAX_ID));

            // getShort returns 0 for SQL NULL, so only a stored 1 yields true; 0, NULL or any
            // other number gives false.
            final short commitShortValue = rs.getShort("commit_flag");
            if (commitShortValue == 1) {
                theAccount.setCommitFlag(true);
            }
            else {
                theAccount.setCommitFlag(false);
            }

            // The dirty flag is cleared after all the setters, so the freshly loaded account
            // counts as unchanged. The custom hook runs after this, still inside serialization
            // mode.
            theAccount.setDirtyFlag(false);

            customMapResultSetToWorkItem(theAccount, rs, workItemStatusManager);
        }
        finally{
            workItem.setInSerializationMode(false);
        }

    }


    // Hook for subclasses to read their custom columns by name after the default mapping; the base
    // reads nothing.
    protected void customMapResultSetToWorkItem(final IAccount account,
                                                final ResultSet rs,
                                                final IWorkItemStatusManager workItemStatusManager) throws WorkItemException, SQLException {

        // Do nothing, this method is here to allow expansion for custom factory createdAccounts.

    }

    // This type selects the instance the factory builds in createWorkItem and is named in the
    // downcast error message.
    @Override
    public WorkItemType appliesTo() {
        return WorkItemType.ACCOUNT_WORK_ITEM_TYPE;
    }

    /**
     * Casts the provided work item instance to the expected type.
     *
     * @param workItem the instance to cast.
     * @return the cast work item instance of the expected type.
     * @throws IllegalArgumentException if the reference type is not the expected.
     */

    protected final IAccount downcast(final IWorkItem workItem) {

        // Non-account input raises IllegalArgumentException naming both types. A null work item
        // fails the instanceof test and then throws NullPointerException when its type is read for
        // the message.
        if (workItem instanceof IAccount) {
            return (IAccount) workItem;
        }
        throw new IllegalArgumentException("Wrong work item type: "
                                                   + workItem.getWorkItemType()
                                                   + ", expecting work item type of: "
                                                   + appliesTo());

    }

    // Replaces the account's related work item set with the ids stored for it. softDelete and
    // delete call this first, so the related ids they act on come from the database rather than
    // from the object in memory.
    @Override
    protected void loadRelationships(final DatabaseResourceAgent dra, final IWorkItem workItem) throws WorkItemException {

        // Read the workItemIds.
        final IAccount theAccount = downcast(workItem);
        @SuppressWarnings("resource")
        AccountRelationshipManager accountRelationshipManager = getAccountRelationshipManager(dra);
        Set<Id> workItemIds =  accountRelationshipManager.getWorkItemsForAccount(theAccount.getWorkItemId());
        theAccount.setRelatedWorkItems(workItemIds, false);
    }

    @Override
    protected void saveRelationships(DatabaseResourceAgent dra, IWorkItem workItem) throws WorkItemException {
        final IAccount theAccount = downcast(workItem);

        // Does no database work unless the relationships are marked changed. When they are, every
        // stored link is deleted and the full current set is written back, then the flag is
        // cleared so a second save does nothing. An exception from either call leaves the flag
        // set.
        if (theAccount.hasWorkItemRelationshipsChanged()) {
            @SuppressWarnings("resource")
            AccountRelationshipManager accountRelationshipManager = getAccountRelationshipManager(dra);
            accountRelationshipManager.deleteWorkItemRelationshipsFromAccount(theAccount.getWorkItemId());
            accountRelationshipManager.addWorkItemRelationshipsToAccount(theAccount.getWorkItemId(), theAccount.getRelatedWorkItems());
            theAccount.setWorkItemRelationshipsChanged(false);
        }

    }

    // Removes every stored link for the account; the linked work items themselves are not changed
    // here.
    @Override
    protected void deleteRelationships(final DatabaseResourceAgent dra, final IWorkItem workItem) throws WorkItemException {

        final IAccount theAccount = downcast(workItem);
        @SuppressWarnings("resource")
        AccountRelationshipManager accountRelationshipManager = getAccountRelationshipManager(dra);
        accountRelationshipManager.deleteWorkItemRelationshipsFromAccount(theAccount.getWorkItemId());

    }

    // ################ Lookup Indexing ##############
    @SuppressWarnings("resource")
    @Override
    public void indexWorkItem(IWorkItem workItem, Connection connection, ISecurityProfile securityProfile) throws WorkItemException {
        // Indexes the account through the shared lookup provider. A plain cast is used, so a
        // non-account raises ClassCastException rather than the downcast message; APException is
        // logged and wrapped.
        IAccountLookupProvider lookupProvider = AccountRelationshipManager.getAccountLookupProvider();
        try {
            lookupProvider.indexAccount(connection, (IAccount) workItem);
        } catch (APException e) {
            com.quatator.logging.ExceptionLogger.log(e, this.getClass(), "indexWorkItem");
            throw new WorkItemException(e);
        }
    }

    /**
     * Performs additional initialization of the account and its worksheet before it is
     * persisted. By default, when an account type is supplied in the custom attributes,
     * the type and the account holder's name are loaded into the worksheet.
     */
    protected void customInitializeWorkItem (final IAccount account,
                                       final APDataCollection worksheetData,
                                       final Transaction transaction,
                                       final Id userId,
                                       final Id userGroupId,
                                       final Boolean isUpload,
                                       final Boolean commitFlag,
                                       final ISecurityProfile securityProfile,
                                       final Map<?, ?> customAttributes) throws APException
    {
        // If attributes are passed in then load them into the data collection.
        if (customAttributes != null) {
            // Acts only when the map holds an account type under its portal field name; otherwise
            // the account and worksheet are left as they are. The type text must be an exact
            // AccountType constant name, or valueOf throws. The type is set on the account and in
            // BroadLOBCd. Commercial types then receive the company name, and other types receive
            // the first and last names, each only if it was supplied.
            final String typeStr = (String) customAttributes.get(IAccountConstants.IndexField.ACCOUNT_TYPE.getPortalField());
            if (null != typeStr) {
                AccountType type = AccountType.valueOf(typeStr);
                account.setAccountType(type);
                worksheetData.setFieldValue("BroadLOBCd", null, type.name());
                // Commercial names go under the NameTypeCd='C' entry of the account holder party,
                // and person names go under the NameTypeCd='P' entry.
                if (type.isCommercial()) {
                    final String companyName = (String) customAttributes.get(IAccountConstants.IndexField.ACCOUNT_COMPANYNAME.getPortalField());
                    if (companyName != null) {
                        worksheetData.setFieldValue("MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo[NameTypeCd='C'].CommlName.CommercialName", null, companyName);
                    }
                }
                else {
                    final String firstName = (String) customAttributes.get(IAccountConstants.IndexField.ACCOUNT_FIRSTNAME.getPortalField());
                    final String lastName = (String) customAttributes.get(IAccountConstants.IndexField.ACCOUNT_LASTNAME.getPortalField());
                    if (firstName != null) {
                        worksheetData.setFieldValue("MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo[NameTypeCd='P'].PersonName.GivenName", null, firstName);
                    }
                    if (lastName != null) {
                        worksheetData.setFieldValue("MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo[NameTypeCd='P'].PersonName.Surname", null, lastName);
                    }
                }
                // When a preconditions store is present, its persistable state is refreshed from
                // the updated worksheet; with no store this step is skipped.
                PreConditions pc = PreConditionsStore.getPreConditions();
                if (pc != null) {
                    pc.updatePersistableState(worksheetData);
                }
            }
        }
    }

    // Merges the source account into the target and deletes the source. The worksheets are merged
    // first, then the relationships are moved and the target is re-indexed with the merged
    // worksheet. The source is then hard deleted through delete, which also removes the index
    // entries of the source and of any work items still linked to it. Only SQLException is
    // wrapped; other exceptions propagate unchanged.
    @SuppressWarnings("resource")
    @Override
    public IWorkItem mergeAccount(DatabaseResourceAgent dra, Id sourceAccountId, Id targetAccountId, ISecurityProfile securityProfile) throws APException {


        LOGGER.entering("AccountManager", "mergeAccount");
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".mergeAccount");

        try {
            // call merge
            AccountDataMergeManager accountDataMergeManager = createAccountDataMergeManager(sourceAccountId, targetAccountId);
            // First perform the worksheet/data collection UI based merge.
            APDataCollection apData = accountDataMergeManager.merge(securityProfile, dra);

            // Assume program flow consists of create new account and then merge it into exsiting account.
            AccountRelationshipManager relationMgr = new AccountRelationshipManager(dra);
            // The source's relationships are reassigned to the target before the source is read
            // and deleted further down.
            relationMgr.updateWorkItemRelationships(sourceAccountId, targetAccountId);


            Connection connection = dra.getConnection(false);
            IWorkItem toAccount = read(connection, targetAccountId, securityProfile);
            toAccount.setDataCollection(apData);

            // Index cannot be done in data base transaction.
            // Remove from source and index to the target account
            IAccountLookupProvider provider = AccountRelationshipManager.getAccountLookupProvider();
            // The update time is set just before indexing, so the index records the merge time.
            // This method does not write it to the account row.
            toAccount.setLastUpdateTime(new APDate().getTimestamp());
            provider.indexAccount(connection, downcast(toAccount));

            IWorkItem fromAccount = read(connection, sourceAccountId, securityProfile);

            delete(connection, fromAccount, securityProfile);

            // Write audit messages.
            BaseAuditEvent auditEvent = AuditManager.getAuditEventFactory()
                    .createEvent("ACCOUNT_MERGE", null, targetAccountId);
            // The event records the acting subject and, when one can be found, that subject's
            // primary user group.
            auditEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
            IUserGroups userGroups = securityProfile.getUserGroups();
            if (null != userGroups) {
                IUserGroup userGroup = userGroups.getPrimaryUserGroup(securityProfile.getSubject().getPrincipal());
                if (null != userGroup) {
                    auditEvent.setGroupId(userGroup.getId());
                    auditEvent.setGroupName(userGroup.getName());
                }
            }
            AuditManager auditManager = new AuditManager(dra);
            auditManager.persist(auditEvent);

            // The same event object is persisted twice: first with the target id it was created
            // with, then with its work item id set to the source.
            auditEvent.setWorkItemId(sourceAccountId);

            // Flush it out.
            auditManager.persist(auditEvent);

            return toAccount;

        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new APException(ex);
        } finally {
            perfObject.stop();
        }
    }


    // Moves the given work items to the target account. Existing links are removed by passing a
    // null account id with the work item ids, and new links are added to the target. The source
    // (when it is persistent), the target and each moved work item are then re-indexed, and a
    // MOVE_WORKITEM event is persisted as in mergeAccount. With an empty set, both accounts are
    // still re-indexed and audited.
    @SuppressWarnings("resource")
    @Override
    public IWorkItem moveWorkItems(DatabaseResourceAgent dra, Id sourceAccountId, Id targetAccountId, Set<Id> WorkItemIds, ISecurityProfile securityProfile) throws APException {

        LOGGER.entering("AccountManager", "moveWorkItems");
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".moveWorkItems");

        try {

            // Assume program flow consists of create new account and then merge it into exsiting account.
            AccountRelationshipManager relationMgr = new AccountRelationshipManager(dra);
            // Move all selected workitems to the new account.
            relationMgr.deleteWorkItemRelationshipsFromAccount(null, WorkItemIds);
            relationMgr.addWorkItemRelationshipsToAccount(targetAccountId, WorkItemIds);

            // Index to all lookup data.
            Connection connection = dra.getConnection(false);

            APDOMDBManager domManager = new APDOMDBManager(connection);
            IAccountLookupProvider provider = AccountRelationshipManager.getAccountLookupProvider();

            IWorkItem accountItem = null;
            APDataCollection apData = null;


            // Update source account index if account is persistent.
            if (!sourceAccountId.equals(ILOBWorkItem.NULL_ACCOUNT_ID) && !sourceAccountId.equals(new Id(0))) {
                accountItem = read(connection, sourceAccountId, securityProfile);
                apData = domManager.get(sourceAccountId.intValue());
                accountItem.setDataCollection(apData);
                accountItem.setLastUpdateTime(new APDate().getTimestamp());
                provider.indexAccount(connection, downcast(accountItem));
            }

            accountItem = read(connection, targetAccountId, securityProfile);
            apData = domManager.get(targetAccountId.intValue());
            accountItem.setDataCollection(apData);
            accountItem.setLastUpdateTime(new APDate().getTimestamp());
            provider.indexAccount(connection, downcast(accountItem));

            // Index moved work items.

            IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
            // Each moved item is read and indexed through the regular LOB work item manager, so
            // the ids must belong to that type.
            for (Id id : WorkItemIds) {
                IWorkItem workItem = workItemManager.read(connection, id, securityProfile);
                workItem.setLastUpdateTime(new APDate().getTimestamp());
                workItemManager.indexWorkItem(workItem, connection, securityProfile);
            }


            BaseAuditEvent auditEvent = AuditManager.getAuditEventFactory()
                    .createEvent("MOVE_WORKITEM", null, targetAccountId);
            AuditManager auditManager = new AuditManager(dra);
            auditEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
            IUserGroups userGroups = securityProfile.getUserGroups();
            if (null != userGroups) {
                IUserGroup userGroup = userGroups.getPrimaryUserGroup(securityProfile.getSubject().getPrincipal());
                if (null != userGroup) {
                    auditEvent.setGroupId(userGroup.getId());
                    auditEvent.setGroupName(userGroup.getName());
                }
            }
            auditManager.persist(auditEvent);

            // As in mergeAccount, the event is persisted once against the target and once against
            // the source.
            auditEvent.setWorkItemId(sourceAccountId);

            // Flush it out.
            auditManager.persist(auditEvent);


            // accountItem holds the target account at this point, because the target read above
            // replaced the source.
            return accountItem;

        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new APException(ex);
        } finally {
            perfObject.stop();
        }
    }

    // ###################### IOperator methods, inherited from BasicWorkItemManager ###########################

    @Override
    public String getSoftDeleteStatement() {
        // Update statement over the status column alone, keyed by account_id. As bound in
        // softDeleteRelationships for the work item version, the status code comes first and the
        // key second.
        return DATABASEAGENT.normalizeSQLStatement(BaseDBProvider.buildUpdateStatement(
                TABLENAME, ACCOUNT_ID, STATUS_COLUMN));
    }

    @Override
    public IWorkItemStatus getSoftDeleteStatus() {
        // The soft-delete status is the one registered under the name INACTIVE in the status
        // manager.
        return getWorkItemStatusManager().get("INACTIVE");
    }

    /**
     * Soft delete all of the related workitems
     * @param dra
     * @param account
     * @param securityProfile
     * @throws WorkItemException
     */
    protected void softDeleteRelationships (final DatabaseResourceAgent dra,
                                            final IWorkItem account,
                                            final ISecurityProfile securityProfile) throws WorkItemException {
        // Marks each related work item with the regular LOB manager's soft-delete status, using
        // that manager's own soft-delete statement. It relies on the related ids already being
        // loaded on the account, which softDelete does first. An empty set does nothing, and an
        // SQLException is wrapped as WorkItemException.
        try {
            final Set<Id> relatedWorkItems = downcast(account).getRelatedWorkItems();
            if (!relatedWorkItems.isEmpty()) {
                final IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
                final IWorkItemStatus workItemSoftDeleteStatus  = workItemManager.getSoftDeleteStatus();
                for (Id workItemId : relatedWorkItems) {
                    PreparedStatement pStmt = dra.getPreparedStatement(workItemManager.getSoftDeleteStatement());
                    pStmt.setInt(1, workItemSoftDeleteStatus.getStatusCodeValue().intValue());
                    pStmt.setInt(2, workItemId.intValue());
                    pStmt.executeUpdate();
                }
            }
        } catch (SQLException sqlException) {
            throw new WorkItemException (sqlException);
        }
    }

    /**
     * Logically deletes the account and all related work items, and removes them
     * from the search index.
     *
     * @param connection       - database connection
     * @param workItem         - account work item object
     * @param securityProfile  - security profile for current user
     *
     * @throws WorkItemException  If there is an error when soft deleting object.
     */
    @Override
    public void softDelete(final Connection           connection,
                           final IWorkItem workItem,
                           final ISecurityProfile     securityProfile)
    throws WorkItemException {

        // Loads the relationships and captures the related ids before anything changes. It then
        // soft deletes the related work items, then the account row through the base class, and
        // only after the database work removes the account and those work items from the search
        // index. A failing step skips the later ones; APException is logged and wrapped, and the
        // agent's resources are closed in the finally block.
        final DatabaseResourceAgent drAgent = new DatabaseResourceAgent(connection);

        try {
            loadRelationships(drAgent, workItem);
            // The ids captured here feed the index removal at the end.
            Set<Id>  workitemIds = ((Account)workItem).getRelatedWorkItems();

            // Delete the related work items.
            softDeleteRelationships(drAgent, workItem, securityProfile);

            super.softDelete(connection, workItem, securityProfile);

            // Now remove and index from search.
            IAccountLookupProvider provider = AccountRelationshipManager.getAccountLookupProvider();
            // The account is removed from the index by its id in string form.
            provider.deleteAccountIndex(connection, workItem.getWorkItemId().toString());

            // Now remove work items from search index.
            if (workitemIds != null) {
                List<String>ids = new ArrayList<>();
                for (Id id : workitemIds) {
                    ids.add(id.toString());
                }
                provider.deleteWorkItemIndex(connection, ids);
            }

        }
        catch (APException e) {
            com.quatator.logging.ExceptionLogger.log(e, getClass(), "softDelete");
            throw new WorkItemException(e);
        }
        finally{
            drAgent.closeDatabaseResources(this);
        }

    }

    /**
     * Create an account merge manager
     *
     * @param sourceAccountId the source account id
     * @param targetAccountId the target account id
     * @return a new instance of {@link AccountDataMergeManager}
     */
    protected AccountDataMergeManager createAccountDataMergeManager(final Id sourceAccountId,
                                                                     final Id targetAccountId) {
        // Factory for the merge manager used by mergeAccount; a subclass can return a specialised
        // merge manager for the same pair of ids.
        return new AccountDataMergeManager(sourceAccountId, targetAccountId);
    }

    /**
     * Hard deletes the work item: removes the account and its related work items
     * from the search index and then delegates to its parent to do the database work.
     *
     * @param connection the connection to persist the object on
     * @param workItem the work item object
     * @throws WorkItemException if the data cannot be delete from the database
     */
    @SuppressWarnings("resource")
    @Override
    public void delete(Connection connection, IWorkItem workItem, ISecurityProfile securityProfile) throws WorkItemException {

        // Works in the opposite order to softDelete. The index entries for the account and its
        // freshly loaded related work items are removed first, then the base class deletes the
        // rows. The timer is stopped and the resources are closed in the finally block.
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".delete");

        final DatabaseResourceAgent drAgent = new DatabaseResourceAgent(connection);

        try {
            // Get search index provider and remove value from index.
            loadRelationships(drAgent, workItem);
            IAccountLookupProvider provider = AccountRelationshipManager.getAccountLookupProvider();
            provider.deleteAccountIndex(connection, workItem.getWorkItemId().toString());

            Set<Id> workitemIds = ((Account)workItem).getRelatedWorkItems();
            // Remove work items from index.
            if (workitemIds != null) {
                List<String>ids = new ArrayList<>();
                for (Id id : workitemIds) {
                    ids.add(id.toString());
                }
                provider.deleteWorkItemIndex(connection, ids);
            }

            super.delete(connection, workItem, securityProfile);

        } catch (APException e) {
            com.quatator.logging.ExceptionLogger.log(e, getClass(), "delete");
            throw new WorkItemException(e);
        } finally {
            perfObject.stop();
            drAgent.closeDatabaseResources(this);
        }
    }

    /* (non-Javadoc)
     * @see com.quatator.account.model.IAccountManager#canMergeAccountWithOtherType()
     */
    @Override
    public boolean canMergeAccountWithOtherType() {
        // Always true here, so callers of this manager may merge an account with one of a
        // different type; a subclass can override this to refuse.
        return true;
    }

    // For each MiscParty entry, sets the attribute saved to "true" when that entry has a
    // MiscPartyInfo child and to "false" otherwise. The one-element index array is reused, with
    // its only slot set to the current position before each call. Example: three parties where
    // only the second lacks MiscPartyInfo give true, false, true. A count of zero leaves the
    // worksheet unchanged.
    public void updateAccountContactMetaDataSetting(APDataCollection apData) throws APException {
        int count = apData.getCount("MiscParty");
        if (count > 0) {
            int [] idArray = new int[1];
            for (int i = 0; i < count; i++) {
                idArray[0] = i;
                if (apData.exists("MiscParty[" + i + "].MiscPartyInfo")) {
                    apData.setAttributeText("MiscParty",  idArray, "saved", "true");
                } else {
                    apData.setAttributeText("MiscParty",  idArray, "saved", "false");
                }
            }
        }

    }
}
