package com.quatator.worklist.json;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.paging.worklist.WorkListException;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.util.Collection;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Populates the miscellaneous data the UI needs to render work list data.  This data
 * includes the transaction data (title, aso, type) and the status data (after title, during title, etc.).
 * 
 *
 */
public class WorkListMiscDataPopulator implements IWorkListMiscDataPopulator {
	private static final Logger LOGGER = LoggingManager.getLogger(WorkListMiscDataPopulator.class.getPackage().getName());
	
	/**
	 * These values are read once when the class loads, so property changes made afterwards are not
	 * seen.
	 */
	private static final String PORTAL_SERVER_ADDRESS = AppProperties.getAppProperties().getStringProperty("my_portal_app");
	private static final String SOLR_BASE_URL = "SolrSecurityServlet";
	private static final int INITIAL_WORKLIST_SIZE = AppProperties.getAppProperties().getIntProperty("initial_worklist_size");
	private static final int WORKLIST_FETCH_SIZE = AppProperties.getAppProperties().getIntProperty("worklist_fetch_size");
	
	@Override
	public void populateJSON(JSONObject json) throws WorkListException {
		
		try {
			// The keys are written in order and not rolled back. If a later step throws, json
			// keeps the keys already added.
			json.put("my_portal_app", PORTAL_SERVER_ADDRESS);
			json.put("solr_select_url", SOLR_BASE_URL);
			// Transaction data is rebuilt from the definition manager on every call. It is not
			// cached.
			json.put("transaction_data", getTransactionData());
			json.put("status_data", getStatusData());
			json.put("initial_worklist_size", INITIAL_WORKLIST_SIZE);
			json.put("worklist_fetch_size", WORKLIST_FETCH_SIZE);
		}catch(JSONException | APException e) {
			ExceptionLogger.log(e, getClass(), "populateJSON");
			throw new WorkListException(e);
		}
	}
	/**
	 * This method gathers the transaction data and returns it in the following format:
	 * "transaction_data":{"id":{"lob":"TAP_AUH","first_page":"RISK.WINDOW","type":"TAP_AUH_NB","title":"Auto Quick Quote"},
	 * @return A JSONObject containing transaction data needed by the UI to render work list data.
	 * @throws JSONException Thrown if the JSON cannot be built.
	 * @throws APException Thrown if the transactions cannot be read.
	 */
	protected JSONObject getTransactionData() throws JSONException, APException {
		LOGGER.info("Gathering transaction data for work lists.");
		
		JSONObject transactionJSON = new JSONObject();
		
		// Entries are keyed by transaction id. A later transaction with the same id replaces the
		// earlier entry.
		for(Transaction transaction : TransactionDefinitionManager.getAllTransactions()) {
			JSONObject o = new JSONObject();
			o.put("lob", transaction.getLob());
			o.put("first_page", transaction.getFirstPageName());
			o.put("type", transaction.getType());
			o.put("title", transaction.getLocalizedType());
			o.put("lob_description", transaction.getLobCode().getDescription());
			
			transactionJSON.put(transaction.getId(), o);
		}
		
		return transactionJSON;
	}
	
	/**
	 * Returns status entries keyed by the status id as a string. For example, status 3 becomes
	 * "3":{"status_id":3,"before_title":...}.
	 */
	protected JSONObject getStatusData() throws JSONException {
		LOGGER.info("Gathering status data for work lists.");
		JSONObject statusJSON = new JSONObject();

		IWorkItemStatusManager workItemStatusManager = WorkItemFactory.createWorkItemStatusManager();
		Collection<IWorkItemStatus> workItemStatuses = workItemStatusManager.get();
		
		for(IWorkItemStatus workItemStatus : workItemStatuses) {
			// Only the int value is used, so statuses whose code values share an int form
			// overwrite each other.
			int statusId = workItemStatus.getStatusCodeValue().intValue();
			JSONObject o = new JSONObject();
			o.put("status_id", statusId);
			o.put("before_title", workItemStatus.getBeforeChangeStatusTitle());
			o.put("during_title", workItemStatus.getDuringChangeStatusTitle());
			o.put("after_title", workItemStatus.getAfterChangeStatusTitle());
			o.put("status_code_mnemonic", workItemStatus.getMnemomic());
			
			statusJSON.put(String.valueOf(statusId), o);
		}

		return statusJSON;
	}

}
