/*
 * Handles a work item lock request. After logging the request trace and running base
 * initialization, it asks a WorkItemLockManager built from the control data and session to acquire
 * the lock.
 */
package com.quatator.servlets.base;

import com.quatator.database.locking.WorkItemLockManager;
import com.quatator.database.locking.WorkItemLockManagerFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;

import java.io.IOException;

import javax.servlet.ServletException;

public class CMDBaseProcessWorkItemLock extends APCommandProcess {
    @Override
    public void process() throws ServletException, IOException {
        logDoPostEntry(requestHelper.getTraceString());

        // Lock acquisition needs controlData and apSession, so it runs only after initialization
        // succeeds.
        if (!runInitialization()) {
            return;
        }

        try {
            WorkItemLockManager workItemLock = WorkItemLockManagerFactory.create(controlData, apSession);
            workItemLock.acquireLock();
        } catch (APException apex) {
            // A lock failure is logged and shown on the error page.
            ExceptionLogger.log(apex, CMDBaseProcessWorkItemLock.class, "process");
            displayApplicationErrorPage(apex, null);
        }
    }
}
