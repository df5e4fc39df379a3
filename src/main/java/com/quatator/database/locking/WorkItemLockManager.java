package com.quatator.database.locking;

import com.quatator.database.DatabaseKey;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.web.APSessionBindingListener;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.webshared.APSession;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.impl.WorkItemOpenMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * WorkItem record locking utilities.
 *
 */
public class WorkItemLockManager {
    /*
     * The global logger.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(WorkItemLockManager.class.getPackage().getName());

    private final RecordLockManager recordLockManager;

    private final APSession session;
    private final ControlData controlData;
    private final DatabaseKey workItemKey;

    /**
     * Returned when the tracker lookup throws RecordLockedException. It is unmodifiable, so
     * callers must not change the list.
     */
    private static final List<RecordLock> NO_RECORD_LOCKS = Collections.unmodifiableList(new ArrayList<>());

    /**
     * Creates an instance of a <code>WorkItemLockManager</code>.
     *
     * @param controlData a controlData object; must not be null. The ControlData object must contain WORKITEMID value.
     * @param session a session object
     */
    public WorkItemLockManager(final ControlData controlData, final APSession session) {
       this(controlData, session, null);
    }

        /**
         * Creates an instance of a <code>WorkItemLockManager</code>.
         *
         * @param controlData a controlData object; must not be null. The ControlData object must contain WORKITEMID value.
         * @param session a session object
         * @param dra database resource agent
         */
        public WorkItemLockManager(final ControlData controlData, final APSession session,
            final DatabaseResourceAgent dra) {

            this.session = session;
            this.controlData = controlData;

            // controlData must be non-null, and WORKITEMID must hold an Integer or the cast fails.
            Integer workItemId = (Integer) controlData.get("WORKITEMID");
            // Without a session or a work item id, workItemKey stays null and the lock manager is
            // built with -1 instead of the lock time property.
            if (session == null || workItemId == null) {
                recordLockManager = new RecordLockManager(-1, dra);
                workItemKey = null;
                return;
            }
            workItemKey = new DatabaseKey(workItemId);
            recordLockManager = new RecordLockManager("work_item_record_lock_time_in_seconds", dra);
        }

    /**
     * Sets the record lock status.
     *
     * @param recordLockStatus the record lock status
     * @return the record lock status
     */
    protected final RecordLockStatus setRecordLockStatus(final RecordLockStatus recordLockStatus) {
        controlData.setLockStatus(recordLockStatus);
        return recordLockStatus;
    }

    /**
     * Acquires a "work item lock", e.g. a lock on the WorkItem. The ApSession has the security profile and from that the user's id;
     * this information is used to try to acquire a lock
     *
     * @return RecordLockStatus and updates the controlData record.
     * @throws APException
     */
    public RecordLockStatus acquireLock() throws APException {

        if (!recordLockManager.lockingIsActive()) {
            return setRecordLockStatus(RecordLockStatus.LOCKING_NOT_ACTIVE);
        }

        // The status is set to LOCKED_BY_OTHER_USER before any attempt. A refused or failed
        // acquire therefore leaves controlData showing that status, and only a granted lock
        // upgrades it.
        RecordLockStatus status = setRecordLockStatus(RecordLockStatus.LOCKED_BY_OTHER_USER);

        ISecurityProfile securityProfile = session.getSecurityProfile();
        // A work item opened in any mode other than full edit reports LOCKED_BY_OTHER_USER without
        // contacting the lock manager.
        if (!attemptAcquireLock(securityProfile, workItemKey)) {
            return status;
        }

        Id owner = session.getRecordLockOwnerId();

        ISubject subject = session.getSecurityProfile().getSubject();
        Id userId = subject.getId();

        // The listener is installed with the owner id before the acquire, and it stays installed
        // even when the acquire fails.
        APSessionBindingListener.install(session, owner);

        RecordLock recordLock = null;
        try {
            recordLock = recordLockManager.acquireLock(workItemKey,
                owner,
                userId,
                subject.getUserInfo().getFullName());

        } catch (RecordLockedException rle) {
            // These are "soft" errors
            LOGGER.fine(rle.getMessage());
        }

        // Only a lock flag of exactly 1 counts as held by this user. A null lock, including after
        // a swallowed RecordLockedException, keeps the other-user status.
        if (recordLock != null && recordLock.getLocked() == 1) { // lock flag is set
            status = setRecordLockStatus(RecordLockStatus.LOCKED_BY_THIS_USER);
        }

        return status;
    }

    /**
     * Returns true if the security profile and work item provides ability access the
     * work item.
     *
     * @param securityProfile the security
     * @param workItemKey     the key of the extant work item.
     * @return true if it is possible to acquire a lock
     */
    protected boolean attemptAcquireLock(
            final ISecurityProfile securityProfile,
            final DatabaseKey workItemKey) {

        WorkItemContext wiContext = WorkItemContextStore.get();

        if (null != wiContext) {
            WorkItemOpenMode workItemOpenMode = wiContext.getWorkItemOpenMode();

            if (null != workItemOpenMode) {
               // Only full edit mode may lock. No context, or a context without an open mode,
               // allows the attempt.
               return workItemOpenMode.equals(WorkItemOpenMode.FULL_EDIT_OPEN_MODE);
            }
        }
        return true;
    }

    /**
     * Gets trackers for the tracked work item.
     *
     * @return those lock records
     * @throws APException
     */
    public List<RecordLock> getTrackerRecords() throws APException {
        List<RecordLock> recordLocks = NO_RECORD_LOCKS;

        try {
            recordLocks = recordLockManager.getTrackerRecords(workItemKey);
        } catch (RecordLockedException rle) {
            // These are "soft" errors
            LOGGER.fine(rle.getMessage());
        }
        return recordLocks;
    }

    protected RecordLockManager getRecordLockManager() {
        return recordLockManager;
    }

    protected APSession getSession() {
        return session;
    }

    protected ControlData getControlData() {
        return controlData;
    }

    protected DatabaseKey getWorkItemKey() {
        return workItemKey;
    }
}
