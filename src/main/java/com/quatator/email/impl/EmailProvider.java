package com.quatator.email.impl;

import com.quatator.database.DatabaseKey;
import com.quatator.database.locking.RecordLock;
import com.quatator.database.locking.RecordLockManager;
import com.quatator.email.IEmailMessage;
import com.quatator.email.exception.EmailException;
import com.quatator.email.factory.EmailFactory;
import com.quatator.id.Id;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.AppProperties;
import com.quatator.workflow.WorkflowContext;
import com.quatator.workitem.model.IWorkItem;

import java.util.List;
import java.util.Set;

/** Implements and email provider. 
 * 
 *
 */
public class EmailProvider extends AbstractEmailProvider
{
  /**
   * These settings are read once, when the class loads. Property changes afterwards do not affect
   * them.
   */
  private static final String fromEmail = AppProperties.getAppProperties().getStringProperty("email.from_address");
  /**
   * An owner id of -1 means no individual owner. Owner mail then goes to the members of the owning
   * group.
   */
  private static final Id blankOwnerId = new Id(-1);
  
  /**
   * Owner and creator mail default to enabled when the properties are absent.
   */
  private static final boolean sendOwnerEmail = AppProperties.getAppProperties().getTrueFalseBooleanProperty("email.work_item_owner", true);
  private static final boolean sendCreatorEmail = AppProperties.getAppProperties().getTrueFalseBooleanProperty("email.work_item_creator", true);
  
  /* 
   * @see com.quatator.email.impl.AbstractEmailProvider#sendStatusChangeMessage(WorkflowContext, ISecurityProfile)
   * @throws EmailException
   */
  @Override
  public void sendStatusChangeMessage(final WorkflowContext workflowContext, final ISecurityProfile securityProfile) throws EmailException
  {    
   // Read on each call, unlike the static flags. Defaults to off.
   boolean sendStatusChange = AppProperties.getAppProperties().getTrueFalseBooleanProperty("email.send_status_change_email", false);
   if(sendStatusChange) {
     // Sets the security provider and profile that the address lookups depend on.
     super.initialize(securityProfile);
    try {
      IWorkItem workItem = workflowContext.getWorkItem();
      // securityProfile must be non-null here. Unlike sendWorkItemAssistantEmail, this method has
      // no null check.
      Id currentUser = securityProfile.getSubject().getId();
      Id workItemOwner = workItem.getOwner();
      Id workItemCreator = workItem.getCreatedBy();
      IEmailMessage emailMessage = EmailFactory.get().createStatusChangeMessage();
      emailMessage.setTransaction(workflowContext.getTransaction());
      emailMessage.setWorkItem(workItem);

      //send mail to the creator, if it's not the creator that made the change
      //and the creator is not the owner and that it doesnt have the same id as
      //the current userInfo
      if(sendCreatorEmail && !currentUser.equals(workItemCreator) && 
          (!sendOwnerEmail || (!workItemCreator.equals(workItemOwner))))
      {
        // When owner mail is enabled and the creator is also the owner, the owner branch below
        // sends the only copy.
        String[] creatorEmail = new String[1];
        creatorEmail[0] = this.getSubjectEmailAddress(workItemCreator);
        this.sendEmail(creatorEmail, fromEmail, emailMessage.getSubjectLine(), emailMessage.printHTML());
      }

      //send mail to the owner, if it's not the owner that made the change
      //and the owner is not the blank id
      if(sendOwnerEmail && !currentUser.equals(workItemOwner) && workItemOwner.compareTo(blankOwnerId) != 0)
      {
        // Runs only for a real owner. The -1 owner is handled by the group branch.
        String strOwnerEmail[] = new String[1];
        strOwnerEmail[0] = this.getSubjectEmailAddress(workItemOwner);
        this.sendEmail(strOwnerEmail, fromEmail, emailMessage.getSubjectLine(), emailMessage.printHTML());
      }
      
      //if the owner of the work item is blank then we need to send the email to
      //each shared member of the owned group.
      if(sendOwnerEmail && (workItemOwner.compareTo(blankOwnerId) == 0))
      {
        //get the work item's shared owner and find out its shared members
        Id workItemGroupOwner = workItem.getOwnerGroupId();
        String[] groupEmails;
        // All group members receive one message together. Unlike the two branches above, the
        // current user is not excluded.
        groupEmails = this.getGroupEmailAddresses(workItemGroupOwner);
        this.sendEmail(groupEmails, fromEmail, emailMessage.getSubjectLine(), emailMessage.printHTML());
      }

    } catch (APException e) {
      // Only APException is wrapped here. Lookup failures inside getSubjectEmailAddress were
      // already logged and swallowed.
      throw new EmailException(e);
    }
   }
  }
  
  /**
   * @see com.quatator.email.IEmailProvider#sendAddFileAttachmentMessage(IWorkItem, Transaction, String)
   */
  @Override
  public void sendAddFileAttachmentMessage(IWorkItem workItem, Transaction transaction, String authorizedSectionsId) throws EmailException
  {
    // Read on each call. Defaults to off.
    boolean sendAddFileAttachment = AppProperties.getAppProperties().
      getTrueFalseBooleanProperty("email.send_file_attachment_email", false);
    if(sendAddFileAttachment) {

      IEmailMessage emailMessage = EmailFactory.get().createFileAttachmentMessage();
      sendWorkItemAssistantEmail(workItem, transaction, authorizedSectionsId, emailMessage);
    }
  }

