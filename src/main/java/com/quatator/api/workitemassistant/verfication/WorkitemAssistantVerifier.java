/*
 * Verifies two things for the work item assistant. First, that a comment id is stored against the
 * given work item, by counting matching rows in the comments table. Second, that a section id is
 * one of the sections that the named transaction's assistant provider authorizes for a security
 * profile. Both methods return normally on success and report any failure as a
 * RestValidationException with a localized message; callers use them as standalone checks.
 */
package com.quatator.api.workitemassistant.verfication;

import com.quatator.api.BaseResource;
import com.quatator.api.verification.Verifier;
import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.rest.RestValidationException;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.workitemassistant.WorkItemAssistantProvider;
import com.quatator.workitemassistant.WorkItemAssistantSection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * <p>
 * WorkitemAssistantVerifier.<br/>
 * Verifies comment IDs and section IDs of Workitem Assistant.
 * </p>
 */
public class WorkitemAssistantVerifier extends Verifier {

	/** The Constant MESSAGE_SECURITY_WORK_ITEM_ID_VERIFICATION_FAILURE. */
	private static final String MESSAGE_SECURITY_WORK_ITEM_ID_VERIFICATION_FAILURE = "message.Security.WorkItemIdVerificationFailure";
	
	/** The Constant MESSAGE_SECURITY_AUTHORIZATION_WORK_ITEM_ACCESS. */
	private static final String MESSAGE_SECURITY_AUTHORIZATION_WORK_ITEM_ACCESS = "message.Security.Authorization.WorkItemAccess";

	/** The statement to verify work item ID. */
	private static final String SELECT_ASSERT_WORKITEM_ASSISTANT_COMMENT_ID_FOR_WORKITEMID_STATEMENT = "SELECT count(*) FROM ${db_table_prefix}work_item_assistant_comments WHERE wi_assistant_id = ? AND work_item_id = ? ";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatator.api.verification.Verifier#validateParameters(com.
	 * quatator.api.BaseResource)
	 */
	@Override
	protected void validateParameters(BaseResource context) throws RestValidationException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatator.api.verification.Verifier#checkAuthorization(com.
	 * quatator.api.BaseResource, com.quatator.security.profile.
	 * ISecurityProfile)
	 */
	@Override
	protected void checkAuthorization(BaseResource context, ISecurityProfile securityProfile)
			throws com.quatator.security.exception.SecurityException {
	}

	/**
	 * Verifies comment IDs in comments section.
	 * 
	 * @param workItemId
	 *            the work item id
	 * @param workItemAssistantCommentId
	 *            the work item assistant comments id
	 * @throws RestValidationException
	 *             the rest validation exception
	 */
	public void verifyWorkItemAssistantComment(int workItemId, int workItemAssistantCommentId)
			throws RestValidationException {

		// A fresh resource agent is created per call, and the finally block releases its
		// connection whatever path the method takes.
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		ResultSet rs = null;

		try {
			// The statement holds a ${db_table_prefix} token, so it is passed through
			// databaseNormalizeSQLStatement before being prepared.
			String normalizedStatement = DatabaseAgent
					.databaseNormalizeSQLStatement(SELECT_ASSERT_WORKITEM_ASSISTANT_COMMENT_ID_FOR_WORKITEMID_STATEMENT);
			dra.getConnection(true);
			PreparedStatement pStmt = dra.getPreparedStatement(normalizedStatement);
			// Parameter order follows the placeholders: the comment id goes to wi_assistant_id and
			// the work item id to work_item_id; swapping them would test the wrong pairing.
			pStmt.setInt(1, workItemAssistantCommentId);
			pStmt.setInt(2, workItemId);
			rs = dra.executeQuery(pStmt);
			// count(*) yields one row; rowCount stays 0 only if no row comes back. Example:
			// comment 42 stored on item 7 gives 1 for (7, 42), but 0 for (8, 42).
			int rowCount = 0;
			if (rs.next()) {
				rowCount = rs.getInt(1);
			}

			rs.close();
			// A count below 1 means the comment does not belong to this work item, which is
			// reported with the work-item-access message.
			if (rowCount < 1) {
				throw new RestValidationException(
						ResourceBundleManager.get().getExceptionText(MESSAGE_SECURITY_AUTHORIZATION_WORK_ITEM_ACCESS));
			}
		} catch (APException | SQLException exception) {
			// Database and platform errors are logged and then rethrown under the separate
			// verification-failure message.
			ExceptionLogger.log(exception, WorkitemAssistantVerifier.class, "verifyWorkItemAssistantComment");
			throw new RestValidationException(ResourceBundleManager.get()
					.getExceptionText(MESSAGE_SECURITY_WORK_ITEM_ID_VERIFICATION_FAILURE));
		} finally {
			// Closing again here covers the case where an exception skips the close above.
			DBCloseObjectMgr.closeResultSet(rs);
			rs = null;
			dra.closeDatabaseResources(this);
		}
	}

	/**
	 * Verifies section id with transaction and security profile.
	 * 
	 * @param sectionId
	 *            the section id
	 * @param transactionName
	 *            the transaction name
	 * @param securityProfile
	 *            the security profile
	 * @throws RestValidationException
	 *             the rest validation exception
	 */
	public void verifySection(String sectionId, String transactionName, ISecurityProfile securityProfile)
			throws RestValidationException {

		Transaction transaction = TransactionDefinitionManager.getTransaction(transactionName);
		WorkItemAssistantProvider workItemAssistantProvider = transaction.getWorkItemAssistantProvider();
		// A null list is handled like an empty one: no section is permitted.
		List<WorkItemAssistantSection> permittedSections = workItemAssistantProvider
				.getAuthorizedSections(securityProfile);
		boolean isSectionIdValid = false;

		if (permittedSections != null) {
			for (WorkItemAssistantSection section : permittedSections) {
				String id = section.getId();

				// The match is exact and case-sensitive, so "Comments" does not match "comments".
				if (id.equals(sectionId)) {
					isSectionIdValid = true;
					break;
				}
			}
		}

		if (!isSectionIdValid) {
			throw new RestValidationException(
					ResourceBundleManager.get().getExceptionText(MESSAGE_SECURITY_AUTHORIZATION_WORK_ITEM_ACCESS));
		}

	}
}
