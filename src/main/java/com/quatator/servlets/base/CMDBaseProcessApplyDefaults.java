package com.quatator.servlets.base;

import com.quatator.data.DataManager;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.data.corrections.CorrectionOfficer;
import com.quatator.data.corrections.CorrectiveActionAudit;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.data.corrections.TransactionCorrectionReportDBManager;
import com.quatator.database.TranManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.defaults.DefaultsContext;
import com.quatator.defaults.DefaultsDBManager;
import com.quatator.defaults.DefaultsItem;
import com.quatator.defaults.DefaultsMessageFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.PageMerger;
import com.quatator.preconditions.PreConditions;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.TransactionValidationDatabaseManager;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.TransactionValidationTrackingRecord;
import com.quatator.upload.UploadDataManager;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.workitem.model.IWorkItem;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * This command process class handles the logic necessary to fulfill a user's
 * desire to apply default data, to an existing data collection instance or
 * create a new one with the unique data.
 */
public class CMDBaseProcessApplyDefaults extends APCommandProcess {

	/*
	 * The chosen defaults item that we will apply...
	 */
	protected DefaultsItem defaultsItem;

	/**
	 * Assigned by applyDefaultsToEmptyTarget or applyDefaultsToTargetWithExistingData, and read by
	 * applyDefaults right after either one returns. Any override of those methods must set it.
	 */
	protected CorrectionOfficer correctionOfficer;

	/*
	 * This constant is used to identify a method throughout processing for
	 * reporting error conditions/messages
	 */
	private static final String FUNCTION_NAME = "applyDefaults";

	/**
	 * Override to provide application defaults item processing logic.
	 * 
	 * @see com.quatator.servlets.base.APCommandProcess#process()
	 */
	@Override
	public void process() throws ServletException, IOException {
		logDoPostEntry(requestHelper.getTraceString());

		// With no valid session, nothing is processed and no page is displayed here.
		if (!verifyExistingSession()) {
			return;
		}

		printRequestParameters();
		initControlData();

		// Any failure in loading the work item or applying defaults goes to the error page, and
		// the normal next page is skipped.
		try {
			setWorkItem();
			applyDefaults();
		} catch (Exception ex) {
			handleException(ex);
			return;
		}
		displayNextPage();
	}

	/**
	 * Persists the input data collection updates in memory to the database.
	 * This update will occur within the scope of the currently active
	 * transaction. This method will also finalize correction report and other
	 * internal data tables.
	 * 
	 * A transaction is identified whereby multiple database activities will
	 * occur. The transaction will be committed if the operation is successful
	 * and fully rolled back if a failure occurs.
	 * 
	 * @param tranManager
	 * @param conn
	 * @param workItemId
	 * @param transactionCorrectionReport
	 * @throws APException
	 */
	protected void persistDataSourceAndCorrectionReport(
			TranManager tranManager, Connection conn, int workItemId,
			TransactionCorrectionReport transactionCorrectionReport)
			throws APException {
		try {
			// Auto-commit is turned off so the custom update and the data save below succeed or
			// fail as one database transaction.
			tranManager.disableAutoCommit();

			// This is collateral processing that external client code may wish
			// to do within the same
			// transaction block.
			executeCustomUpdateDataAccess(2, conn);

			persistDataSourceAndCorrectionReport(this, dataManager, conn,
					workItemId, transactionCorrectionReport);

			// The database commit comes before the in-memory commit, so the data manager never
			// commits changes the database has not accepted.
			tranManager.tranCommit();
			dataManager.commit();
		} catch (APException apException) {
			// On failure both the in-memory changes and the database work are rolled back. The
			// exception is logged and rethrown, so the caller stops.
			ExceptionLogger.log(apException, getClass(), "persistDataSourceAndCorrectionReport");
			dataManager.rollback(true);
			tranManager.tranRollback();
			throw apException;
		}
	}

