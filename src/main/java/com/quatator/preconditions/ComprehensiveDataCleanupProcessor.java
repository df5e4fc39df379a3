package com.quatator.preconditions;

import com.quatator.data.IndexManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Index;
import com.quatator.html.elements.BaseElement;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.IPageFilter;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.PageMerger;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.webshared.DataAccessType;
import com.quatator.webshared.IWebsharedConstants;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom2.Document;

/**
 * Comprehensive Data Cleanup Processor that performs the widest levels of cleanup and <br>
 * clean up data on all roster pages<br>
 * <br>
 * List of pages which require their own dedicated data cleanup pass on a per entry basis<br>
 * can be passed in to the constructor;<br>
 * <br>
 * The following data cleanup passes are performed<br>
 * <br>
 *    1) Indexed based passes (DTR levels) for transactions containing any roster<br>
 *       pages in the DTR range.  The following are the steps<br>
 *       <br>
 *        a) First, perform cleanup on the roster page currently being serviced<br>
 *           (skipped on the first pass for session data access);<br>
 *        b) Engage data cleanup on the indexed DTR with the current page and the roster<br>
 *           pages not sharing the current roster page's data source filtered out;<br>
 *        c) Finally, if any fields were removed for those unrelated roster pages in step (b),<br>
 *           continue with a non indexed page merger from which the current page, the related<br>
 *           roster pages and all non roster pages are filtered out;<br>
 *    <br>
 *    2) Perform cleanup at the transaction level on all pages except for the roster pages<br>
 *       which require their own pass for each roster entry, then run a pass for each entry<br>
 *       of those roster pages;<br>
 *    <br>
 *    3) If enabled, clean up roster aggregates due to excluded roster pages;<br>
 *   <br>
 *   4) If any fields were dropped during the comprehensive cleanup pass, perform subsequent<br>
 *      comprehensive data clean up passes until the dropped fields reported do not change from one<br>
 *      round to the next, or until no more fields are dropped<br>
 *   <br>
 */
public class ComprehensiveDataCleanupProcessor extends DataCleanupProcessor
{
	/**
	 * The roster page IDs which have a cleanup pass run against each of their roster entries.
	 */
	private Set<String> rosterPagesRequiringOwnPageImageForEachEntry = new HashSet<String>();

	private Page currentPageBeingServiced;

	private PreConditions preConditions;

	private Transaction transaction;

	private static final int FILTER_OUT_FIELDS_ON_UNRELATED_ROSTER_PAGES = 1;

	private static final int FILTER_OUT_FIELDS_ON_CURRENT_PAGE = 2;

	private static final int FILTER_OUT_FIELDS_ON_ALL_ROSTER_PAGES_REQUIRING_WALKING_ALL_ENTRIES = 4;

	private static final int FILTER_OUT_FIELDS_ON_RELATED_ROSTER_PAGES = 8;

	private static final int FILTER_OUT_ALL_NON_ROSTER_PAGES = 16;

	/**
	 * When true, roster aggregates are cleaned up due to excluded roster pages at the end of each pass.
	 */
	private boolean cleanRosterAggregateOnRosterPageExclusion = false;

	/**
	 * Constructs the processor with the roster pages which require a cleanup pass for each roster entry.<br>
	 *
	 * @param rosterPagesRequiringOwnPageImageForEachEntry
	 *            - the list of roster page ID's which should have clean up passes run against each roster entry
	 * @param cleanRosterAggregateOnRosterPageExclusion
	 *            - true to clean roster aggregates due to excluded roster pages
	 */
	public ComprehensiveDataCleanupProcessor(String[] rosterPagesRequiringOwnPageImageForEachEntry, boolean cleanRosterAggregateOnRosterPageExclusion)
	{
		super();
		// A null array means no pages get per-entry passes; duplicate ids collapse in the set.
		if (rosterPagesRequiringOwnPageImageForEachEntry != null)
		{
			for (int ix = 0; ix < rosterPagesRequiringOwnPageImageForEachEntry.length; ix++)
			{
				this.rosterPagesRequiringOwnPageImageForEachEntry.add(rosterPagesRequiringOwnPageImageForEachEntry[ix]);
			}
		}

		this.cleanRosterAggregateOnRosterPageExclusion = cleanRosterAggregateOnRosterPageExclusion;

	}

