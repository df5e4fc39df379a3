package com.quatator.preconditions;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.security.UserCredentials;
import com.quatator.data.FieldElementName;
import com.quatator.data.IndexManager;
import com.quatator.database.locking.WorkItemLockManager;
import com.quatator.database.locking.WorkItemLockManagerFactory;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.product.VersionKey;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.servlets.base.RequestHelper;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;
import com.quatator.webshared.APSession;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The Agent responsible for interfacing with the PreConditions functionality.
 * In other words, the entry point for all preconditions processing.
 *
 */
public class PreConditionsAgent {
    private final ControlData controlData;
    private final HttpServletRequest request;
    private final APSession apSession;
    private final Connection connection;
    private final DatabaseResourceAgent dra;
    private final IndexManager indexManager;

    /**
     * Creates an instance of this agent.
     *
     * @param controlData control data information
     * @param request     HTTP request information
     * @param apSession   user session information.
     */
    public PreConditionsAgent(ControlData controlData,
            HttpServletRequest request,
            APSession apSession) {
        // Short form: there is no connection, so dra is null, and the index manager is derived
        // from the servlet request parameters.
        this(controlData, request, apSession, null, null, true);
    }

    /**
     * Creates an instance of this agent. If {@code loadIndexManager} is set to true, attempts to locate the supporting {@link IndexManager} for this request.
     *
     * @param controlData      control data information
     * @param request          HTTP request information
     * @param apSession        user session information.
     * @param connection       database connectivity information
     * @param requestHelper    request helper instance. If not null, the request parameters supplied by the requestHelper will be used during creation of the {@link IndexManager}.
     * @param loadIndexManager if set to true, an attempt will be made to identify the supporting {@code IndexManager} for this request.
     */
    public PreConditionsAgent(ControlData controlData,
            HttpServletRequest request,
            APSession apSession,
            Connection connection,
            RequestHelper requestHelper,
            boolean loadIndexManager) {
        super();

        this.controlData = controlData;
        this.request = request;
        this.apSession = apSession;
        this.connection = connection;

        // Without a connection dra stays null, and that null is passed on to the lock manager
        // factory.
        if (connection != null) {
            this.dra = new DatabaseResourceAgent(connection);
        } else {
            this.dra = null;
        }

        // Parameters come from the requestHelper first, then the servlet request, then an empty
        // map. An empty map always yields a null index manager.
        Map<String, String[]> params = null;
        if (loadIndexManager) {
            if (requestHelper != null) {
                params = requestHelper.getRequestParameters();
            } else if (request != null) {
                params = request.getParameterMap();
            } else {
                params = new HashMap<>();
            }
            this.indexManager = deriveIndexManagerFromRequest(params);
        } else {
            this.indexManager = null;
        }
    }

    /**
     * Derives the index manager from the request, if one exists. If no information exists in the request to indicate the existence of an {@code IndexManager}, this method will simply return null.
     *
     * @param requestParameters parameter map from the request. Or, if there is no request, an empty map.
     * @return the index manager, if one exists.
     */
    private IndexManager deriveIndexManagerFromRequest(Map<String, String[]> requestParameters) {
        // Only the first parameter whose name carries the special prefix for the default data
        // collection is used, and only its first value. Later prefixed parameters are ignored.
        // Returns null when the control data, the collection name or such a parameter is missing.
        IndexManager idxMgr = null;

        if (controlData != null) {
            String dataCollectionName = (String) controlData.get("DEFAULT_DATA_COLLECTION");
            if (dataCollectionName != null) {
                FieldElementName elementName = new FieldElementName();
                for (Map.Entry<String, String[]> paramEntry : requestParameters.entrySet()) {
                    String paramName = paramEntry.getKey();
                    String[] values = paramEntry.getValue();

                    elementName.initialize(paramName, dataCollectionName);
                    if (elementName.hasSpecialPrefix()) {
                        // The first specially prefixed parameter carries the current id array.
                        if (values != null) {
                            idxMgr = new IndexManager(dataCollectionName);
                            idxMgr.setCurrentIdArray(values[0]);
                        }
                        // Stops at the first prefixed parameter even when its values are null,
                        // which leaves idxMgr null.
                        break;
                    }
                }
            }
        }

        return idxMgr;
    }

    /**
     * Retrieves the PreConditions instance, if any, associated with the current thread.
     * The result of this method invocation could be {@code null}.
     *
     * @return The PreConditions instance.
     */
    public PreConditions getPreConditions() {
        PreConditions pc = PreConditionsStore.getPreConditions();
        if (pc != null) {
            // Control data is refreshed on every retrieval so the thread's instance reflects the
            // current request.
            pc.setControlData(this.controlData);
        }

        return pc;
    }

