package com.quatator.workitem.impl;

import com.quatator.agencyconnect.AgencyManagementSystemId;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.menu.MenuController;
import com.quatator.preconditions.PreConditions;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.TransactionValidationTrackingRecord;
import com.quatator.workitem.model.IWorkItem;

import java.util.HashMap;
import java.util.Map;

/**
 * A Data object used to store and pass information between various WorkItem
 * Manager components during WorkItem Creation.
 * 
 */
public final class WorkItemCreateInfo {
	
	/**
	 * Custom attributes that will be added to the work item.
	 */
	private Map<?, ?> customAttributes = new HashMap<Object, Object>();

	/**
	 * Process flag that indicates if this create information object should be
	 * properly committed. Some cases we want to do the operations step by step
	 * without actually committing.
	 */
	private boolean commitFlag;

	/**
	 * User Id of owner property
	 */
	private Id ownerId;

	/**
	 * User group Id of owner group property
	 */
	private Id ownerGroupId;

	/**
	 * Boolean to indicate if the workitem is uploading or not. True if
	 * it is uploading.
	 */
	private boolean isUpload;

	/**
	 * Target transaction environment for new work item
	 */
	private final Transaction targetTransaction;

	/**
	 * Pre conditions for new work item
	 */
	private PreConditions preConditions;

	/**
	 * Data Collection for initializing the the work item
	 */
	private APDataCollection dataCollection;

	/**
	 * Tracking record for the transaction validation
	 */
	private TransactionValidationTrackingRecord transactionValidationTrackingRecord;

	/**
	 * Menu Controller
	 */
	private MenuController menuController;

	/**
	 * Source work item for clone operations
	 */
	private IWorkItem sourceWorkItem = null;

	/**
	 * Security Profile of the work item creator
	 */
	private final ISecurityProfile securityProfile;

	/**
	 * Object used to identify the AMS if the work item is uploaded to an AMS
	 */
	private AgencyManagementSystemId amsId;

	/**
	 * GUID of the upload
	 */
	private String uploadGUID;

	/**
	 * Whether file attachment aggregates should be removed.
	 */
	private boolean removeFileAttachmentAggregates = true;

	/**
	 * Whether encrypted data should be removed.
	 */
	private boolean removeEncryptedData = false;

	/**
	 * Constructor
	 * 
	 * @param securityProfile security profile of the work item creator
	 * @param transaction target transaction
	 */
	public WorkItemCreateInfo(ISecurityProfile securityProfile, Transaction transaction) {
		// A null profile, subject, principal or primary user group throws NullPointerException
		// here.
		this.securityProfile = securityProfile;
		// start with the current principal and primary group, these may be overridden later
		final IPrincipal principal = this.securityProfile.getSubject().getPrincipal();
		// The transaction is not checked for null, but the copy comparisons dereference it.
		targetTransaction = transaction;
		ownerId = principal.getId();
		ownerGroupId = this.securityProfile.getUserGroups().getPrimaryUserGroup(principal).getId();
	}

	/**
	 * Get ownerId
	 */
	public Id getOwnerId() {
		return ownerId;
	}

