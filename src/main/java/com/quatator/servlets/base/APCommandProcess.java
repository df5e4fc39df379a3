package com.quatator.servlets.base;

import com.quatator.pagebuilder.Page;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * Abstract servlet class used for all event processing executed using HTTP
 * requests. This class contains standard functionality required by all
 * processEvent servlet requests.
 *
 */
public abstract class APCommandProcess extends APCommand {

    /**
     * This wraps the page's roster flag and a data access code. Codes 1, 2, 3 and 6 mean insert,
     * update, delete and recover; any other code matches none of them.
     */
    public static final class EventType {
        private final int dataAccessType;

        private final boolean isRosterBased;

        private EventType(final Page page, final int dataAccessType) {
            this.isRosterBased = page.isRoster();
            this.dataAccessType = dataAccessType;
        }

        public boolean isRosterBased() {
            return isRosterBased;
        }

        public boolean isUpdate() {
            return (dataAccessType == 2);
        }

        public boolean isInsert() {
            return (dataAccessType == 1);
        }

        public boolean isDelete() {
            return (dataAccessType == 3);
        }

        public boolean isRecover() {
            return (dataAccessType == 6);
        }

        public boolean isRosterChangeEvent() {
            return isRosterBased() && (isInsert() || isUpdate() || isRecover() || isDelete());
        }

        public boolean pageIsBeingCommitted() {
            // This reduces to "not a roster change event". A plain page always commits, and so
            // does a roster page with code 4.
            return !isRosterBased() || (isRosterBased() && !isRosterChangeEvent());
        }

        public int getDataAccessType() {
            return dataAccessType;
        }

        public static EventType create(final Page page, final int dataAccessType) {
            return new EventType(page, dataAccessType);
        }
    }

    /**
     * Verifies the session and initializes the control data and work item for event processing.
     *
     * @return false if processing should stop
     * @throws ServletException
     * @throws IOException
     */
    protected final boolean runInitialization() throws ServletException, IOException {
        // The entry trace is written only at FINE level, unlike the display path, which always
        // logs it.
        if (LOGGER.isLoggable(Level.FINE)) {
            logDoPostEntry(requestHelper.getTraceString());
        }

        if (!verifyExistingSession()) {
            return false;
        }

        printRequestParameters();

        initControlData();
        // presume data is available as initial state
        controlData.setFlag("IS_DATA_AVAILABLE", true);
        /*
         * Reload the work item.
         */
        setWorkItem();

        setTransactionValidationTrackingRecord(null);
        return true;
    }
}
