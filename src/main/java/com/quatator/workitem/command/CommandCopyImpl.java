package com.quatator.workitem.command;

import com.quatator.account.model.IAccount;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.APSession;
import com.quatator.webshared.InvalidSessionException;
import com.quatator.webshared.URLBuilder;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemCreator;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * The core implementation for the copy of work item.
 * 
 * 
 */
public class CommandCopyImpl extends BaseCommandImpl {

    /**
     * Request parameter naming the target transaction.
     */
    private static final String TARGET_TRANSACTION = "targetTransaction";

    /**
     * Request parameter naming the source work item type.
     */
    private static final String SOURCE_WORKITEM_TYPE = "sourceWorkItemType";

    /**
     * The internal dbResourceAgent for database resources
     */
    protected final DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(
	    this);

    /**
     * The internal workItemManager field for the associated work item.
     */
    protected IWorkItemManager workItemManager;

    /**
     * The curretn security profile.
     */
    protected ISecurityProfile securityProfile;

    /**
     * Source work item type
     */
    private WorkItemType sourceType;

    /**
     * The manager and the security profile are fields that copy and readWorkItem rely on, so both
     * must be set before doCopy runs. The next page is set before the copy, so it is already in
     * place if the copy throws.
     */
    @Override
    public Command execute(final Command command) throws APException {
	initialize(command);
	workItemManager = WorkItemFactory
		.createWorkItemManager(getSourceWorkItemType());

	command.setNextPage("/worklist/worklistResponse.jsp");
	securityProfile = SecurityProfileManager.get().acquire(
		request.getSession());

	doCopy();
	return command;
    }

    /**
     * @throws WorkItemException
     */
    protected void doCopy() throws WorkItemException {

	// The response is stored as the ResultJSONString request attribute, for example
	// {"response":[{"newWorkItemId":"42","openMode":"editMode","url":"..."}]}. newWorkItemId is
	// written as a string.
	try {

	    final Id workItemId = new Id(wiId);

	    final IWorkItem newWorkItem = this.copy(workItemId,
		    securityProfile);

	    final Map<String, String> extraParameters = new HashMap<String, String>();
	    
	    // The extra launch parameter is added only for account sources.
	    if (WorkItemType.ACCOUNT_WORK_ITEM_TYPE.equals(this.getSourceType())) {
		extraParameters.put(" dfval", "false");
	    }
	    
	    // based on the work item launch the next wizard config
	    final String newWorkItemLaunchUrl = URLBuilder
		    .buildFrontServletURL(newWorkItem.getWorkItemId()
			    .intValue(), null, Boolean.FALSE.toString(),
			    newWorkItem.getTransactionId(), "Display", false, extraParameters);

	    final JSONStringer json = new JSONStringer();
	    json.object();

	    json.key("response");
	    json.array();

	    json.object();

	    json.key("newWorkItemId").value(newWorkItem.getWorkItemId().intValue() + "");
	    json.key("openMode").value("editMode");
	    json.key("url").value(newWorkItemLaunchUrl);

	    json.endObject();

	    json.endArray();

	    json.endObject();

	    final String jsonString = json.toString().trim();

	    request.setAttribute("ResultJSONString", jsonString);
	} catch (JSONException jsonexp) {
	    // Only JSON building failures reach this handler. Failures inside copy are already wrapped
	    // there and propagate directly.
	    dbResourceAgent.rollback(this);
	    ExceptionLogger.log(jsonexp, this.getClass(), "doCopy");
	    throw new WorkItemException(jsonexp);
	}
    }

    /**
     * @param connection
     * @param sourceWorkItem
     * @throws WorkItemException
     */
    protected void preCopy(final Connection connection,
	    final IWorkItem sourceWorkItem) throws WorkItemException {

    }

    /**
     * Perform any actions required prior to the committing of the new work
     * item.
     * 
     * @param connection
     *            The connection to the underlying store.
     * @param sourceWorkItem
     *            The source work item to copy.
     * @param targetWorkItem
     *            The target work item which was created as a copy of the source
     * @throws WorkItemException
     */
    protected void preCommit(final Connection connection,
	    final IWorkItem sourceWorkItem, final IWorkItem targetWorkItem)
	    throws WorkItemException {

    }

    /**
     * Perform any actions required after the committing of the new work item.
     * 
     * @param sourceWorkItem
     *            The source work item to copy.
     * @param targetWorkItem
     *            The target work item which was created as a copy of the source
     * @throws WorkItemException
     */
    protected void postCommit(final IWorkItem sourceWorkItem,
	    final IWorkItem targetWorkItem) throws WorkItemException {

    }

    /**
     * This method returns the target transaction in which work item need to be
     * converted to
     * 
     * @return targetTransaction Name of the transaction
     */
    protected String getTargetTransaction() {
	// Returns null when the parameter is absent.
	return request.getParameter(TARGET_TRANSACTION);
    }

