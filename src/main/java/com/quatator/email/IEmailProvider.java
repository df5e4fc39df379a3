package com.quatator.email;

import com.quatator.email.exception.EmailException;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.trandef.Transaction;
import com.quatator.workflow.WorkflowContext;
import com.quatator.workitem.model.IWorkItem;

/**
 * The <code>IEmailProvider</code> interface is implemented by all classes
 * that define an email provider to be used by the application to send email.
 * 
 *
 */
public interface IEmailProvider {

  /**
   * Obtain an email address.
   * @param loginId The userInfo.
   * @return The email address.
   * @throws EmailException 
   */
  String getSubjectEmailAddress(Id loginId) throws EmailException;

  /**
   * Obtain a list of email addresses.
   * @param groupId The group id.
   * @return An array of email addresses.
   * @throws EmailException 
   */
  String[] getGroupEmailAddresses(Id groupId) throws EmailException;

  /**
   * Send a message when a status is changed.
   * @param workflowContext The workflow context.
   * @param securityProfile The current security profile.
   * @throws EmailException 
   */
  void sendStatusChangeMessage(WorkflowContext workflowContext, ISecurityProfile securityProfile)
      throws EmailException;

  /**
   * Send a message when a comment is added.
   * @param workItem The work item
   * @param transaction The current transaction.
   * @param authorizedSectionsId Section used for an authorized section check
   * @throws EmailException 
   */
  void sendAddCommentMessage(IWorkItem workItem, Transaction transaction, String authorizedSectionsId)
      throws EmailException;

  /**
   * Send a message when a file attachment is added.
   * @param workItem The work item
   * @param transaction The current transaction.
   * @param authorizedSectionsId Section used for an authorized section check
   * @throws EmailException 
   */
  void sendAddFileAttachmentMessage(IWorkItem workItem, Transaction transaction, String authorizedSectionsId)
      throws EmailException;
}