  /**
   * @see com.quatator.email.IEmailProvider#sendAddCommentMessage(IWorkItem, Transaction, String)
   */
  @Override
  public void sendAddCommentMessage(IWorkItem workItem, Transaction transaction, String authorizedSectionsId) throws EmailException
  {
    boolean sendAddComment = AppProperties.getAppProperties().
      getTrueFalseBooleanProperty("email.send_comments_email", false);
    if(sendAddComment) {
      // Read on each call, like the attachment flag, and it also defaults to off.
      IEmailMessage emailMessage = EmailFactory.get().createCommentMessage();
      sendWorkItemAssistantEmail(workItem, transaction, authorizedSectionsId, emailMessage);
    }
  }


  /**
   * Common functionality across workItem assistants for sending email messages
   *
   * @param workItem IWorkItem
   * @param transaction Transaction
   * @param emailMessage IEmailMessage
   * @param authorizedSectionsId String
   * @throws EmailException
   */
  protected void sendWorkItemAssistantEmail(IWorkItem workItem, Transaction transaction, String authorizedSectionsId,
    IEmailMessage emailMessage) throws EmailException
  {
    try {
      // Only the provider is set, not the profile. securityProfile keeps whatever an earlier
      // initialize set, possibly null, which is why rule #2 checks it.
      this.securityProvider = SecurityProfileManager.get().getSecurityProvider();

      Id workItemOwner = workItem.getOwner();
      Id workItemCreator = workItem.getCreatedBy();
      boolean emailOwner = true, emailCreator = true;
      //rule #1: users holding a lock record on the work item are not emailed
      RecordLockManager recordLockManager = new RecordLockManager();
      DatabaseKey databaseKey = new DatabaseKey(workItem.getWorkItemId().intValue());
      // These are the lock records held on this work item's key.
      List<RecordLock> recordLocks = recordLockManager.getTrackerRecords(databaseKey);

      for(RecordLock recordLock : recordLocks)
      {
        Id userId = recordLock.getUserId();
        // A single lock can exclude both the creator and the owner, when they are the same user.
        if(userId.equals(workItemCreator)) emailCreator = false;
        if(userId.equals(workItemOwner)) emailOwner = false;
      }
      //rule #2: the current user is not emailed
      if(null != this.securityProfile)
      {
        if(workItemOwner.equals(this.securityProfile.getSubject().getId())) emailOwner = false;
        if(workItemCreator.equals(this.securityProfile.getSubject().getId())) emailCreator = false;
      }
      //prepare email message
      emailMessage.setTransaction(transaction);
      emailMessage.setWorkItem(workItem);

      //email the creator, unless excluded by rules #1 and #2 or the creator
      //is also the owner who gets emailed below
      if(emailCreator && sendCreatorEmail && (!sendOwnerEmail ||
            ((sendOwnerEmail) && (!workItemOwner.equals(workItemCreator)))))
      {
        // Holds the creator's subject, which is used for the section authorization check.
        ISubject creatorSubject = this.securityProvider.getSubject(workItemCreator);
        //check: does the creator of this item have the authorized sections to view this email?
        if(transaction.getWorkItemAssistantProvider().isAuthorizedSectionsForUser(creatorSubject, authorizedSectionsId))
        {
          String[] creatorEmail = new String[1];
          creatorEmail[0] = this.getSubjectEmailAddress(workItemCreator);
          this.sendEmail(creatorEmail, fromEmail, emailMessage.getSubjectLine(), emailMessage.printHTML());
        }
      }

      //email the owner, unless excluded by rules #1 and #2
      if(emailOwner && sendOwnerEmail)
      {
        // Unlike sendStatusChangeMessage, each group member is checked and emailed separately.
        if(workItemOwner.compareTo(blankOwnerId) == 0)
        {
          //no owner: send to all members of the owning group
          Id workItemGroupOwner = workItem.getOwnerGroupId();
          IUserGroup group = this.securityProvider.getUserGroup(workItemGroupOwner, true, false);
          // A missing group, or a group with no member set, means no owner mail is sent, and no
          // error is raised.
          if (null!= group)
          {
            Set <IPrincipal> subjects  = group.members();
            if (null!= subjects)
            {
              for (IPrincipal iPrincipal : subjects)
              {
                ISubject subject = this.securityProvider.getSubject(iPrincipal.getId());
                //rules #1 and #2 apply to each group member as well
                boolean memberExcluded = null != this.securityProfile && subject.getId().equals(this.securityProfile.getSubject().getId());
                for(RecordLock recordLock : recordLocks)
                {
                  if(recordLock.getUserId().equals(subject.getId())) memberExcluded = true;
                }
                if(!memberExcluded && transaction.getWorkItemAssistantProvider().isAuthorizedSectionsForUser(subject, authorizedSectionsId))
                {
                  String strOwnerEmail[] = new String[1];
                  strOwnerEmail[0] = this.getSubjectEmailAddress(subject.getId());
                  // The HTML is rebuilt for every recipient, because printHTML regenerates the
                  // template each time.
                  this.sendEmail(strOwnerEmail, fromEmail, emailMessage.getSubjectLine(), emailMessage.printHTML());
                }
              }
            }
          }
        } else {
          ISubject ownerSubject = this.securityProvider.getSubject(workItemOwner);
          // Does the owner of this item have the authorized sections to view this email?
          if(transaction.getWorkItemAssistantProvider().isAuthorizedSectionsForUser(ownerSubject, authorizedSectionsId))
          {
            String strOwnerEmail[] = new String[1];
            strOwnerEmail[0] = this.getSubjectEmailAddress(workItemOwner);
            this.sendEmail(strOwnerEmail, fromEmail, emailMessage.getSubjectLine(), emailMessage.printHTML());
          }
        }
      }
    } catch (Exception e) {

      // Every exception, including runtime ones, reaches callers as EmailException, so one failure
      // stops the remaining recipients.
      throw new EmailException(e);
    }
  }

}