	/**
	 * Constructs comprehensive data cleanup without any roster pages requiring<br>
	 * their own pass for each roster entry, with roster aggregate cleanup enabled;
	 *
	 */
	public ComprehensiveDataCleanupProcessor()
	{
		// No per-entry roster pages, with roster aggregate cleanup turned on.
		this(null, true);
	}

	/**
	 * Filter out fields by removing them from the page merger supporting the contained transaction<br>
	 * based on levels of desired filtering<br>
	 *
	 * @param merger
	 *            - the page merger which is the target for removal of various fields
	 * @param filterCriterion
	 *            - a combination of the FILTER_OUT_* flags indicating which pages' fields are removed
	 * @return a set of field objects which have been removed to support the caller;
	 */
	private Set<BaseElement> filterPageMerger(PageMerger merger, int filterCriterion)
	{
		// Always a new set; it stays empty when no flag matches or nothing is removed.
		Set<BaseElement> fieldsRemoved = new HashSet<BaseElement>();

		// The FILTER_OUT_* values are distinct powers of two, so callers combine them with | and
		// each one is tested with &.
		if ((filterCriterion & (FILTER_OUT_FIELDS_ON_UNRELATED_ROSTER_PAGES | FILTER_OUT_FIELDS_ON_RELATED_ROSTER_PAGES | FILTER_OUT_ALL_NON_ROSTER_PAGES)) > 0)
		{
			boolean filteringOutUnrelatedRosterPages = (filterCriterion & FILTER_OUT_FIELDS_ON_UNRELATED_ROSTER_PAGES) > 0;
			boolean filteringOutRelatedRosterPages = (filterCriterion & FILTER_OUT_FIELDS_ON_RELATED_ROSTER_PAGES) > 0;
			boolean filteringOutAllNonRosterPages = (filterCriterion & FILTER_OUT_ALL_NON_ROSTER_PAGES) > 0;

			Page pages[] = merger.getMergedPages();

			for (Page page : pages)
			{
				// Roster pages are only sorted into related and unrelated when the page being
				// serviced is itself a roster page; otherwise every page falls to the non-roster
				// branch below, and only non-roster pages can be removed there.
				if (this.currentPageBeingServiced.isRoster() && page.isRoster())
				{
					String rosterPageSourceToMatch = this.currentPageBeingServiced.getDataSource();

					// The serviced page is never removed here, whatever the flags; only
					// FILTER_OUT_FIELDS_ON_CURRENT_PAGE removes it.
					if (!page.equals(this.currentPageBeingServiced))
					{
						boolean dataSourcesAreEqual = page.getDataSource().equals(rosterPageSourceToMatch);

						if (!dataSourcesAreEqual && filteringOutUnrelatedRosterPages)
						{
							fieldsRemoved.addAll(merger.removeFieldReferencesForPage(page.getId()));
						}
						else if (dataSourcesAreEqual && filteringOutRelatedRosterPages)
						{
							fieldsRemoved.addAll(merger.removeFieldReferencesForPage(page.getId()));
						}
					}

				}
				else if (filteringOutAllNonRosterPages && !page.isRoster())
				{
					fieldsRemoved.addAll(merger.removeFieldReferencesForPage(page.getId()));
				}
			}
		}

		if ((filterCriterion & FILTER_OUT_FIELDS_ON_CURRENT_PAGE) > 0)
		{
			fieldsRemoved.addAll(merger.removeFieldReferencesForPage(this.currentPageBeingServiced.getId()));
		}

		if ((filterCriterion & FILTER_OUT_FIELDS_ON_ALL_ROSTER_PAGES_REQUIRING_WALKING_ALL_ENTRIES) > 0)
		{
			Iterator<String> it = this.rosterPagesRequiringOwnPageImageForEachEntry.iterator();

			while (it.hasNext())
			{
				String rosterPageToAlwaysWalk = it.next();

				fieldsRemoved.addAll(merger.removeFieldReferencesForPage(rosterPageToAlwaysWalk));
			}
		}

		return fieldsRemoved;
	}

