package com.quatator.pagebuilder;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.html.elements.BaseElement;
import com.quatator.preconditions.PreConditions;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.utils.ArrayHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Builds the merged page set: the after-view pages, plus any before-view pages and page elements
 * absent from it, inserted in before-view order. It also records which before-view fields and
 * pages are missing from the after view.
 */
public final class PageMerger {

    private final List<Page>            mergedPages                  = new ArrayList<>();
    private final List<BaseElement>     fieldsMissingFromAfterView   = new ArrayList<>();
    private final Page[]                afterViewPages;
    private final Page[]                beforeViewPages;
    private final boolean               indexBasedDTRInPlay;
    private final Set<String>           pagesMissingFromAfterView    = new HashSet<>();
    private final Transaction           transaction;
    private final PreConditions         preConditions;
    private final IPageFilter           pageFilter;

    /**
     * Create PageMerger object using the after view as the transaction as well as preconditions for a before view.
     * Using the view id associated with preConditions object the before view retrieved from the transaction object
     * will be differentially merged with the after view.
     * 
     * @param transaction
     * @param beforeViewType
     * @param preConditions
     */
    public PageMerger(Transaction transaction, final int beforeViewType, final PreConditions preConditions) {
        // No specific page, so every page passed by the transaction's page filter is merged, and
        // index based DTR is off.
        this(transaction, false, null, beforeViewType, preConditions);
    }

    /**
     * Create a PageMerger object for a specific page. Index based DTR is considered in play when that page is a
     * roster containing hot fields.
     * 
     * @param transaction
     * @param specificPage
     * @param beforeViewType
     * @param preConditions
     */
    public PageMerger(Transaction transaction, final Page specificPage, final int beforeViewType, final PreConditions preConditions) {
        // Index based DTR is on only when the page is non-null, is a roster and contains hot
        // fields; a null page means all pages.
        this(transaction, specificPage != null && specificPage.containsHotFields() && specificPage.isRoster(), specificPage, beforeViewType,
                preConditions);
    }
    
    /**
     * Create a PageMerger object for a specific page using the given page filter. Index based DTR is considered in
     * play when that page is a roster containing hot fields.
     * 
     * @param transaction
     * @param specificPage
     * @param beforeViewType
     * @param preConditions
     * @param pageFilter
     */
    public PageMerger(Transaction transaction, final Page specificPage, final int beforeViewType, final PreConditions preConditions, IPageFilter pageFilter)
    {
        this(transaction, specificPage != null && specificPage.containsHotFields() && specificPage.isRoster(), specificPage, beforeViewType,
                preConditions, pageFilter);
    }
    

    /**
     * @param transaction
     * @param indexBasedDTRInPlay
     * @param specificPage
     * @param beforeViewType
     * @param preConditions
     */
    public PageMerger(final Transaction transaction, final boolean indexBasedDTRInPlay, final Page specificPage, final int beforeViewType,
            final PreConditions preConditions) {
        // The page filter comes from the transaction, so callers without their own filter get the
        // same page selection as getPages.
        this(transaction, indexBasedDTRInPlay, specificPage, beforeViewType, preConditions, transaction.getAnyPageFilter());
    }
    

