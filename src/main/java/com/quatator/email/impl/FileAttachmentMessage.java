/*
 * Supplies the file-attachment wording for the shared EmailMessage template. Its three bundle
 * strings are read at construction and later used in token substitution and in the subject line.
 */
package com.quatator.email.impl;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;

/**
 * Displays content for when file attachments are added to a work item.
 *
 *
 */
public class FileAttachmentMessage extends EmailMessage
{

  /**
   * Defaults to an empty string when the key is missing, so the message line would render blank.
   */
  private final String messageText = ResourceBundleManager.get().getString(ILocaleConstants.EMAIL_BUNDLE,
    "email.messageText.fileattachment", "");

  private final String urlText = ResourceBundleManager.get().getString(ILocaleConstants.EMAIL_BUNDLE,
    "email.urlText", "");

  private final String subjectText = ResourceBundleManager.get().getString(ILocaleConstants.EMAIL_BUNDLE,
    "email.subject.fileattachment", "");

  @Override
  protected String getMessageDefinition()
  {
    return EmailMessage.HTMLDEFINITION_NAME;
  }


  public String getSubjectLine()
  {
    // The work item id fills the subject placeholder, so setWorkItem must be called before this.
    return ResourceBundleStringUtils.makeSubstitutions(subjectText, workItem.getWorkItemId().toString());
  }

  @Override
  String getMessageText() {

    return messageText;
  }

  @Override
  String getURLText() {

    return urlText;
  }

}
