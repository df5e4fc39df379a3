package com.quatator.preconditions;

import com.quatator.domXML.APDataCollection;
import com.quatator.logging.LoggingManager;
import com.quatator.product.VersionKey;
import com.quatator.shared.APException;
import com.quatator.threading.ApplicationContextStore;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;

import java.sql.Connection;
import java.util.logging.Logger;

/**
 * Stores thread local data related to the {@link PreConditions} and provides services for managing said data.
 */
public final class PreConditionsStore extends ApplicationContextStore<PreConditions> {

    /**
     * Logger for use in this class
     */
    private static final Logger LOGGER = LoggingManager.getLogger(PreConditionsStore.class.getPackage().getName());
    private static final PreConditionsStore CONTEXT_STORE = new PreConditionsStore();
    /**
     * Captured once at class load and null when no factory is configured. acquire and internalRead
     * dereference it, so they require preconditions processing to be supported.
     */
    private static final IPreConditionsFactory FACTORY = PreConditionsFactoryDispenser.getPreConditionsFactoryInstance();

    /**
     * Constructor.
     */
    private PreConditionsStore() {
        super(PreConditions.class.getName());
    }

    /**
     * Indicates whether a preconditions instance is available in the current context scope.
     *
     * @return {@code true} if a PreConditions instance exists, {@code false} otherwise.
     */
    public static boolean hasPreConditions() {
        return CONTEXT_STORE.exists();
    }

    /**
     * Retrieves the preconditions first available in the current context scope (called directly or via inheritance)
     *
     * @return The PreConditions data, or {@code null} if there is none associated with the specified scope.
     */
    public static PreConditions getPreConditions() {
        return CONTEXT_STORE.getItem();
    }

    /**
     * Reads the {@code PreConditions} instance in the database based on the association to the {@code currentWorkItemId} in order of priority:
     * <p>
     * <ol>
     * <li>
     * The preconditions already associated with the thread scope. If no preconditions is associated with the thread or the
     * preconditions is not associated with the {@code currentWorkItemId}, then:</li>
     * <li>
     * An attempt will be made to read this from the database.</li>
     * </ol>
     * <p>
     * If the preconditions object is successfully acquired, it will be made available to the thread scope.
     * <p>
     * This method has been deprecated. Using this method can result in an attached preconditions that contain re-entrant changes
     * that have not yet been synchronized with the acorddata that has been loaded into the context.
     *
     * @param transactionKey   transaction responsible for PreConditions instance.
     * @param currentWorkItemId The id of work item responsible for PreConditions instance.
     * @param dbConnection     opened database connection to use for access to the database
     * @return The PreConditions data, or {@code null} if there was nothing to be acquired.
     * @throws com.quatator.shared.APException thrown if there is a problem reading the PreConditions data.
     * @Deprecated Use the {@link #acquire(VersionKey, APDataCollection, Connection, boolean)} method.
     */
    public static PreConditions read(VersionKey transactionKey, int currentWorkItemId, Connection dbConnection) throws APException {
        // Logged at severe level on every call so uses of this path stand out.
        LOGGER.severe("Method deprecated. Application should switch over to use the acquire(VersionKey, APDataCollection, Connection, boolean) method");
        return internalRead(transactionKey, currentWorkItemId, dbConnection);
    }

    /**
     * Reads the {@code PreConditions} instance associated with work item with id, {@code currentWorkItemId}.
     *
     * @return The PreConditions data, or {@code null} if there was nothing to be acquired.
     * @throws com.quatator.shared.APException thrown if there is a problem reading the PreConditions data.
     */
    private static PreConditions internalRead(VersionKey transactionKey,
            int currentWorkItemId,
            Connection dbConnection)
            throws APException {

        // A thread instance is reused only for the same work item id. Otherwise it is set aside,
        // and a database read replaces it in thread scope only if a row is found.
        PreConditions preConditions = getPreConditions();
        if (preConditions != null) {
            if (currentWorkItemId == preConditions.getWorkItemId()) {
                return preConditions;
            }
            preConditions = null;
        }
        final PreConditionsDBManager dbManager = new PreConditionsDBManager(dbConnection);
        try {
            // The 2 passed here matches the one passed in persist; keep them in step.
            APDataCollection preConditionData = dbManager.get(currentWorkItemId, 2);
            if (preConditionData != null) {
                // Only a found row becomes the thread instance. When nothing is read, null is
                // returned and the previous thread instance stays in place.
                preConditions = FACTORY.create(transactionKey, preConditionData);
                setPreConditions(preConditions);
            }
        } finally {
            // Closed even when get or create throws.
            dbManager.close();
        }
        return preConditions;
    }