	/**
	 * This static method is a variant of
	 * persistDatSourceAndCorrectionReport and may be used by external clients
	 * to save the current data collection to the database within an existing
	 * database transaction.
	 * 
	 * This method will persist the current input data collection to the
	 * database.
	 * 
	 * Note that it is the caller of this method who is responsible to
	 * obtain/close the database connection as well as commit/rollback any
	 * database updates.
	 * 
	 * @param apCommand
	 * @param dataManager
	 * @param conn
	 * @param workItemId
	 * @param transactionCorrectionReport
	 * @throws APException
	 */
	public static void persistDataSourceAndCorrectionReport(
			APCommand apCommand, DataManager dataManager, Connection conn,
			int workItemId,
			TransactionCorrectionReport transactionCorrectionReport)
			throws APException {

		final String funcName = "persistDatSourceAndCorrectionReport";
		PerfObject perfObject = PerfObjectCollector
				.startNew(apCommand.derivedClassName + "." + funcName);

		try {
			TransactionCorrectionReportDBManager correctionDBManager = TransactionCorrectionReportDBManager
					.create();

			/*
			 * The correction report is only persisted when it contains
			 * corrective action audits.
			 */
			if (transactionCorrectionReport != null) {

				CorrectiveActionAudit[] caas = transactionCorrectionReport
						.getCorrectiveActionAudits();
				// A report with no audits is not written, and a null report is skipped entirely.
				// The audit array itself is expected to be non-null.
				if (caas.length > 0) {
					correctionDBManager.persist(conn, workItemId,
							transactionCorrectionReport);
				}
			}
			/*
			 * Save off the data changes
			 */
			apCommand.executeUpdateDataAccess(2, conn);

		} catch (Exception ex) {
			ExceptionLogger.log(ex, apCommand.getClass(), "persistDatSourceAndCorrectionReport");
			// Every failure is rethrown as an APException, which lets the instance variant roll
			// back the transaction.
			throw APException.create(ex);
		} finally {
			perfObject.stop();
		}

	}

	/**
	 * Choose an upload data manager instance that is configured correctly for
	 * the situation where we are applying a defaults items data into an empty
	 * data collection.
	 * 
	 * Assigns the persistable state to the pre conditions instance so that the
	 * preconditions may be restored to their original state, if necessary
	 * 
	 * 
	 * @param sourceDefaultsItem
	 * @param preConditions
	 * @return UploadDataManager instance
	 * @throws APException
	 */
	protected UploadDataManager getUploadDataManagerForEmptyTarget(
			DefaultsItem sourceDefaultsItem, PreConditions preConditions)
			throws APException {
		if (preConditions != null) {
			preConditions.updatePersistableState(sourceDefaultsItem
					.getDefaultsXMLStream());
		}
		// The preconditions and the upload manager are both given the same defaults XML stream.
		return new UploadDataManager(getDataManager(),
				sourceDefaultsItem.getDefaultsXMLStream());
	}

	/**
	 * Copy all data from the supplied defaults item to the new work item
	 * instance.
	 * 
	 * Perform auto-corrective actions on the target data.
	 * 
	 * @param itemToCopyFrom
	 * @return the final transaction validation report
	 */
	protected TransactionValidationReport applyDefaultsToEmptyTarget(
			DefaultsItem itemToCopyFrom, APDataCollection target,
			DefaultsContext context, PreConditions preConditions,
			Transaction transaction) throws APException {

		UploadDataManager uploadDataManager = getUploadDataManagerForEmptyTarget(
				itemToCopyFrom, preConditions);
		// getUserSucessMessage reads this flag to choose the "all data copied" wording.
		context.setRelatedWorkItemIsNew(true);

		// Associate the data manager with the newly saved work item

		Integer workItemId = controlData.getWorkItemId();
		// The target and this command are both bound to the work item id held in controlData
		// before the upload runs.
		target.setId(workItemId);
		setWorkItemId(workItemId);
		
		// The upload runs against the related transaction when there is one. Afterwards the
		// defaults stream's document holds the corrected data.
		uploadDataManager.updateInputDataCollectionInPlaceForDefault(
				getTransactionForEmptyTarget(transaction), true, true);

		// Now, take the corrected data from the processor and replace the
		// working data collections document with it.
		target.setDocument(itemToCopyFrom.getDefaultsXMLStream()
				.getCurrentDocument().clone());

		/*
		 * This line is critical to ensure all installed field value validators
		 * will run against this new set of values.
		 */
		getDataManager().getDataCollectionProcessor().setAPDataCollection(
				target);

		/*
		 * Save off the updates.
		 */
		target.commit();

		// Take the correction officer from the upload data manager and record
		// the defaults template that was used.
		correctionOfficer = uploadDataManager.getCorrectionOfficer();
		// This correction officer comes from the upload, not from a new instance, so its report
		// records which defaults template was used.
		correctionOfficer.getTransactionCorrectionReport()
				.setDefaultsTemplateNameUsed(itemToCopyFrom.getDefaultsName());

		if (preConditions != null) {
			// After we have processed the correction officer, we want to
			// allow the pre conditions instance to update its persistable
			// state.
			preConditions.updatePersistableState(1, getDataManager());
		}

		return uploadDataManager.getFinalTransactionValidationReport();
	}

