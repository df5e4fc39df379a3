package com.quatator.data.containers;

import com.quatator.data.IndexManager;
import com.quatator.data.corrections.CorrectiveActionAudit;
import com.quatator.data.corrections.IDataValueCorrector;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.domXML.Index;
import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.ValidationError;
import com.quatator.fieldvalidation.ValidationManager;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.html.elements.FieldSecurityElement;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.webshared.HTMLDataContainer;

/**
 * Aggregate data container class. Aggregates a data container and its index to
 * form a singular unique object (aggregate). Unique object breaks a pages data
 * into roster and index-specific containers
 * 
 *
 */
public class AggregateDataContainer extends DataContainer {

	/**
	 * The <code>Index</code> instance for this aggregate
	 */
	private final Index index;

	/**
	 * The <code>HTMLDataContainer</code> instance for this aggregate
	 */
	private final HTMLDataContainer htmlDataContainer;

	/**
	 * The <code>PageDataContainer</code> instance for this aggregate
	 */
	private PageDataContainer parentPageDataContainer;

	/**
	 * True if the values of this container have changed
	 */
	private boolean isDirty = false;

	/**
	 * Creates a new AggregateDataContainer instance
	 * 
	 * @param htmlDataContainer
	 *            the <code>HTMLDataContainer</code> for this aggregate
	 * @param sourceIdArray
	 *            the identified <code>int</code> array of the data documents
	 * @param rosterPath
	 *            the roster path associated with the identified array
	 */
	public AggregateDataContainer(HTMLDataContainer htmlDataContainer, int[] sourceIdArray, String rosterPath) {
		this.htmlDataContainer = htmlDataContainer;
		// Without an id array the index is Index.NULL and rosterPath is ignored. The getters then
		// return whatever Index.NULL holds.
		if (sourceIdArray != null) {
			index = new Index(rosterPath, sourceIdArray);
		} else {
			index = Index.NULL;
		}
		setPage(htmlDataContainer.getPage());
	}

	/**
	 * Creates a new AggregateDataContainer instance
	 * 
	 * @param htmlDataContainer
	 *            the <code>HTMLDataContainer</code> for this aggregate
	 */
	public AggregateDataContainer(HTMLDataContainer htmlDataContainer) {
		// Used for non-roster pages, where the aggregate has no index.
		this(htmlDataContainer, null, null);
	}

	/**
	 * Returns the value of field htmlDataContainer.
	 * 
	 * @return HTMLDataContainer
	 */
	public HTMLDataContainer getHTMLDataContainer() {
		return htmlDataContainer;
	}

	/**
	 * Returns the identified <code>int</code> array of the data documents
	 * 
	 * @return <code>int</code>[]
	 */
	public int[] getSourceIdArray() {
		return index.getIdArray();
	}

	/**
	 * Returns the roster path associated with the identified array
	 * 
	 * @return <code>String</code>
	 */
	public String getRosterPath() {
		return index.getElementPath();
	}

	/**
	 * Returns the value of field parentPageDataContainer.
	 * 
	 * @return PageDataContainer
	 */
	public PageDataContainer getParentPageDataContainer() {
		return parentPageDataContainer;
	}

	/**
	 * Sets the value of field parentPageDataContainer.
	 * 
	 * @param pageDataContainer
	 *            The value to set.
	 */
	public void setParentPageDataContainer(PageDataContainer pageDataContainer) {
		this.parentPageDataContainer = pageDataContainer;
	}

	/**
	 * Sets the SValue of the field uniquely identified by
	 * <code>uniqueFieldId</code> to the value of <code>fieldValue</code>.
	 * <p>
	 * If <code>boolean reverify</code> is set to *true* then the field value
	 * will be verified by the {@link com.quatator.fieldvalidation} framework.
	 * If an error isn't generated, field value will be changed.
	 * <p>
	 * If <code>boolean reverify</code> is set to <b>false</b> then the field
	 * value will be changed (reverification should be handled by another
	 * method).
	 * 
	 * @param uniqueFieldId
	 *            the unique page bucket id
	 * @param fieldValue
	 * @param transactionCorrectionReport
	 * @param correctionElement
	 * @param dataValueCorrector
	 * @param validationResult
	 * @param reverify
	 *            If TRUE then verify the field value is valid WRT the field
	 *            validation framework see
	 *            {@link com.quatator.fieldvalidation} framework If FALSE only
	 *            change the value.
	 * @return CorrectiveActionAudit the CorrectiveActionAudit that captures the changes
	 */