	/**
	 * Instantiate a new page merger for the current transaction and pre-conditions<br>
	 *
	 * @param indexedBasedDTRInPlay
	 *            - when true, index based DTR is supported, otherwise not
	 * @param pageFilter
	 *            - the page filter for the new page merger
	 * @return a new Page Merger
	 *
	 */
	private PageMerger createPageMerger(boolean indexedBasedDTRInPlay, IPageFilter pageFilter)
	{
		return new PageMerger(this.transaction, indexedBasedDTRInPlay, null, APDataCollection.VIEW_PREVIOUS, this.preConditions, pageFilter);

	}

	/**
	 * On request (for logging purposes), describe the last index known to the index manager
	 *
	 *
	 * @return an XPath expression for the last known index, or "unknown index" if it has no index state
	 */
	private String getCurrentIndexToLog()
	{
		Index lastIndexKnown = this.indexManager.getLastEntry();

		String indexToLog = "unknown index";

		// Without index state the log shows "unknown index".
		if (Index.hasIndexState(lastIndexKnown))
		{
			indexToLog = this.indexManager.buildXPathExpression(lastIndexKnown.getElementPath(), lastIndexKnown.getIdArray());
		}

		return indexToLog;
	}

	/**
	 * On request, (for logging purposes), report on the list of pages which are designated to have<br>
	 * a cleanup pass run for each roster entry<br>
	 *
	 * @return a formatted list of page IDs
	 */
	private String getRosterPagesWhichAreExplicitlyRenderedForEachRosterEntryToLog()
	{
		Iterator<String> it = this.rosterPagesRequiringOwnPageImageForEachEntry.iterator();

		StringBuffer pages = new StringBuffer();

		while (it.hasNext())
		{
			String pageId = it.next();

			pages.append('\'');
			pages.append(pageId);
			pages.append('\'');

			// The separator goes only between entries, giving for example 'A', 'B'; an empty set
			// yields an empty string.
			if (it.hasNext())
			{
				pages.append(", ");
			}
		}

		return pages.toString();

	}

	/**
	 * Copy the keys of the dropped fields to the set
	 *
	 * @param droppedFields
	 *            - an array of the dropped fields
	 * @param uniqueDroppedFieldKeys
	 *            - the set where all dropped fields are recorded
	 */
	private static void copyToSet(BaseElement[] droppedFields, Set<CompoundKey> uniqueDroppedFieldKeys)
	{
		for (int ix = 0; ix < droppedFields.length; ix++)
		{
			// Keys dropped on more than one page or entry are kept once.
			uniqueDroppedFieldKeys.add(droppedFields[ix].getFieldElementKey());
		}
	}

	/**
	 * Log the fields which keep being dropped in consecutive data cleanup passes<br>
	 *
	 * @param fileIds
	 *            - the set of field keys<br>
	 */
	private void logDroppedFieldsIssue(Set<CompoundKey> fileIds)
	{
		Iterator<CompoundKey> it = fileIds.iterator();

		while (it.hasNext())
		{
			CompoundKey droppedFieldKey = it.next();

			// One warning is logged for each key that kept being dropped.
			LOGGER.warning("Potential data cleanup issue for field: '" + droppedFieldKey + "' for work item " + this.dataCollection.getId());

		}

	}

