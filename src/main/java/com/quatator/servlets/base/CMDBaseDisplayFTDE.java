/*
 * Starts a new data-entry transaction. process builds an UploadManager from the request, requires
 * an existing session and initializes control data. It then either creates a fresh work item or,
 * in an upload situation, rereads the uploaded work item and sets a fast-forward point, before
 * redirecting to the transaction's first page. State passes between steps through the inherited
 * controlData, apSession and request fields; the upload branch calls setWorkItemId before
 * updateWorkItemForDuringUpload reads WORKITEMID from controlData. Subclasses hook in through
 * preCreateWorkItem, addCustomParametersForRedirection and getUploadManager.
 */
package com.quatator.servlets.base;

import com.quatator.agencyconnect.AgencyManagementSystemId;
import com.quatator.agencyconnect.UploadManager;
import com.quatator.constants.PageConstantsProvider;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.TransactionValidationDatabaseManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.TransactionValidationTrackingRecord;
import com.quatator.webshared.URLBuilder;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;

import java.io.IOException;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

/**
 * This FTDE command class will serve as the base for all initial FTDE default
 * command classes
 * 
 */
public class CMDBaseDisplayFTDE extends APCommand {
    /**
     * Each failure path ends in an error page, a logon forward or a plain return. So
     * redirectToFirstPage runs only after the work item step finished without an exception, and
     * only after finally has closed the database resources.
     */
    @SuppressWarnings({ "unchecked" })
    @Override
    public void process() throws ServletException, IOException {
        logDoPostEntry(requestHelper.getTraceString());
        UploadManager uploadManager;
        // The UploadManager is built before the session check because that catch needs it. It uses
        // it to tell an upload, which is sent to logon with a return URL, from an ordinary
        // request, which gets the error page.
        try {
            uploadManager = getUploadManager();
        } catch (APException apex) {
            LOGGER.log(Level.SEVERE, apex.getMessage(), apex);
            displayApplicationErrorPage(apex, PageConstantsProvider.getLoginPage());
            return;
        }
        try {

			getExistingSession();

            apSession.cleanupSessionValues();

            apSession.printSessionAttributes();
        } catch (APException apex) {
            if (uploadManager.isUploadSituation()) {
                sendToLogon();
            } else {
                LOGGER.log(Level.SEVERE, apex.getMessage(), apex);
                displayApplicationErrorPage(apex, null);
            }
            return;
        }

        initControlData();

        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);

        try {
            preCreateWorkItem();
            Connection connection = dra.getConnection(true);

            if (uploadManager.isUploadSituation()) {
                AgencyManagementSystemId amsId = uploadManager
                        .getAgencyManagementSystemId();
                // The upload branch works on the existing work item named by the UploadManager
                // instead of creating one. The tracking record is reset to null before the work
                // item is updated and the fast-forward point is chosen.
                setUploadSituationFlag(Boolean.TRUE, amsId);
                
                Integer workItemId = uploadManager.getWorkItemId();
                setWorkItemId(workItemId);
                setTransactionValidationTrackingRecord(null);
                updateWorkItemForDuringUpload(connection);
                setFastForwardPoint(connection);
            } else {
                createNewWorkItem(connection);
            }

            apSession.printSessionAttributes();
        } catch (Exception ex) {
            ExceptionLogger.log(ex, getClass(), "process");
            displayApplicationErrorPage(ex, null);
            return;
        } finally {
            dra.closeDatabaseResources(this);
        }

