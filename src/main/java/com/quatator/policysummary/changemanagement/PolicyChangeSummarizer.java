package com.quatator.policysummary.changemanagement;

import com.quatator.data.Bucket;
import com.quatator.data.DataManager;
import com.quatator.data.IRosterReader;
import com.quatator.data.IndexManager;
import com.quatator.data.RosterReaderFactory;
import com.quatator.data.Row;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.changemanagement.IdPredicate;
import com.quatator.domXML.changemanagement.MergeManager;
import com.quatator.domXML.changemanagement.ModInfo;
import com.quatator.domXML.changemanagement.ModInfoGroup;
import com.quatator.domXML.changemanagement.ViewTypeResolver;
import com.quatator.domXML.view.IView;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.elements.ColumnElement;
import com.quatator.html.elements.DateElement;
import com.quatator.html.elements.TextElement;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.IPageEntityFilter;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.PageMerger;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.policysummary.PolicySummarizer;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.preconditions.SynchronizationMode;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * <p>
 * The <strong>PolicyChangeSummarizer</strong> generates a display model
 * of the modifications made to a policy transaction. For each page it compares
 * the field values read from the original (before) view of the data with the
 * values read from the current (after) view.</p>
 * <p>
 * Action codes used here: 0 no change, 1 added, 2 changed, 4 deleted, 16 moved.</p>
 */
public class PolicyChangeSummarizer extends PolicySummarizer {

	private static final Logger LOGGER = LoggingManager.getLogger(PolicyChangeSummarizer.class.getPackage().getName());

	/**
	 * Merges the before and after data collections together
	 */
	protected MergeManager mergeManager;

	/**
	 * ModInfo details related to the insured
	 */
	protected ModInfoGroup insuredModInfoGroup;

	/**
	 * Helper object
	 */
	protected ViewTypeResolver viewTypeResolver;

	static protected final FieldLevelChangeDetail[] NO_DETAILS = new FieldLevelChangeDetail[0];

	private boolean showCurrentValuesOnly = false;
	private boolean shouldResolveListDisplayValues = true;
	private boolean showAllFieldsRegardlessOfAction = false;
	protected PreConditions preConditions;
	private Stack<PreConditions> savedPreConditions = new Stack<>();

	private boolean preConditionsInitializedProperly;

	// Cached change details; cleared by flushCache
	private PageLevelChangeDetail[] cachedPageLevelChangeDetails;
	private Map<ElementPathExpression, AggregateLevelChangeDetail> cachedAggregateLevelChangeDetails = new HashMap<ElementPathExpression, AggregateLevelChangeDetail>();
	/**
	 * These are the three states of the cached change flag; unknown means it has not been computed
	 * since the last flush.
	 */
	private static final int HAS_CHANGES_STATE_UNKNOWN = -1;
	private static final int HAS_NO_CHANGES = 0;
	private static final int HAS_CHANGES = 1;
	private int cachedHasChangesState = HAS_CHANGES_STATE_UNKNOWN;
	private TransactionCorrectionReport transactionCorrectionReport;

	private boolean renderEyeCatherFromRosterElement;

	/**
	 * Page handed to the page merger when the original document is available.
	 */
	private Page specificPage;

	/**
	 * Resource bundle accessed during action code resolutions.
	 */
	private IResourceBundle policySummaryResourceBundle = ResourceBundleManager.get().getBundle(ILocaleConstants.POLICY_SUMMARY_BUNDLE);

	/**
	 * Builds an initialization data object from the parameters and initializes this instance with it.
	 *
	 * @param mergeManager
	 *             The merge manager; when null only current values are shown.
	 * @param dataManager
	 *             The data manager.
	 * @param defaultReturnValueWhenNotPresent
	 *             Default value returned when a value is not present.
	 * @param defaultDisplayDateFormat
	 *             The default date format for display.
	 * @param defaultXMLStorageDateFormat
	 *             The date format used for storage in the XML document.
	 * @param policyAggregateName
	 *             The aggregate name for the policy.
	 * @throws APException
	 *              if initialization fails
	 */
	public PolicyChangeSummarizer(MergeManager mergeManager, DataManager dataManager, String defaultReturnValueWhenNotPresent,
			String defaultDisplayDateFormat, String defaultXMLStorageDateFormat, String policyAggregateName) throws APException {
		PolicyChangeSummarizerInitData initData = new PolicyChangeSummarizerInitData(dataManager, null,
				null, mergeManager);
		initData.setDefaultReturnValueWhenNotPresent(defaultReturnValueWhenNotPresent);
		initData.setDefaultDisplayDateFormat(defaultDisplayDateFormat);
		initData.setDefaultXMLStorageDateFormat(defaultXMLStorageDateFormat);
		initData.setPolicyAggregateName(policyAggregateName);
		initialize(initData);
	}

	/**
	 * Call {@link #initialize(PolicyChangeSummarizerInitData)} after using this constructor.
	 */
	public PolicyChangeSummarizer() {
	}

	/**
	 *
	 * @param initData
	 *           PolicyChangeSummarizerInitData
	 * @throws APException
	 *            API Exception
	 *
	 */
	public void initialize(PolicyChangeSummarizerInitData initData) throws APException {

		super.initialize(initData.getDataManager(),
				initData.getDefaultReturnValueWhenNotPresent(),
				initData.getDefaultDisplayDateFormat(),
				initData.getDefaultXMLStorageDateFormat(),
				initData.getPolicyAggregateName());

		shouldResolveListDisplayValues = initData.shouldResolveDisplayListValues();
		showAllFieldsRegardlessOfAction = initData.shouldShowAllFieldsRegardlessOfAction();
		renderEyeCatherFromRosterElement = initData.shouldRenderEyeCatcherFromRosterElement();
		specificPage = initData.getSpecificPage();

		mergeManager = initData.getMergeManager();
		// Without a merge manager, one is built that compares the data with an empty dummy
		// original, so every value comes out as added. This runs before the ViewTypeResolver below
		// is created, because it replaces apData.
		if (mergeManager == null) {
		    prepareToShowCurrentValuesOnly();
		}

		viewTypeResolver = new ViewTypeResolver(apData);

		try {
			// Only the first matching insured group is kept. A failed lookup leaves
			// insuredModInfoGroup null, and the insured checks then return false.
			ModInfoGroup[] insuredModInfoGroups =
				ModInfoGroup.selectModInfoGroups(mergeManager, INSURED_BASE_XPATH.getExpressionWithAllPredicates());
			if (insuredModInfoGroups.length > 0) {
				insuredModInfoGroup = insuredModInfoGroups[0];
			}
		} catch (Exception exception) {
			// Nothing here
		}

		try {
			PreConditions workItemPreConditions = PreConditionsStore.getPreConditions();

			if (workItemPreConditions != null) {
				// A clone of the store's preconditions is attached to apData below, rather than
				// the store's own instance.
				preConditions = (PreConditions) workItemPreConditions.clone();
				setPreConditions(preConditions);
			}
			// Without lazy init, the preconditions are attached and the page details and change
			// state are built here. With lazy init, this waits for the first call that needs them.
			if (!initData.isLazyInitFlag()) {
			    getPreConditions(); // Initializes pre conditions

			    Transaction transaction = initData.getTransaction();

			    if (transaction != null) {
			        getPageLevelChangeDetails(transaction); // Builds and caches the page level change details

			        hasChanges(transaction); // Initializes the cached change state
			    }
			}
		} catch (CloneNotSupportedException e) {
			throw APException.create(e);
		} finally {
			// The store gets back the preconditions it held before this method, even when building
			// the details throws.
			restorePreConditions();
		}
	}

