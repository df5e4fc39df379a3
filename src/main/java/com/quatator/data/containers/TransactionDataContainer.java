package com.quatator.data.containers;

import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.pagebuilder.Page;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.ArrayHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Transaction Data container class. Aggregates one or more pages for a
 * transaction
 */
public class TransactionDataContainer {

	/**
	 * The <code>Transaction</code> instance for this container
	 */
	private Transaction transaction;

	/**
	 * The <code>Page</code> instances for this container
	 */
	private Page[] pages;

	/**
	 * The <code>DataManager</code> instance for this container
	 */
	private DataManager dataManager;

	/**
	 * The <code>IndexManager</code> instance for this container
	 */
	private IndexManager indexManager;

	/**
	 * The dataSource for this container
	 */
	private APDataCollection dataSource;

	/**
	 * The <code>PageDataContainer</code> instances for this container
	 */
	private PageDataContainer[] pageDataContainers;

	/**
	 * Creates a new instance of a <code>TransactionDataContainer</code>
	 * 
	 * @param dm
	 *            the <code>DataManager</code>
	 * @param dc
	 *            the dataSource
	 * @param transaction
	 *            the <code>Transaction</code>
	 */
	public TransactionDataContainer(DataManager dm, APDataCollection dc, Transaction transaction) {
		// With null pages, getPages later loads every page of the transaction.
		this(dm, dc, transaction, null);
	}

	/**
	 * Creates a new instance of a <code>TransactionDataContainer</code>
	 * 
	 * @param dm
	 *            the data manager
	 * @param dc
	 *            the dataSource
	 * @param transaction
	 *            the <code>Transaction</code>
	 * @param transPages
	 *            the pages which this <code>TransactionDataContainer</code>
	 *            will store
	 */
	public TransactionDataContainer(DataManager dm, APDataCollection dc, Transaction transaction, Page[] transPages) {
		this.dataManager = dm;
		// The index manager is captured once at construction and shared with the aggregates, which
		// redirect it for their entry.
		this.indexManager = this.dataManager.getIndexManager();
		this.dataSource = dc;
		this.transaction = transaction;
		this.pages = transPages;
	}

	/**
	 * Returns the <code>DataManager</code> associated with the container
	 * 
	 * @return DataManager
	 */
	public DataManager getDataManager() {
		return this.dataManager;
	}

	/**
	 * @return the dataSource associated with this
	 *         <code>TransactionDataContainer</code>
	 */
	public APDataCollection getDataSource() {
		return this.dataSource;
	}

	/**
	 * Returns the <code>IndexManager</code> associated with the container
	 * 
	 * @return IndexManager
	 */
	public IndexManager getIndexManager() {
		return this.indexManager;
	}

	/**
	 * Returns the <code>Transaction</code> associated with the container
	 * 
	 * @return Transaction
	 */
	public Transaction getTransaction() {
		return this.transaction;
	}

	/**
	 * Return the <code>PageDataContainer</code> objects associated with this
	 * <code>TransactionDataContainer</code> instance
	 * 
	 * @return PageDataContainer[]
	 */
	public PageDataContainer[] getPageDataContainers() {
		// This is null until setPageDataContainers is called. determinePagesWithData and
		// findPageDataContainer need it to be set.
		return this.pageDataContainers;
	}

	/**
	 * Call this method to determine the 0 or more pages that have data (and
	 * should be included in a data instantiation, etc.). A zero length array
	 * is returned if no page data container holds data.
	 * 
	 * @return <code>Page</code>[]
	 */
	public Page[] determinePagesWithData() {
		List<Page> pagesWithData = new ArrayList<Page>();
		PageDataContainer[] pageDataContainers = getPageDataContainers();
		for (int ix = 0; ix < pageDataContainers.length; ix++) {
			if (!pageDataContainers[ix].isEmpty()) {
				// The result keeps the order of the page data containers.
				pagesWithData.add(pageDataContainers[ix].getPage());
			}
		}
		return ArrayHelper.copyToArray(pagesWithData, Page.class);
	}