	/**
	 * Perform data clean up of the DTR<br>
	 * <br>
	 * Comprehensive passes are repeated while fields are dropped, committing the<br>
	 * pre-conditions data to the work item before each further pass<br>
	 *
	 * @see com.quatator.preconditions.DataCleanupProcessor#cleanup()
	 */
	@Override
	public void cleanup()
	{

		// These are cached from the merger supplied at the start; later passes keep using them
		// after this.pageMerger is replaced.
		this.currentPageBeingServiced = this.dataManager.getPage();

		this.preConditions = this.pageMerger.getPreConditions();
		this.transaction = this.pageMerger.getTransaction();

		// Captured once because a pass may replace this.pageMerger with a non-indexed merger,
		// while later passes must rebuild mergers in the original mode.
		boolean indexedBasedDTRInPlay = this.pageMerger.isIndexBasedDTRInPlay();

		Set<CompoundKey> droppedFieldKeys = comprehensiveCleanupPass(true);

		APDataCollection pcData = this.preConditions.getDataCollection();

		// Taken before any commit so that document 1 of the pre-conditions data can be put back
		// after all passes; a null document is not restored.
		Document savedPreviousDocument = pcData.getDocument(APDataCollection.VIEW_PREVIOUS);

		// The loop stops only when a pass drops no fields or drops exactly the same keys as the
		// pass before it.
		while (droppedFieldKeys.size() > 0)
		{
			// Commit the pre condition data back to the work item before the next pass

			try
			{
				this.preConditions.commit();
				this.preConditions.updatePersistableState(this.dataCollection);

				// The pre-conditions data is flagged dirty after being committed to the work item.
				pcData.setDirtyFlag(true);

			} catch (APException apEx)
			{
				ExceptionLogger.log(apEx, this.getClass(), "cleanup");

				String errMsg = "Unable to finish data cleanup due to updatePersistableState failure for work item: " + this.dataCollection.getId();

				LOGGER.severe(errMsg);

				// A commit failure aborts cleanup with an unchecked exception, so referential
				// integrity maintenance and the document restore below do not run.
				throw new IllegalStateException(errMsg, apEx);
			}
			// the page merger needs to be updated to reflect the latest changes
			// to pre condition data as part of the a new pass
			PageMerger nextMerger = null;

			if (indexedBasedDTRInPlay)
			{
				// The page is fetched again from the transaction by id so that the rebuilt indexed
				// merger starts from the transaction's page.
				Page indexedPage = transaction.getPage(this.currentPageBeingServiced.getId());

				nextMerger = new PageMerger(transaction, indexedBasedDTRInPlay, indexedPage, APDataCollection.VIEW_PREVIOUS, this.preConditions, this.pageMerger.getPageFilter());
			}
			else
			{
				nextMerger = new PageMerger(transaction, indexedBasedDTRInPlay, null, APDataCollection.VIEW_PREVIOUS, this.preConditions, this.pageMerger.getPageFilter());
			}

			reInitialize(nextMerger);

			Set<CompoundKey> nextSetOfDroppedFieldKeys = comprehensiveCleanupPass(false);

			// Set equality compares the CompoundKey values regardless of order, so {A,B} followed
			// by {B,A} ends the loop.
			if (nextSetOfDroppedFieldKeys.equals(droppedFieldKeys))
			{
				// there is no value in continuing another pass when the fields which have yet to be dropped
				// have not changed, so log them and stop

				logDroppedFieldsIssue(nextSetOfDroppedFieldKeys);

				break;
			}

			// Each pass is compared only with the pass just before it.
			droppedFieldKeys = nextSetOfDroppedFieldKeys;

			// Clear the repository so that each pass starts afresh

			this.rosterIndexRepository.clear();
		}

		// After the comprehensive data cleanup passes, ensure the system is consistent with respect
		// to the remainder of the document elements:

		maintainReferentialIntegrity();

		// Restore the previously saved pre-conditions document

		if (savedPreviousDocument != null)
		{
			pcData.setDocument(savedPreviousDocument, APDataCollection.VIEW_PREVIOUS, false);
		}

	}

