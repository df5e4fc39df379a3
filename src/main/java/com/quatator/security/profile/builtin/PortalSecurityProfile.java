package com.quatator.security.profile.builtin;

import com.quatator.account.AccountManagementFeature;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.resource.ResourceVersionProviderStore;
import com.quatator.secure.front.SecureFrontController;
import com.quatator.security.exception.DataAccessDeniedException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.impl.SecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.WorkItemType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a reference Agency Portal-based implementation of security profile.
 * When an instance of this class is initialized it loads the requested
 * work item and later verifies user's access to this work
 * item
 */
public class PortalSecurityProfile extends SecurityProfile {
    private static final String MESSAGE_SECURITY_AUTHORIZATION_WORK_ITEM_ACCESS = "message.Security.Authorization.WorkItemAccess"; //$NON-NLS-1$
    private static final String MESSAGE_SECURITY_WORK_ITEM_ID_VERIFICATION_FAILURE = "message.Security.WorkItemIdVerificationFailure"; //$NON-NLS-1$
    private static final long serialVersionUID = -5470901113472033962L;
    /**
     * Counts rows linking the attachment to the work item. Zero means the attachment does not
     * belong to that work item. The statement is built once, when the class loads.
     */
    private static final String SELECT_ASSERT_WORKITEM_ASSISTANT_ID_FOR_WORKITEMID_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement(
            "SELECT count(*) FROM ${db_table_prefix}work_item_assistant_file_att WHERE wi_assistant_id = ? AND work_item_id = ? "); //$NON-NLS-1$