    /**
     * Indicates whether the precondition processing is supported for the current Transaction.
     *
     * @return {@code true} if precondition processing is supported.
     */
    public boolean supportsPreConditions() {
        return PreConditionsFactoryDispenser.supportsPreConditionsProcessing();
    }

    /**
     * Acquires a work item lock, as necessary.
     *
     * @throws APException
     */
    private void acquireLockOnWorkItem() throws APException {
        // dra is null when this agent was built without a connection.
        WorkItemLockManager lockManager = WorkItemLockManagerFactory.create(controlData, apSession, dra);
        lockManager.acquireLock();
    }

    /**
     * Creates the appropriate instance of PreConditions and associates this instance with the current thread.
     * <p>
     * The {@code userId} is resolved as follows:
     * <ol>
     * <li>if a {@code AgencyConnectConversionStepData} instance is supplied (i.e. not null) and it has
     * {@code UserCredentials}, then the user id of those credentials is used.</li>
     * <li>Otherwise, an attempt to get the user id from the {@code APSession} object is made. If this resolves, it is
     * used.</li>
     * <li>If neither {@code AgencyConnectConversionStepData} nor {@code APSession} is supplied, a default,
     * "unknown" string is used.</li>
     * </ol>
     * </p>
     *
     * @param acordData {@code APDataCollection} instance to be used to create the {@code PreConditions} object. May be
     *                  {@code null}. If {@code null}, then an attempt will be made to acquire the preconditions for the work item.
     *                  If this attempt fails, the preconditions are created from the request.
     * @param stepData  the distributed conversion step data for initializing the preconditions object
     *                  instance.
     * @throws APException thrown if there is a problem creating the {@code PreConditions} instance.
     */
    public void initPreConditions(APDataCollection acordData, AgencyConnectConversionStepData stepData) throws APException {

        // With no configured factory there is no preconditions work at all, and the thread scope
        // is left untouched.
        if (!supportsPreConditions()) {
            return;
        }
        final IPreConditionsFactory pcf = PreConditionsFactoryDispenser.getPreConditionsFactoryInstance();
        PreConditions preConditions = null;
        // Set only on the request-based creation path for first-time requests. In that case
        // updateTransientState is skipped below.
        boolean hasCalledUpdateTransientData = false;
        final VersionKey transactionVersionKey = getTransactionVersionKey();
        // Supplied data takes priority over any stored or request-based preconditions.
        if (acordData != null) {
            preConditions = pcf.create(transactionVersionKey, acordData, stepData);
        } else {
            final boolean isUpload = isUploadSituation();
            final boolean isFirstTimeConsideration = isFirstTime();
            // A first-time request creates from the request. An upload situation instead goes
            // through the work item, like a returning request.
            if (isFirstTimeConsideration && !isUpload) {
                preConditions = pcf.create(transactionVersionKey, this.request, this.apSession);
                hasCalledUpdateTransientData = true;
            } else {
                final int workItemId = controlData.getWorkItemId();
                final Transaction transaction =
                        TransactionDefinitionManager.getTransaction(transactionVersionKey.getKey(), transactionVersionKey.getVersion());
                final ISecurityProfile securityProfile = SecurityProfileManager.get().acquire();

                final WorkItemContext wiContext = WorkItemContextStore.load(new Id(workItemId), transaction, dra, securityProfile);
                // synchronize is false here. Synchronization happens below, and only when opening
                // an existing work item.
                preConditions = PreConditionsStore.acquire(transactionVersionKey, wiContext.getDataCollection(), this.connection, false);

                // This fallback also creates from the request, but hasCalledUpdateTransientData
                // stays false, so updateTransientState still runs below.
                if (preConditions == null) {
                    preConditions = pcf.create(transactionVersionKey, this.request, this.apSession);
                }
                // openingExistingWorkItem is true whenever FIRST_TIME was explicitly set in the
                // request. On this path that means FIRST_TIME was false or this is an upload.
                if (preConditions != null && openingExistingWorkItem()) {
                    // Synchronize the preconditions with the data of the loaded work item.
                    preConditions.setControlData(this.controlData);
                    synchronizeACORDDataWithPreConditions(preConditions, wiContext.getDataCollection());
                }
            }
        }
        if (preConditions != null) {
            preConditions.setControlData(this.controlData); // keeping request params up to date.
            preConditions.setUserId(getUserId(stepData));
            // If locking throws, the thread scope is not updated and keeps whatever instance it
            // held before.
            acquireLockOnWorkItem();
            if (!hasCalledUpdateTransientData) {
                if ((this.request != null) && (this.apSession != null)) {
                    preConditions.updateTransientState(this.request, this.apSession);
                }
            }
            setIndexManagerEtAl(preConditions);
        }
        // Also reached with null when no path produced an instance.
        PreConditionsStore.setPreConditions(preConditions);
    }

