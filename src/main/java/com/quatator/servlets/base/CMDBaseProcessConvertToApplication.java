package com.quatator.servlets.base;

import com.quatator.data.DataManager;
import com.quatator.data.TransactionDataReader;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.defaults.DefaultsDataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.html.elements.BaseElement;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.menu.MenuController;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.PageMerger;
import com.quatator.preconditions.PreConditions;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.TransactionValidationDatabaseManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.TransactionValidationTrackingRecord;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.trandef.validation.ValidationResults;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.workitem.model.IWorkItem;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;

/**
 * Specific requirements to convert a Quick Quote transaction to an
 * Application.
 * <p>
 * Defaults are applied to the fields of the Application that are not in
 * the Quick Quote and lie on pages the user has already visited. After
 * validation, errors for fields on non-visited pages that have a default
 * value are removed from the validation report.
 * </p>
 */
public class CMDBaseProcessConvertToApplication extends APCommandProcess {

	/**
	 * The Application Transaction that this Quick Quote has been
	 * converted to.
	 */
	protected Transaction relatedTransaction;
	/**
	 * A reference to the Defaults Data Manager used to apply default
	 * rules to the Quick Quote.
	 * @see DefaultsDataManager
	 */
	protected DefaultsDataManager defaultsDataManager;

	/**
	 * The entry point for this Command Process class.
	 *
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void process() throws ServletException, IOException {
		// Kept in a local so the same function name labels any logged exception.
		String funcName = "process";
		logDoPostEntry(requestHelper.getTraceString());

		if (!verifyExistingSession()) {
			return;
		}

		printRequestParameters();
		initControlData();

		try {
			// read the precondition object
			getPreConditions();
			// set the work item to the control data
			setWorkItem();
			// set the transaction validation tracking record
			setTransactionValidationTrackingRecord(null);
			// convertToApplication reads the preconditions, the work item and the validation
			// tracking record from controlData, so the three steps above must run first.
			convertToApplication();
		} catch (APException apex) {
			ExceptionLogger.log(apex, getClass(), funcName);
			displayApplicationErrorPage(apex, null);
			return;
		}
		// Reached only when conversion succeeded; every failure has already shown the error page
		// and returned.
		displayNextPage();
	}

	/**
	 * Sets the id and type of the given transaction on the work item held
	 * in the controlData.
	 *
	 * @param workItemId the id of the work item we are upating
	 * @param newBusinessTransaction the transaction we are updating the workItem to
	 * @param conn the connection to use for database access
	 *
	 * @see IWorkItem#setTransaction
	 * @see IWorkItem#setTransactionType
	 */
	protected void updateTransactionIdOnWorkItemInformation(int workItemId,
			Transaction newBusinessTransaction,
			Connection conn) throws APException, SQLException {
		// Id and type are both taken from the same transaction so the work item never points at
		// one transaction with the type of another.
		IWorkItem workItem = controlData.getWorkItem();
		workItem.setTransaction( newBusinessTransaction.getId() );
		workItem.setTransactionType( newBusinessTransaction.getType() );
	}

	/**
	 * Default rules (as defined in the Defaults Library). Apply the
	 * default values to those fields of the Application transaction that
	 * are not in the Quick Quote transaction and lie on pages that have
	 * already been visited. See {@code PageMerger} class for getting the
	 * subset of fields from the Application transaction not included in
	 * the Quick Quote transaction.
	 *
	 * @param menuController The Menu Controller for this request
	 * @param qqTransaction The Quick Quote Transaction Object
	 * @param nbTransaction The New Business Transaction Object to which
	 * the Quick Quote is being converted.
	 * @param dataManager
	 * @param preConditions The Pre-Conditions instance, may be null
	 * @return the {@code TransactionCorrectionReport}
	 * @throws APException
	 * @see PageMerger#getFieldsInBeforeViewNotInAfterView()
	 * @see MenuController#hasPageBeenVisited
	 * @see PreConditions#setTransactionId
	 * @see PreConditions#updatePersistableState
	 */
	private TransactionCorrectionReport applyDefaults(MenuController menuController, Transaction qqTransaction, Transaction nbTransaction, DataManager dataManager, PreConditions preConditions) throws APException {
		// Obtain all the fields in the new transaction that are not
		// included in the old transaction.
		PageMerger pageMerger = new PageMerger(nbTransaction, qqTransaction, preConditions, dataManager);
		// The before view is the Application and the after view is the Quick Quote, so this yields
		// the fields the Application adds.
		BaseElement[] fieldsInNewTransactionNotInOld = pageMerger.getFieldsInBeforeViewNotInAfterView();

		// Keep only the new fields on pages the user has already visited.
		Set<BaseElement> newFieldsOnPagesVisited = new HashSet<BaseElement>();
		for(BaseElement field : fieldsInNewTransactionNotInOld) {
			// A field's grandparent is what is looked up as its page; only fields on visited pages
			// get defaults here.
			if (menuController.hasPageBeenVisited(field.getParent().getParent().getUniqueId())) {
				// A set, so a field returned twice is defaulted once.
				newFieldsOnPagesVisited.add(field);
			}
		}
		// Preconditions may be null; relatedTransaction must already be set, because its id is
		// what gets stored.
		if (preConditions != null) {
			preConditions.setTransactionId(relatedTransaction.getId());
			// 2 = update access
			preConditions.updatePersistableState(2, dataManager);
		}

		// Apply the defaults to the new fields on visited pages.
		defaultsDataManager = new DefaultsDataManager(dataManager, nbTransaction, newFieldsOnPagesVisited);
		// The returned correction report is later persisted together with the data source.
		return defaultsDataManager.apply(null);
	}