	/**
	 * Applies the data from the defaults item over the top of an existing data
	 * collection. Performs auto-corrective actions on the target data.
	 * 
	 * @param itemToCopyFrom
	 * @return the transaction validation report from the correction officer
	 */
	protected TransactionValidationReport applyDefaultsToTargetWithExistingData(
			DefaultsItem itemToCopyFrom, APDataCollection target,
			DefaultsContext context, PreConditions preConditions,
			Transaction transaction) throws APException {

		// This must happen before the correction officer is built, because the officer changes the
		// target data.
		if (preConditions != null) {
			// Allow the preconditions object to update its persistable state
			// before the correction officer is invoked.
			preConditions.updatePersistableState(2, dataManager);
		}

		TransactionDataContainer initialTransactionDataContainer = new TransactionDataContainer(
				dataManager, target, transaction);

		// The officer is built from the field defaultsItem, not from the itemToCopyFrom parameter.
		correctionOfficer = new CorrectionOfficer(
				initialTransactionDataContainer, defaultsItem);

		return correctionOfficer
				.runInitialReportAndMakeCorrections(controlData
						.getStringValue("USERID"));
	}

	/**
	 * Get the related transaction or the transaction for the empty target data
	 * collection produced after applying data from the defaults item.
	 * 
	 * @param transaction
	 * @return the related transaction if there is one, otherwise the supplied
	 *         transaction
	 */
	protected Transaction getTransactionForEmptyTarget(Transaction transaction) {
		Transaction relatedTran = transaction.getRelatedTransaction();
		if (relatedTran != null) {
			return relatedTran;
		} else {
			return transaction;
		}
	}