	public CorrectiveActionAudit setFieldValue(String uniqueFieldId, String fieldValue,
			TransactionCorrectionReport transactionCorrectionReport, CorrectionElement correctionElement,
			IDataValueCorrector dataValueCorrector, ValidationResult validationResult, boolean reverify) {
		BaseElement be = getPage().getBaseElement(uniqueFieldId);
		ValidationError validationError = null;

		// The previous value is captured before any change so the audit can report it.
		String previousValue = this.htmlDataContainer.getStringValue(be.getId(), null);

		// When reverify is false, validationError stays null and the value is always applied.
		if (reverify) {
			// Validation runs with the index manager pointed at this container's entry. The
			// finally block restores the previous state even if validation throws.
			IndexManager indexManagerStateToRestore = setIndexManagerState(true);
			try {
				ValidationContext validationCtxt = createValidationContext();
				validationError = ValidationManager.validateFieldValue(be, validationCtxt, fieldValue);
			} finally {
				restoreIndexManagerState(indexManagerStateToRestore);
			}
		}
		
		// 1 = correction applied, 0 = correction not applied
		int correctionActionAppliedFlag = CorrectiveActionAudit.CORRECTIVE_ACTION_APPLIED;
		
		// On success the value goes into both the HTML container and the element, and the
		// container is marked dirty. On failure nothing changes, but an audit is still produced
		// with flag 0.
		if (validationError == null) {
			this.htmlDataContainer.setValue(be.getId(), fieldValue, be);
			be.setValue(fieldValue);
			this.isDirty = true;
		} else {
			correctionActionAppliedFlag = CorrectiveActionAudit.CORRECTIVE_ACTION_NOT_TAKEN;
		}
		
		//Determine if the field was secure from display and/or encrypted at rest.
		boolean secureFromDisplay = false;
		boolean encryptAtRest = false;

		// Both security flags stay false when the field has no security element.
		FieldSecurityElement secInfo = be.getFieldSecurityElement();
		if ( secInfo != null ) {
		    secureFromDisplay = FieldSecurityElement.SecureDataEntryMode.isSecureDataEntryEnabled(secInfo.getSecureFieldMode());
		    encryptAtRest = secInfo.shouldEncryptAtRest();
		}
		
		// Create the CorrectiveActionAudit
		CorrectiveActionAudit correctiveActionAudit = new CorrectiveActionAudit(be.getFieldElementKey(), previousValue, fieldValue,
				correctionElement, dataValueCorrector,  this, validationResult, correctionActionAppliedFlag);
		correctiveActionAudit.setSecureFromDisplay(secureFromDisplay);
		correctiveActionAudit.setEncryptAtRest(encryptAtRest);
		// The audit is returned even when there is no report to add it to.
		if (transactionCorrectionReport != null) {
			transactionCorrectionReport.addCorrectiveActionAudit(correctiveActionAudit);
		}
		return correctiveActionAudit;
	}

	/**
	 * Creates the validation context for the data container
	 * 
	 * @return <code>ValidationContext</code>
	 */
	private ValidationContext createValidationContext() {
		// This requires the parent page container and its transaction container to be wired
		// already, since both are dereferenced.
		TransactionDataContainer tdc = getParentPageDataContainer().getParentDataContainer();
		return ValidationContext.create(this.htmlDataContainer, tdc.getDataSource(), tdc
				.getDataManager(), tdc.getDataManager().getControlData());

	}

	/**
	 * Returns the value of field isDirty.
	 * 
	 * @return boolean
	 */
	public boolean isDirty() {
		return isDirty;
	}

	/**
	 * Tests if this AggregateDataContainer is empty: i.e. it has no values in
	 * it
	 * 
	 * @return <code>true</code> if there's not data in the container,
	 *         <code>false</code> otherwise
	 */
	public boolean isEmpty() {
		return this.htmlDataContainer.isEmpty();
	}

	/**
	 * This method is responsible for setting the state of the index manager. In
	 * specific, it takes the index state of the data container so that the
	 * index manager functions in which the current entry for the data container
	 * is set.In this manner, an individual container can "impact" what the
	 * index manager does.
	 * 
	 * The return value of this method can be passed to the {@link #restoreIndexManagerState}
	 * method to restore the index manager state if an {@link IndexManager}
	 * object is returned
	 * 
	 * @param returnCurrentIndexStateBeforeAlter
	 *            if true, return the current state of the index manager prior
	 *            to altering it in this routine
	 * @return <CODE>IndexManager</code>A copy of the state of the index manager
	 * 
	 */
	public IndexManager setIndexManagerState(boolean returnCurrentIndexStateBeforeAlter) {
		// Non-roster containers change nothing and return null. restoreIndexManagerState treats
		// null as a no-op, so the pair can be used for any page.
		if (!this.parentPageDataContainer.isRosterBased()) {
			return null;
		}
		IndexManager indexManager = this.parentPageDataContainer.getParentDataContainer().getIndexManager();
		IndexManager saveIndexManager = null;
		if (returnCurrentIndexStateBeforeAlter) {
			// The snapshot is taken before the change. Without it the caller gets null, restore
			// does nothing, and the manager stays pointed at this entry.
			saveIndexManager = (IndexManager) indexManager.clone();
		}
		// This changes the index manager held by the transaction container, so every user of that
		// manager sees this entry as current until it is restored.
		indexManager.setCurrentIdArray(this.index.getElementPath(), this.index.getIdArray());
		return saveIndexManager;
	}

	/**
	 * This method is responsible for restoring the index manager state. It
	 * should be called once the data is appropriately input into the data
	 * container
	 * 
	 * @param indexManagerStateToRestore
	 *            the state of the <code>IndexManager</code> to restore
	 */
	public void restoreIndexManagerState(IndexManager indexManagerStateToRestore) {
		if (indexManagerStateToRestore == null) {
			return;
		}
		IndexManager indexManager = this.parentPageDataContainer.getParentDataContainer().getIndexManager();
		// This restores the same manager that setIndexManagerState altered, the one held by the
		// transaction container.
		indexManager.reset(indexManagerStateToRestore);
	}

	/**
	 * Returns the index of the AggregateDataContainer
	 * 
	 * @return <code>Index</code>
	 */
	@Override
	public Index getIndex() {
		return this.index;
	}
}
