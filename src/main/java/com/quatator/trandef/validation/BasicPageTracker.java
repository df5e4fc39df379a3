package com.quatator.trandef.validation;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.IdIterator;
import com.quatator.factory.GenericFactory;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.IPageFilter;
import com.quatator.pagebuilder.Page;
import com.quatator.servlets.base.APCommandProcess;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default tracker that decides when the transaction validation tracking record (TVTR) must be
 * rewritten as pages are visited. Every field declared by the runtime class must be final, as
 * enforced in the constructor. Per-call data therefore lives in the Context, not in the tracker.
 */
public class BasicPageTracker implements IPageTracker {
    /**
     * A field listed in properties as affecting the TVR. repeats is true when its path crosses at
     * least one repeating level, so every index combination must be compared.
     */
    protected static class ImpactfulField {
        private final APDataCollection.FieldId fieldId;

        private final boolean repeats;

        public ImpactfulField(APDataCollection.FieldId fieldId, boolean repeats) {
            this.fieldId = fieldId;
            this.repeats = repeats;
        }

        public APDataCollection.FieldId getFieldId() {
            return fieldId;
        }

        public boolean repeats() {
            return repeats;
        }

        @Override
        public String toString() {
            return fieldId.toString();
        }
    }

    /**
     * Accepts only pages that come after the reference page, and rejects the reference page
     * itself. If the reference page never appears, nothing is accepted. foundPage changes during a
     * pass, so each pass needs a new instance.
     */
    private static class PagesAfterFilter implements IPageFilter {
        private final String referencePageId;

        private boolean foundPage;

        public PagesAfterFilter(String referencePageId) {
            this.referencePageId = referencePageId;
        }

        @Override
        public boolean accept(String pageId) {

            if (pageId.equals(referencePageId)) {
                foundPage = true;
                return false;
            }

            return foundPage;
        }
    }

    private static final Logger LOGGER = LoggingManager.getLogger(BasicPageTracker.class.getPackage().getName());

    protected final Transaction transaction;

    protected final List<ImpactfulField> fieldsImpactingTVR;

    protected final Set<String> pagesImpactingTVR;

    public BasicPageTracker(Transaction transaction) {
        this.transaction = transaction;
        fieldsImpactingTVR = loadFieldsImpactingTVR(transaction);
        pagesImpactingTVR = loadPagesImpactingTVR(transaction);

        // This runs last, after the final fields are assigned. A subclass declaring any non-final
        // field fails here with IllegalStateException.
        verifyIsStateless();
    }

