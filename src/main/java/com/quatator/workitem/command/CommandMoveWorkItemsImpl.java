/*
 * Moves or links one work item to an account and reports the outcome as JSON in the
 * ResultJSONString request attribute. execute delegates to moveWorkItems and replaces any failure
 * with a MOVE_WORKITEM_ISSUE response. moveWorkItems reads TARGET_ACCOUNT, SRC_ACCOUNT and
 * MOVE_TYPE from the request. When no usable target is given, it first calls createAccount.
 * createAccount builds a new account from the work item's data, saves it with its data collection,
 * preconditions and menu state, and indexes it for lookup. Account creation and the move share one
 * DatabaseResourceAgent, which is committed once after the move.
 */
package com.quatator.workitem.command;

import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.impl.Account;
import com.quatator.account.impl.AccountManager;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.account.model.IAccountManager;
import com.quatator.account.upload.AccountUploadDataManager;
import com.quatator.agencyconnect.ImportDataBundle;
import com.quatator.data.DataManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.transform.TransformerResourceProvider;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.logging.ExceptionLogger;
import com.quatator.menu.IMenuConstants;
import com.quatator.menu.MenuController;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.rest.Status;
import com.quatator.rest.forwardwriter.ForwardWriterFactory;
import com.quatator.rest.forwardwriter.IForwardWriter;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.upload.UploadDataManager;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.URLBuilder;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemCreator;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

/**
 * Provides linking capability to allow moving work items from one account to another account. If the move-to account
 * does not exist, it will create an account from existing work item and move the linking work item under new account.
 */
public class CommandMoveWorkItemsImpl extends BaseCommandImpl
{