	/**
	 * Adjust the content of the given {@code TransactionValidationReport}
	 * in that any field-related {@code ValidationResult} whose field has a
	 * default value and lies on a page that has not been visited is
	 * removed from the validation result set.
	 * <p>
	 * After adjustment, the TVR objects (current + {@code TransactionValidationTrackingRecord})
	 * are persisted to the database if something was removed or the TVR
	 * is not clean.
	 * </p>
	 * @param dra
	 * @param tvr The current {@code transactionValidationReport}
	 * @param tvtr The {@code TransactionValidationTrackingRecord}
	 * @param menuController The Menu Controller instance that tells which
	 * pages have been visited.
	 * @throws APException
	 * @see TransactionValidationReport#getResults()
	 * @see ValidationResults#remove(ValidationResult)
	 * @see TransactionValidationDatabaseManager#saveTVR(Id, TransactionValidationReport, TransactionValidationTrackingRecord)
	 */
	protected void adjustTVRForUI(DatabaseResourceAgent dra, TransactionValidationReport tvr, TransactionValidationTrackingRecord tvtr, MenuController menuController) throws APException {
		// iterate through the current ValidationResultsList, to determine
		// if any changes to TVR is required (removal of error message
		// for space that has a default value on a page that hasn't been
		// visited)
		int numberOfRemovals = 0;
		// Only errors on fields with a non-empty default that lie on unvisited pages are dropped;
		// every other result is kept.
		ValidationResults[] vrsCollection = tvr.getResults();
		for(ValidationResults vrs : vrsCollection) {
			for(ValidationResult vr : vrs.getResults()) {
				// only field-related errors can be related to a specific
				// field (space).
				if (vr.appliesToFieldElement()) {
					BaseElement fieldInError = vr.getRelatedFieldElement();
					if (fieldInError != null && !menuController.hasPageBeenVisited(fieldInError.getParent().getParent().getUniqueId()) &&
						  !StringUtilities.isEmpty(fieldInError.getDefaultValue())) {
						// Remove the error from the TVR
						vrs.remove(vr);
						numberOfRemovals++;
					}
				}
			}
		}
		// A clean report with nothing removed is not saved; anything else is written for this work
		// item.
		if (numberOfRemovals > 0 || !tvr.isClean()) {
			TransactionValidationDatabaseManager tvDBMgr = new TransactionValidationDatabaseManager(dra);
			// The verification of the conversion may have stored the record already (a quote never
			// saved has none before it); the save then updates the stored one.
			tvtr.setIsPersisted(tvDBMgr.loadTrackingRecord(tvtr.getKey()).isPersisted());
			tvDBMgr.saveTVR(new Id(controlData.getWorkItemId()), tvr, tvtr);
		}
	}

	/**
	 * Executes the convert to Application code as well as housekeeping
	 * code (applying defaults, validation, data staging, marking the
	 * pages with data as visited, etc.)
	 *
	 * @see #transferAcordDataToworkItem(int)
	 */
	private void convertToApplication() throws APException {
		String funcName = "convertToApplication";
		// Stopped in the finally block, so timing is recorded on failure too.
		PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + "." + funcName);
		// Closed in the finally block whatever happens below.
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			int workItemId = controlData.getWorkItemId();


