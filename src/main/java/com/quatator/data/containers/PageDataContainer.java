package com.quatator.data.containers;

import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.utils.ArrayHelper;
import com.quatator.webshared.HTMLDataContainer;

/**
 * Page Data container class. Aggregates one or more AggregateDataContainers
 */
public class PageDataContainer extends DataContainer {
	/**
	 * The <code>AggregateDataContainer</code> instances for this container
	 */
	private AggregateDataContainer[] aggregateDataContainers;

	/**
	 * The roster data source for this container
	 */
	private String rosterDataSource;

	/**
	 * The number of repeating levels (if any) for this container
	 */
	private int repeatingLevels;

	/**
	 * The <code>RosterPageElement</code>
	 */
	private RosterPageElement rosterPageElement;

	/**
	 * The <code>TransactionDataContainer</code> instance which aggregates this page 
	 * data container
	 */
	private TransactionDataContainer parentTransactionDataContainer;

	/**
	 * Creates a new instance of a PageDataContainer
	 * 
	 * @param rosterPageElement
	 *            the associated <code>RosterPageElement</code>
	 * @param strRosterDataSource
	 *            the roster data source
	 * @param strPage
	 *            the associated page
	 * @param repeatingLevels
	 *            the number of repeating levels
	 * @param aggregateDataContainers
	 *            the aggregate data containers
	 */
	public PageDataContainer(RosterPageElement rosterPageElement, String strRosterDataSource, Page strPage,
			int repeatingLevels, AggregateDataContainer[] aggregateDataContainers) {
		this.rosterDataSource = strRosterDataSource;
		setPage(strPage);
		this.aggregateDataContainers = ArrayHelper.clone(aggregateDataContainers);
		this.repeatingLevels = repeatingLevels;
		this.rosterPageElement = rosterPageElement;
		// Every aggregate gets its back-link here. setIndexManagerState and validation reach the
		// transaction container through it.
		wireSelfToAggregateDataContainer();
	}

	/**
	 * Creates a new instance of a PageDataContainer
	 * 
	 * @param strPage
	 *            the associated page
	 * @param htmlDataContainer
	 *            the <code>HTMLDataContainer</code> for the aggregate instance
	 */
	public PageDataContainer(Page strPage, HTMLDataContainer htmlDataContainer) {
		setPage(strPage);
		// In this form rosterPageElement stays null, so isRosterBased is false, and the single
		// aggregate has no index.
		this.aggregateDataContainers = new AggregateDataContainer[1];
		this.aggregateDataContainers[0] = new AggregateDataContainer(htmlDataContainer);
		wireSelfToAggregateDataContainer();
	}

	/**
	 * This internal method establishes the reference from the aggregate data container
	 * to this (hierarchical) consumer instance.
	 */
	private void wireSelfToAggregateDataContainer() {
		for (int ix = 0; ix < this.aggregateDataContainers.length; ix++) {
			this.aggregateDataContainers[ix].setParentPageDataContainer(this);
		}
	}

	/**
	 * Returns the aggregated data containers for this container
	 * 
	 * @return <code>AggregateDataContainer</code>[]
	 */
	public AggregateDataContainer[] getAggregateDataContainers() {
		return ArrayHelper.clone(this.aggregateDataContainers);
	}

	/**
	 * Returns the roster data source path for this container
	 * @return the roster data source path for this container
	 */
	public String getRosterDataSource() {
		return this.rosterDataSource;
	}

	/**
	 * Returns the number of repeating levels for this container
	 * @return the number of repeating levels for this container
	 */
	public int getRepeatingLevels() {
		return this.repeatingLevels;
	}

	/**
	 * Tests to see if this container is roster based
	 * @return true if this container is roster based
	 */
	public boolean isRosterBased() {
		// Whether a container is roster based depends only on the roster element, not on the data
		// source or the repeating levels.
		return this.rosterPageElement != null;
	}

	/**
	 * Returns the <code>RosterPageElement</code> instance
	 * @return the <code>RosterPageElement</code> instance
	 */
	public RosterPageElement getRosterPageElement() {
		return this.rosterPageElement;
	}