    private void verifyIsStateless() {
        Class<?> thisClass = getClass();
        // getDeclaredFields sees only the runtime class's own fields, static ones included. A
        // non-final static in a subclass also fails the check.
        Field fields[] = thisClass.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            int modifiers = fields[i].getModifiers();

            if (fields[i].isSynthetic()) { // ignore synthetic fields (e.g. compiler generated)
                continue;
            }

            if (!Modifier.isFinal(modifiers)) {
                String classIsStatefulMessage = "The class: '" + thisClass.getName() + "' contains a non final stateful declaration: '" + fields[i].toString() + "'.";
                throw new IllegalStateException(classIsStatefulMessage);
            }
        }

    }

    private static List<ImpactfulField> loadFieldsImpactingTVR(Transaction transaction) {
        List<ImpactfulField> fieldsImpactingTVR = new ArrayList<>();
        // Entries keyed by transaction id come first, then those keyed by LOB, and duplicates are
        // kept. An example key is "<transactionId>.fields_impacting_TVR".
        List<String> listOfImpactfulXPaths = getLOBTDFPropertyList(".fields_impacting_TVR", transaction);

        for (String impactfulXPath : listOfImpactfulXPaths) {
            APDataCollection.FieldId fieldId = APDataCollection.FieldId.acquire(impactfulXPath);
            IdIterator idIter = new IdIterator(fieldId.getElementPathExpression(), transaction.getTarget());
            // Repetition is judged against the transaction's target structure once, at
            // construction.
            fieldsImpactingTVR.add(new ImpactfulField(fieldId, idIter.numberOfRepeatingLevels() > 0));
        }

        return fieldsImpactingTVR;
    }

    private static Set<String> loadPagesImpactingTVR(Transaction transaction) {
        List<String> listOfImpactfulPages = getLOBTDFPropertyList(".pages_impacting_TVR", transaction);
        // The set drops duplicates. An empty set means every page counts as impacting (see
        // pageImpactsTVR).
        return new HashSet<>(listOfImpactfulPages);
    }

    private static List<String> getLOBTDFPropertyList(String propertySuffix, Transaction transaction) {
        AppProperties props = AppProperties.getAppProperties();
        // addAll is called on this list, so the returned list must be modifiable.
        List<String> list = props.getPropertyAsTokens(transaction.getId() + propertySuffix, null, false);
        list.addAll(props.getPropertyAsTokens(transaction.getLob() + propertySuffix, null, false));
        return list;
    }

    /**
     * Tracks page visit patterns, determining when we need to log a new TVTR entry for the transaction.
     * 
     * @param context
     *            A class which encapsulates the specifics about how a TVTR is tracked.
     * 
     * @return Null if no update to the TVTR is required; a new TVTR record if a log change is required.
     */
    @Override
    public TransactionValidationTrackingRecord track(IPageTracker.Context context) {
        String mostRecentlyTrackedPage = context.getExistingTVTR().getPageOfInterestLastUpdated();
        boolean recordCurrentUpdatePage = false;

        int movement = context.getMovement();
        if (mostRecentlyTrackedPage == null) {
            recordCurrentUpdatePage = trackWhenNoPageHasBeenTracked(context);
        } else {
            // Integer.MIN_VALUE marks unknown movement. The second test below excludes that value,
            // so only one branch ever runs.
            if (movement == Integer.MIN_VALUE) { // unknown movement
                recordCurrentUpdatePage = trackOnUnknownMovement(context);
            }

            if (movement != Integer.MIN_VALUE) {
                // A roster edit save is handled as backward movement whatever its direction. A
                // movement of 0 without a roster edit save records nothing here.
                if (movement >= 0 && !context.getIsRosterEditSave()) {
                    if (movement > 0) {
                        recordCurrentUpdatePage = trackOnForwardMovement(context);
                    }
                } else {
                    recordCurrentUpdatePage = trackOnBackwardMovement(context);
                }
            }
        }

        /*
         * Determine whether an update needs to be applied to the TVTR. An update will always happen under two scenarios: 1. Pattern matching yielded an update on the TVTR 2. Pattern was not matched, but we need to store that the TVTR is invalidated b/c a substantive change to the pageX was detected. Note that if a substantive update had happened that preceded pageX, it would already be marked as invalidated.
         */
        TransactionValidationTrackingRecord newTVTR = null;

        TransactionValidationTrackingRecord existingTVTR = context.getExistingTVTR();
        if (recordCurrentUpdatePage) {
            changePageIdToTrack(context);

            newTVTR = new TransactionValidationTrackingRecord(context.getKey(), existingTVTR.getTimestampTVRLastRun(), context.getPageIdToTrack(), existingTVTR.isPersisted(), existingTVTR.getNumIssuesInLastTVR(), existingTVTR.getTimestampLastImpactfulChange(), existingTVTR.getPageTVRLastRunOn());
            // The impactful-change timestamp is refreshed only when some test has flagged a
            // change. The tracked page id is updated either way.
            if (context.hasImpactfulChangeOccurred()) {
                APDate now = new APDate();
                newTVTR.setTimestampLastImpactfulChange(now.getTimestamp());
            }
        } else {
            // Only run the impactful change test if no impactful change has been detected yet.
            if (!context.hasImpactfulChangeOccurred()) {
                // This is skipped when an earlier step, such as trackOnBackwardMovement, already
                // flagged the change.
                runImpactfulChangeTest(context);
            }

            if (context.hasImpactfulChangeOccurred()) {
                APDate now = new APDate();
                // The page of interest is kept; only the last impactful change timestamp moves.
                newTVTR = new TransactionValidationTrackingRecord(context.getKey(), existingTVTR.getTimestampTVRLastRun(), existingTVTR.getPageOfInterestLastUpdated(), existingTVTR.isPersisted(), existingTVTR.getNumIssuesInLastTVR(), now.getTimestamp(), existingTVTR.getPageTVRLastRunOn());
                setInvalidateDownstreamRosterEntries(context);
            }
        }

        // Null means the existing TVTR stays as it is.
        return newTVTR;
    }

    protected boolean trackWhenNoPageHasBeenTracked(IPageTracker.Context context) {
        /*
         * When no page has been tracked yet, track the first page of the transaction if the current page is enabled on the menu or all menu entries are enabled.
         */
        boolean isEnabled = context.getMenuController().isMenuEnabled(context.getCurrentPage().getId()) || transaction.allMenuEntriesEnabled();
        if (isEnabled) {
            context.setPageIdToTrack(context.getAllPages().get(0));

        }

        // This always returns true. The TVTR is rewritten even when the menu check fails and no
        // page id is set here.
        return true;
    }

    protected boolean trackOnForwardMovement(IPageTracker.Context context) {
        // Only a single-step forward move that commits the page counts. Skipping ahead by more
        // than one page records nothing.
        return context.getMovement() == 1 && context.getEventType().pageIsBeingCommitted();
    }

    protected boolean pageImpactsTVR(Page currentPage) {
        // With no configured pages, every page impacts the TVR.
        if (pagesImpactingTVR.isEmpty()) {
            return true;
        }
        return pagesImpactingTVR.contains(currentPage.getId());
    }

    protected boolean trackOnBackwardMovement(IPageTracker.Context context) {
        APCommandProcess.EventType eventType = context.getEventType();
        // The test runs first and stores its outcome in the context, which track reads afterwards.
        boolean trackIt = runImpactfulChangeTest(context);

        if (context.getIsRosterEditSave() || (trackIt && eventType.isRosterChangeEvent())) {
            // Rewind the tracked page to the one preceding the current position.
            int positionInTransaction = context.getPositionInTransaction();
            // At position 0 there is no earlier page, so the tracked page is left unchanged.
            if (positionInTransaction > 0) {
                String updatePageId = context.getAllPages().get(positionInTransaction - 1);
                context.setPageIdToTrack(updatePageId);
            }
        }
        if (trackIt) {
            setInvalidateDownstreamRosterEntries(context);
        }
        // A roster edit save always rewrites the TVTR, even without an impactful change.
        return trackIt || context.getIsRosterEditSave();
    }

    /**
     * Allows sub classes to change the page id we track to.
     * 
     * Must not modify the state of tracker (stateless)!
     * 
     * @param context
     */
    protected void changePageIdToTrack(IPageTracker.Context context) {
        return; // Do nothing: we just track what page is passed in.
    }

    /**
     * Test if a substantive change to data capture values has occurred.
     * 
     * Must not modify the state of tracker (stateless)!
     * 
     * @param context
     * @return true if there was an impactful change, false otherwise
     */
    protected boolean runImpactfulChangeTest(IPageTracker.Context context) {
        APCommandProcess.EventType eventType = context.getEventType();
        APDataCollection apData = context.getApData();

        boolean impactfulChangeEventDetected = false;

        // Record that the impactful change test has been executed.
        context.setImpactfulChangesTestExecuted(true);

        // Returning here still leaves the test marked as executed, but the impactful-change flag
        // in the context is left untouched.
        if (!apData.isDirty()) {
            // If there were no changes there is not substantive change.
            return false;
        } else { // Verify if the changes effect the TVTR
            TransactionValidationTrackingRecord tvtr = context.getExistingTVTR();
            // While the last report had issues, any dirty data counts as impactful.
            if (tvtr.getNumIssuesInLastTVR() > 0) { // Force update. 
                impactfulChangeEventDetected = true;
                LOGGER.info("Due to " + tvtr.getNumIssuesInLastTVR() + " issues. Any update impact or non impactful will be interpreted as impactful.");
            } else { // See if the field impacts the TVTR
                // Field level inspection is skipped for inserts, deletes and recoveries.
                if (!fieldsImpactingTVR.isEmpty() && !eventType.isDelete() && !eventType.isInsert() && !eventType.isRecover()) {
                    boolean inspectFieldLevelChanges = pageImpactsTVR(context.getCurrentPage());

                    if (inspectFieldLevelChanges) {
                        // substantiveUpdate switches the view type without restoring it. The
                        // finally block restores the original view even if a comparison throws.
                        int restoreView = apData.getViewType();
                        try {
                            for (ImpactfulField impactField : fieldsImpactingTVR) {
                                APDataCollection.FieldId fieldId = impactField.getFieldId();
                                boolean repeats = impactField.repeats();

                                if (repeats) {
                                    Iterator<int[]> it = apData.createIndexIterator(fieldId.getElementPathExpression());
                                    int[] indices;
                                    // Comparison stops at the first index combination that
                                    // differs.
                                    while (it.hasNext() && !impactfulChangeEventDetected) {
                                        indices = it.next();
                                        impactfulChangeEventDetected = substantiveUpdate(fieldId, apData, indices, context);
                                    }
                                } else {
                                    impactfulChangeEventDetected = substantiveUpdate(fieldId, apData, null, context);
                                }
                                if (impactfulChangeEventDetected) {
                                    break;
                                }
                            }
                        } finally {
                            apData.changeViewType(restoreView);
                        }
                    }
                } else { // Not field based.
                    // With no configured fields, or on insert, delete or recover, any dirty data
                    // on an impacting page counts as impactful.
                    impactfulChangeEventDetected = pageImpactsTVR(context.getCurrentPage());
                }
            }
        }

        // This is reached only when the data is dirty.
        context.setImpactfulChangeOccurred(impactfulChangeEventDetected);
        return impactfulChangeEventDetected;
    }

    /**
     * Determines current page is such that a substantive upstream update means we need to invalidate downstream roster.
     * 
     * @param context
     */
    protected void setInvalidateDownstreamRosterEntries(IPageTracker.Context context) {
        // A global switch can disable downstream roster invalidation entirely.
        if (TransactionValidationOptimizer.invalidateDownstreamRosterEntriesOnSubstantiveUpstreamUpdate()) {
            APCommandProcess.EventType eventType = context.getEventType();

            // Ignore inserts and recoveries.
            if (!eventType.isInsert() && !eventType.isRecover()) {
                context.setInvalidateDownstreamRosterEntries(true);
            }
        }
    }

    /**
     * Run the TVTR track at the beginning of the transaction.
     * 
     * @param context
     * @return
     */
    protected boolean trackOnUnknownMovement(IPageTracker.Context context) {
        // Unknown movement restarts tracking at the first page of the transaction.
        context.setPageIdToTrack(context.getAllPages().get(0));
        return true;
    }

    /**
     * Is the value of the provided bean a substantive change from the original?
     * 
     * Must not modify the state of tracker (stateless)!
     * 
     * @param fieldId
     * @param apData
     * @param indices
     * @param context
     * @return
     */
    protected boolean substantiveUpdate(APDataCollection.FieldId fieldId, APDataCollection apData, int indices[], IPageTracker.Context context) {
        // View 0 supplies the current value and view 1 the previous one. The view type is left
        // changed, so callers must restore it.
        apData.changeViewType(APDataCollection.VIEW_CURRENT);
        String currentValue = apData.getFieldValue(fieldId, indices, null);

        apData.changeViewType(APDataCollection.VIEW_PREVIOUS);
        String previousValue = apData.getFieldValue(fieldId, indices, null);
        boolean substantiveDifferenceDetected = substantiveDifference(fieldId, previousValue, currentValue, apData, indices, context);
        // Checking the level first avoids building the message when INFO is off.
        if (substantiveDifferenceDetected && LOGGER.isLoggable(Level.INFO)) {
            StringBuilder logMessage = new StringBuilder("Substantive update to impactful field: ");
            logMessage.append(fieldId);
            if (indices != null) {
                logMessage.append(", indices:");
                logMessage.append(ArrayHelper.prettyPrint(indices));
            }
            LOGGER.info(logMessage.toString());
        }

        return substantiveDifferenceDetected;
    }

    /**
     * Called by substantiveUpdate(fieldId, apData, indices)
     * 
     * @param fieldId
     * @param prevValue
     *            the previous specified value
     * @param currentValue
     *            the current specified value
     * @param apData
     * @param indices
     * @param context
     * @return
     */
    protected boolean substantiveDifference(APDataCollection.FieldId fieldId, String prevValue, final String currentValue, APDataCollection apData, int indices[], IPageTracker.Context context) {
        // This is an override point for subclasses that need field-aware comparison.
        return !valuesEqual(prevValue, currentValue);
    }

    /**
     * Are these two values equals semantically?
     * 
     * @param prevValue
     * @param currentValue
     * @return
     */
    protected boolean valuesEqual(String prevValue, String currentValue) {
        return StringUtilities.areEqual(prevValue, currentValue);
    }

    /**
     * Factory method for creation of an appropriate implementation. The current implementation uses the transaction property: transaction_validation_tracker_class_name, which should specify the name of the class
     * to be instantiated.
     * 
     * @param transaction
     * @return
     * @throws APException
     */
    public static IPageTracker create(Transaction transaction) throws APException {
        String trackerClassName = transaction.getTranLOBAppStringBasedPropertyValue("transaction_validation_tracker_class_name", BasicPageTracker.class.getName());

        try {
            // A constructor taking the Transaction is tried first. Only a NoSuchMethodException
            // cause triggers the fallback creation; other failures are rethrown.
            return (IPageTracker) GenericFactory.create(trackerClassName, new Object[] { transaction });
        } catch (APException e) {
            Throwable cause = e.getCause();
            if (cause instanceof NoSuchMethodException) {
                return (IPageTracker) GenericFactory.create(trackerClassName, true);
            } else {
                throw APException.create(e);
            }
        }
    }

    /**
     * Invalidates the entries of the roster pages following the current page, if requested by the context.
     * 
     * @param context
     * @return true if the downstream roster entries were invalidated, false otherwise
     */
    @Override
    public boolean invalidateDownstreamRosters(IPageTracker.Context context) throws APException {
        // The flag is set during track by setInvalidateDownstreamRosterEntries.
        if (!context.shouldInvalidateDownstreamRosterEntries()) {
            return false;
        }
        Page currentPage = context.getCurrentPage();

        List<Page> downstreamRosterPages = getDownstreamRosterPages(context, currentPage.getId());

        DataManager dataMgr = context.getDataManager();
        dataMgr.invalidateRosterEntries(downstreamRosterPages);

        return true;
    }

    /**
     * Provides a list of all roster pages after the provided referencePageId
     * 
     * @param context
     * @param referencePageId
     * @return
     */
    protected List<Page> getDownstreamRosterPages(IPageTracker.Context context, String referencePageId) {
        // A new filter is built per call because it holds state. The current page itself is
        // excluded.
        Page[] downstreamPageArray = transaction.getPages(new PagesAfterFilter(referencePageId));
        List<Page> downstreamRosterPages = new ArrayList<>();
        for (Page page : downstreamPageArray) {
            if (page.isRoster()) {
                downstreamRosterPages.add(page);
            }
        }

        return downstreamRosterPages;
    }
}