        redirectToFirstPage();
    }

    protected UploadManager getUploadManager() throws APException {
        // A WORKITEMID parameter takes precedence over ConversionGUID. With neither present, the
        // GUID passed is null. A non-numeric id makes Integer.parseInt throw
        // NumberFormatException, not APException.
        String strWorkItem = requestHelper.getParameterValueFromRequest("WORKITEMID");
        String guid = requestHelper.getParameterValueFromRequest("ConversionGUID");
        UploadManager uploadManager = null;
        if (strWorkItem != null) {
            int workItem = Integer.parseInt(strWorkItem);
            uploadManager = new UploadManager(workItem);
        } else {
            uploadManager = new UploadManager(guid);
        }
        return uploadManager;
    }

    /**
     * Determines the fast forward point, running transaction verification if
     * the request does not name one.
     * 
     * @param connection
     *            valid database connection.
     * @throws APException
     *             on validation error.
     */
    @SuppressWarnings("unchecked")
    protected void setFastForwardPoint(Connection connection) throws APException {
        // An explicit FAST_FORWARD_TO request parameter wins and skips transaction verification.
        // Otherwise the verification report is stored in controlData and the point is derived from
        // it, and the point may still be null.
        String fastForwardPoint = requestHelper.getParameterValueFromRequest("FAST_FORWARD_TO");
        if (fastForwardPoint != null) {
            controlData.put("FAST_FORWARD_TO", fastForwardPoint);
        } else {
            TransactionValidationReport transactionValidationReport = runTransactionVerification();
            controlData.put("TRANSACTION_VALIDATION_REPORT", transactionValidationReport);
            
            // determine fast forward point.
            fastForwardPoint = determineFastForwardPoint(transactionValidationReport);
            if (fastForwardPoint != null) {
                controlData.put("FAST_FORWARD_TO", fastForwardPoint);
            }
        }
        
        // Only when a point exists is the work item persisted, if it has no commit flag yet, and
        // the tracking record repositioned.
        if (fastForwardPoint != null) {
            IWorkItem workItem = controlData.getWorkItem();
            if (!workItem.getCommitFlag()) {
                // commit work item so validation can run against the work item.
                persistWorkItem(connection, true);
            }
            TransactionValidationTrackingRecord tvtr = controlData.getTransactionValidationTrackingRecord();
            if (tvtr != null) {
                // set-up the tracking record for the page before the one we
                // are fast forwarding to.
                // get transaction name.
                String transactionName = controlData.getStringValue("TRANSACTION_NAME");
                Transaction transaction = TransactionDefinitionManager.getTransaction(transactionName);
                // get pre-conditions
                getPreConditions(connection);
                // Get page flow in transaction document.
                List<String> allPageIds = transaction.getAllPageIds();
                // get the page before the one we are fast forwarding to.
                int position = Transaction.positionInTransaction(fastForwardPoint, allPageIds, -1);
                // A position of 0 or below leaves the tracking record unsaved. For example, if the
                // position returned is 2 for pages [A, B, C], allPageIds.get(1) gives B, and B is
                // saved as the page last updated.
                if (position > 0) {
                    String pageToTrack = allPageIds.get(position-1);
					tvtr.setPageOfInterestLastUpdated(pageToTrack);
					TransactionValidationDatabaseManager tvDBMgr = new TransactionValidationDatabaseManager();
					tvDBMgr.saveTrackingRecord(tvtr);
                }
            }
        }
        
    }

    /**
     * Redirects to the first page of the trandoc
     * 
     * @throws ServletException
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    protected void redirectToFirstPage() throws ServletException, IOException {
        // The redirect always targets the transaction's first page. A fast-forward point travels
        // only as an extra FAST_FORWARD_TO parameter, next to TRANSACTIONSTARTPOINT=true.
        String transactionName = controlData.getStringValue("TRANSACTION_NAME");
        Transaction transaction = TransactionDefinitionManager.getTransaction(transactionName);
        Integer workItemId = controlData.getWorkItemId();

        Map<String, Object> extraParameters = new HashMap<String, Object>();
        extraParameters.put("TRANSACTIONSTARTPOINT", Boolean.TRUE);
        if (controlData.get("FAST_FORWARD_TO") != null) {
            extraParameters.put("FAST_FORWARD_TO", controlData.get("FAST_FORWARD_TO"));
        }

        // This subclass hook runs after the built-in entries, so a put with the same key replaces
        // TRANSACTIONSTARTPOINT or FAST_FORWARD_TO.
        addCustomParametersForRedirection(extraParameters);

        String nextPage = URLBuilder.buildFrontServletURL(workItemId.intValue(),
                transaction.getFirstPageName(), null, transaction.getId(),
                "Display", true, extraParameters);

        // The built URL is prefixed with the context path to form the redirect target.
        StringBuilder relativePath = new StringBuilder();
        relativePath.append(request.getContextPath());
        relativePath.append(nextPage);
        LOGGER.fine("Redirect Relative URL : " + relativePath.toString());
        response.sendRedirect(relativePath.toString());
    }

    /**
     * Override to add extra parameters to the redirecting URL at initial FTDE
     * start point
     * 
     * @param extraParameters
     */
    protected void addCustomParametersForRedirection(Map<String, Object> extraParameters) {
    }

    /**
     * Loads the logon profile info into the control data.
     */
    @Override
    public void initCustomControlData() {
        loadLogonProfileInfoToControlData();
    }

    /**
     * This hook runs at the start of the database block, before a connection is taken. An
     * APException thrown here ends on the error page.
     */
    protected void preCreateWorkItem() throws APException {
		// do nothing
	}

    /**
     * Rereads the uploaded work item and stamps it with the session user's id and the id of that
     * user's primary user group. It persists the work item on the shared connection and stores the
     * persisted copy in controlData for later steps such as setFastForwardPoint.
     */
    @SuppressWarnings("unchecked")
	protected void updateWorkItemForDuringUpload(Connection connection) throws APException {
        try {
            Integer workItemId = (Integer) controlData.get("WORKITEMID");
            IWorkItemManager wim = WorkItemFactory.createWorkItemManager(controlData.getTransaction()
                    .getWorkItemType());
            IWorkItem workItem = wim.read(connection, new Id(workItemId), getSecurityProfile());
            Id userId = apSession.getSecurityProfile().getSubject().getId();
			Id userGroupId = apSession.getSecurityProfile().getUserGroups()
					.getPrimaryUserGroup(
							apSession.getSecurityProfile().getSubject().getPrincipal()).getId();
			workItem.setLastUpdatedBy(userId);
			workItem.setUserGroupId(userGroupId);
			workItem = wim.persist(connection, workItem, getSecurityProfile());
			controlData.setWorkItem(workItem);
			return;
		} catch (WorkItemException wiexp) {
			ExceptionLogger.log(wiexp, getClass(), "updateWorkItemForDuringUpload");
			throw APException.create(wiexp);
		}
	}
	
	/**
	 * This is reached from process only when the session check fails during an upload. It rebuilds
	 * the request URL with its parameters as RETURN_TO_PAGE; for example, WORKITEMID=5 and
	 * FAST_FORWARD_TO=P2 give the URL followed by ?WORKITEMID=5&FAST_FORWARD_TO=P2. Parameters
	 * follow the getParameterNames order, and only the first value of each name is kept.
	 */
	protected void sendToLogon() throws ServletException, IOException {
		// if we make it here then this was an upload situation.
		// we need to let them go through logon as normal.
		// Add original request to the request as the return page.

		request.setAttribute("IS_NEW_WORKITEM", "YES");
		StringBuilder returnPage = new StringBuilder();
		returnPage.append(request.getRequestURL());
		Enumeration<String> paramNames = request.getParameterNames();
		int count = 0;
		while (paramNames.hasMoreElements()) {
			String name = paramNames.nextElement();
			// count records whether a parameter was already written, choosing ? for the first one
			// and & for the rest.
			if (count == 0) {
				returnPage.append("?");
			} else {
				returnPage.append("&");
			}
			String value = request.getParameter(name);
			returnPage.append(name);
			returnPage.append("=");
			returnPage.append(value);
			count++;
		}
		request.setAttribute("RETURN_TO_PAGE", returnPage.toString());

		// forward to the logon page.
		RequestDispatcher dispatcher = request.getRequestDispatcher("/" +PageConstantsProvider.getLoginPage());
		dispatcher.forward(request, response);
	}
}
