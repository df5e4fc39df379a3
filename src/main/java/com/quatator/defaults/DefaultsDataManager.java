package com.quatator.defaults;

import com.quatator.data.DataManager;
import com.quatator.data.TransactionDataReader;
import com.quatator.data.apdata.CollectionProcessor;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.data.corrections.CorrectionOfficer;
import com.quatator.data.corrections.CorrectiveActionAudit;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.pagebuilder.Page;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.webshared.HTMLDataContainer;

import java.util.HashSet;
import java.util.Set;

public final class DefaultsDataManager {
	/**
	 * An internal <code>TransactionReader</code> that imposes some limitations
	 * based on this object's instantiation.
	 * <p/>
	 * Currently, the <code>readDataForPage()</code> method is overridden and
	 * checks to see if page defaulting was limited to a specific list when this
	 * object was instantiated.
	 */
	private static class MyTransactionReader extends TransactionDataReader {
		private final DefaultsDataManager owner;

		public MyTransactionReader(final DefaultsDataManager owner) {
			this.owner = owner;
		}

		@Override
		protected HTMLDataContainer readDataForPage(final Page page) throws APException {
			// if we are only interested in a sub-set of pages, and this
			// one is not in that list then return a null
			// container.
			if (owner.pagesToDefault.size() > 0 && !owner.pagesToDefault.contains(page.getId())) {
				return null;
			}

			return super.readDataForPage(page);
		}
	}

	private final Set<BaseElement> fieldsToDefault = new HashSet<>();
	private final Set<String> pagesToDefault = new HashSet<>();
	private final DataManager dataManager;
	private final Transaction transaction;
	/**
	 * A message factory that provides the messages attached to applied
	 * defaults.
	 */
	private final DefaultsMessageFactory messageFactory = DefaultsMessageFactory.create();

	private TransactionDataContainer dataContainer;

	/**
	 * Create and initialize a transaction reader for defaulting purposes.
	 * 
	 * @return The <code>TransactionDataReader</code>
	 * @throws APException
	 */
	private TransactionDataReader create() throws APException {
		TransactionDataReader reader = new MyTransactionReader(this);
		reader.initialize(dataManager, dataManager.getAPDataCollection(), 3);
		return reader;
	}

	/**
	 * @param dataManager
	 *          A {@code DataManager} instance representing the transaction to
	 *          default.
	 * @param transaction
	 *          The transaction being defaulted.
	 * 
	 */
	public DefaultsDataManager(final DataManager dataManager, final Transaction transaction) {
		this(dataManager, transaction, (Set<BaseElement>) null);
	}

	/**
	 * @param dataManager
	 *          A {@code DataManager} instance representing the transaction to
	 *          default.
	 * @param transaction
	 *          The transaction being defaulted.
	 * @param fieldsToDefault
	 *          A {@code Set} of fields to limit the defaulting to; <i>null</i>
	 *          will default all fields.
	 */
	public DefaultsDataManager(final DataManager dataManager, final Transaction transaction, final Set<BaseElement> fieldsToDefault) {
		this.transaction = transaction;
		this.dataManager = dataManager;
		if (fieldsToDefault != null) {
			this.fieldsToDefault.addAll(fieldsToDefault);
			for (BaseElement field : this.fieldsToDefault) {
				pagesToDefault.add(field.getParent().getParent().getUniqueId());
			}
		}
	}

	/**
	 * Use this constructor when you already have a
	 * {@code TransactionDataContainer} containing the transaction to be
	 * defaulted.
	 * 
	 * @param dataContainer
	 *          The {@code TransactionDataContainer} the defaulting will occur
	 *          against.
	 * @param pagesToDefault
	 *          The pages to inspect for defaulting.
	 */
	public DefaultsDataManager(final TransactionDataContainer dataContainer, final Page[] pagesToDefault) {
		this.dataContainer = dataContainer;
		transaction = dataContainer.getTransaction();
		dataManager = dataContainer.getDataManager();
		for (Page pageToDefault : pagesToDefault) {
			this.pagesToDefault.add(pageToDefault.getId());
		}
	}

