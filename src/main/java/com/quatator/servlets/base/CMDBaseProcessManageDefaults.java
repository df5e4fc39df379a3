/*
 * Runs one defaults-management action as a single database transaction for its subclasses. process
 * initializes, opens a JNDI connection with auto-commit off, and builds a DefaultsContext from the
 * transaction named in the control data and the request action. It then passes a fresh
 * DefaultsItem to the subclass's manageDefaults, commits, and publishes the returned text as
 * LAST_ACTION_MESSAGE. SQL, AP and runtime failures go to handleException instead. The connection
 * is closed and timing stopped in every case, and the next page is displayed only after a
 * successful commit.
 */
package com.quatator.servlets.base;

import com.quatator.database.TranManager;
import com.quatator.defaults.DefaultsContext;
import com.quatator.defaults.DefaultsDBManager;
import com.quatator.defaults.DefaultsItem;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;

public abstract class CMDBaseProcessManageDefaults extends APCommandProcess {

	/**
	 * Replaced by a new DefaultsItem on each process call, and the same object is passed to
	 * manageDefaults as its second argument.
	 */
	protected DefaultsItem updateDefaultsItem;

	/**
	 * The name of this function for error/trace messages
	 */
	private static final String MANAGE_DEFAULTS_FUNC_NAME = "manageDefaults";

	
	@Override
	public void process() throws ServletException, IOException {
		if (!runInitialization()) {
			return;
		}
		
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + "." + MANAGE_DEFAULTS_FUNC_NAME);

        TranManager tranManager = new TranManager();

        try {
            prepareForDisplayAfterSpecialActionProcess();

			// get a connection
			Connection connection  = tranManager.getConnectionByJNDI();

			// With auto-commit off, everything the subclass writes becomes permanent only at
			// tranCommit, or is undone by the rollback in handleException.
			tranManager.disableAutoCommit();

			// Get information need to set up the context
			Transaction tran = TransactionDefinitionManager.getTransaction(controlData.getStringValue("TRANSACTION_NAME"));

			String action = requestHelper.determineAction();
			DefaultsContext context = new DefaultsContext(controlData, tran, apSession, action);
			
			updateDefaultsItem = DefaultsItem.create();

			DefaultsDBManager defaultsDBManager = DefaultsDBManager.create();
            
            String userSuccessMessage = manageDefaults(connection, updateDefaultsItem, defaultsDBManager, context);

			tranManager.tranCommit();

			// A null message leaves the request attribute unset.
			if (userSuccessMessage != null)
				request.setAttribute("LAST_ACTION_MESSAGE", userSuccessMessage);

        } catch (SQLException | APException | RuntimeException exception) {
        	handleException(exception, tranManager);
        	
            // The error page has already been written, so the normal next-page display is skipped.
            return;
        } finally {
            tranManager.closeConnection();
            perfObject.stop();
        }
        
        displayNextPage();
	}
	
	/**
	 * Performs the action on the given connection; the caller commits afterwards, and the returned
	 * text, which may be null, becomes the user message.
	 */
	protected abstract String manageDefaults(Connection connection, DefaultsItem updateDefaultsItem, DefaultsDBManager defaultsDBManager, DefaultsContext context) throws APException, SQLException;
	
    /**
     * Rolls back and shows the error page. An APException from the rollback or from the error page
     * is caught and logged rather than propagated.
     */
    protected void handleException(Exception exception, TranManager tranManager) throws ServletException, IOException {
        // Log the original exception.
        ExceptionLogger.log(exception, getClass(), MANAGE_DEFAULTS_FUNC_NAME);
        
        try {
            // The error page is shown even if the rollback throws; that exception is logged below.
            try {
                tranManager.tranRollback();
            } finally {
                displayApplicationErrorPage(exception, null);
            }
        } catch (APException apEx) {
            // In the case of a failure during rollback, that logs also.
            ExceptionLogger.log(apEx, getClass(), "handleException");
        }
    }
	
}
