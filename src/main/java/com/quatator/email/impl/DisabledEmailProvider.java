/*
 * Meets the IEmailProvider contract with no effect, for when notifications are switched off. The
 * send methods do nothing and the address lookups return null.
 */
package com.quatator.email.impl;

import com.quatator.email.IEmailProvider;
import com.quatator.email.exception.EmailException;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.trandef.Transaction;
import com.quatator.workflow.WorkflowContext;
import com.quatator.workitem.model.IWorkItem;

/**
 * Disabled email provider which does nothing. This is called
 * when the emails properties are not turned on.
 * 
 *
 */
public class DisabledEmailProvider implements IEmailProvider
{

  public String[] getGroupEmailAddresses(Id groupId) throws EmailException
  {
    // Returns null rather than an empty array, so code that iterates the result must check for
    // null first.
    return null;
  }

  public String getSubjectEmailAddress(Id loginId) throws EmailException
  {
    return null;
  }
  
  /**
   * An empty body raises no exception, so callers continue as if a message had been sent.
   */
  public void sendAddCommentMessage(IWorkItem workItem, Transaction transaction, String sectionId) throws EmailException
  { 
  }
  
  public void sendAddFileAttachmentMessage(IWorkItem workItem, Transaction transaction, String sectionId) throws EmailException
  {
  }
  
  public void sendStatusChangeMessage(WorkflowContext workflowContext, ISecurityProfile securityProfile) throws EmailException
  {
    
  }
}