    @Override
    public Command execute(final Command command) throws APException
    {
        this.initialize(command);
        command.setNextPage("/worklist/worklistResponse.jsp");

        try
        {
            this.moveWorkItems();
        }
        catch (final Exception e)
        {
            // Every exception, checked or not, produces the same localized account.actions.error
            // message with MOVE_WORKITEM_ISSUE status; the cause appears only in the log.
            ExceptionLogger.log(e, this.getClass(), "execute");
            final IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.ACCOUNT_MANAGEMENT_BUNDLE);
            final String message = rb.getString("account.actions.error");
            final StandardResponseEntity standardResponse = StandardResponseEntity.create(Status.MOVE_WORKITEM_ISSUE, null, message);
            final String jsonString = standardResponse.generate(MediaType.APPLICATION_JSON_TYPE);
            this.request.setAttribute("ResultJSONString", jsonString);
        }
        return command;
    }

    /**
     * Link the work-items to another account
     * 
     * @throws SQLException on a database error
     * @throws APException if the move fails
     */

    protected void moveWorkItems() throws SQLException, APException
    {
        // One agent spans account creation, the move and the follow-up read of the work item, and
        // the finally block closes it.
        final DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);
        final IAccountManager accountManager = (IAccountManager) WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);

        // Holds only the current work item's id, added below.
        final Set<Id> workItemIds = new HashSet<>();

        try
        {
            Id targetId = null;
            /* Check a target account has been selected */
            if (this.request.getParameter("TARGET_ACCOUNT") != null)
            {
                // TARGET_ACCOUNT is optional, but when present it must be an integer; otherwise
                // parseInt throws and execute reports the failure.
                targetId = new Id(Integer.parseInt(this.request.getParameter("TARGET_ACCOUNT")));
            }

            final String srcId = this.request.getParameter("SRC_ACCOUNT");
            // SRC_ACCOUNT is optional and is passed to the move as null when absent.
            Id sourceAccountId = null;
            if (null != srcId)
            {
                sourceAccountId = new Id(Integer.parseInt(srcId));
            }

            workItemIds.add(new Id(this.getWorkItemId()));

            final ISecurityProfile securityProfile = SecurityProfileManager.get().acquire(this.request.getSession());

            IAccount account = null;
            /*
             * First, we need to determine if a target account has been provided.
             */
            if (targetId == null || targetId.intValue() == -1)
            {
                /*
                 * If not, we'll need to create the account
                 */
                account = this.createAccount(dbResourceAgent, securityProfile);
                // The new account's work item id becomes the move target, replacing a missing or
                // -1 TARGET_ACCOUNT.
                targetId = account.getWorkItemId();
            }

            // The manager returns the target account, whose name and number are used to build the
            // message.
            account = (IAccount) accountManager.moveWorkItems(dbResourceAgent, sourceAccountId, targetId, workItemIds, securityProfile);

            // The commit comes before the message and the follow-up read. A failure after this
            // point still reaches execute's failure response, although the move is already
            // committed.
            dbResourceAgent.commit(this);

            // Display name is the entity name plus a space and the other name when that is
            // present: Acme and Trading give "Acme Trading", while a null entity name with other
            // name Trading gives " Trading".
            String accountName = account.getEntityName();

            if (null == accountName)
            {
                accountName = "";
            }

            if (account.getOtherName() != null)
            {
                accountName = accountName + " " + account.getOtherName();
            }

            /*
             * Queue up our success message
             */
            String message = ResourceBundleStringUtils.makeSubstitutions(ILocaleConstants.ACCOUNT_MANAGEMENT_BUNDLE,
                    "account.actions.link.workitem.success", true, new Object[] { accountName, account.getAccountNumber() });

            // MOVE_TYPE MOVE, in any case, switches to the move wording; any other value, or none,
            // keeps the link wording.
            if ("MOVE".equalsIgnoreCase(this.request.getParameter("MOVE_TYPE")))
            {
                message = ResourceBundleStringUtils.makeSubstitutions(ILocaleConstants.ACCOUNT_MANAGEMENT_BUNDLE,
                        "account.actions.move.workitem.success", true, new Object[] { accountName, account.getAccountNumber() });
            }

            final IWorkItemManager workItemManager = WorkItemFactory
                    .createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
            // The moved work item is read through the regular LOB manager; its transaction id is
            // used only in the LINK response.
            final IWorkItem workItem = workItemManager.read(dbResourceAgent.getConnection(true), new Id(this.getWorkItemId()), securityProfile);

            // LINK replies with the account number, a front-servlet URL that opens the account in
            // Display mode, and the message. MOVE_TRANSACTIONNAME and MOVE_WORKITEMID are passed
            // as URL parameters.
            if ("LINK".equalsIgnoreCase(this.request.getParameter("MOVE_TYPE")))
            {

                final Map<String, String> params = new HashMap<>();
                // Pass the policy transactionid to the workitem action
                params.put("MOVE_TRANSACTIONNAME", workItem.getTransactionId());
                params.put("MOVE_WORKITEMID", this.getWorkItemId().toString());

                final String accountUrl = URLBuilder.buildFrontServletURL(account.getWorkItemId().intValue(), null,
                        Boolean.FALSE.toString(), account.getTransactionId(), "Display", false, params);

                try
                {
                    // Builds {response:{status, message, results:{account_number, url, message}}};
                    // the two end calls close results and then response.
                    final IForwardWriter fw = ForwardWriterFactory.get().create(MediaType.APPLICATION_JSON_TYPE, new StringWriter());
                    fw.writeStartEntity("response");
                    fw.writeNumberField("status", com.quatator.rest.Status.SUCCESS.getStatusValue());
                    fw.writeStringField("message", com.quatator.rest.Status.SUCCESS.name());
                    fw.writeStartEntity("results");
                    fw.writeStringField("account_number", account.getAccountNumber());
                    fw.writeStringField("url", accountUrl);
                    fw.writeStringField("message", message);
                    fw.writeEndObject();
                    fw.writeEndObject();
                    fw.close();
                    this.request.setAttribute("ResultJSONString", fw.getWriter().toString());
                }
                catch (final Exception ioException)
                {
                    ExceptionLogger.log(ioException, this.getClass(), "render");
                    // WebApplicationException is unchecked, so execute's catch replaces it with
                    // the failure response.
                    throw new WebApplicationException(ioException);
                }

            }
            else
            {
                /* Create and entity and call the ForwardWriter to generate it */
                final StandardResponseEntity standardResponse = StandardResponseEntity.create(Status.SUCCESS, account.getWorkItemId()
                        .asString(), message);

                // All other MOVE_TYPE values reply with a standard entity carrying the account's
                // work item id as a string and the message.
                final String jsonString = standardResponse.generate(MediaType.APPLICATION_JSON_TYPE);
                this.request.setAttribute("ResultJSONString", jsonString);
            }
        }
        finally
        {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }

    /**
     * Create an account and a primary workitem from a workitem and return the account
     * 
     * @param dbResourceAgent the database resource agent
     * @param securityProfile the security profile
     * @return the new account
     * @throws APException if the account cannot be created
     */
    @SuppressWarnings("unchecked")
    protected IAccount createAccount(final DatabaseResourceAgent dbResourceAgent, final ISecurityProfile securityProfile) throws APException
    {
        try
        {
            // Every write in this method goes through this one connection. No commit is issued
            // here; moveWorkItems commits the agent after the move.
            final Connection unitOfWorkConnection = dbResourceAgent.getConnection(false);

            /*
             * Retrieve the APDataCollection from the current work item
             */
            final APDOMDBManager domManager = new APDOMDBManager(unitOfWorkConnection);
            // Loads the data collection stored for the current work item, by its integer id.
            final APDataCollection workItemApData = domManager.get(this.getWorkItemId().intValue());

            final APDataCollection accountData = APDOMFactory.createDataCollection("Account");
            /*
             * Get an appropriate transaction
             */
            final Transaction transactionForNewAccount = TransactionDefinitionManager.getTransaction("account");

            /*
             * Perform upfill on the Account
             */
            final TransformerResourceProvider resourceProvider = (TransformerResourceProvider) ResourceProvider
                    .getResourceProvider(ResourceType.TRANSFORMER);
            // The upfill transformer is looked up by the line of business of the account
            // transaction. When there is none, accountData stays the newly created, empty Account
            // collection and the work item data is not copied into it.
            final IAPDataCollectionTransformer transformer = resourceProvider.getByLOB(transactionForNewAccount.getLobCode(),
                    TargetFormat.ACORDWorkItemUpFill);
            if (transformer != null)
            {
                try
                {
                    // The work item's document is set on the account collection first, so the
                    // transform runs on a collection that holds the work item's data.
                    accountData.setDocument(workItemApData.getDocument());
                    transformer.transform(accountData, TargetFormat.ACORDWorkItemUpFill, null);
                }
                catch (final APDataCollectionTransformationException e)
                {
                    // Transformation errors are wrapped in APException like the SQL errors below.
                    throw new APException(e);
                }
            }

            /*
             * create the control data object
             */
            final ControlData controlData = new ControlData();
            // These entries describe an upload into the account transaction; the DataManager is
            // built from this control data, with its other arguments null.
            controlData.put("METHOD", "UPLOAD");
            controlData.put("DEFAULT_DATA_COLLECTION", accountData.getName());
            controlData.put("TRANSACTION_NAME", transactionForNewAccount.getId());
            controlData.setTransaction(transactionForNewAccount);

            final DataManager dataManager = new DataManager(null, controlData, null, null);

            /*
             * create the import data bundle for upload processing
             */
            final ImportDataBundle dataBundle = new ImportDataBundle();
            dataBundle.setApData(accountData);
            final UploadDataManager uploadDataManger = new AccountUploadDataManager(dataManager, accountData, dataBundle);
            // The upload step runs before the create info is built, and the create info takes the
            // data collection from the DataManager.
            uploadDataManger.updateInputDataCollectionInPlace(transactionForNewAccount, true);
            final WorkItemCreateInfo workItemCreateInfo = new WorkItemCreateInfo(securityProfile, transactionForNewAccount);
            // Clear the original document of the data manager's data collection.
            dataManager.getAPDataCollection().setOriginalDocument(null);

            // Upload is off and the commit flag is on for creation; the data collection and the
            // preconditions are both taken from the DataManager.
            workItemCreateInfo.setDataCollection(dataManager.getAPDataCollection());
            workItemCreateInfo.setUpload(false);
            workItemCreateInfo.setPreConditions(dataManager.getPreConditions());
            workItemCreateInfo.setCommitFlag(true);

            final IWorkItemCreator workItemCreator = WorkItemFactory.createWorkItemCreator(workItemCreateInfo);
            // The created work item is cast to Account, so the creator for the account transaction
            // must return that class.
            final Account account = (Account) workItemCreator.createWorkItem(dbResourceAgent);

            /*
             * Persist the account
             */
            final IWorkItemManager wim = WorkItemFactory.createWorkItemManager(transactionForNewAccount.getWorkItemType());

            // Saved through the manager for the account transaction's work item type, on the
            // shared connection.
            wim.persist(unitOfWorkConnection, account, securityProfile);

            // Contact metadata settings are updated only when the manager is the concrete
            // AccountManager.
            if (wim instanceof AccountManager)
            {
                final APDataCollection apData = dataManager.getAPDataCollection();
                ((AccountManager) wim).updateAccountContactMetaDataSetting(apData);
            }

            // need to persist the AccountData
            final APDOMDBManager dbManager = new APDOMDBManager(unitOfWorkConnection);
            // The data collection is saved under the current user's login id.
            dbManager.persist(dataManager.getAPDataCollection(), securityProfile.getSubject().getLoginId());

            // save the preconditions as part of uploading data
            PreConditionsStore.persist(dataManager.getPreConditions(), unitOfWorkConnection);
            /*
             * Create the menu
             */
            controlData.setWorkItem(account);
            // WORKITEMID can be set only now, because the account id exists only after creation;
            // MenuController is built from this control data.
            controlData.put("WORKITEMID", account.getWorkItemId().intValue());
            final MenuController menuController = MenuController.getMenuController(controlData, dbResourceAgent);
            final List<String> pages = transactionForNewAccount.getAllPageIds();
            // Every page of the account transaction is marked visited before store() saves the
            // menu state.
            for (final String pageId : pages)
            {
                menuController.setPageStatus(pageId, IMenuConstants.PAGE_VISISTED, "visited");
            }
            menuController.store();

            /*
             * Index the account against all contacts
             */
            final IAccountLookupProvider accountLookupProvider = AccountRelationshipManager.getAccountLookupProvider();
            // Indexes the new account for lookup on the same connection, so the index entry is
            // part of the same uncommitted work.
            accountLookupProvider.indexAccount(unitOfWorkConnection, account);

            return account;
        }
        catch (final SQLException ex)
        {
            // Any SQLException from the steps above is wrapped in APException, which execute turns
            // into the failure response.
            throw new APException(ex);
        }
    }

}