	/**
	 * This pushes whatever preconditions the store currently holds, even when pc is null, before
	 * installing pc. Each call must be paired with restorePreConditions, usually in a finally
	 * block, so the stack stays balanced.
	 */
	protected void setPreConditions(PreConditions pc) {
		PreConditions currentContext = PreConditionsStore.getPreConditions();
		if (currentContext != null) {
			savedPreConditions.push(currentContext);
		}
		if (pc != null) {
			PreConditionsStore.setPreConditions(pc);
		}
	}

	/**
	 * Pops one saved context per call and does nothing when the stack is empty. It detaches this
	 * summarizer's preconditions from apData before the saved ones are put back in the store.
	 */
	protected void restorePreConditions() {
		if (savedPreConditions.size() > 0) {
			// Clear the data link here
			preConditions.detach();
			PreConditions pc = savedPreConditions.pop();
			PreConditionsStore.setPreConditions(pc);
		}
	}

	protected PreConditions getPreConditions() {

		// Attach and prepare pre conditions collection so that the preConditions apply to the current transaction in review
		if (preConditions != null && mergeManager != null && !preConditionsInitializedProperly) {
		    // The flag is set before the attach, so a failed attach is not attempted again; later
		    // calls return the instance as it stands.
		    preConditionsInitializedProperly = true;

			APDataCollection preConditionsData = preConditions.getDataCollection();
			// The preconditions data gets an original document that keeps the current root element
			// but none of its content.
			Document originalPreConditionsDocument = preConditionsData.getCurrentDocument().clone();
			Element emptyRoot = originalPreConditionsDocument.getRootElement();
			emptyRoot.removeContent();

			preConditionsData.setOriginalDocument(originalPreConditionsDocument, false);

			// Both collections are in the before view during the attach. apData always gets its
			// view back, but the preconditions data gets it back only in the non-DIRECT modes.
			int apDataSaveViewType = apData.changeViewType(mergeManager.getBeforeViewType());
            int preConditionsSaveViewType = preConditionsData.changeViewType(mergeManager.getBeforeViewType());

			try {
				preConditions.attach(apData, true);
			} catch (APException apException) {
				ExceptionLogger.log(apException, getClass(), "getPreConditions");
				throw new IllegalStateException(apException);
			} finally {
				apData.changeViewType(apDataSaveViewType);

				if (!preConditions.getSynchronizationMode().equals(SynchronizationMode.DIRECT)) {
					preConditionsData = preConditions.getDataCollection();
					preConditionsData.changeViewType(preConditionsSaveViewType);
					// After attaching, the preconditions data is left marked as not dirty.
					preConditionsData.setDirtyFlag(false); // mark as clean
				}
			}
		}

		return preConditions;
	}

	/**
	 * Clears all three caches, so the next calls rebuild the page details, the aggregate details
	 * and the change state.
	 */
	public void flushCache() {
		cachedPageLevelChangeDetails = null;
		cachedAggregateLevelChangeDetails.clear();
		cachedHasChangesState = HAS_CHANGES_STATE_UNKNOWN;
	}

	/**
	 * Used to ascertain if there exists any data modifications information irrespective if they are changed
	 * data points, added data, or deleted data.
	 *
	 * @return
	 *        true only if there exists any modifications
	 */
	public boolean hasAnyModInfos() {
		// This counts every ModInfo, including those no page displays, and does not depend on the
		// cached page details.
		ModInfo[] modInfos = mergeManager.selectModInfos();
		return modInfos.length > 0;
	}