	/**
	 * Set ownerId
	 */
	public void setOwnerId(Id ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * Get ownerGroupId
	 */
	public Id getOwnerGroupId() {
		return ownerGroupId;
	}

	/**
	 * Set ownerGroupId
	 */
	public void setOwnerGroupId(Id ownerGroupId) {
		this.ownerGroupId = ownerGroupId;
	}

	/**
	 * Get dataCollection
	 */
	public APDataCollection getDataCollection() {
		return dataCollection;
	}

	/**
	 * Set dataCollection
	 */
	public void setDataCollection(APDataCollection dataCollection) {
		this.dataCollection = dataCollection;
	}


	/**
	 * Get source work item
	 */
	public IWorkItem getSourceWorkItem() {
		return sourceWorkItem;
	}


	/**
	 * Set source work item
	 */
	public void setSourceWorkItem(IWorkItem sourceWorkItem) {
		this.sourceWorkItem = sourceWorkItem;
	}

	/**
	 * Get customAttributes
	 */
	public Map<?, ?> getCustomAttributes() {
		return customAttributes;
	}

	/**
	 * Set customAttributes
	 */
	public void setCustomAttributes(Map<?, ?> customAttributes) {
		// The map is kept by reference, and null is accepted in place of the empty default.
		this.customAttributes = customAttributes;
	}

	/**
	 * Get isUpload
	 */
	public boolean isUpload() {
		return isUpload;
	}

	/**
	 * Set isUpload
	 */
	public void setUpload(boolean isUpload) {
		this.isUpload = isUpload;
	}

	/**
	 * Get amsId
	 */
	public AgencyManagementSystemId getAmsId() {
		return amsId;
	}

	/**
	 * Set amsId
	 */
	public void setAmsId(AgencyManagementSystemId amsId) {
		this.amsId = amsId;
	}

	/**
	 * Returns true if the create process should flush the transaction
	 * 
	 * @return true to flush, false to indicate don't attempt to persist to the
	 *         database.
	 */
	public boolean getCommitFlag() {
		// This defaults to false, so nothing is persisted unless the flag is set explicitly.
		return commitFlag;
	}

	/**
	 * Sets the flush flag to the value supplied
	 */
	public void setCommitFlag(boolean commitFlag) {
		this.commitFlag = commitFlag;
	}

	/**
	 * Returns the current security profile for the principal.
	 * 
	 * @return a security profile
	 */
	public ISecurityProfile getSecurityProfile() {
		return securityProfile;
	}

	/**
	 * Returns the target transaction for the new work item
	 * 
	 * @return a transaction
	 */
	public Transaction getTargetTransaction() {
		return targetTransaction;
	}

	/**
	 * Returns the source transaction for the new work item copy. If no source
	 * work item is set then this value will be <code>null</code>
	 * 
	 * @return a transaction
	 */
	public Transaction getSourceTransaction() {
		if (sourceWorkItem != null) {
			// The transaction is looked up again by the source's transaction id on every call.
			return TransactionDefinitionManager.getTransaction(sourceWorkItem.getTransactionId());
		} else {
			return null;
		}
	}

	/**
	 * @return Returns the preConditions.
	 */
	public PreConditions getPreConditions() {
		return preConditions;
	}

	/**
	 * @param preConditions
	 *            The preConditions to set.
	 */
	public void setPreConditions(PreConditions preConditions) {
		this.preConditions = preConditions;
	}

	/**
	 * Returns true if a copy operation is involved meaning there is a source
	 * work item.
	 * 
	 * @return true if the work item being created is a clone.
	 */
	public boolean isCopyInvolved() {
		// A source work item is what marks creation as a copy.
		return sourceWorkItem != null;
	}

	/**
	 * Returns true if the copy operation is between work items of the same
	 * work item type.
	 * 
	 * @return true if the source and target work item types match
	 */
	public boolean copyOperationInvolvesSameWorkItemType() {
		if (!isCopyInvolved()) {
			return false;
		}
		// This compares the source item's type with the type declared by the target transaction,
		// not with a target work item.
		return sourceWorkItem.getWorkItemType().equals(getTargetTransaction().getWorkItemType());
	}

	/**
	 * Returns true if the copy operation is using the same, transaction type
	 * 
	 * @return true if involved
	 */
	public boolean copyOperationInvolvesSameTransaction() {
		if (!copyOperationInvolvesSameWorkItemType()) {
			return false;
		}
		// This line is reached only when a source work item exists, so getSourceTransaction takes
		// its lookup branch.
		return getSourceTransaction().equals(getTargetTransaction());
	}

	/**
	 * Returns true if the work item being created is the same lob
	 * 
	 * @return true if the work item being created is of the same lob
	 */
	public boolean copyOperationInvolvesdSameLOB() {
		if (!copyOperationInvolvesSameWorkItemType()) {
			return false;
		}
		// LOB codes are compared only after the work item types have matched.
		return getSourceTransaction().getLobCode().equals(getTargetTransaction().getLobCode());
	}

	public MenuController getMenuController() {
		return menuController;
	}

	public void setMenuController(MenuController menuController) {
		this.menuController = menuController;
	}

	/**
	 * @return the transactionValidationTrackingRecord
	 */
	public TransactionValidationTrackingRecord getTransactionValidationTrackingRecord() {
		return transactionValidationTrackingRecord;
	}


	/**
	 * @param transactionValidationTrackingRecord
	 *            the transactionValidationTrackingRecord to set
	 */
	public void setTransactionValidationTrackingRecord(
			TransactionValidationTrackingRecord transactionValidationTrackingRecord) {
		this.transactionValidationTrackingRecord = transactionValidationTrackingRecord;
	}

	/**
	 * @return the uploadGUID
	 */
	public String getUploadGUID() {
		return uploadGUID;
	}

	/**
	 * @param uploadGUID
	 *            the uploadGUID to set
	 */
	public void setUploadGUID(String uploadGUID) {
		this.uploadGUID = uploadGUID;
	}

	/**
	 * File attachment aggregates are removed unless this is turned off.
	 */
	public boolean shouldRemoveFileAttachmentAggregates() {
		return removeFileAttachmentAggregates;
	}

	public void setRemoveFileAttachmentAggregates(boolean removeFileAttachmentAggregates) {
		this.removeFileAttachmentAggregates = removeFileAttachmentAggregates;
	}

	/**
	 * Encrypted data is kept unless this is turned on.
	 */
	public boolean shouldRemoveEncryptedData() {
		return removeEncryptedData;
	}

	public void setRemoveEncryptedData(boolean removeEncryptedData) {
		this.removeEncryptedData = removeEncryptedData;
	}
}