			// get the Transaction objects from name/id
			Transaction qqTransaction = TransactionDefinitionManager
					.getTransaction(controlData.getStringValue("TRANSACTION_NAME"));

			// Determine the New Business Transaction to which
			// the Quick Quote is being converted.
			relatedTransaction = qqTransaction.getRelatedTransaction();

			// Get a reference to the data container
			getDataManager();
			PreConditions preConditions = dataManager.getPreConditions();

			// Get the Menu Controller for this request
			MenuController menuController = MenuController.getMenuController(controlData);

			// Data Staging (2 = update access)
			executeCustomDataStaging(2);

			// apply default rules on fields in the new transaction but NOT
			// in the old one, on pages that have already been visited.
			TransactionCorrectionReport tcr = applyDefaults(menuController, qqTransaction, relatedTransaction, dataManager, preConditions);

			// If any of the pre-conditions are dirty, we will need to remove the elements from the page
			if((preConditions != null) && (preConditions.isDirty())){
				// Cleanup runs only when a precondition changed while the defaults were applied.
				PageMerger pageMerger = new PageMerger(relatedTransaction, null, APDataCollection.VIEW_PREVIOUS, preConditions);
				executeDataCleanup(preConditions, pageMerger, IWebsharedConstants.DATA_ACCESS_TYPE_UPDATE) ;
			}

			// Transfer the Acord data to the work item
			transferAcordDataToworkItem(2);

			// Perform custom after data staging if necessary.
			executeCustomPostDataStaging(2);

			// Establish a shared connection
			Connection conn = dra.getConnection(false);

			// Provide a hook that framework implementers can use to do
			// custom data access within the same transaction.
			executeCustomUpdateDataAccess(2, conn);

			// Update the transaction information on the work item
			updateTransactionIdOnWorkItemInformation(workItemId, relatedTransaction, conn);

			// Retrieve the Transaction Validation Tracking Record from
			// the controlData.
			TransactionValidationTrackingRecord existingTVTR = controlData.getTransactionValidationTrackingRecord();

			// Reset the timestamp for when the validation was last run
			// before running the verification.
			existingTVTR.setTimestampTVRLastRun(null);
			// Validation runs against the Application, not the Quick Quote.
			TransactionValidationReport newTVR = runTransactionVerification(false, true, null, relatedTransaction, dra);

			// Persist the data source and transaction correction report.
			CMDBaseProcessApplyDefaults.persistDataSourceAndCorrectionReport(this, dataManager, conn, workItemId, tcr);
			// First commit: custom data access, data source and correction report. The local data
			// manager commits only after it.
			dra.commit(this);

			// Commit the (local) Data Manager transaction
			dataManager.commit();

			// Build a list of the pages with data for the New Business
			// transaction (3 = read access).
			TransactionDataReader reader = TransactionDataReader.create(
					relatedTransaction.getId(),
					dataManager,
					dataManager.getAPDataCollection(),
					3);
			// Read after both commits with read access (3), so the pages found reflect the
			// persisted data.
			TransactionDataContainer transactionDataContainer = reader.read(relatedTransaction);
			Page[] pagesWithDataArray = transactionDataContainer.determinePagesWithData();

			// Remove error messages that relate to fields that have
			// default values and belong to pages that haven't been
			// visited by the user.
			adjustTVRForUI(dra, newTVR, existingTVTR, menuController);

			// Mark the pages with data (of the new business transaction)
			// as visited.
			updateMenuController(relatedTransaction, pagesWithDataArray, "visited", 1, true, dra);
			// Second commit: the adjusted validation report and the menu updates.
			dra.commit(this);

			// Finish preparing for the display of the next page.
			prepareForDisplayAfterSpecialActionProcess();
			setTransactionNameRelatedInfo();
		} catch (Exception apEx) {
			ExceptionLogger.log(apEx, getClass(), funcName);
			dataManager.rollback(true);
			dra.rollback(this);
			throw APException.create(apEx);
		} finally {
			dra.closeDatabaseResources(this);
			perfObject.stop();
		}
	}

	@Override
	protected String determineNextPage() {
		// relatedTransaction is set during conversion; the next page is the first page of the
		// Application.
		return buildNextPageURL(relatedTransaction.getFirstPageName(), relatedTransaction.getId());
	}
}