	/**
	 * Execute one full comprehensive data cleanup pass based on the current pageMerger; any<br>
	 * data dropped will be stored in the pre-conditions instance which is owned and<br>
	 * associated to the dataCollection;<br>
	 * <br>
	 * @param firstPass
	 *            - true if the first comprehensive pass; only used for a specific condition
	 *
	 * @return the list of dropped fields indicated for this round as the list may be different
	 *         between rounds, as clean up on one page enables clean up onto another that is<br>
	 *         subsequently processed
	 */
	private Set<CompoundKey> comprehensiveCleanupPass(boolean firstPass)
	{
		Set<CompoundKey> uniqueDroppedFieldKeys = new HashSet<CompoundKey>();

		if (this.pageMerger.isIndexBasedDTRInPlay())
		{
			// On the first pass with data access type 3 only the serviced page's own cleanup is
			// skipped; the related page steps still run.
			if (firstPass && this.dataAccessType == IWebsharedConstants.DATA_ACCESS_TYPE_DELETE)
			{
				LOGGER.fine(DataAccessType.getDescription(this.dataAccessType) + " detected, will not engage indexed DTR level cleanup to roster page: '" +
						this.currentPageBeingServiced.getId() + "' index: '" + getCurrentIndexToLog() + "'");
			}
			else
			{
				LOGGER.fine("Engaging indexed DTR level cleanup to roster page: '" + this.currentPageBeingServiced.getId() + "' index: '" + getCurrentIndexToLog() + "'");

				// Dropped fields are recorded from the merger's before and after views before
				// cleanup runs on it.
				copyToSet(this.pageMerger.getFieldsInBeforeViewNotInAfterView(), uniqueDroppedFieldKeys);

				super.cleanup();
			}

			// Now engage cleanup on the indexed DTR without the current page and the unrelated roster pages

			PageMerger nextMerger = createPageMerger(true, this.pageMerger.getPageFilter());

			// The current page is filtered in its own call so that the set captured on the next
			// line holds only fields from unrelated roster pages, which decides whether step (c)
			// runs.
			filterPageMerger(nextMerger, FILTER_OUT_FIELDS_ON_CURRENT_PAGE);

			Set<BaseElement> removedFieldsFromUnrelatedRosterPages = filterPageMerger(nextMerger, FILTER_OUT_FIELDS_ON_UNRELATED_ROSTER_PAGES);

			reInitialize(nextMerger);

			copyToSet(nextMerger.getFieldsInBeforeViewNotInAfterView(), uniqueDroppedFieldKeys);

			LOGGER.fine("Engaging indexed DTR level cleanup to other roster pages sharing the same roster source as well as other data entry pages");

			super.cleanup();

			// When no unrelated roster page lost fields, the pass ends here, and the transaction
			// level, per entry and roster aggregate steps are skipped.
			if (removedFieldsFromUnrelatedRosterPages.size() > 0)
			{
				// continue with a non indexed merger holding only the roster pages unrelated to the current page

				this.pageMerger = createPageMerger(false, this.pageMerger.getPageFilter());

				filterPageMerger(this.pageMerger, FILTER_OUT_FIELDS_ON_CURRENT_PAGE |
						FILTER_OUT_FIELDS_ON_RELATED_ROSTER_PAGES | FILTER_OUT_ALL_NON_ROSTER_PAGES);

			}
			else
			{
				return uniqueDroppedFieldKeys;
			}
		}

		// Engage transaction level cleanup; the index manager state is restored afterwards

		IndexManager savedIndexManager = (IndexManager) this.indexManager.clone();

		// The index manager is cloned first so the finally block restores its state even if
		// cleanup throws, undoing the per-entry index changes made below.
		try
		{
			// Roster pages walked per entry are removed from the transaction level merger so that
			// their fields are cleaned only in the per-entry passes.
			filterPageMerger(this.pageMerger, FILTER_OUT_FIELDS_ON_ALL_ROSTER_PAGES_REQUIRING_WALKING_ALL_ENTRIES);

			reInitialize(this.pageMerger);

			if (this.rosterPagesRequiringOwnPageImageForEachEntry.size() == 0)
			{
				LOGGER.fine("Engaging transaction level cleanup on all pages");
			}
			else
			{
				LOGGER.fine("Engaging transaction level cleanup on all pages except for roster pages: " + getRosterPagesWhichAreExplicitlyRenderedForEachRosterEntryToLog());
			}

			copyToSet(this.pageMerger.getFieldsInBeforeViewNotInAfterView(), uniqueDroppedFieldKeys);

			super.cleanup();

			// run a separate cleanup pass for each entry of the roster pages which require their own pass

			int afterInterestLevel;

			if (this.rosterPagesRequiringOwnPageImageForEachEntry.size() > 0)
			{

				TransactionDefinitionProvider tdp = this.transaction.getTransactionDefinitionProvider();

				Page pages[] = this.pageMerger.getMergedPages();

				for (int ix = 0; ix < pages.length; ix++)
				{
					Page rosterPage = pages[ix];

					if (this.rosterPagesRequiringOwnPageImageForEachEntry.contains(rosterPage.getId()))
					{
						// The interest level is read once per roster page, so every entry of that
						// page gets the same kind of merger.
						afterInterestLevel = tdp.interestLevelInPage(rosterPage.getPageKey(), this.preConditions);

						String rosterDataSource = rosterPage.getDataSource();

						List<int[]> indicesList = getIndicesForThisRosterPage(rosterPage);

						for (int[] indices : indicesList)
						{
							// Moves the index manager to this entry; the saved state is put back
							// in the finally block.
							this.indexManager.setCurrentIdArray(rosterDataSource, indices);

							LOGGER
									.fine("Engaging indexed DTR level cleanup for roster page: '" + rosterPage.getId() + "' for index: '" + getCurrentIndexToLog() +
											"' with its own separate dropped field list, current interest level is: " +
											TransactionDefinitionProvider.interestLevelDescriptionFromCode(afterInterestLevel));

							PageMerger nextPageMerger;

							// With interest level 1 a non-indexed merger is built on the merged
							// page; otherwise the page is rebuilt from the transaction and an
							// indexed merger is used.
							if (afterInterestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE)
							{
								nextPageMerger = new PageMerger(this.transaction, false, rosterPage, this.preConditions);

							}
							else
							{
								Page rebuiltPage = this.transaction.getPage(rosterPage.getId());

								nextPageMerger = new PageMerger(this.transaction, true, rebuiltPage, APDataCollection.VIEW_PREVIOUS, this.preConditions);
							}

							// adjust merger to sync to the currently recognized pre-conditions, page, and interest level registered with this index
							reInitialize(nextPageMerger);

							// record the dropped fields, then issue cleanup on the page once the preconditions have been synched
							copyToSet(nextPageMerger.getFieldsInBeforeViewNotInAfterView(), uniqueDroppedFieldKeys);

							super.cleanup();

						}
					}
				}
			}

			if (this.cleanRosterAggregateOnRosterPageExclusion)
			{
				cleanupRosterAggregatesDueToExcludedRosterPages();
			}
		}
		finally
		{
			this.indexManager.reset(savedIndexManager);
		}

		return uniqueDroppedFieldKeys;
	}

	/**
	 * This processor performs no resynch; pre-condition data is left unchanged.
	 */
	@Override
	public void resynchPreConditionData(PreConditions preConditions) throws APException
	{
	}

	@Override
	public boolean handlesCleanupOnActionForPage(PageMerger initialPageMerger, int dataAccessType)
	{

		boolean result = super.handlesCleanupOnActionForPage(initialPageMerger, dataAccessType);

		if (result)
		{

			return true;
		}

		// Besides whatever the superclass accepts, data access type 3 is also handled, which is
		// the case the first pass treats specially.
		return (dataAccessType == IWebsharedConstants.DATA_ACCESS_TYPE_DELETE);

	}

}