	/**
	 * Returns the number of minimum entries required for a container. If the
	 * container is not roster based, it returns 0.
	 * @return the minimum entries required
	 */
	public int getMinimumEntriesRequired() {
		if (isRosterBased()) {
			RosterPageElement rpe = getRosterPageElement();
			if (rpe != null) {
				return rpe.getMinEntries();
			}
		}
		return 0;
	}

	/**
	 * Returns the number of maximum entries allowed for a container. If the
	 * container is not roster based, it returns Integer.MAX_VALUE.
	 * @return the maximum entries allowed
	 */
	public int getMaximumEntriesRequired() {
		if (isRosterBased()) {
			RosterPageElement rpe = getRosterPageElement();
			if (rpe != null) {
				return rpe.getMaxEntries();
			}
		}
		// Integer.MAX_VALUE stands for no upper limit.
		return Integer.MAX_VALUE;
	}

	/**
	 * Returns the value of field parentTransactionDataContainer.
	 * 
	 * @return the parent transaction data container
	 */
	public TransactionDataContainer getParentDataContainer() {
		return parentTransactionDataContainer;
	}

	/**
	 * Sets the value of field parentTransactionDataContainer.
	 * 
	 * @param transactionDataContainer
	 *            The value to set.
	 */
	public void setParentDataContainer(TransactionDataContainer transactionDataContainer) {
		this.parentTransactionDataContainer = transactionDataContainer;
	}

	/**
	 * Locates and returns the appropriate <code>AggregateDataContainer</code>
	 * for the aggregated page
	 * 
	 * @param searchDataContainer
	 *            the query aggregate container
	 * @param findExact
	 *            true if you're looking for the exact container
	 * @return <code>AggregateDataContainer</code>
	 */
	public AggregateDataContainer findAggregateDataContainer(AggregateDataContainer searchDataContainer, boolean findExact) {
		// The input boolean findExact is used to determine the action of the default behavior
		// when/if the targeted page is "roster based". When set to true, this
		// routine will only return the aggregate container with an exactly
		// matching roster path. Otherwise, this routine will default to the
		// first aggregate container.
		if (searchDataContainer.getParentPageDataContainer().isRosterBased()) {
			// The search container's own parent page decides the matching mode, so the search
			// container must already be wired to a page container.
			String searchRosterPath = searchDataContainer.getRosterPath();
			for (int ix = 0; ix < this.aggregateDataContainers.length; ix++) {
				if (searchRosterPath.equals(this.aggregateDataContainers[ix].getRosterPath())) {
					return this.aggregateDataContainers[ix];
				}
			}
			if (findExact) {
				return null;
			} else {
				// The length check covers a roster page with no aggregates.
				return aggregateDataContainers.length > 0 ? aggregateDataContainers[0] : null;
			}
		} else {
			// For non-roster pages the first aggregate is returned without any path matching.
			return this.aggregateDataContainers[0];
		}
	}

	/**
	 * Tests to see if this PageDataContainer is dirty: i.e. it's individual
	 * AggregateDataContainers have been updated.
	 * @return <code>true</code> if this page is dirty, <code>false</code>
	 *         otherwise
	 */
	public boolean isDirty() {
		// The page is dirty as soon as any aggregate is dirty.
		for (int ix = 0; ix < this.aggregateDataContainers.length; ix++) {
			if (aggregateDataContainers[ix].isDirty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests if this PageDataContainer is empty: i.e. none of its
	 * AggregateDataContainers has values in them
	 * 
	 * @return <code>true</code> if there's not data in the page container,
	 *         <code>false</code> otherwise
	 */
	public boolean isEmpty() {
		boolean isEmpty = true;
		// The loop stops at the first non-empty aggregate. A page with no aggregates counts as
		// empty.
		for (int ix = 0; isEmpty && ix < this.aggregateDataContainers.length; ix++) {
			isEmpty = this.aggregateDataContainers[ix].isEmpty();
		}
		return isEmpty;
	}
}