    /**
     * Loads the work item with the given id.
     *
     * @param workItemId the id of the work item to load
     * @return the loaded work item
     * @throws DataAccessDeniedException if the work item cannot be loaded
     */
    @SuppressWarnings("WeakerAccess")
    protected IWorkItem getWorkItem(Id workItemId) throws DataAccessDeniedException {
        // A new agent is opened for each call and closed in finally, so database resources are
        // released whether the load succeeds or throws.
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            HttpServletRequest request = getRequest();
            Transaction transaction = WorkItemContextStore.getTransaction(request);
            WorkItemContext wiContext = WorkItemContextStore.load(workItemId, transaction, dra, this);
            return wiContext.getWorkItem();
        } catch (APException apException) {
            ExceptionLogger.log(apException, getClass(), "getWorkItem"); //$NON-NLS-1$
            // A load failure is reported as an access denial carrying the requested id. Callers
            // therefore handle one exception type for unloadable and forbidden work items alike.
            throw new DataAccessDeniedException(apException.getMessage(), apException, workItemId);
        } finally {
            dra.closeDatabaseResources(this);
        }
    }

    /**
     * Verifies that the subject belongs to the user group of the given work item.
     *
     * @param workItem the work item to check
     * @throws DataAccessDeniedException if the subject is not a member of the work item's user group
     */
    protected void checkUserGroupAccess(IWorkItem workItem) throws DataAccessDeniedException {
        Id userGroupId = workItem.getUserGroupId();
        // A work item with no user group skips the group check entirely, so any subject passes
        // this step.
        if (userGroupId == null) {
            return;
        }

        if (WorkItemType.ACCOUNT_WORK_ITEM_TYPE.equals(workItem.getWorkItemType())
                && !AccountManagementFeature.get().isSupportGroupAccess()) {
            // account work items get no user-group verification unless group access is supported
            return;
        }

        IUserGroup userGroup = SecurityModelFactory.get().createUserGroup(userGroupId);
        // The work item's group must be one of the groups in userGroups. The FINER message is
        // built only after a successful check, and only when that level is enabled.
        if (!userGroups.isOneOf(userGroup)) {
            throw new DataAccessDeniedException(
                    ResourceBundleManager.get().getExceptionText(PortalSecurityProfile.MESSAGE_SECURITY_AUTHORIZATION_WORK_ITEM_ACCESS),
                    workItem.getWorkItemId());
        } else if (LOGGER.isLoggable(Level.FINER)) {
            IPrincipal user = getSubject().getPrincipal();
            LOGGER.finer(String.format(
                    "Verified that subject: %s is member of user group %s amd therefore is authorized to access work item: %s", //$NON-NLS-1$
                    user, userGroupId, workItem.getWorkItemId()));
        }
    }

    /**
     * Perform database verification of attachment ID match to the Work ItemId. There is an assumption
     * that the hidden value of the workItem ID has already been tested prior to calling this method, otherwise
     * this method will fail.
     *
     * @param workItemId the dataItem id for the workItemId
     * @param fileAttachmentId the id of the file attachment if one exists
     * @throws DataAccessDeniedException for any failure
     */
    protected void checkFileAttachmentAccess(Id workItemId, Id fileAttachmentId)
            throws DataAccessDeniedException {
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            // Checked before any database work. Without a work item id the attachment cannot be
            // matched, so the denial is keyed by the attachment id instead.
            if (workItemId == null) {
                throw new DataAccessDeniedException(
                        ResourceBundleManager.get().getExceptionText(PortalSecurityProfile.MESSAGE_SECURITY_WORK_ITEM_ID_VERIFICATION_FAILURE),
                        fileAttachmentId);
            }

            dra.getConnection(true);
            PreparedStatement pStmt = dra.getPreparedStatement(SELECT_ASSERT_WORKITEM_ASSISTANT_ID_FOR_WORKITEMID_STATEMENT);
            // Parameters follow the placeholder order in the statement: attachment id first, then
            // work item id, both bound as ints.
            pStmt.setInt(1, fileAttachmentId.intValue());
            pStmt.setInt(2, workItemId.intValue());
            ResultSet rs = dra.executeQuery(pStmt);
            int rowCount = 0;
            // If no row comes back, rowCount stays 0 and access is denied below.
            if (rs.next()) {
                rowCount = rs.getInt(1);
            }

            // Any count of one or more passes, so duplicate link rows do not matter.
            if (rowCount < 1) {
                throw new DataAccessDeniedException(
                        ResourceBundleManager.get().getExceptionText(PortalSecurityProfile.MESSAGE_SECURITY_AUTHORIZATION_WORK_ITEM_ACCESS),
                        workItemId);
            }
        } catch (APException | SQLException exception) {
            // Database and query failures become a verification failure keyed by the attachment
            // id, with the cause attached.
            throw new DataAccessDeniedException(
                    ResourceBundleManager.get().getExceptionText(PortalSecurityProfile.MESSAGE_SECURITY_WORK_ITEM_ID_VERIFICATION_FAILURE),
                    exception,
                    fileAttachmentId);
        } finally {
            dra.closeDatabaseResources(this);
        }
    }

    /**
     * Both checks are cumulative and either one can deny. The group check runs first, then the
     * attachment link check. An id not carried by dataItem is read from the request.
     */
    public void checkDataAccess(Id dataItem) throws DataAccessDeniedException {
        try {
            // if dataItem is work_item_id type, then verify user group access as defined below
            // if dataItem is wi_assistant_id type then verify compatibility of the work_item_id to this attachment_id
            Id workItemId = dataItem.isEntityType("WORKITEMID") ? dataItem : SecureFrontController.getEntityId( //$NON-NLS-1$
                    getRequest(), "WORKITEMID"); //$NON-NLS-1$
            Id fileAttachmentId = dataItem.isEntityType("WI_ASSISTANT_ID") ? dataItem : SecureFrontController.getEntityId( //$NON-NLS-1$
                    getRequest(),
                    "WI_ASSISTANT_ID"); //$NON-NLS-1$

            if (workItemId != null) {
                checkUserGroupAccess(getWorkItem(workItemId));
            }

            if (fileAttachmentId != null) {
                checkFileAttachmentAccess(workItemId, fileAttachmentId);
            }
            // when neither id is present, no security applies and the check passes
        } catch (DataAccessDeniedException dataAccessDeniedException) {
            // Rethrown unchanged so the specific denial and its id are kept rather than rewrapped
            // as a generic verification failure.
            throw dataAccessDeniedException;
        } catch (SecurityException securityException) {
            throw new DataAccessDeniedException(
                    ResourceBundleManager.get().getExceptionText(PortalSecurityProfile.MESSAGE_SECURITY_WORK_ITEM_ID_VERIFICATION_FAILURE),
                    securityException, dataItem);
        }
    }

    @Override
    public void initialize(HttpServletRequest request, HttpServletResponse response) throws SecurityException {
        super.initialize(request, response);

        Transaction transaction = WorkItemContextStore.getTransaction(request);
        // Without a transaction, no resource version provider is set and nothing is preloaded.
        if (transaction != null) {
            ResourceVersionProviderStore.setResourceVersionProvider(transaction);
            String workItemId = request.getParameter("WORKITEMID"); //$NON-NLS-1$
            // A blank WORKITEMID means there is nothing to preload.
            if (StringUtilities.isEmptyOnTrim(workItemId)) {
                return;
            }
            DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
            try {
                // The work item context is preloaded here. A load failure becomes a
                // SecurityException, so initialization itself fails.
                WorkItemContextStore.load(new Id(workItemId), transaction, dra, this);
            } catch (APException apException) {
                throw new SecurityException(apException);
            } finally {
                dra.closeDatabaseResources(this);
            }
        }

    }
}