    /**
     * Acquires the {@code PreConditions} instance for the work item in order of priority:
     * <p>
     * <ol>
     * <li>
     * The preconditions already associated with the thread scope. If no preconditions is associated with the thread or the
     * preconditions is not associated with the work item, then:</li>
     * <li>If the preconditions are transient, a new instance is created. Otherwise:</li>
     * <li>
     * An attempt will be made to read this from the database.</li>
     * </ol>
     * <p>
     * If the preconditions object is successfully acquired, it will be made available to the thread scope and attached to the
     * work item data.
     *
     * @param transactionKey transaction responsible for PreConditions instance.
     * @param workItemXML    the work item data being considered. If {@code null}, the data of the current work item context is used.
     * @param dbConnection   opened database connection to use for access to the database
     * @param synchronize    passed on when attaching the preconditions to the work item data.
     * @return The PreConditions data, or {@code null} if there was nothing to be acquired.
     * @throws com.quatator.shared.APException thrown if there is a problem reading the PreConditions data.
     */
    public static PreConditions acquire(VersionKey transactionKey, APDataCollection workItemXML, Connection dbConnection, boolean synchronize) throws APException {

        APDataCollection wiXML = workItemXML;
        // Without explicit data this falls back to the current work item context. That context
        // having no data collection is an error.
        if (wiXML == null) {
            final WorkItemContext wiContext = WorkItemContextStore.get();
            wiXML = wiContext.getDataCollection();
            if (wiXML == null) {
                throw new APException("No work item XML could be acquired from work item context storage.");
            }
        }
        PreConditions preConditions = getPreConditions();
        if (preConditions != null) {
            // Same-work-item reuse returns without attaching again, so the synchronize flag has no
            // effect on that path.
            if (wiXML.getId() == preConditions.getWorkItemId()) {
                return preConditions;
            }
            preConditions = null;
        }
        final PreConditionsCreateParams pcCreateParams = FACTORY.getCreateParams(transactionKey);
        // Transient preconditions are never read from the database. A new one is created and put
        // in thread scope whenever no matching thread instance exists.
        if (pcCreateParams.isTransient()) {
            preConditions = FACTORY.create(transactionKey);
            setPreConditions(preConditions);
        } else {
            preConditions = internalRead(transactionKey, wiXML.getId(), dbConnection);
        }
        if (preConditions != null) {
            // Attaching happens after the instance has been put in thread scope, and is skipped
            // when nothing was acquired.
            preConditions.attach(wiXML, synchronize);
        }
        return preConditions;
    }

    /**
     * Sets the {@code PreConditions} instance in the thread scope.
     *
     * @param preConditions the preConditions data to be available to current thread.
     */
    public static void setPreConditions(PreConditions preConditions) {
        CONTEXT_STORE.setItem(preConditions);
    }

    /**
     * Clears the {@code PreConditions} instance from the thread scope.
     */
    public static void clearPreConditions() {
        CONTEXT_STORE.clear();
    }

    /**
     * Persists the specified {@code PreConditions} instance to database for the specified transaction configuration.
     *
     * @param preConditions the {@code PreConditions} instance to persist.
     * @param dbConnection  opened database connection.
     * @throws APException in case there is a problem persisting the instance.
     */
    public static void persist(PreConditions preConditions, Connection dbConnection) throws APException {

        // Null, unchanged and transient instances are silent no-ops. The unknown-id and IPDTR
        // checks come after them, so those only throw for changed, persistent instances.
        if (preConditions == null) {
            return;
        }

        if (!preConditions.isDirty()) {
            return;
        }

        if (preConditions.isTransient()) {
            return;
        }

        // -1 marks a work item id that has not been established yet.
        if (preConditions.getWorkItemId() == PreConditions.WORKITEMID_UNKNOWN) {
            throw new APException("The work item id on the preconditions object is unknown and must be established " +
                    "before calling the persist() method.");
        }

        if (preConditions.isInIPDTRMode()) {
            throw new APException("Encountered application logic error. PreConditions are not allowed to be persisted during an IPDTR call.");
        }

        final PreConditionsDBManager dbManager = new PreConditionsDBManager(dbConnection);
        try {
            dbManager.persist(preConditions.getDataCollection(),
                    preConditions.getUserId(),
                    2);

            // Put back in thread scope only after a successful write.
            setPreConditions(preConditions);
        } finally {
            dbManager.close();
        }
    }
}
