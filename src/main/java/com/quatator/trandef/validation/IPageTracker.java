package com.quatator.trandef.validation;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.menu.MenuController;
import com.quatator.pagebuilder.Page;
import com.quatator.servlets.base.APCommandProcess;
import com.quatator.shared.APException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Interface for a class responsible for processing information related to a transaction's page
 * data, for a particular transaction. For use when pages are validated or saved through a roster.
 * For example, this interface is used to track pages related to the locations or insureds on an
 * application.
 * 
 */
public interface IPageTracker {

    /**
     * Provides the necessary context for testing impactful changes. Though some of the data used by
     * the tester can be provided with this interface, such as the current page data, the
     * intent of this context is to provide pertinent information that is otherwise available as
     * overhead.
     * 
     */
    final class Context {

        /**
         * Starts as the current page's id, set in the constructor. It is the only non-final input,
         * so a tracker can point tracking at a different page id, such as a roster parent.
         */
        private String pageIdToTrack;
        /**
         * Must not be null: the constructor calls getId() on it to seed pageIdToTrack.
         */
        private final Page currentPage;
        private final Id key;
        private final int positionInTransaction;
        /**
         * This is the caller's list itself, not a copy. Changes the caller makes afterwards are
         * visible through getAllPages().
         */
        private final List<String> allPages;
        /**
         * Holds UNKNOWN_MOVEMENT (Integer.MIN_VALUE) when the user did not request validation on
         * this save. Treat it as a sentinel, not as a real offset.
         */
        private final int movement;
        private final DataManager dataManager;
        private final APDataCollection apData;
        private final APCommandProcess.EventType eventType;
        private final MenuController menuController;
        private final TransactionValidationTrackingRecord existingTVTR;
        /**
         * Created empty for each Context and never replaced. A tracker can use it to pass its own
         * state between the calls that share this Context.
         */
        private final Map<Object, Object> userDefinedMap = new HashMap<Object, Object>();
        /**
         * The next two flags start false and change only through their setters. A caller should
         * check impactfulChangesTestExecuted before it relies on a false impactfulChangeOccurred.
         */
        private boolean impactfulChangeOccurred;
        private boolean impactfulChangesTestExecuted;

        /**
         * Whether downstream roster information should be invalidated.
         */
        private boolean invalidateDownstreamRosterEntries;

        /**
         * Determines if current page has been edited or saved from a roster page.
         */
        private boolean isRosterEditSave = false;

        /**
         * Constructor.
         * 
         * @param currentPage
         *            the page whose current contents should be analyzed.
         * @param key
         *            the key/id for the row in the child roster.
         * @param positionInTransaction
         *            the position of the current page in the transaction's page order
         * @param allPages
         *            a list of all the pages in the transaction
         * @param movement
         *            the movement of the user on this action
         * @param dataManager
         * @param apData
         * @param eventType
         *            the type of transition from the page as reflected by eventType
         * @param menuController
         * @param existingTVTR
         *            the current tvtr for the transaction.
         */
        public Context(Page currentPage, Id key, int positionInTransaction,
                List<String> allPages, int movement, DataManager dataManager, APDataCollection apData,
                APCommandProcess.EventType eventType, MenuController menuController,
                TransactionValidationTrackingRecord existingTVTR) {
            this.currentPage = currentPage;
            this.key = key;
            this.positionInTransaction = positionInTransaction;
            this.allPages = allPages;
            this.movement = movement;
            this.dataManager = dataManager;
            this.apData = apData;
            this.eventType = eventType;
            this.menuController = menuController;
            this.existingTVTR = existingTVTR;
            // Dereferences currentPage, so a null page throws NullPointerException here. The other
            // arguments are stored without checks.
            this.pageIdToTrack = currentPage.getId();
        }

        /**
         * Get the page id to track; defaults to the id of the current page.
         * 
         * @return pageIdToTrack
         */
        public String getPageIdToTrack() {
            return pageIdToTrack;
        }

        /**
         * Set the page id to track.
         * 
         * @param pageIdToTrack
         */
        public void setPageIdToTrack(String pageIdToTrack) {
            // Accepts any value, including null. Later readers get exactly what was set here, not
            // the current page's id.
            this.pageIdToTrack = pageIdToTrack;
        }

        /**
         * @return the currentPage
         */
        public Page getCurrentPage() {
            return currentPage;
        }

        /**
         * @return the key
         */
        public Id getKey() {
            return key;
        }

        /**
         * @return the positionInTransaction
         */
        public int getPositionInTransaction() {
            return positionInTransaction;
        }