    /**
     * @return sourceWorkItemType
     */
    protected WorkItemType getSourceWorkItemType() {
	final String sourceWorkItemType = request.getParameter(SOURCE_WORKITEM_TYPE);
	WorkItemType workItemType = null;
	// An empty parameter falls back to the command's own work item type. Otherwise the parameter
	// must be an integer code, and a non-numeric value throws NumberFormatException.
	if (StringUtilities.isEmpty(sourceWorkItemType)) {
	    workItemType = this.workItemType;
	} else {
	    workItemType = WorkItemType.acquire(Integer.parseInt(sourceWorkItemType));
	}
	return workItemType;
    }

    /**
     * Copies the given work item into a new work item of the target
     * transaction and commits it.
     * 
     * @param workItemId
     *            The id of the source work item.
     * @param securityProfile
     *            The security profile with which to execute the operation under
     * @return the newly created work item
     * @throws WorkItemException
     */
    public IWorkItem copy(final Id workItemId,
	    final ISecurityProfile securityProfile) throws WorkItemException {
	// Order of steps: read the source, resolve the target transaction, configure the create info,
	// run preCopy, create the item, run preCommit, optionally persist percent complete, commit,
	// run postCommit, then store the upload info. preCopy and preCommit get the open connection,
	// so their writes share this transaction. postCommit runs only after the commit.
	try {
	    // readWorkItem reads the wiId and securityProfile fields rather than parameters, so both
	    // are assigned here. The workItemManager field must already be set, which execute does.
	    this.securityProfile = securityProfile;
	    wiId = workItemId.intValue();
	    final Connection connection = dbResourceAgent.getConnection(true);
	    final IWorkItem sourceWorkItem = readWorkItem(connection);

	    
	    // extract data from request
	    String targetTransaction = getTargetTransaction();
	    
	    // With no target transaction in the request, the copy stays in the source item's own
	    // transaction.
	    if ( StringUtilities.isEmpty(targetTransaction) ) {
	       targetTransaction = sourceWorkItem.getTransactionId();

	    }
	    final Transaction transaction = TransactionDefinitionManager
		    .getTransaction(targetTransaction);
	    final WorkItemCreateInfo workItemCreateInfo = new WorkItemCreateInfo(
		    securityProfile,
		    transaction);

	    workItemCreateInfo
		    .setSourceWorkItem(sourceWorkItem);
	    // set the commit flag for non-account work items.

	    if (!WorkItemType.ACCOUNT_WORK_ITEM_TYPE.equals( sourceWorkItem.getWorkItemType() ) ) {
		// Only non-account sources set the commit flag on the create info.
		workItemCreateInfo.setCommitFlag(true);
	    }
	    
	    // Recorded so that doCopy can choose the launch URL parameters from the type of the work
	    // item that was actually read.
	    setSourceType( sourceWorkItem.getWorkItemType() );

	    // The create info takes "remove" flags, so each answer is inverted. Both flags default to
	    // removing, because each property lookup defaults to false.
	    final boolean copyFileAttachment = shouldCopyFileAttachment(
		    sourceWorkItem, transaction, securityProfile);
	    // based on the write file attachment call remove file attchemnts.
	    workItemCreateInfo
		    .setRemoveFileAttachmentAggregates(!copyFileAttachment);
	    final boolean copyEncryptedData = shouldCopyEncyrptedData(sourceWorkItem, transaction, securityProfile);
	    workItemCreateInfo
		    .setRemoveEncryptedData(!copyEncryptedData);	    

	    // give a chance to the manager to do any cleanup tasks
	    preCopy(connection, sourceWorkItem);

	    // IWorkItemCreator
	    final IWorkItemCreator creator = WorkItemFactory
		    .createWorkItemCreator(workItemCreateInfo);
	    // IWorkItem
	    final IWorkItem targetWorkItem = creator
		    .createWorkItem(dbResourceAgent);

	    // give a chance to the manager to do any cleanup tasks
	    preCommit(connection, sourceWorkItem, targetWorkItem);
	    // based on the property set the percent complete.
	    final boolean showProgressBar = AppProperties.getAppProperties()
		    .getBooleanProperty(
			    "show_progress_bar");
	    // Percent complete is carried over only when show_progress_bar is on and both items are
	    // regular LOB work items. That type check is what makes the ILOBWorkItem casts valid.
	    if (showProgressBar
		    && targetWorkItem.getWorkItemType().equals(
			    WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE)
		    && sourceWorkItem.getWorkItemType().equals(
			    WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE)) {
		((ILOBWorkItem) targetWorkItem)
			.setPercentComplete(((ILOBWorkItem) sourceWorkItem)
				.getPercentComplete());
		((ILOBWorkItem) targetWorkItem).setDirtyFlag(true);

		// This manager is built for the regular LOB type, unlike the field, which was built for
		// the source type. It persists on the same connection before the commit.
		final IWorkItemManager workItemManager = WorkItemFactory
			.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
		workItemManager.persist(connection, targetWorkItem,
			securityProfile);
	    }
	    dbResourceAgent.commit(this);

	    // give a chance to the manager to do any cleanup tasks
	    postCommit(sourceWorkItem, targetWorkItem);

	    saveUploadWorkItemInfo(sourceWorkItem, targetWorkItem);

	    return targetWorkItem;

	} catch (APException apexp) {
	    // Failures are rolled back, logged and rethrown as WorkItemException.
	    dbResourceAgent.rollback(this);
	    ExceptionLogger.log(apexp, this.getClass(), "doCopy");
	    throw new WorkItemException(apexp);
	} catch (SQLException sqlexp) {
	    dbResourceAgent.rollback(this);
	    ExceptionLogger.log(sqlexp, this.getClass(), "doCopy");
	    throw new WorkItemException(sqlexp);
	} finally {
	    // Runs on every path, including success.
	    dbResourceAgent.closeDatabaseResources(this);
	}
    }