    /**
     * @param transaction
     * @param indexBasedDTRInPlay
     * @param specificPage
     * @param beforeViewType
     * @param preConditions
     * @param pageFilter
     */
    public PageMerger(final Transaction transaction, final boolean indexBasedDTRInPlay, final Page specificPage, final int beforeViewType,
            final PreConditions preConditions, IPageFilter pageFilter) {
        this.indexBasedDTRInPlay = indexBasedDTRInPlay;
        this.transaction = transaction;
        this.preConditions = preConditions;
        this.pageFilter = pageFilter;

        // A null specific page means the whole transaction, narrowed by the filter.
        if (specificPage == null) {
            afterViewPages = transaction.getPages(pageFilter);
        }
        else {
            //check the filter to see if the page should be processed.
            if(!pageFilter.accept(specificPage.getId()))
            {
               //return prematurely
               afterViewPages = null;
               beforeViewPages = null;
               return;
            }
            afterViewPages = new Page[1];
            afterViewPages[0] = specificPage;
        }

        // The merged list starts as exactly the after-view pages; diffMergePages only inserts into
        // it.
        ArrayHelper.copyToList(afterViewPages, 0, mergedPages);

        // Without preconditions there is no before view, so the merged set is the after view alone
        // and beforeViewPages stays null.
        if (preConditions != null) {
            final APDataCollection preConditionsData = preConditions.getDataCollection();
            // The value returned here is passed back in the finally block, so the data
            // collection's view type is restored even if the page lookup throws.
            final int save = preConditionsData.changeViewType(beforeViewType);

            try {
                preConditionsData.changeViewType(beforeViewType);
                if (specificPage == null) {
                    // Read while the before view type is active, so these pages reflect
                    // before-view content.
                    beforeViewPages = transaction.getPages(pageFilter);
                }
                else {
                    beforeViewPages = new Page[1];
                    beforeViewPages[0] = transaction.getPage(specificPage.getId());
                }
            } finally {
                preConditionsData.changeViewType(save);
            }
            // Runs only after the view type has been restored, so the merge compares page objects
            // and does not depend on the view type.
            diffMergePages();
        }
        else {
            beforeViewPages = null;
        }

    }

    /**
     * Create constructed based on an afterview transaction and a page whose content
     * has been dropped in the after view, and which is now sought in the before view
     * for the purposes of differential merging.
     * 
     * @param transactionPostDiffMerge
     * @param indexBasedDTRInPlay
     * @param pageNotPresentInAfterView
     * @param preConditions
     */
    public PageMerger(final Transaction transactionPostDiffMerge, boolean indexBasedDTRInPlay,
            final Page pageNotPresentInAfterView, final PreConditions preConditions) {
        this.indexBasedDTRInPlay = indexBasedDTRInPlay;
        transaction = transactionPostDiffMerge;
        this.preConditions = preConditions;
        this.pageFilter = null;  //not applicable here.

        // No after-view pages, so mergedPages stays empty and the whole page counts as dropped.
        this.afterViewPages = new Page[0];
        this.beforeViewPages = new Page[1];
        this.beforeViewPages[0] = pageNotPresentInAfterView;
        // Without preconditions the passed page is kept as is, and no fields or pages are recorded
        // as missing.
        if (preConditions != null) {
            final APDataCollection preConditionsData = preConditions.getDataCollection();
            // The page is re-read by id under view type 1, and the re-read page replaces the one
            // passed in.
            final int save = preConditionsData.changeViewType(APDataCollection.VIEW_PREVIOUS);
            try {

                final Page pageNotInAfterView = transactionPostDiffMerge.getPage(pageNotPresentInAfterView.getId());
                this.beforeViewPages[0] = pageNotInAfterView;
                // note any field in this page is impacted.
                fieldsMissingFromAfterView.addAll(pageNotInAfterView.getFields());
                // note that the before view page is not present.
                pagesMissingFromAfterView.add(pageNotInAfterView.getId());
            } finally {
                preConditionsData.changeViewType(save);
            }
        }
    }

    /**
     * Create constructed based on two transaction objects, typically the before and after view representations,
     * for the purpose of a differential merge.
     * 
     * @param beforeTransaction
     * @param afterTransaction
     * @param preConditions
     * @param dataManager
     */
    public PageMerger(final Transaction beforeTransaction, final Transaction afterTransaction, final PreConditions preConditions,
            final DataManager dataManager) throws APException {
        indexBasedDTRInPlay = false;
        this.transaction = afterTransaction;
        this.preConditions = preConditions;
        this.pageFilter = null; //not applicable here.
        String priorTransactionId = null;
        // The transaction id is pointed at each transaction and persistable state is updated
        // before its pages are read. The prior id is put back afterwards, so the order of these
        // steps matters.
        if (preConditions != null) {
            priorTransactionId = preConditions.setTransactionId(afterTransaction.getId());
        }
        try {
            if (preConditions != null) {
                preConditions.updatePersistableState(2, dataManager);
            }
            afterViewPages = afterTransaction.getAllPages();
            ArrayHelper.copyToList(afterViewPages, 0, mergedPages);
            if (preConditions != null) {
                preConditions.setTransactionId(beforeTransaction.getId());
                preConditions.updatePersistableState(2, dataManager);

            }
            beforeViewPages = beforeTransaction.getAllPages();
        } finally {
            if (preConditions != null) {
                preConditions.setTransactionId(priorTransactionId);
            }
        }

        diffMergePages();

    }