	/**
	 * This method handles the business logic of taking the chosen defaults
	 * template picked by the user and loading that defaults template into the
	 * current session.
	 * 
	 * @throws APException
	 * @throws SQLException 
	 */
	private void applyDefaults() throws APException, SQLException {

		final String funcName = FUNCTION_NAME;
		PerfObject monitor = PerfObjectCollector.startNew(this.derivedClassName
				+ "." + funcName);

		TranManager tranManager = new TranManager();
		try {
			// Create / manage the underlying database connection
			Connection conn = tranManager.getConnectionByJNDI();
			DatabaseResourceAgent dra = new DatabaseResourceAgent(conn);

			// 0.
			// Get data about the current transaction
			Transaction currentTransaction = TransactionDefinitionManager
					.getTransaction(controlData
							.getStringValue("TRANSACTION_NAME"));
			// 1 Create a defaults context instance

			DefaultsContext context = new DefaultsContext(controlData,
					currentTransaction, apSession,
					requestHelper.determineAction());

			// 2. Pick the defaults item
			DefaultsDBManager defaultsDBManager = DefaultsDBManager.create();

			// A missing or non-numeric DefaultsItemId throws NumberFormatException. process()
			// catches it and shows the error page.
			int defaultsId = Integer.parseInt(request
					.getParameter("DefaultsItemId"));
			defaultsItem = defaultsDBManager.get(conn, defaultsId);
			
			PreConditions preConditions = getPreConditions(conn);
			
			// An unknown id produces an APException before any data is touched.
			if (defaultsItem == null) {
				throw new APException("Cannot access defaults item: "
						+ defaultsId);
			}

			// This allows client code to perform "just in time" processing.
			executeCustomDataStaging(2);

			// 3. Access the full data collection
			APDataCollection currentWorkItem = this.getDataManager()
					.getAPDataCollection(conn);

			// The transaction validation report produced by applying the
			// defaults.
			TransactionValidationReport transactionValidationReport = null;

			/*
			 * A work item that has not been committed yet is treated as an
			 * empty target and receives a copy of the defaults document;
			 * otherwise the defaults are applied over the existing data.
			 */
			if (!controlData.getWorkItem().getCommitFlag()) {

				// A work item whose commit flag is false counts as empty and receives a full copy
				// of the defaults. Otherwise the defaults are merged over its data.
				transactionValidationReport = applyDefaultsToEmptyTarget(
						defaultsItem, currentWorkItem, context, preConditions,
						currentTransaction);

			} else {

				transactionValidationReport = applyDefaultsToTargetWithExistingData(
						defaultsItem, currentWorkItem, context, preConditions,
						currentTransaction);

			}

			// Both apply paths must return a non-null report and set correctionOfficer, or these
			// lines fail.
			TransactionDataContainer transactionDataContainer = transactionValidationReport
					.getSourceDataContainer();
			TransactionCorrectionReport tcr = correctionOfficer
					.getTransactionCorrectionReport();

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine(tcr.toString());
				LOGGER.fine(transactionValidationReport.toString());
			}

			// The same commit-flag test as above. Only the copy path forces the dirty flag, so
			// that transferAcordDataToworkItem writes the data.
			if (!controlData.getWorkItem().getCommitFlag()) {
				/*
				 * If the action took place from an initially EMPTY data
				 * collection scenario then we want to be sure to flag this data
				 * collection as dirty so it gets saved down!
				 */

				currentWorkItem.setDirtyFlag(true);
			}

			/*
			 * If the pre conditions are flagged as having updated their
			 * field(s), perform a data cleanup operation ...
			 */

			if (preConditions != null && preConditions.isDirty()) {

				// A merger built with the preconditions is needed for cleanup of the fields the
				// preconditions changed.
				PageMerger pageMerger = new PageMerger(currentTransaction, null,
						APDataCollection.VIEW_PREVIOUS, preConditions);

				this.executeDataCleanup(preConditions, pageMerger, IWebsharedConstants.DATA_ACCESS_TYPE_UPDATE);

			}

			/*
			 * Save off the acord data into back end storage.
			 */
			this.transferAcordDataToworkItem(2);


			// Post-staging runs before the persist call, so its changes are saved in the same
			// transaction.
			executeCustomPostDataStaging(2);

			// The converted work item is saved back into the database
			persistDataSourceAndCorrectionReport(tranManager, conn,
					currentWorkItem.getId(), tcr);

			// Determine the pages to change to visited
			Page[] pagesWithData = transactionDataContainer
					.determinePagesWithData();
			// Update the current transaction's menu with visited statuses
			updateMenuController(currentTransaction, pagesWithData,
					"visited", 1, false, dra);

			LOGGER.info("Applied defaults item: " + defaultsId
					+ " to work item data collection: "
					+ currentWorkItem.getId());

			// Manage the current Session
			prepareForDisplayAfterSpecialActionProcess();

			/*
			 * Provide support for a user success message and also place several
			 * data instances on the request scope for client consumption.
			 */
			request.setAttribute("APPLYING_DEFAULTS_ACTIVE", IWebsharedConstants.TRUE);
			request.setAttribute("TRANSACTION_CORRECTION_REPORT",
					correctionOfficer.getTransactionCorrectionReport());
			request.setAttribute("TRANSACTION_VALIDATION_REPORT",
					transactionValidationReport);
			request.setAttribute("DEFAULTS_CONTEXT", context);

			// When the factory returns null, LAST_ACTION_MESSAGE is left unset.
			String userSuccessMessage = getUserSucessMessage(defaultsItem,
					context, correctionOfficer);
			if (userSuccessMessage != null) {
				request.setAttribute("LAST_ACTION_MESSAGE", userSuccessMessage);
			}

			establishTVRInfo(controlData.getWorkItem(), dra, currentTransaction);

		} finally {
			// The connection is closed on success and on failure alike. The monitor is stopped
			// either way.
			tranManager.closeConnection();
			monitor.stop();
		}

	}
	
	/**
	 * Loads the TVR of the source work item when its tracking record shows a
	 * previous run with issues.
	 * 
	 * @param sourceWorkItem
	 *            The source data collection that had either its defaults
	 *            applied or to which those defaults were applied.
	 * @param dbResourceAgent
	 * @param transaction
	 * @throws APException
	 */
	private void establishTVRInfo(IWorkItem sourceWorkItem,
			DatabaseResourceAgent dbResourceAgent, Transaction transaction)
			throws APException {
		
		LOGGER.info("TVR information for target work item will be based on "
				+ "the information associated with source work item id: "
				+ sourceWorkItem.getWorkItemId());
		
		APDataCollection acordDataCollection = sourceWorkItem.getDataCollection();
		
		TransactionValidationDatabaseManager tvrDBMgr = new TransactionValidationDatabaseManager(
				dbResourceAgent);
		TransactionValidationTrackingRecord tvtr = tvrDBMgr
				.loadTrackingRecord(sourceWorkItem.getWorkItemId());
		// A TVR is loaded only when a tracking record exists, has a last-run time and reported at
		// least one issue. Otherwise nothing is loaded.
		if (tvtr.isPersisted() && tvtr.getTimestampTVRLastRun() != null
				&& tvtr.getNumIssuesInLastTVR() > 0) {
			
			// This local ControlData hides the field. It carries only the data collection name the
			// new data manager needs.
			ControlData controlData = new ControlData();
			controlData.put("DEFAULT_DATA_COLLECTION",
					acordDataCollection.getName());
			
			// Create a data manager that will manage the target work item
			DataManager dataManager = new DataManager(null, controlData, null,
					new HTMLDataContainer());
			
			// The processor must be bound to the source data collection before the validation
			// manager is created over it.
			dataManager.getDataCollectionProcessor().setAPDataCollection(acordDataCollection);
			
			// Create a TVM so that we can get a TVR based off of the latest
			// TVTR...
			TransactionValidationManager tvm = new TransactionValidationManager(
					dataManager, acordDataCollection);			
			tvrDBMgr.loadTVR(tvtr.getKey(), transaction, tvm);
		}
	}

	/**
	 * Method to support the handling of exceptions encountered during the
	 * process method execution
	 * 
	 * @param exception
	 * @throws ServletException, IOException
	 */
	protected void handleException(Exception exception)
			throws ServletException, IOException {
		ExceptionLogger.log(exception, getClass(), FUNCTION_NAME);
		displayApplicationErrorPage(exception, null);
	}

	/**
	 * Return the success message that we will place in the user interface to
	 * advise the user about the results of the recent apply defaults operation.
	 * 
	 * 
	 * @return success message substring
	 * @throws APException
	 */
	protected String getUserSucessMessage(DefaultsItem defaultsItem,
			DefaultsContext context, CorrectionOfficer correctionOfficer)
			throws APException {
		DefaultsMessageFactory messageFactory = DefaultsMessageFactory.create();

		Properties variables = messageFactory.getBasicSubstitutableVariables(
				defaultsItem, context);

		StringBuilder correctionMsg = new StringBuilder(256);
		TransactionCorrectionReport tcr = correctionOfficer
				.getTransactionCorrectionReport();

		int numberOfCorrectionsApplied = tcr.getNumberOfCorrectionsApplied();

		// Worked examples: a new work item gives ". All data from the defaults record was copied";
		// 3 corrections give " and 3 corrections resulted"; 0 corrections give " but no actual
		// corrections resulted". Each is passed to the message template as CORRECTION_MSG.
		if (context.isRelatedWorkItemIsNew()) {
			correctionMsg.append(". All data from the defaults record was copied");
		} else if (numberOfCorrectionsApplied > 0) {
			correctionMsg.append(" and ");
			correctionMsg.append(numberOfCorrectionsApplied);
			correctionMsg.append(" corrections resulted");
		} else {
			correctionMsg.append(" but no actual corrections resulted");
		}

		variables.put("CORRECTION_MSG", correctionMsg.toString());
		return messageFactory.getMessage(
				"DEFAULTS_MSG_TEMPLATE_ID.ApplyDefaults", variables);
	}
}
