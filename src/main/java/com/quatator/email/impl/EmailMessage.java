package com.quatator.email.impl;

import com.quatator.email.IEmailMessage;
import com.quatator.html.elements.HTMLTemplateManager;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.security.csrf.CSRFHelper;
import com.quatator.security.csrf.ICSRFGuard;
import com.quatator.trandef.Transaction;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.HtmlTransliterator;
import com.quatator.webshared.URLBuilder;
import com.quatator.workitem.model.IWorkItem;

import java.util.List;

/**
 * An abstract class for email messages which format HTML display and links.
 *
 *
 */
abstract class EmailMessage implements IEmailMessage
{
  protected List<String> templateLines;
  protected int numberTemplateLines;
  protected String templateName;
  protected Transaction transaction;
  protected IWorkItem workItem;

  /* Constants */
  protected static final String HTMLDEFINITION_NAME = "EMAIL_LINK";

  /* Tokens to substitute in the template */
  protected static final String MESSAGE_TEXT = "@messageText";
  protected static final String URL = "@url";
  protected static final String URL_TEXT = "@urlText";

  public EmailMessage()
  {

  }
  /**
   * Retrieves the html template and performs token substitution
   */
  protected void generateHTML()
  {
    // templateName must already be set. printHTML sets it just before calling this.
    templateLines = HTMLTemplateManager.getTemplate(templateName);
    numberTemplateLines = templateLines.size();

    for (int ix = 0; ix < numberTemplateLines; ix++)
    {
      String token = templateLines.get(ix);
      // Only a whole line starting with "@" is a token, and it must equal a token constant exactly
      // to be replaced. The length check keeps substring from throwing on empty lines.
      if ((token.length() > 0) && (token.substring(0, 1).equals("@")))
      {
        substituteTokenWithData(token, ix);
      }
    }
  }

  /**
   * Substitutes tokens with data for parsing out the message definition.
   * The implementing class will override the getMessageText and getURLText
   * for the messages definitions.
   *
   * @param token The token
   * @param index The index of the token
   */
  protected void substituteTokenWithData(String token, int index)
  {
    if (token.equals(EmailMessage.MESSAGE_TEXT))
    {
      /* Execute makes the substitutions for the dynamic tags. */
      APDate apDate = new APDate();
      // If the bundle has no email.datetime_format, the value of getLocalizedDateTime is used as
      // the format.
      String format = ResourceBundleManager.get().getString(ILocaleConstants.EMAIL_BUNDLE,
        "email.datetime_format", apDate.getLocalizedDateTime());
      String currentDateTime = apDate.getStringDate(format);
      // The message text gets two values, the work item id and then the current date and time.
      String message = ResourceBundleStringUtils.makeSubstitutions(getMessageText(), workItem.getWorkItemId().toString(), currentDateTime);

      // Only the message text is HTML-encoded. The URL and URL text lines are inserted unencoded.
      templateLines.set(index, HtmlTransliterator.encode(message));
    }
    if (token.equals(EmailMessage.URL))
    {
      String result = generateURL();
      templateLines.set(index, result);
    }
    if (token.equals(EmailMessage.URL_TEXT))
    {
      String result = getURLText();
      templateLines.set(index, result);
    }
  }

  /**
   * Gets the message definition. Overridable for subclasses
   * @return String
   */
  protected String getMessageDefinition()
  {
    return EmailMessage.HTMLDEFINITION_NAME;
  }

  /* Overridable for subclasses */
  abstract String getMessageText(); 
  abstract String getURLText();

  /**
   * Returns the subject line. Overridable for subclasses
   */
  public abstract String getSubjectLine();

  /*
   * (non-Javadoc)
   * @see com.quatator.email.IEmailMessage#printHTML()
   */
  public String printHTML()
  {
    // The template is reloaded and substituted on every call, so the date and time reflect the
    // moment each message is built.
    templateName = getMessageDefinition();
    generateHTML();
    // Capacity guess of 50 characters per line. For example, 20 template lines reserve 1000
    // characters.
    StringBuilder sb = new StringBuilder(50 * numberTemplateLines);
    for (int ix = 0; ix < numberTemplateLines; ix++)
    {
      String token = templateLines.get(ix);
      // Lines that are exactly CRLF are dropped from the output. Other whitespace is kept.
      if (!(token.equals("\r\n")))
      {
        sb.append(token);
      }
    }
    return sb.toString();
  }

  /*
   * (non-Javadoc)
   * @see com.quatator.email.IEmailMessage#setWorkItem(com.quatator.workitem.model.IWorkItem)
   */
  public void setWorkItem(IWorkItem workItem)
  {
    this.workItem = workItem;
  }

  /*
   * (non-Javadoc)
   * @see com.quatator.email.IEmailMessage#setTransaction(com.quatator.trandef.Transaction)
   */
  public void setTransaction(Transaction transaction)
  {
    this.transaction = transaction;
  }

  /**
   *  Returns the url which gets displayed in the email message
   *  @return String
   */
  protected String generateURL()
  {
    // With no my_portal_app property the prefix is empty, and the link stays relative.
    String portalURL = AppProperties.getAppProperties().getStringProperty("my_portal_app","");

    // Both setWorkItem and setTransaction must have been called, or this dereferences null.
    String url = URLBuilder.buildFrontServletURL(workItem.getWorkItemId().intValue(),
      transaction.getFirstPageName(), (String) null,
      transaction.getId(), "Display", true);
    // The e-mail goes to another user: the link carries no CSRF token of the sender's session.
    ICSRFGuard guard = CSRFHelper.getCSRFGuard();
    if (guard != null) {
      url = url.replace("&" + guard.getCSRFTokenTagName() + "=" + guard.getCurrentCSRFToken(), "");
    }
    return portalURL + url;
  }
}