	/**
	 * Inspect the contents of the transaction and apply the appropriate defaults.
	 * @return the transactionCorrectionReport of fields that were defaulted
	 * 
	 * @throws APException
	 */
	public TransactionCorrectionReport apply() throws APException {
		return apply(null);
	}

	/**
	 * Inspect the contents of the transaction and apply the appropriate defaults, recording them in the given {@code TransactionCorrectionReport}.
	 * @param transactionCorrectionReport the report to record applied defaults in; null starts a new report.
	 * @return the transactionCorrectionReport of fields that were defaulted
	 * @throws APException
	 */
	public TransactionCorrectionReport apply(TransactionCorrectionReport transactionCorrectionReport) throws APException {

		// no report provided start with an empty one
		// so we do not have to check for null (for each use)
		if( transactionCorrectionReport == null) {
			transactionCorrectionReport = new TransactionCorrectionReport();
		}
		
		boolean ownsDataContainer = false;

		// Read the transaction if a read data structure wasn't supplied at
		// construction time.
		if (this.dataContainer == null) {
			TransactionDataReader reader = create();
			dataContainer = reader.read(transaction);
			ownsDataContainer = true;
		}

		for (final PageDataContainer pageDataContainer : this.dataContainer.getPageDataContainers()) {

			// process every page that was read here; for a supplied data
			// container only process the pages specifically asked for.
			if (ownsDataContainer || this.pagesToDefault.contains(pageDataContainer.getPage().getId())) {

				for (final AggregateDataContainer aggregateDataContainer : pageDataContainer.getAggregateDataContainers()) {
					defaultFields(aggregateDataContainer, transactionCorrectionReport);
				}
			}
		}

		// issue the corrective actions
		CorrectionOfficer.applyUpdates(this.dataContainer, true);
		return transactionCorrectionReport;
	}

	/**
	 * Inspect the fields in the aggregate container and apply defaults if
	 * appropriate.
	 * 
	 * @param aggregateDataContainer
	 *          The {@code AggregateDataContainer} being processed for defaulting.
	 */
	private void defaultFields(final AggregateDataContainer aggregateDataContainer, final TransactionCorrectionReport transactionCorrectionReport) {
		final Page page = aggregateDataContainer.getPage();
		final HTMLDataContainer htmlDataContainer = aggregateDataContainer.getHTMLDataContainer();
		final CollectionProcessor collectionProcessor = this.dataManager.getDataCollectionProcessor();

		for (final BaseElement field : page.getFields()) {

			// skip fields excluded from processing
			if (field.isExcluded()) {
				continue;
			}

			// unless defaulting is being limited to a sub-set of fields,
			// process every field.
			if (this.fieldsToDefault.isEmpty() || this.fieldsToDefault.contains(field)) {
				// does the field have a value?
				final String value = htmlDataContainer.getStringValue(field.getId(), null);

				// if there is an existing value, process the next field.
				if (!BaseValidator.checkIsEmpty(value)) {
					continue;
				}

				// if here, then there is no value for the field so
				// retrieve the field's default value.
				final String newValue = collectionProcessor.normalizeDefaultValue(field);
				// if there is a default value, apply it.
				if (!BaseValidator.checkIsEmpty(newValue)) {
					// apply the new value
					final CorrectiveActionAudit caa = aggregateDataContainer.setFieldValue(field.getUniqueId(), newValue, transactionCorrectionReport, null, null, null,
							false);
					
					caa.setCorrectionMessage(this.messageFactory.getMessage("DEFAULTS_MSG_TEMPLATE_ID.CorrectionMessageTextForDefaultAppliedNoError",
							null));

					caa.setValidationMessageText(this.messageFactory.getMessage("DEFAULTS_MSG_TEMPLATE_ID.ValidationMessageTextForDefaultAppliedNoError",
							null));
					   
					caa.setEntityLabel(field.getLabel());
					
					caa.setClassNameOfCorrector(getClass().getName());
				}
			}
		}
	}

	/**
	 * Returns the {@code TransactionDataContainer} that represents the entire
	 * transaction.
	 * 
	 * @return The transaction data container; null until one was supplied or read.
	 */
	public TransactionDataContainer getDataContainer() {
		return this.dataContainer;
	}

}
