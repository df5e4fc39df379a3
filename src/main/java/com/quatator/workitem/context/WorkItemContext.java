package com.quatator.workitem.context;

import com.quatator.domXML.APDataCollection;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.version.VersionNumber;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.workitem.impl.WorkItemOpenMode;
import com.quatator.workitem.model.IWorkItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-request holder for the transaction, work item, data collections and user data. The
 * constructor is package-private, so instances come from this package, such as
 * WorkItemContextStore.get().
 */
public final class WorkItemContext {
    //The application transaction
	private Transaction transaction;
	//The application work item
    private IWorkItem workItem;
    //The work item data collection
	private APDataCollection dataCollection;
	//The work item snippet data collection
	private APDataCollection snippetdataCollection;
	//The HtmlDataContainer used for validating the data collection
	private HTMLDataContainer htmlDataContainer;
	//The work item open mode
	private WorkItemOpenMode workItemOpenMode;
	//User defined data
	private final Map<Object, Object> userDefined = new HashMap<Object, Object>();
    
	WorkItemContext(){}

	public Transaction getTransaction() {
		return transaction;
	}
	
	/**
	 * Sets the transaction for the context.
	 * 
	 * @param transaction value to set
	 */
	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}
	
	/**
	 * Sets the transaction on the context with the specified id. This method
	 * only sets the transaction when the established transaction is not the
	 * same as the transaction passed to this method.
	 * 
	 * @param transactionId the id of the transaction to set on the context
	 * @param version the version of the transaction
	 * @return the transaction on the context
	 */
	public Transaction setTransaction(String transactionId, VersionNumber version) {
		// Looks up a new transaction only when none is set or the id differs. The version is not
		// compared, so a same-id transaction of another version is kept.
		if (transaction == null || !transaction.getId().equals(transactionId)) {
			setTransaction(TransactionDefinitionManager.getTransaction(transactionId, version));
		}
		return transaction;
	}

	public IWorkItem getWorkItem() {
		return workItem;
	}
	
	/**
	 * Returns true if the workItem is non null
	 * @return true if a work item is set
	 */
	public boolean hasWorkItem (){
		return workItem != null;
	}

	/**
	 * Sets the workItem.
	 * 
	 * @param workItem value to set
	 */
	public void setWorkItem(IWorkItem workItem) {
		this.workItem = workItem;
	}
	
	/**
	 * Gets the preconditions.
	 * 
	 * @return preconditions
	 */
	public PreConditions getPreConditions() {
		// Not held by this context; each call reads PreConditionsStore.
		return PreConditionsStore.getPreConditions();
	}
	
	/**
	 * Gets the dataCollection.
	 * 
	 * @return dataCollection
	 */
	public APDataCollection getDataCollection() {
		return dataCollection;
	}

	/**
	 * Sets the dataCollection.
	 * 
	 * @param dataCollection value to set
	 */
	public void setDataCollection(APDataCollection dataCollection) {
		this.dataCollection = dataCollection;
	}

	/**
	 * Gets the snippetdataCollection.
	 * 
	 * @return snippetdataCollection
	 */
	public APDataCollection getSnippetData() {
		return snippetdataCollection;
	}

	/**
	 * Sets the snippet dataCollection.
	 * 
	 * @param dataCollection value to set
	 */
	public void setSnippetData(APDataCollection dataCollection) {
		// Kept apart from the main data collection set by setDataCollection.
		this.snippetdataCollection = dataCollection;
	}

	/**
	 * Gets the htmlDataContainer.
	 * 
	 * @return htmlDataContainer
	 */
	public HTMLDataContainer getHtmlDataContainer() {
		return htmlDataContainer;
	}

	/**
	 * Sets the htmlDataContainer.
	 * 
	 * @param htmlDataContainer value to set
	 */
	public void setHtmlDataContainer(HTMLDataContainer htmlDataContainer) {
		this.htmlDataContainer = htmlDataContainer;
	}

	/**
	 * Gets the work item open mode
	 * 
	 * @return the work item open mode
	 */
	public WorkItemOpenMode getWorkItemOpenMode() {
		return workItemOpenMode;
	}

	/**
	 * Sets the work item open mode
	 * 
	 * @param workItemOpenMode the work item open mode
	 */
	public void setWorkItemOpenMode(WorkItemOpenMode workItemOpenMode) {
		this.workItemOpenMode = workItemOpenMode;
	}
	
	/**
	 * Gets the end user defined data collection
	 * @return the end user defined data collection
	 */
	public Map<Object, Object> getUserDefined(){
		// Returns the live map, so changes made through it change this context.
		return this.userDefined;
	}
	
	/**
	 * Puts the value in the end user defined collection
	 * @param key the key
	 * @param value the value
	 * @return the previous value for the key, or null
	 */
	public Object putUserDefined (Object key, Object value){
		// HashMap rules apply: a null key is allowed and a repeated key replaces the earlier
		// value.
		return this.userDefined.put(key, value);
	}
}