    /**
     * Applys the logic to synchronize the acord data that is in the work item xml document with the pre-conditions.
     *
     * @param preConditions the {@code PreConditions} instance to synchronize
     * @param workItemXML   the acord data from the work item
     * @throws APException thrown in case of problems synchronizing data
     */
    private void synchronizeACORDDataWithPreConditions(PreConditions preConditions, APDataCollection workItemXML) throws APException {
        preConditions.synchronize(workItemXML);
    }

    /**
     * Sets the derived data within a PreConditions isntance.
     *
     * @param preConditions thr pre-conditions object
     */
    private void setIndexManagerEtAl(PreConditions preConditions) {
        // Roster edit mode is reset on every call. It is turned on only for a PAGE_ACTION of
        // exactly EDIT (case-sensitive) outside roster display mode.
        preConditions.setIsInRosterEditMode(IWebsharedConstants.FALSE);
        if (this.controlData.getFlag("IN_ROSTER_DISPLAY_MODE", false) == true) {
            // In roster display mode the index manager is dropped and edit mode stays off.
            preConditions.setIndexManager(null);
        } else {
            preConditions.setIndexManager(this.indexManager);
            if (this.controlData.isKeyPresent("PAGE_ACTION")) {
                final String pageAction = this.controlData.getStringValue("PAGE_ACTION");
                if (pageAction != null && pageAction.equals("EDIT")) {
                    preConditions.setIsInRosterEditMode(IWebsharedConstants.TRUE);
                }
            }
        }
    }

    /**
     * Creates the appropriate instance of PreConditions and associates this instance of the current thread.
     */
    public void initPreConditions() {
        try {
            // Exceptions are logged and swallowed, so callers of this form cannot tell whether
            // initialization succeeded.
            initPreConditions(null, null);
        } catch (APException apEx) {
            ExceptionLogger.log(apEx, PreConditionsAgent.class, "initPreConditions");
        }
    }

    /**
     * Persists the PreConditions instance.
     *
     * @param conn opened database connection
     * @throws APException thrown if there is a problem persisting the preconditions data.
     */
    public void persistPreConditions(Connection conn) throws APException {

        if (!supportsPreConditions()) {
            return;
        }
        final PreConditions preConditions = PreConditionsStore.getPreConditions();
        // persist skips a null instance, as well as one that is unchanged or transient.
        PreConditionsStore.persist(preConditions, conn);
    }

    /**
     * Removes any existing PreConditions instance held by the current thread.
     */
    public void removePreConditions() {

        if (!PreConditionsFactoryDispenser.supportsPreConditionsProcessing()) {
            return;
        }

        if (PreConditionsStore.hasPreConditions()) {
            PreConditionsStore.clearPreConditions();
        }
    }

    /**
     * Utility method to determine if this is the first guess quote or not.
     *
     * @return {@code true} if it is the first guess quote. {@code false}
     * otherwise.
     */
    private boolean isFirstTime() {
        // FIRST_TIME is honoured only when the request explicitly set it; otherwise this is never
        // a first-time request. Its value is read with false as the default.
        if (controlData.getFlag("FIRST_TIME_EXPLICITY_SET_FROM_REQUEST", false)) {
            final String firstTime = controlData.getStringValue("FIRST_TIME");
            return AppProperties.determineTrueFalseValue(firstTime, false);
        }
        return false;
    }

    /**
     * Tests to see if we are in an upload, come back from upload situation.
     *
     * @return true if so.
     */
    private boolean isUploadSituation() {
        return this.controlData.isUploadSituation();
    }

    /**
     * Resolves the user id via the approaches described in the {@code initPreConditions} method.
     *
     * @param stepData the distributed conversion step data instance.
     * @return the user id
     * @see #initPreConditions(APDataCollection, AgencyConnectConversionStepData)
     */
    private String getUserId(AgencyConnectConversionStepData stepData) {
        // Credentials from stepData win even when their user id is null. Once a session exists,
        // its USERID attribute is used as is, so "unknown" remains only when neither applies.
        String userId = "unknown";

        if (stepData != null) {
            final UserCredentials uc = stepData.getUserCredentials();
            if (uc != null) {
                return uc.getUserId();
            }
        }

        if (this.apSession != null) {
            userId = (String) this.apSession.getAttribute("USERID");
        }

        return userId;
    }

    /**
     * Returns the transaction version key for this operation.
     *
     * @return the transaction version key from the control data
     */
    private VersionKey getTransactionVersionKey() {
        return this.controlData.getTransactionVersion();
    }

    /**
     * Tests to see if this is a case of opening an existing work item.
     *
     * @return true or false determining whether this is the case of opening
     * an existing work item.
     */
    private boolean openingExistingWorkItem() {
        // Uses the same flag that gates isFirstTime, so this is true whenever FIRST_TIME was
        // explicitly set, whatever its value.
        return (controlData.getFlag("FIRST_TIME_EXPLICITY_SET_FROM_REQUEST", false));
    }
}