    /**
     * Determine if the file attachments should be copies.
     * 
     * @param sourceWorkItem
     * @param tagretTransaction
     * @param securityProfile
     * @return
     */
    protected boolean shouldCopyFileAttachment(
	    final IWorkItem sourceWorkItem,
	    final Transaction tagretTransaction,
	    final ISecurityProfile securityProfile) {
	// For now only deal with LOBs.
	if (WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE.equals(sourceWorkItem.getWorkItemType())
		&& WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE.equals(tagretTransaction.getWorkItemType())) {
	    // Attachments are copied only for a regular LOB source into a regular LOB target
	    // transaction whose copy_file_attachments property is true.
	    return tagretTransaction.getTranLOBAppBooleanBasedPropertyValue(
		    "copy_file_attachments", false);
	}
	return false;
    }
    
    
    /**
     * Determine if the encrypted data should be copied.
     * 
     * @param sourceWorkItem
     * @param tagretTransaction
     * @param securityProfile
     * @return
     */
    protected boolean shouldCopyEncyrptedData(
	    final IWorkItem sourceWorkItem,
	    final Transaction tagretTransaction,
	    final ISecurityProfile securityProfile) {
	// Depends only on the target transaction's copy_encrypted_data property, whatever the source
	// type.
	return tagretTransaction.getTranLOBAppBooleanBasedPropertyValue(
		"copy_encrypted_data", false);
    }

    /**
     * This applies only to a LOB source with its upload flag set that was copied into an account.
     * The URL of the source's first page is stored in the session under AccountUpload. A missing
     * session raises WorkItemException, and this happens after the commit.
     */
    private void saveUploadWorkItemInfo(IWorkItem sourceWorkItem,
	    IWorkItem targetWorkItem) throws WorkItemException {
	// check whether the source is from DoUpload. if then set the url & id
	// to a session variable.
	if (sourceWorkItem instanceof ILOBWorkItem
		&& targetWorkItem instanceof IAccount) {
	    ILOBWorkItem lobWorkItem = ((ILOBWorkItem) sourceWorkItem);
	    if (lobWorkItem.getUploadFlag()){
		String transactionName = sourceWorkItem.getTransactionId();
		Transaction transaction = TransactionDefinitionManager
			.getTransaction(transactionName);
		Map<String, Object> extraParameters = new HashMap<String, Object>();
		extraParameters.put("TRANSACTIONSTARTPOINT", Boolean.TRUE);
		extraParameters.put("FIRST_TIME", Boolean.TRUE);
		String nextPage = URLBuilder.buildFrontServletURL(
			sourceWorkItem.getWorkItemId().intValue(),
			transaction.getFirstPageName(), null,
			transaction.getId(), "Display", true, extraParameters);
		try {
		    APSession.getExistingSession(request).setAttribute("AccountUpload",nextPage);
		} catch (InvalidSessionException e) {
		    ExceptionLogger.log(e, this.getClass(),
			    "saveUploadWorkItemInfo");
		    throw new WorkItemException(e);
		}
	    }
	}
    }

    /**
     * Reads the work item from the db based on the security profile.
     * 
     * @param connection
     * @return
     * @throws APException
     */
    protected IWorkItem readWorkItem(final Connection connection)
	    throws APException, SQLException {
	return workItemManager.read(connection, new Id(wiId), securityProfile);
    }

    public WorkItemType getSourceType() {
	return sourceType;
    }

    public void setSourceType(WorkItemType sourceType) {
	this.sourceType = sourceType;
    }

}
