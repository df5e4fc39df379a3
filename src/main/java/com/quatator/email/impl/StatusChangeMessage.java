/*
 * Supplies the status-change wording for the shared EmailMessage template. Its three bundle
 * strings are read when an instance is created, then used in token substitution for the HTML body
 * and in the subject line.
 */
package com.quatator.email.impl;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;

/**
 * Displays content for when a status change occurs.
 *
 *
 */
public class StatusChangeMessage extends EmailMessage
{

  /**
   * Empty default when the bundle has no such key, which would leave the message line blank.
   */
  private final String messageText = ResourceBundleManager.get().getString(ILocaleConstants.EMAIL_BUNDLE,
    "email.messageText.changestatus", "");

  private final String urlText = ResourceBundleManager.get().getString(ILocaleConstants.EMAIL_BUNDLE,
    "email.urlText", "");

  private final String subjectText = ResourceBundleManager.get().getString(ILocaleConstants.EMAIL_BUNDLE,
    "email.subject.changestatus", "");

  /**
   * Same template name as the base class, so only the text fields distinguish this message from
   * the others.
   */
  @Override
  protected String getMessageDefinition()
  {
    return EmailMessage.HTMLDEFINITION_NAME;
  }
  /**
   * Subject text with the work item id substituted
   */
  public String getSubjectLine()
  {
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