    /**
     * This method returns the merged page set that was obtained by differentially merging two page sets after some
     * processing was performed on those sets
     * 
     * @return The merged page set
     */
    public Page[] getMergedPageSet() {
        return ArrayHelper.copyToArray(mergedPages, Page.class);
    }

    /**
     * This method returns the merged page with the id specified
     * 
     * @param pageId
     * @return The merged page
     */
    public Page getMergedPage(final String pageId) {
        // Linear search by page id; returns the first match, or null when absent.
        for (int ix = 0; ix < mergedPages.size(); ix++) {
            final Page page = mergedPages.get(ix);
            if (page.getId().equals(pageId)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Returns a list of fields that were present in the before view but missing from the after view after diff
     * merging.
     * 
     * @return field elements in before view that are missing in the after view.
     */
    public BaseElement[] getFieldsInBeforeViewNotInAfterView() {
        return ArrayHelper.copyToArray(fieldsMissingFromAfterView, BaseElement.class);
    }

    /**
     * @param pageKey
     * @return the position of the page in the merged page list, or -1 if not found
     */
    private int findPagePosition(final CompoundKey pageKey) {
        // Matches on the page id part of the key only.
        int position = 0;
        for (final Iterator<Page> it = mergedPages.iterator(); it.hasNext(); position++) {
            final Page page = it.next();
            if (page.getId().equals(pageKey.getPageId())) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Before-view pages are walked in order, so a missing page's predecessor is already in the
     * merged list, found or inserted. Example: before [A,B,C], after [A,C]: B is inserted after A,
     * giving [A,B,C].
     */
    private void diffMergePages() {
        for (int ix = 0; ix < beforeViewPages.length; ix++) {
            final Page beforeViewPage = beforeViewPages[ix];
            final int afterPagePosition = findPagePosition(beforeViewPage.getPageKey());
            if (afterPagePosition != -1) {
                final Page afterViewPage = mergedPages.get(afterPagePosition);
                diffMergePageElements(afterViewPage, beforeViewPage);
            }
            else {
                // note that the before view page is not present.
                pagesMissingFromAfterView.add(beforeViewPage.getId());
                // copy the missing page into the merged set right after its predecessor, or at the
                // front when it has none
                int previousPagePosition = -1;
                if (ix > 0) {
                    final Page previousPage = beforeViewPages[ix - 1];
                    previousPagePosition = findPagePosition(previousPage.getPageKey());
                }
                mergedPages.add(previousPagePosition + 1, beforeViewPage);
                fieldsMissingFromAfterView.addAll(beforeViewPage.getFields());
            }
        }
    }

    /**
     * Returns true if this field was dropped due to that field's page being present in the before view and not the
     * after view
     * 
     * @param droppedField
     * @return true if this field was dropped due to that field's page being present in the before view and not the
     *         after view
     */
    public boolean fieldDroppedDueToDroppedPage(final BaseElement droppedField) {
        // Expects the field to have a parent page element with an owning page.
        final String pageIdForDroppedField = droppedField.getParentPageElement().getOwningPage().getId();
        return pagesMissingFromAfterView.contains(pageIdForDroppedField);
    }

    /**
     * @param afterViewPage
     * @param beforeViewPage
     */
    private void diffMergePageElements(final Page afterViewPage, final Page beforeViewPage) {
        // Inserts before-view elements directly into the list returned by the after page's
        // getPageContent.
        final List<BasePageElement> beforePageElements = beforeViewPage.getPageContent();
        final List<BasePageElement> afterPageElements = afterViewPage.getPageContent();

        int beforePageElementIndex = -1;
        BasePageElement previousBPE = null;
        for (final Iterator<BasePageElement> it = beforePageElements.iterator(); it.hasNext();) {
            final BasePageElement beforePageElement = it.next();
            beforePageElementIndex++;
            final CompoundKey key = beforePageElement.getPageElementKey();
            // Elements without a key are skipped and do not become the anchor for later
            // insertions.
            if (key == null) {
                continue;
            }

            final int afterPosition = findPageElementPosition(afterPageElements, key);
            if (afterPosition == -1) {
                // element does not exist within the after view page.
                // We need to insert it into the after view page.
                // First determine the position relative to the previous
                // page element looked at, if any.
                if (beforePageElementIndex != 0 && previousBPE != null) {
                    // insert after the previous position found in the after
                    // view
                    final int previousPosition = findPageElementPosition(afterPageElements,
                            previousBPE.getPageElementKey());
                    afterPageElements.add(previousPosition + 1, beforePageElement);
                }
                else {
                    // insert at the front of the after view page.
                    afterPageElements.add(0, beforePageElement);
                }
                // Excluded elements are still inserted, but their fields are not reported as
                // dropped.
                if (!beforePageElement.isExcluded()) {
                    fieldsMissingFromAfterView.addAll(beforePageElement.getContent());
                }
            }
            else {
                final BasePageElement afterPageElement = afterPageElements.get(afterPosition);
                // An excluded after-view element gets no field-level merge; its before fields
                // count as dropped unless the before element is excluded too.
                if (afterPageElement.isExcluded()) {
                    if (!beforePageElement.isExcluded()) {
                        fieldsMissingFromAfterView.addAll(beforePageElement.getContent());
                    }
                }
                else {
                    diffMergeFieldElements(afterPageElement, beforePageElement);
                }
            }
            previousBPE = beforePageElement;
        }
    }

    /**
     * @param pageElementList
     * @param pageElementKey
     * @return the position of the page element with the given key, or -1 if not found
     */
    private int findPageElementPosition(final List<BasePageElement> pageElementList, final CompoundKey pageElementKey) {
        int position = 0;
        for (final Iterator<BasePageElement> it = pageElementList.iterator(); it.hasNext(); position++) {
            final BasePageElement pageElement = it.next();
            // Elements without a key never match.
            if (pageElement.getPageElementKey() != null && pageElement.getPageElementKey().equals(pageElementKey)) {
                return position;
            }
        }
        return -1;
    }

    /**
     * @param afterViewPageElement
     * @param beforeViewPageElement
     */
    private void diffMergeFieldElements(final BasePageElement afterViewPageElement,
            final BasePageElement beforeViewPageElement) {

        final Page afterViewPage = afterViewPageElement.getOwningPage();

        final List<BaseElement> beforeFieldElements = beforeViewPageElement.getContent();
        final List<BaseElement> afterFieldElements = afterViewPageElement.getContent();

        BaseElement previousFE = null;
        for (final Iterator<BaseElement> it = beforeFieldElements.iterator(); it.hasNext();) {
            final BaseElement beforeFieldElement = it.next();
            final String beforeFieldXPath = beforeFieldElement.getId();
            if (beforeFieldXPath == null) {
                continue;
            }

            // Fields match on unique id. On a miss, existingPosition is reused as the insertion
            // anchor: the previous before field's position, or -1 so the field goes to index 0.
            int existingPosition = findFieldElementPosition(afterFieldElements, beforeFieldElement);
            if (existingPosition == -1) {
                if (previousFE != null) {
                    existingPosition = findFieldElementPosition(afterFieldElements, previousFE);
                }

               /*
                * We must make sure before-view field is not present in the after view via a
                * consolidated field. When some value changes in a consolidated/accumulated field, 
                * that field's contribution replaces all the contributions from the many fields in a collection.
                * In the process of remvoing/adding those fields, some views will be generated which do not
                * have all the fields from a collection - this has been handled below.
                */
                boolean xpathNotPresent = afterViewPage.getFieldByName(beforeFieldXPath) == null;

                // element does not exist within the after view page.
                // We need to insert it into the after view page.
                // First determine the position relative to the previous
                // page element looked at, if any.
                if (!beforeFieldElement.isExcluded() && xpathNotPresent)
                {
                    // field has been dropped.
                    fieldsMissingFromAfterView.add(beforeFieldElement);
                }
                // Every inserted field, whether or not it counts as dropped, gets interest level 1
                // before insertion.
                beforeFieldElement.setInterestLevel(TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE);
                afterFieldElements.add(existingPosition +1 , beforeFieldElement);
            }
            else {
                final BaseElement afterFieldElement = afterFieldElements.get(existingPosition);
                final String afterFieldXPath = afterFieldElement.getId();
                // Excluded after but visible before: the field is dropped if its xpath is absent
                // from the whole after page. If the xpath is still present, it counts as dropped
                // only when the field has a special field helper.
                if (afterFieldElement.isExcluded() && !beforeFieldElement.isExcluded()) {
                    if (afterViewPage.getFieldByName(beforeFieldXPath) == null) {
                        //field not present in view at all and is dropped irrespective of its value/state.
                        fieldsMissingFromAfterView.add(beforeFieldElement);
                    }
                    else {
                        // field will appear depending on its special field helper state.
                        if(beforeFieldElement.hasSpecialFieldHelper()) {
                            fieldsMissingFromAfterView.add(beforeFieldElement);
                        }
                        
                    }
                }
                else if (!beforeFieldXPath.equals(afterFieldXPath)) {
                    // Same unique id but a different id (xpath) counts as a drop.
                    fieldsMissingFromAfterView.add(beforeFieldElement);
                }
            }
            previousFE = beforeFieldElement;
        }
    }

    /**
     * @param fieldElementList
     * @param searchField
     * @return the position of a non excluded match, else the position of an excluded match, else -1
     */
    private int findFieldElementPosition(final List<BaseElement> fieldElementList, final BaseElement searchField) {
        // A non-excluded match wins at once; otherwise the last excluded match is returned.
        // Example: [X excluded, Y, X excluded] gives 2; [X excluded, X] gives 1.
        int position = 0;
        int posExcludedMatch = -1;
        // A null search id never matches, because only non-null ids are compared.
        final String searchUniqueId = searchField.getUniqueId();
        for (final Iterator<BaseElement> it = fieldElementList.iterator(); it.hasNext(); position++) {
            final BaseElement fieldElement = it.next();

            if (fieldElement.getUniqueId() != null && (fieldElement.getUniqueId().equals(searchUniqueId))) {
                if (!fieldElement.isExcluded()) {
                    return position;
                }
                posExcludedMatch = position;
            }
        }
        return posExcludedMatch;
    }

    public boolean isIndexBasedDTRInPlay() {
        return indexBasedDTRInPlay;
    }

    /**
     * Remove field missing references related to a dropped Page
     * 
     * @param pageId
     *            id of the dropped page
     * @return the removed field elements
     */
    public Set<BaseElement> removeFieldReferencesForPage(final String pageId) {
        // Clears both the page id and its fields from the missing records, returning the fields
        // removed. Iterator removal avoids ConcurrentModificationException.
        final Set<BaseElement> removedElements = new HashSet<>();
        pagesMissingFromAfterView.remove(pageId);

        for (final Iterator<BaseElement> it = fieldsMissingFromAfterView.iterator(); it.hasNext();) {
            final BaseElement be = it.next();
            if (be.getParentPageElement().getOwningPage().getId().equals(pageId)) {
                removedElements.add(be);
                it.remove();
            }
        }
        return removedElements;
    }

    /**
     * @return the preConditions
     */
    public PreConditions getPreConditions() {
        return preConditions;
    }

    /**
     * @return the transaction
     */
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Same result as getMergedPageSet.
     */
    public Page[] getMergedPages() {
        return ArrayHelper.copyToArray(mergedPages, Page.class);
    }

    /**
     * @return the pageFilter
     */
    public IPageFilter getPageFilter() {
        return pageFilter;
    }

}
