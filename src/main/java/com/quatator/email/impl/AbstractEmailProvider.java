/*
 * Provides the address lookup and mail sending that concrete email providers share, and leaves
 * status-change sending to subclasses. The lookups resolve subjects through the stored security
 * provider. They log security failures instead of throwing. sendEmail hands a finished message to
 * a MailAgent. Order matters: initialize stores the security provider and profile first, and the
 * lookup methods read them afterwards.
 */
package com.quatator.email.impl;

import com.quatator.email.IEmailProvider;
import com.quatator.email.MailAgent;
import com.quatator.email.exception.EmailException;
import com.quatator.email.exception.EmailFailedSendException;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.workflow.WorkflowContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;
import javax.naming.NamingException;

/** Implements an email provider interface.
 * 
 *
 */
public abstract class AbstractEmailProvider implements IEmailProvider
{
  protected ISecurityProvider securityProvider;
  protected ISecurityProfile securityProfile;
   
  /**
   * Fills both fields. getGroupEmailAddresses and getSubjectEmailAddress dereference
   * securityProvider, so this (or an equivalent assignment) must happen before either is called.
   */
  public void initialize(ISecurityProfile securityProfile)
  {
    this.securityProvider = SecurityProfileManager.get().getSecurityProvider();
    this.securityProfile = securityProfile;
  }

  /** 
   * Send notification that the status has changed. 
   * @param workflowContext WorkflowContext
   * @param securityProfile ISecurityProfile
   * @throws EmailException 
   * */
  public abstract void sendStatusChangeMessage(final WorkflowContext workflowContext, final ISecurityProfile securityProfile)
  throws EmailException;
  
  /** 
   * @see com.quatator.email.IEmailProvider#getGroupEmailAddresses(Id)
   */
  public String[] getGroupEmailAddresses(Id groupId) throws EmailException
  {
    List<String> groupEmails = new ArrayList<String>();

    try
    {
      // If this call or any later member lookup throws SecurityException, the catch below still
      // returns the addresses already collected, so the result can be partial or empty.
      IUserGroup group = this.securityProvider.getUserGroup(groupId, true, false);
      Set<IPrincipal> subjects = group.members();
      // Each principal is resolved to a full subject to reach its user info. That gives one
      // address per member, and duplicates are not removed.
      for(IPrincipal iPrincipal: subjects)
      {        
        ISubject subject = this.securityProvider.getSubject(iPrincipal.getId());
        groupEmails.add(subject.getUserInfo().getEmailAddress());
      }
    } catch (com.quatator.security.exception.SecurityException se)
    {
      // Logged and swallowed, so callers cannot tell a failed lookup from a group with no members.
      ExceptionLogger.log(se, this.getClass(), "getGroupEmailAddresses");
    }
    return groupEmails.toArray(new String[0]);
  }

  /** 
   * @see com.quatator.email.IEmailProvider#getSubjectEmailAddress(Id)
   */
  public String getSubjectEmailAddress(Id loginId) throws EmailException
  {
    // Stays the empty string when the subject lookup throws SecurityException, so callers may get
    // "" as an address.
    String emailAddress = "";
    try
    {
      ISubject subject = this.securityProvider.getSubject(loginId);
      emailAddress = subject.getUserInfo().getEmailAddress();
    } catch (com.quatator.security.exception.SecurityException se) {
      ExceptionLogger.log(se, this.getClass(), "getSubjectEmailAddress");
    }
    return emailAddress;
  }

  /** Sends email. 
   * @param to Array of to recipients.
   * @param from The from sender.
   * @param subject The message suibject.
   * @param body The email body.
   * @throws EmailException 
   * */
  protected void sendEmail(String to[], String from, String subject, String body)
    throws EmailException
  {      
    MailAgent mail = new MailAgent();
    try
    {
      mail.postMail(to, subject, body, from);
    } catch (MessagingException e) {
      ExceptionLogger.log(e, this.getClass(), "sendEmail");
      // Both failure types are logged and then wrapped in the same exception, so callers only
      // handle EmailException.
      throw new EmailFailedSendException(e);
    } catch (NamingException e) {
      ExceptionLogger.log(e, this.getClass(), "sendEmail");
      throw new EmailFailedSendException(e);
    }
  }
}