	/**
	 * Sets the <code>PageDataContainer</code> objects for this container
	 * 
	 * @param pageDataContainers
	 *            the page data containers to set
	 */
	public void setPageDataContainers(PageDataContainer[] pageDataContainers) {
		this.pageDataContainers = pageDataContainers;
		// The back-link set here is how an aggregate reaches the data source, data manager and
		// index manager.
		for (int ix = 0; ix < pageDataContainers.length; ix++) {
			pageDataContainers[ix].setParentDataContainer(this);
		}
	}

	/**
	 * Finds and returns the <code>PageDataContainer</code> associated with the query page id
	 * @param searchPageId the query page id
	 * @return <code>PageDataContainer</code>
	 */
	public PageDataContainer findPageDataContainer(String searchPageId) {
		for (int ix = 0; ix < pageDataContainers.length; ix++) {
			// The first page with a matching id wins, and null is returned when none matches.
			if (pageDataContainers[ix].getPage().getId().equals(searchPageId)) {
				return pageDataContainers[ix];
			}
		}
		return null;
	}

	/**
	 * This function is responsible for identifying and returning the PageDataContainer
	 * that matches the page targeted by the given data container
	 * 
	 * @param searchDataContainer The data container which holds the page for which we're searching
	 * @return <code>PageDataContainer</code>
	 */
	public PageDataContainer findPageDataContainer(DataContainer searchDataContainer) {
		// Matching uses the page id only, so any container type holding a page can be used for the
		// search.
		String searchPageId = searchDataContainer.getPage().getId();
		return findPageDataContainer(searchPageId);
	}

	/**
	 * Returns the <code>AggregateDataContainer</code> for the page that
	 * contains it. If there is a matching roster path, then that
	 * is the one returned. If an exact match has been specified (via
	 * findExact) and no container to return, then it returns null;
	 * otherwise, it returns the first of the aggregateDataContainerInstances
	 * (for this page)
	 * 
	 * @param searchDataContainer
	 *            the query data container to match
	 * @param findExact
	 *            signals to the call to return at most an exact (i.e. matching
	 *            rosterPath) match
	 * @return <code>AggregateDataContainer</code>
	 */
	public AggregateDataContainer findAggregateDataContainer(AggregateDataContainer searchDataContainer, boolean findExact) {
		PageDataContainer relatedPageDataContainer = findPageDataContainer(searchDataContainer);
		if (relatedPageDataContainer != null) {
			return relatedPageDataContainer.findAggregateDataContainer(searchDataContainer, findExact);
		}
		return null;
	}

	/**
	 * Returns the first <code>AggregateDataContainer</code> of the page
	 * identified by the page id of the given field element key, or null if
	 * there is no such page or it has no aggregate containers.
	 * 
	 * @param fieldElementKey
	 *            the key whose page id identifies the page
	 * @return <code>AggregateDataContainer</code>
	 */
	public AggregateDataContainer findAggregateDataContainer(CompoundKey fieldElementKey) {
		PageDataContainer relatedPageDataContainer = findPageDataContainer(fieldElementKey.getPageId());
		if (relatedPageDataContainer != null) {
			// The first aggregate is returned regardless of roster path. Only the key's page id is
			// used.
			AggregateDataContainer[] aggregateDataContainers = relatedPageDataContainer.getAggregateDataContainers();
			if (aggregateDataContainers.length > 0) {
				return aggregateDataContainers[0];
			}
		}
		return null;
	}

	/**
	 * Returns the value of field pages.
	 * 
	 * @return the pages
	 */
	public Page[] getPages() {
		// A null page array means all pages of the transaction. They are loaded on the first call
		// and cached afterwards.
		if (this.pages == null){
			this.pages = this.transaction.getAllPages();
		}
		return this.pages;
	}
}