	/**
	 * @param pageLevelChangeDetails
	 *            The Page Level Details; when null the cached details are used
	 * @return Returns whether or not the transaction has changes
	 */
	public boolean hasChanges(PageLevelChangeDetail[] pageLevelChangeDetails) {

		// A null argument means the cached details are used. When nothing has been built yet, the
		// result is false rather than unknown.
		if (pageLevelChangeDetails == null) {
			pageLevelChangeDetails = this.cachedPageLevelChangeDetails;
		}
		// Hasn't called getPageLevelChangeDetails, can't possibly know the answer
		if (pageLevelChangeDetails != null) {
			for (int ix = 0; ix < pageLevelChangeDetails.length; ix++) {
				if (pageLevelChangeDetails[ix].hasChanges()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method will examine a transaction to determine if there are any page level change details
	 *
	 * @param transaction
	 *            The current transaction
	 * @return
	 *         true if there are page level change details
	 */
	public boolean hasChanges(Transaction transaction) {
		// This builds the cached page details first. The change state is then computed once and
		// kept until flushCache, whatever transaction is passed later.
		getPageLevelChangeDetails(transaction, false);
		if (cachedHasChangesState == HAS_CHANGES_STATE_UNKNOWN) {
			cachedHasChangesState = HAS_NO_CHANGES;
			if (hasChanges(this.cachedPageLevelChangeDetails)) {
				cachedHasChangesState = HAS_CHANGES;
			}
		}
		return (cachedHasChangesState == HAS_CHANGES);
	}

	/**
	 * @return true if the insured's name changed. Insured aggregate is hard coded in this method
	 */
	public boolean hasInsuredNameChanged() {
		// The two literals join to "GeneralPartyInfo.NameInfo".
		return hasAggregateChanged(insuredModInfoGroup, "GeneralPartyInfo" + ".NameInfo");
	}

	/**
	 * @return true if the insured's mailing address changed. Insured aggregate is hard coded in this method.
	 */
	public boolean hasInsuredMailingAddressChanged() {
		return hasAggregateChanged(insuredModInfoGroup, "GeneralPartyInfo.Addr[AddrTypeCd='MailingAddress']");
	}

	/**
	 * Determines if the billing method code of the policy aggregate has been changed.
	 *
	 * @return true if there are changes to the BillingMethodCd field
	 */
	public boolean hasBillingMethodCodeChanged() {
		ModInfo[] billingMethodCodeModInfos = mergeManager.selectModInfos(this.policyAggregateName + ".BillingMethodCd",
				15);
		return billingMethodCodeModInfos.length > 0;
	}

	/**
	 * @param modInfoGroup
	 *            see {@link com.quatator.domXML.changemanagement.ModInfoGroup ModInfoGroup}
	 * @param subAggregatePath
	 *            The sub aggregate path
	 * @return true if a sub-aggregate changed
	 */
	public static boolean hasAggregateChanged(ModInfoGroup modInfoGroup, String subAggregatePath) {

		if (modInfoGroup == null) {
			return false;
		}

		int howAffected = modInfoGroup.howAffected(subAggregatePath);
		// Any nonzero effect, moved included, counts as changed.
		if (howAffected != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Converts the int codes for the various modification actions into a presentable string
	 *
	 * @param actionCode
	 *            int
	 * @return Returns the Internationalized representations of the actions set on modified aggregates within a transaction.
	 */
	public String getModificationStatus(int actionCode) {

		// Exact codes are matched first, so 16 alone is "Moved" and 5 shows as "Deleted" under the
		// action.DeletedReAdded key.
		switch (actionCode) {
		case 0:
			return policySummaryResourceBundle.getString("action.NoChange", "No Change");
		case ModInfo.ADDED:
			return policySummaryResourceBundle.getString("action.Added", "Added");
		case ModInfo.DELETED:
			return policySummaryResourceBundle.getString("action.Deleted", "Deleted");
		case 5:
			return policySummaryResourceBundle.getString("action.DeletedReAdded", "Deleted");
		case ModInfo.MOVED:
			return policySummaryResourceBundle.getString("action.Moved", "Moved");
		}

		// 0x10: moved flag combined with other actions
		if ((actionCode & ModInfo.MOVED) > 0) {
			return policySummaryResourceBundle.getString("action.ChangedMoved", "Changed/Moved");
		}

		return policySummaryResourceBundle.getString("action.Changed", "Changed");
	}

	/**
	 * This method will return an array of PageLevelChangeDetail objects. This method defaults to not flushing the cache
	 *
	 * @param tran
	 *            The transaction
	 * @return An array of PageLevelChangeDetail objects
	 */
	public PageLevelChangeDetail[] getPageLevelChangeDetails(Transaction tran) {
		return getPageLevelChangeDetails(tran, false);
	}

	/**
	 * This method will return an array of PageLevelChangeDetail objects
	 *
	 * @param tran
	 *            The transaction
	 * @param flushCache
	 *            Whether or not to flush the cache
	 * @return An array of PageLevelChangeDetail objects
	 */
	public PageLevelChangeDetail[] getPageLevelChangeDetails(Transaction tran, boolean flushCache) {

		if (flushCache) {
			flushCache();
		}

		if (cachedPageLevelChangeDetails == null) {
			PageMerger pageMerger = null;

			try {
				setPreConditions(preConditions);

				// Pages are merged against the before view only when an original document exists
				// and the summarizer is not in current-values-only mode; specificPage is used only
				// in that case.
				if (apData.hasOriginalDocument() && !showCurrentValuesOnly) {
					pageMerger = new PageMerger(tran, specificPage, mergeManager.getBeforeViewType(), getPreConditions());
				} else {
					pageMerger = new PageMerger(tran, APDataCollection.VIEW_CURRENT, getPreConditions());
				}

				Page[] pages = pageMerger.getMergedPageSet();
				List<PageLevelChangeDetail> pageModInfoDetailList = new LinkedList<PageLevelChangeDetail>();
				for (int pageIx = 0; pageIx < pages.length; pageIx++) {
					Page page = pages[pageIx];

					PageLevelChangeDetail pageLevelDetail = getPageLevelChangeDetail(page);
					// Pages without a detail, as custom pages are by default, are left out, so the
					// cached array holds no nulls for hasChanges to trip on.
					if (pageLevelDetail != null) {
						pageModInfoDetailList.add(pageLevelDetail);
					}

				}
				// An empty array is non-null, so it too is cached and not rebuilt until
				// flushCache.
				cachedPageLevelChangeDetails =
				    ArrayHelper.copyToArray(pageModInfoDetailList, PageLevelChangeDetail.class);
			} finally {
				restorePreConditions();
			}
		}
		return cachedPageLevelChangeDetails;
	}

	/**
	 * Sets this summarizer's control data on the page if the page has none.
	 *
	 * @param page
	 *            the currently active page
	 */
	private void verifyPageUsability(Page page) {
		if (page.getControlData() == null) {
			page.setControlData(controlData);
		}
	}

	/**
	 * @param page
	 *            The current Page object
	 * @return PageLevelChangeDetail object
	 */
	protected PageLevelChangeDetail getPageLevelChangeDetail(Page page) {

		PerfObject perfObject = PerfObjectCollector.startNew(PolicyChangeSummarizer.class.getName() + ".getPageLevelChangeDetail");

		// The data manager's page is swapped for the summarized one and the clone is restored in
		// the finally. When the data manager had no page, the summarized page stays set.
		Page masterPage = null;
		if (dataManager.getPage() != null) {
			masterPage = (Page) dataManager.getPage().clone();
		}

		try {
			// Set the current page in the datamanger.
			dataManager.setPage(page);
			verifyPageUsability(page);

			PageLevelChangeDetail pageLevelDetail = null;
			if (page.isRoster()) {
				pageLevelDetail = getRosterPageLevelChangeDetail(page);
			} else if (page.isDataEntry()) {
				pageLevelDetail = getDataEntryPageLevelChangeDetail(page);
			} else {
				pageLevelDetail = getCustomPageLevelDetail(page);
			}
			return pageLevelDetail;
		} finally {
			if (masterPage != null) {
				dataManager.setPage(masterPage);
			}
			perfObject.stop();
		}
	}

	/**
	 * @param page
	 *            The current Page object
	 * @return PageLevelChangeDetail object
	 */
	protected PageLevelChangeDetail getRosterPageLevelChangeDetail(Page page) {
		List<AggregateLevelChangeDetail> groupLevelDetailList = new LinkedList<AggregateLevelChangeDetail>();

		ModInfoGroup[] rosterGroups = ModInfoGroup.selectModInfoGroups(mergeManager, page.getDataSource());

		rosterGroups = filterModInfoGroupsPerRosterReaderCriterion(rosterGroups, page, true);

		rosterGroups = alterAndSortModInfoGroups(rosterGroups, page);

		for (int modInfoGroupIx = 0; modInfoGroupIx < rosterGroups.length; modInfoGroupIx++) {
			ModInfoGroup group = rosterGroups[modInfoGroupIx];

			AggregateLevelChangeDetail aggLevelChangeDetail = getAggregateLevelChangeDetail(group, page);

			groupLevelDetailList.add(aggLevelChangeDetail);
		}
		return new PageLevelChangeDetail(this, page, groupLevelDetailList);
	}

	/**
	 * Builds the change detail for an aggregate without consulting the cache.
	 *
	 * @param group
	 *            The ModInfoGroup
	 * @param page
	 *            The current Page object
	 * @return AggregateLevelChangeDetail object
	 */
	protected AggregateLevelChangeDetail buildAggregateLevelChangeDetail(ModInfoGroup group, Page page) {
		IndexManager masterIndexManager = dataManager.getIndexManager();

		// Save the index manager
		IndexManager savedState = (IndexManager) masterIndexManager.clone();

		AggregateLevelChangeDetail groupLevelDetail = new AggregateLevelChangeDetail(getAggregateEyeCatcher(group), group);

		groupLevelDetail.setFieldLevelChangeDetails(getFieldLevelChangeDetails(groupLevelDetail, page));

		// Restore the state of the index manager
		masterIndexManager.reset(savedState);
		return groupLevelDetail;
	}

	/**
	 * @param group
	 *            The ModInfoGroup
	 * @param page
	 *            The current Page object
	 * @return All the change information for a modifiable aggregate
	 */
	public AggregateLevelChangeDetail getAggregateLevelChangeDetail(ModInfoGroup group, Page page) {

		AggregateLevelChangeDetail aggLevelChangeDetail = null;
		if (null != group) {
			// The cache is keyed by the aggregate path alone, so a cached detail is returned for
			// any page passed. Null groups, as on data entry pages, are neither looked up nor
			// cached.
			aggLevelChangeDetail = cachedAggregateLevelChangeDetails.get(group.getAggregateElementPath());
		}

		if (null == aggLevelChangeDetail) {
			setPreConditions(preConditions);

			try {
				aggLevelChangeDetail = buildAggregateLevelChangeDetail(group, page);
				if (null != group && null != aggLevelChangeDetail) {
					cachedAggregateLevelChangeDetails.put(group.getAggregateElementPath(), aggLevelChangeDetail);
				}
			} finally {
				restorePreConditions();
			}
		}

		return aggLevelChangeDetail;
	}

	/**
	 * Normalizes the AggregateLevelChangeDetail
	 *
	 * @param aggregateLevelChangeDetail
	 *            AggregateLevelChangeDetail
	 * @param page
	 *            page
	 */
	protected void normalizeAggregateLevelChangeDetail(AggregateLevelChangeDetail aggregateLevelChangeDetail, Page page) {
		// Nothing here
	}

	/**
	 * @param page
	 *            The current Page object
	 * @return PageLevelChangeDetail object
	 */
	protected PageLevelChangeDetail getDataEntryPageLevelChangeDetail(Page page) {
		List<AggregateLevelChangeDetail> groupLevelDetailList = new LinkedList<AggregateLevelChangeDetail>();

		// A data entry page gets one unnamed aggregate detail with no group, so its fields are
		// read with no roster index.
		AggregateLevelChangeDetail groupLevelDetail = new AggregateLevelChangeDetail("", null);
		groupLevelDetailList.add(groupLevelDetail);

		groupLevelDetail.setFieldLevelChangeDetails(getFieldLevelChangeDetails(groupLevelDetail, page));

		return new PageLevelChangeDetail(this, page, groupLevelDetailList);
	}

	/**
	 * @param page
	 *            The current Page object
	 * @return PageLevelChangeDetail object
	 */
	protected PageLevelChangeDetail getCustomPageLevelDetail(Page page) {
		// nothing here
		return null;
	}

	/**
	 * Keeps only the ModInfoGroup objects whose aggregates meet the filter criterion of the page's roster reader,
	 * checked in the after view (before view for deleted aggregates) and, failing that, in the before view.
	 *
	 * @param modInfoGroups
	 *            ModInfoGroup objects
	 * @param page
	 *            The current Page object
	 * @param renumberSequenceIdIfFiltered
	 *            if true, if any ModInfoGroup objects are filtered out, the sequence ids are renumbered, otherwise left alone.
	 * @return An array of ModInfoGroup objects
	 */
	public ModInfoGroup[] filterModInfoGroupsPerRosterReaderCriterion(ModInfoGroup[] modInfoGroups, Page page, boolean renumberSequenceIdIfFiltered) {

		RosterPageElement rosterPageElement = page.getRosterPageElement();

		if (rosterPageElement == null) {
			return modInfoGroups;
		}


		IRosterReader rosterReader = RosterReaderFactory.create(rosterPageElement, apData.getName(), apData, null);

		List<ModInfoGroup> filteredModInfoGroupList = new LinkedList<ModInfoGroup>();
		for (ModInfoGroup modInfoGroup : modInfoGroups) {
			// A deleted group (4) no longer exists in the after view, so it is resolved in the
			// before view.
			int resolveToViewType = mergeManager.getAfterViewType();
			// 4: deleted
			if (modInfoGroup.getAggregateActionCode() == ModInfo.DELETED) {
				resolveToViewType = mergeManager.getBeforeViewType();
			}

			ElementPathExpression groupXPath = modInfoGroup.getAggregateElementPath();

			ViewTypeResolver.Result result = viewTypeResolver.resolveElementPathForView(groupXPath, resolveToViewType);
			if (result.isResolved()) {
				// The roster reader reads apData in whichever view it is currently set to, so the
				// view is switched for each test and restored afterward.
				int save = apData.changeViewType(result.getTargetAPDataCollectionView());

				if (rosterReader.meetsFilterCriterion(result.getIdArray())) {
					filteredModInfoGroupList.add(modInfoGroup);
				} else if (resolveToViewType == mergeManager.getAfterViewType()) {
					// Try BeforeViewType if AfterViewType didn't meet the criteria
					result = viewTypeResolver.resolveElementPathForView(groupXPath, mergeManager.getBeforeViewType());
					if (result.isResolved()) {
						apData.changeViewType(result.getTargetAPDataCollectionView());
						if (rosterReader.meetsFilterCriterion(result.getIdArray())) {
							filteredModInfoGroupList.add(modInfoGroup);
						}
					}
				}

				apData.changeViewType(save);
			} else {
				// A group that cannot be resolved is logged and left out of the result.
				LOGGER.warning("Aggregate located at: " + groupXPath.getExpressionWithAllPredicates() + " for view type: " + apData.getViewTypeDescription() + " could not be solved");
			}
		}

		// Sequence ids are renumbered only when some groups were dropped. For example, with five
		// groups and the second dropped, the remaining four get the sequence ids for 1 to 4. When
		// nothing is dropped, the same array instance is returned.
		if (filteredModInfoGroupList.size() < modInfoGroups.length) {
		    if (renumberSequenceIdIfFiltered) {
		        int resequenceValue = 1;
		        for (ModInfoGroup modInfoGroup : filteredModInfoGroupList) {
		            modInfoGroup.setSequenceId(ModInfoGroup.convertNumberAsSequenceId(resequenceValue++));
		        }
		    }
		    return ArrayHelper.copyToArray(filteredModInfoGroupList, ModInfoGroup.class);
		}
		return modInfoGroups;
	}

	/**
	 * Sorts the mod info groups of a roster page. Subclasses may override this to alter the set.
	 *
	 * @param modInfoGroups
	 *              The basic set
	 * @param page
	 *               The page
	 * @return
	 *          The sorted set of mod information groups
	 */
	protected ModInfoGroup[] alterAndSortModInfoGroups(ModInfoGroup[] modInfoGroups, Page page) {
		return ModInfoGroup.sort(modInfoGroups, null);
	}

	/**
	 * Maps field ids to fields, skipping hidden fields and fields without a type.
	 * A field already mapped is only replaced when it is excluded.
	 *
	 * @param fieldList
	 *             A list view
	 * @return
	 *         The map
	 */
	private Map<String, BaseElement> createFieldMap(List<BaseElement> fieldList) {
		Map<String, BaseElement> fieldMap = new HashMap<String, BaseElement>();

		for (BaseElement baseElement : fieldList) {
			String acordId = baseElement.getId();
			if (acordId == null) {
				continue;
			}

			String fieldElementType = baseElement.getType();
			if (fieldElementType == null || fieldElementType.equals("hidden")) {
				continue;
			}


			BaseElement duplicate = fieldMap.get(acordId);
			// For a duplicate id, the first non-excluded field wins, and an excluded entry is
			// replaced by a later field. Hidden and untyped fields never enter the map, so the
			// loop below skips them.
			if (duplicate == null || duplicate.isExcluded()) {
				fieldMap.put(acordId, baseElement);
			}
		}

		return fieldMap;
	}

	/**
	 * @param aggregateLevelChangeDetail
	 *            The AggregateLevelChangeDetail object
	 * @param page
	 *            The current Page object
	 * @return An array of FieldLevelChangeDetail objects
	 */
	protected FieldLevelChangeDetail[] getFieldLevelChangeDetails(AggregateLevelChangeDetail aggregateLevelChangeDetail, Page page) {
		ModInfoGroup modInfoGroup = aggregateLevelChangeDetail.getModInfoGroup();

		int[] originalIdArray = null;
		int[] currentIdArray = null;

		String rosterSource = null;
		boolean originalValueAvailable = true;
		boolean currentValueAvailable = true;

		if (modInfoGroup != null) {
			ElementPathExpression groupXPath = modInfoGroup.getAggregateElementPath();
			rosterSource = groupXPath.getExpressionWithOnlyElementHierarchy();

			// The before-view index comes from the aggregate's own path, or else from the path it
			// was moved from. When neither resolves, original values are not read at all.
			ViewTypeResolver.Result originalViewResult = viewTypeResolver.resolveElementPathForView(groupXPath, mergeManager.getBeforeViewType());
			ViewTypeResolver.Result currentViewResult = viewTypeResolver.resolveElementPathForView(groupXPath, mergeManager.getAfterViewType());

			if (originalViewResult.isResolved()) {
				originalIdArray = originalViewResult.getIdArray();
			} else {
				// Check if it was moved; try the before element path if there is one
				ElementPathExpression movedFromXPath = modInfoGroup.getBeforeElementPath();
				if (movedFromXPath != null) {
					originalViewResult = viewTypeResolver.resolveElementPathForView(movedFromXPath, mergeManager.getBeforeViewType());
					if (originalViewResult.isResolved()) {
						originalIdArray = originalViewResult.getIdArray();
					} else {
						originalValueAvailable = false;
					}
				} else {
					originalValueAvailable = false;
				}
			}

			if (currentViewResult.isResolved()) {
				currentIdArray = currentViewResult.getIdArray();

				aggregateLevelChangeDetail.setCurrentViewRosterPath(dataManager.getIndexManager().buildXPathExpression(rosterSource, currentIdArray));
			} else {
				currentValueAvailable = false;
			}
		} else if (page.isRoster()) {
			// Roster pages need a group, because the field values are read through the row's
			// index.
			throw new IllegalArgumentException("Expecting a ModInfoGroup to be passed for roster style pages. None received");
		}

		IndexManager indexManager = dataManager.getIndexManager();

		int aggregateLevelActionCodeFromApplicationStandpoint = 0;
		if (modInfoGroup != null) {
			if (rosterSource != null && originalIdArray != null) {
				// Set the original index for the before view
				indexManager.setCurrentIdArray(rosterSource, originalIdArray, mergeManager.getBeforeViewType());
			}
			if (rosterSource != null && currentIdArray != null) {
				// Set the current index for the after view
				indexManager.setCurrentIdArray(rosterSource, currentIdArray, mergeManager.getAfterViewType());
			}

			normalizeAggregateLevelChangeDetail(aggregateLevelChangeDetail, page);
			aggregateLevelActionCodeFromApplicationStandpoint = aggregateLevelChangeDetail.getActionCode();
			int aggregateLevelActionCodeFromDataStandpoint = modInfoGroup.getAggregateActionCode();
			// The hook's 0 means it leaves the group's own code. Any other code that differs from
			// the group's is written onto the ModInfoGroup, and later callers see the altered
			// code.
			if (aggregateLevelActionCodeFromApplicationStandpoint != 0 && aggregateLevelActionCodeFromDataStandpoint != aggregateLevelActionCodeFromApplicationStandpoint) {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.fine("Conflict between application and SDK interpretation of aggregate level action for " +
						"aggregate located @ " + modInfoGroup.getAggregateElementPath().getExpressionWithAllPredicates() +
						"; Application policy change summarizer's interpretation: " + getModificationStatus(aggregateLevelActionCodeFromApplicationStandpoint) +
						"; SDK's (ModInfoGroup's) interpretation: " + getModificationStatus(aggregateLevelActionCodeFromDataStandpoint) +
						"; application's interpretation will be forced on ModInfoGroup instance.");
				}

				// Force the application's interpretation onto the ModInfoGroup
				modInfoGroup.setAggregateActionCode(aggregateLevelActionCodeFromApplicationStandpoint);
			}

		}

		boolean pageContainsHotFields = page.containsHotFields();

		if (page.isRoster()) {
			if (pageContainsHotFields && preConditions != null) {
				// The page is cloned before the re-merge, so the page handed in is not altered.
				// The re-merge against the before view runs only when both indexes are known, and
				// the finally puts the index back on the after view.
				page = (Page) page.clone();

				if (currentIdArray != null && originalIdArray != null) {
					try {
						// Merge the page against the before view using the original index
						indexManager.setCurrentIdArray(rosterSource, originalIdArray, mergeManager.getBeforeViewType());

						PageMerger pageMerger = new PageMerger(page.getOwningTransaction(), page, mergeManager.getBeforeViewType(), getPreConditions());
						page = pageMerger.getMergedPage(page.getId());

					} finally {
						// Reset the index for the after view
						indexManager.setCurrentIdArray(rosterSource, currentIdArray, mergeManager.getAfterViewType());
					}
				}
			}

			if (renderEyeCatherFromRosterElement) {
				RosterColumnEyeCatcher[] fancyEyeCathers = buildFancyEyeCatcher(page, indexManager, originalIdArray, currentIdArray);
				if (fancyEyeCathers != null) {
					aggregateLevelChangeDetail.setRosterColumnEyeCatcher(fancyEyeCathers);
				}
			}

		}

		List<FieldLevelChangeDetail> modinfoDetailsList = new LinkedList<FieldLevelChangeDetail>();

		List<BaseElement> fieldList = page.getAllFields(FIELD_FILTER);

		Map<String, BaseElement> fieldsByACORDXPath = createFieldMap(fieldList);

		for (Iterator<BaseElement> fieldIt = fieldList.iterator(); fieldIt.hasNext();) {
			BaseElement baseElement = fieldIt.next();

			String acordId = baseElement.getId();
			if (acordId == null) {
				continue;
			}

			BaseElement reference = fieldsByACORDXPath.get(acordId);
			// Only the field recorded in the map for an id is processed, so each id yields at most
			// one detail.
			if (reference == null || !reference.getUniqueId().equals(baseElement.getUniqueId())) {
				continue;
			}

			String originalValue = null;
			String currentValue = null;

			// Each field read repositions the index: first on the original index in the before
			// view, then on the current one in the after view. The loop therefore always leaves
			// the index on the after view.
			if (rosterSource != null && originalIdArray != null) {
				indexManager.setCurrentIdArray(rosterSource, originalIdArray, mergeManager.getBeforeViewType());
			}

			if (originalValueAvailable) {
				originalValue = getValueForBaseElement(baseElement, originalIdArray, null, mergeManager.getBeforeViewType());
			}

			if (rosterSource != null && currentIdArray != null) {
				indexManager.setCurrentIdArray(rosterSource, currentIdArray, mergeManager.getAfterViewType());
			}

			if (currentValueAvailable) {
				currentValue = getValueForBaseElement(baseElement, currentIdArray, null, mergeManager.getAfterViewType());
			}


			int actionCode;
			int normalizedActionCode;

			// In current-values-only mode, every field is reported as added and no field is
			// filtered by its value.
			if (showCurrentValuesOnly) {
				actionCode = ModInfo.ADDED;
				normalizedActionCode = ModInfo.ADDED;
			} else {
				actionCode = ascertainModInfoActionCodeFromValues(originalValue, currentValue);
				// A field absent from both views is skipped unless all fields are shown.
				if (!showAllFieldsRegardlessOfAction && actionCode == 0 && originalValue == null && currentValue == null) {
					continue;
				}

				normalizedActionCode = normalizeModInfoActionCode(modInfoGroup != null, baseElement, originalIdArray, currentIdArray, actionCode);
				// A field whose normalized code is 0 is also skipped, even when its value-derived
				// code was not.
				if (!showAllFieldsRegardlessOfAction && normalizedActionCode == 0) {
					continue;
				}
			}

			// Excluded fields are dropped only in the current-values-only and show-all modes;
			// otherwise an excluded field with a change is still listed.
			if ((showCurrentValuesOnly || showAllFieldsRegardlessOfAction) && baseElement.isExcluded()) {
				continue;
			}

			// These might be keys at this point, so lookup each up in the option list and pull it
			String originalDisplayValue = originalValue;
			String currentDisplayValue = currentValue;
			// resolve the original and current display values using the ble passed in
			if (baseElement instanceof BaseListElement && getShouldResolveListDisplayValues()) {
				// This will get the option data (codes and display values).
				BaseListElement ble = (BaseListElement) baseElement;
				List<OptionList.Key> keys = ble.getOptionListKeys();
				if (keys.size() > 0) {

					Map<String, OptionEntry> currentOptionMap = null;
					Map<String, OptionEntry> originalOptionMap = null;

					baseElement.setControlData(controlData);

					// 4: deleted
					if (actionCode != ModInfo.DELETED) {
						currentOptionMap = getOptionMap(keys, baseElement);

						OptionEntry currentEntry = currentOptionMap.get(currentValue);
						// A null value falls back to the option keyed by the empty string, so a
						// blank option's display text is used.
						if (currentEntry == null && currentValue == null) {
							currentEntry = currentOptionMap.get("");
						}
						if (currentEntry != null) {
							currentDisplayValue = currentEntry.getDisplayText();
						}
					}

					// 1: added
					if (actionCode != ModInfo.ADDED) {
					    // The original option map is built with both apData and the preconditions
					    // data in the before view. Both are then set to the view apData had before
					    // this switch; the preconditions data is switched only when preConditions is present.
					    int save = apData.changeViewType(mergeManager.getBeforeViewType());
					    if (preConditions != null) {
					        preConditions.getDataCollection().changeViewType(mergeManager.getBeforeViewType());
					    }

						originalOptionMap = getOptionMap(keys, baseElement);

						apData.changeViewType(save);
						if (preConditions != null) {
							preConditions.getDataCollection().changeViewType(save);
						}

						OptionEntry originalEntry = originalOptionMap.get(originalValue);
						if (originalEntry == null && originalValue == null) {
							originalEntry = originalOptionMap.get("");
						}
						if (originalEntry != null) {
							originalDisplayValue = originalEntry.getDisplayText();
						}
					}

				}
			}

			// Resolve modification action code (0: no change, 2: changed)
			if (actionCode == 0 || (actionCode == ModInfo.CHANGED && normalizedActionCode != ModInfo.CHANGED)) {
				actionCode = normalizedActionCode;
			}

			// Format masks are initialized here only for text, date and column elements; other
			// elements format with whatever mask they already carry.
			if (baseElement instanceof TextElement || baseElement instanceof DateElement || baseElement instanceof ColumnElement) {
				baseElement.initializeFormatMaskElements();
			}

			currentDisplayValue = (baseElement.getFormatMaskElement() != null) ?
					baseElement.getFormatMaskElement().getFormattedValue(currentDisplayValue) : currentDisplayValue;
			originalDisplayValue = (baseElement.getFormatMaskElement() != null) ?
					baseElement.getFormatMaskElement().getFormattedValue(originalDisplayValue) : originalDisplayValue;

			FieldLevelChangeDetail modInfoDetail = new FieldLevelChangeDetail(aggregateLevelChangeDetail,
						originalValue, normalizeDisplayValue(originalDisplayValue),
						currentValue, normalizeDisplayValue(currentDisplayValue),
						getFieldLabel(baseElement),
						actionCode,
						baseElement);


			modinfoDetailsList.add(modInfoDetail);
		}


		return ArrayHelper.copyToArray(modinfoDetailsList, FieldLevelChangeDetail.class);
	}

	/**
	 * Helper method. For a particular roster page, return all the column data for a row.
	 * @param page
	 *            page
	 * @param indexManager
	 *            indexManager
	 * @param beforeRosterIndex
	 *            beforeRosterIndex
	 * @param afterRosterIndex
	 *            afterRosterIndex
	 * @return
	 *         RosterColumnEyeCatcher[], or null when neither index is available
	 */
	protected RosterColumnEyeCatcher[] buildFancyEyeCatcher(Page page, IndexManager indexManager, int[] beforeRosterIndex,
			int[] afterRosterIndex) {
		RosterPageElement rosterPageElement = page.getRosterPageElement();
		Row row = rosterPageElement.createTemplateRow(apData.getName());

		IRosterReader rosterReader = RosterReaderFactory.create(
				rosterPageElement,
				apData.getName(),
				apData,
				indexManager);

		int saveViewType = 0;

		// The row is read from the after view when it has an index, otherwise from the before
		// view, and is null when there is neither. The view is restored after loading.
		if (afterRosterIndex != null) {
			indexManager.setCurrentIdArray(page.getDataSource(), afterRosterIndex, mergeManager.getAfterViewType());

			saveViewType = apData.changeViewType(mergeManager.getAfterViewType());
			rosterReader.load(row, afterRosterIndex);
		} else if (beforeRosterIndex != null) {
			indexManager.setCurrentIdArray(page.getDataSource(), beforeRosterIndex, mergeManager.getBeforeViewType());

			saveViewType = apData.changeViewType(mergeManager.getBeforeViewType());
			rosterReader.load(row, beforeRosterIndex);
		} else {
			return null;
		}
		apData.changeViewType(saveViewType);

		List<Bucket> buckets = row.getColumns();
		RosterColumnEyeCatcher[] eyeCatcher = new RosterColumnEyeCatcher[buckets.size()];
		Iterator<Bucket> bucketIterator = buckets.iterator();
		int ix = 0;
		while (bucketIterator.hasNext()) {
			Bucket bucket = bucketIterator.next();
			// Each bucket of the loaded row is expected to hold a ColumnElement as its object
			// value.
			ColumnElement columnElement = (ColumnElement) bucket.getOValue();

			eyeCatcher[ix++] = new RosterColumnEyeCatcher(columnElement.getLabel(), bucket.getSValue());
		}

		return eyeCatcher;
	}


	/**
	 * @param baseElement
	 *            The BaseElement object
	 * @return The formatted field label
	 */
	protected String getFieldLabel(BaseElement baseElement) {
		BasePageElement basePageElement = baseElement.getParentPageElement();
		if (basePageElement == null) {
			return baseElement.getLabel();
		}
		String fieldSetName = basePageElement.getLegend();
		// The label is the fieldset legend and the field label joined by a dot, for example
		// "Driver.Name". Without a parent page element, the field label alone is used.
		return fieldSetName + '.' + baseElement.getLabel();
	}

	/**
	 * @param originalValue
	 *            The value before a change
	 * @param currentValue
	 *            The value after a change
	 * @return Action code derived from comparing the values.
	 */
	protected int ascertainModInfoActionCodeFromValues(String originalValue, String currentValue) {
		// Null to non-null gives 1, non-null to null gives 4, and both null or equal values give
		// 0. The comparison is exact, so "A" against "a" gives 2 and "" against null gives 4.
		int actionDerivedFromValues = ModInfo.CHANGED;

		if (originalValue == null && currentValue != null) {
			actionDerivedFromValues = ModInfo.ADDED;
		} else if (originalValue != null && currentValue == null) {
			actionDerivedFromValues = ModInfo.DELETED;
		} else if (originalValue == null && currentValue == null) {
			actionDerivedFromValues = 0;
		} else if (originalValue != null && originalValue.equals(currentValue)) {
			actionDerivedFromValues = 0;
		}

		return actionDerivedFromValues;
	}

	/**
	 * This method is intended to allow for the altering of ModInfo action codes at the field level.
	 *
	 * @param isContainedInARepeatingAggregate
	 *            isContainedInARepeatingAggregate
	 * @param baseElement
	 *            baseElement
	 * @param originalIdArray
	 *            originalIdArray
	 * @param currentIdArray
	 *            currentIdArray
	 * @param actionDerivedFromValues
	 *            actionDerivedFromValues
	 * @return The (eventually normalized) action code derived from values
	 */
	protected int normalizeModInfoActionCode(boolean isContainedInARepeatingAggregate, BaseElement baseElement,
			int[] originalIdArray, int[] currentIdArray, int actionDerivedFromValues) {

		String fieldId = baseElement.getId();
		// A field id that is not a valid element path keeps the code derived from its values.
		if (!APDOMFactory.isValidElementPath(apData.getName(), fieldId)) {
			return actionDerivedFromValues;
		}

		boolean fieldIdIsRelevant = true;
		IView view = baseElement.getView();
		// When the field's view maps the id to a different element path, field-level ModInfos are
		// not consulted, and only the group id fallback can alter the code.
		if (view != null) {
			String viewPath = view.getElementPath(apData, fieldId).toString();
			fieldIdIsRelevant = fieldId.equals(viewPath);
		}

		int normalizedActionCode = actionDerivedFromValues;
		if (fieldIdIsRelevant) {
			normalizedActionCode =
				normalizeModInfoActionCode(isContainedInARepeatingAggregate, fieldId,
						originalIdArray, currentIdArray, actionDerivedFromValues);
		}

		// The group id is consulted only when the field itself yields 0. An invalid group path
		// throws in validateElementPath, and the catch then leaves the code at 0.
		if (normalizedActionCode == 0) {
			String groupId = baseElement.getGroupId();
			if (groupId != null) {
				try {
					APDOMFactory.validateElementPath(apData.getName(), groupId);
					int groupIdAggregateFilterMask = 37;
					int groupIdActionCode = normalizeModInfoActionCode(groupIdAggregateFilterMask,
							isContainedInARepeatingAggregate, groupId,
							originalIdArray, currentIdArray, actionDerivedFromValues);
					normalizedActionCode = groupIdActionCode;
				} catch (RuntimeException rtEx) {
					// Ignore invalid element paths; maybe this group ID doesn't point to an aggregate
				}
			}
		}

		return normalizedActionCode;
	}

	/**
	 * Combines the action codes of the mod infos selected with the mask for the aggregate holding the field,
	 * in the before and the after view.
	 *
	 * @return
	 * 			normalized action code
	 */
	private int normalizeModInfoActionCode(int filterActionMask, boolean isContainedInARepeatingAggregate,
			String fieldId,
			int[] originalIdArray, int[] currentIdArray, int actionDerivedFromValues) {
		Aggregate agg = new Aggregate();
		boolean foundAgg = false;
		int overrideActionCode = 0;

		// A repeating aggregate with no original index, such as an added row, has nothing to find
		// in the before view, so that lookup is skipped. A non-repeating aggregate is always
		// looked up there, with a null id array.
		if (!isContainedInARepeatingAggregate || originalIdArray != null) {
			int save = apData.changeViewType(mergeManager.getBeforeViewType());
			try {
				foundAgg = agg.acquireFrom(apData, fieldId, originalIdArray);
				if (foundAgg) {
					ElementPathExpression xPath = IdPredicate.buildIdPredicateBasedExpression(agg);
					ModInfo[] modInfos = mergeManager.selectModInfos(xPath, filterActionMask, null);
					// Codes from the before and after views are ORed together. For example, 2 from
					// the before view and 16 from the after view combine to 18.
					overrideActionCode |= ModInfo.determineCombinedActionCodes(modInfos);
				}
			} finally {
				apData.changeViewType(save);
			}
		}

		// This lookup runs in whatever view apData is in at this point, with the current index.
		foundAgg = agg.acquireFrom(apData, fieldId, currentIdArray);
		if (foundAgg) {
			ElementPathExpression xPath = IdPredicate.buildIdPredicateBasedExpression(agg);
			ModInfo[] modInfos = mergeManager.selectModInfos(xPath, filterActionMask, null);
			overrideActionCode |= ModInfo.determineCombinedActionCodes(modInfos);
		}

		// The ModInfo-derived code wins only when it is nonzero and differs from the value-derived
		// code; otherwise the value-derived code is returned unchanged.
		if (overrideActionCode != 0 && overrideActionCode != actionDerivedFromValues) {
			return overrideActionCode;
		}

		return actionDerivedFromValues;
	}


	/**
	 * This method is intended to allow for the altering of ModInfo action codes at the field level.
	 *
	 * @param isContainedInARepeatingAggregate
	 *            isContainedInARepeatingAggregate
	 * @param fieldId
	 *            fieldId
	 * @param originalIdArray
	 *            originalIdArray
	 * @param currentIdArray
	 *            currentIdArray
	 * @param actionDerivedFromValues
	 *            actionDerivedFromValues
	 * @return The (eventually normalized) action code derived from values
	 */
	protected int normalizeModInfoActionCode(boolean isContainedInARepeatingAggregate, String fieldId,
			int[] originalIdArray, int[] currentIdArray, int actionDerivedFromValues) {
		return normalizeModInfoActionCode(15, isContainedInARepeatingAggregate,
				fieldId, originalIdArray, currentIdArray, actionDerivedFromValues);
	}

	/**
	 * @param group
	 *            The ModInfoGroup object
	 * @return Detailed display to be used as the eye catcher or eye catcher like in UI based summary
	 */
	public String getAggregateEyeCatcher(ModInfoGroup group) {
		StringBuilder buf = new StringBuilder();
		// The eye catcher is the sequence id, a colon and a space, then the last element name of
		// the aggregate path.
		buf.append(group.getSequenceId());
		buf.append(": ");
		buf.append(getAggregateDescription(group));
		return buf.toString();
	}

	/**
	 * @param group
	 *            The ModInfoGroup object
	 * @return Small snapshot of a display to be used as the eye catcher or eye catcher like in UI based summary
	 */
	public String getAggregateDescription(ModInfoGroup group) {
		ElementPathExpression groupElementPath = group.getAggregateElementPath();
		// The iterator starts at the last element, so for a three-element path it begins at index
		// 2 and returns the last element name.
		int lastElementIx = groupElementPath.elementCountInHierarchy();
		// This will get the last description...and that will be used for the eye catcher
		Iterator<String> it = groupElementPath.getElementHierarchyIterator(lastElementIx - 1);
		return it.next();
	}

	public boolean shouldOnlyShowCurrentValues() {
		return showCurrentValuesOnly;
	}

	private void prepareToShowCurrentValuesOnly() {

		showCurrentValuesOnly = true;

        // apData is replaced with a clone before its ID attributes and original document are
        // changed, and the rest of this summarizer uses the clone.
        apData = (APDataCollection) apData.clone();

        apData.updateIdAttributes(null, null);
        Element dummyRoot = new Element("dummy");
        Document dummyDoc = new Document(dummyRoot);
        apData.setOriginalDocument(dummyDoc);

        mergeManager = new MergeManager(apData, APDataCollection.VIEW_ORIGINAL, APDataCollection.VIEW_CURRENT);
        mergeManager.merge(true);
    }

	/**
	 * @return
	 * 			The shouldResolveListDisplayValues flag.
	 */
	public final boolean getShouldResolveListDisplayValues() {
		return shouldResolveListDisplayValues;
	}

	/**
	 * @param shouldRenderFieldLevelChangeDetails
	 *            Sets the shouldResolveListDisplayValues flag.
	 */
	public final void setShouldResolveListDisplayValues(boolean shouldRenderFieldLevelChangeDetails) {
		this.shouldResolveListDisplayValues = shouldRenderFieldLevelChangeDetails;
	}

	/**
	 * Places a reference of this policy change summarizer in the request for JSP page usage of this item.
	 *
	 * @param request
	 *           The HttpServletRequest
	 * @param page
	 *            The current Page object
	 */
	public void prepareForView(HttpServletRequest request, Page page) {
		// The JSP pages read the summarizer and the page under these attribute names.
		request.setAttribute("POLICY_CHANGE_SUMMARY", this);
		request.setAttribute("PAGE", page);
	}

	/**
	 * @return transactionCorrectionReport
	 */
	public TransactionCorrectionReport getTransactionCorrectionReport() {
		return transactionCorrectionReport;
	}

	/**
	 * @param transactionCorrectionReport
	 *            transactionCorrectionReport
	 */
	public void setTransactionCorrectionReport(TransactionCorrectionReport transactionCorrectionReport) {
		this.transactionCorrectionReport = transactionCorrectionReport;
	}

	/**
	 * Accepts fields of fieldset, questionnaire and service data page elements, skipping message fields.
	 */
	private static class PolicyChangeFieldFilter implements IPageEntityFilter {

		private static final List<String> ACCEPTED_PAGE_ELEMENT_TYPES = getAcceptedPageElementTypes();

		/**
		 *
		 * @return
		 *               The set of acceptable page elements
		 */
		private static List<String> getAcceptedPageElementTypes () {

			List<String> acceptedPageElementTypes = new ArrayList<String>();

			acceptedPageElementTypes.add("fieldset");
			acceptedPageElementTypes.add("questionnaire");
			acceptedPageElementTypes.add("serviceData");

			return acceptedPageElementTypes;
		}

		@Override
		public boolean acceptPageElement(String pageElementType) {
			return ACCEPTED_PAGE_ELEMENT_TYPES.contains(pageElementType);
		}

		@Override
		public boolean acceptFieldElement(BaseElement baseElement) {
			BasePageElement parent = baseElement.getParentPageElement();
			// Fields without a parent page element are accepted, and message fields are always
			// rejected.
			if (null != parent && !acceptPageElement(parent.getType())) {
				return false;
			}

			if ("message".equals(baseElement.getType())) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Shared field filter instance
	 */
	private static final IPageEntityFilter FIELD_FILTER = new PolicyChangeFieldFilter();
}