        /**
         * @return the allPages
         */
        public List<String> getAllPages() {
            // Returns the same list that was passed to the constructor.
            return allPages;
        }

        /**
         * @return the movement
         */
        public int getMovement() {
            return movement;
        }

        /**
         * @return the dataManager
         */
        public DataManager getDataManager() {
            return dataManager;
        }

        /**
         * @return the apData
         */
        public APDataCollection getApData() {
            return apData;
        }

        /**
         * @return the eventType
         */
        public APCommandProcess.EventType getEventType() {
            return eventType;
        }

        /**
         * @return the menuController
         */
        public MenuController getMenuController() {
            return menuController;
        }

        /**
         * @return the tvtr
         */
        public TransactionValidationTrackingRecord getExistingTVTR() {
            return existingTVTR;
        }

        /**
         * @return a map that can be set or updated by the tracker
         */
        public Map<Object, Object> getUserDefinedMap() {
            // Returns the live map, not a copy. Entries put here remain for as long as this
            // Context is alive.
            return userDefinedMap;
        }

        /**
         * A determination as to whether the tracker has identified any downstream information that
         * should be removed, and this information removed. Examples might include page data for any
         * children that were deleted in a roster operation.
         * 
         * By default, this is false, which implies that any such action can be left to the user to
         * perform. If true, then the tracker should invalidate any downstream information.
         * 
         * @return the invalidateDownstreamRosterEntries
         */
        public boolean shouldInvalidateDownstreamRosterEntries() {
            return invalidateDownstreamRosterEntries;
        }

        /**
         * Whether this tracker should invalidate any downstream roster information.
         * 
         * @param invalidateDownstreamRosterEntries
         *            the invalidateDownstreamRosterEntries to set
         */
        public void setInvalidateDownstreamRosterEntries(boolean invalidateDownstreamRosterEntries) {
            // Only records the decision. Acting on it is up to whoever reads
            // shouldInvalidateDownstreamRosterEntries().
            this.invalidateDownstreamRosterEntries = invalidateDownstreamRosterEntries;
        }

        /**
         * @return the impactfulChangeOccurred
         */
        public boolean hasImpactfulChangeOccurred() {
            return impactfulChangeOccurred;
        }

        /**
         * @param impactfulChangeOccurred
         *            set to true if the tracker determined an impactful change occurred.
         */
        public void setImpactfulChangeOccurred(boolean impactfulChangeOccurred) {
            this.impactfulChangeOccurred = impactfulChangeOccurred;
        }

        /**
         * @return the impactfulChangesTestExecuted
         */
        public boolean hasImpactfulChangesTestExecuted() {
            return impactfulChangesTestExecuted;
        }

        /**
         * @param impactfulChangesTestExecuted
         *            set to true if the tracker executed the test for impactful changes.
         */
        public void setImpactfulChangesTestExecuted(boolean impactfulChangesTestExecuted) {
            this.impactfulChangesTestExecuted = impactfulChangesTestExecuted;
        }

        /**
         * Designates whether the current page has been edited or saved from a roster page.
         * 
         * @param isRosterEditSave
         */
        public void setIsRosterEditSave(boolean isRosterEditSave) {
            this.isRosterEditSave = isRosterEditSave;
        }

        /**
         * Returns false unless setIsRosterEditSave(true) has been called on this Context.
         */
        public boolean getIsRosterEditSave() {
            return this.isRosterEditSave;
        }

    }

    /**
     * A flag for indicating that the user did not request a validation on a particular save of a
     * particular page.
     */
    final int UNKNOWN_MOVEMENT = Integer.MIN_VALUE;

    /**
     * Given the request context, tracks all relevant pages or information on a roster that are
     * either related to impactful changes, resume or, optionally, both. This record, when
     * persisted, can then be retrieved later as part of a transaction validation based on one or
     * more of these purposes.
     * 
     * @param context
     *            - a set of contextual information usable by the tracker during its processing.
     * 
     * @return The transactionValidationTrackingRecord, if updated, or the existing
     *         transactionValidationTrackingRecord if the information has not changed. If the
     *         tracker determined that no tracking is necessary then an empty, unpersisted
     *         transactionValidationTrackingRecord is returned .
     */
    public TransactionValidationTrackingRecord track(Context context);


    /**
     * This method indicates if this tracker implementation has information about a roster that
     * should be invalidated.
     * 
     * @param context
     *            - a set of contextual information usable by the tracker during its processing.
     * 
     * @return true if this tracker has determined that downstream roster information should be
     *         deleted.
     */
    public boolean invalidateDownstreamRosters(Context context) throws APException;

}
