package com.quatator.email.factory;

import com.quatator.email.IEmailMessage;
import com.quatator.email.IEmailProvider;
import com.quatator.email.impl.DisabledEmailProvider;
import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

/** 
 * Singleton factory class to create email providers and messages.
 * 
 *
 */
public class EmailFactory 
{
  /** Singleton factory. */
  protected static final EmailFactory singleton = createSingleton();

  /** Create singleton. */
  private static EmailFactory createSingleton()
  { 
    // Created eagerly when the class loads, so every caller of get() shares this one instance.
    return new EmailFactory();
  }

  /** 
  * Returns the singleton factory. 
  * @return The factory.
  */
  public static EmailFactory get() 
  {
    return singleton;
  }
  
  /** Create and return an object.  
   *  @param propertyName  The application property name.
   *  @param classNameDefault  The default class name.
   *  @return Object.  */
  protected <T>  T create(final String propertyName, final String classNameDefault)
  {
    try {
      // The cast is unchecked. If the configured class has the wrong type, the ClassCastException
      // surfaces at the caller's cast, not here.
      return (T) GenericFactory.create(propertyName, classNameDefault);
    } catch (APException apException) {
      ExceptionLogger.log(apException, this.getClass(), "create");
      // Logged first, then wrapped unchecked, so the create methods below need not declare
      // APException.
      throw new RuntimeException(apException);
    }
  }
  
  /**
   * Create and return an email provider. A different email provider can be
   * defined in the properties file; when notifications are turned off a
   * disabled provider is returned.
   */
  public IEmailProvider createEmailProvider() {
    IEmailProvider emailProvider;
    // A missing property means notifications are off. In that case the provider class property is
    // never read.
    boolean sendEmailNotifications = AppProperties.getAppProperties().
      getTrueFalseBooleanProperty("email.send_notifications", false);
    if(sendEmailNotifications) {
      emailProvider =
        (IEmailProvider) create("email.email_provider_class_name", "com.quatator.email.impl.EmailProvider");
    }
    else {
      // A new no-op provider is built on each call.
      emailProvider = new DisabledEmailProvider();
    }

    return emailProvider;
  }
  
  /**
   * Create and return a status change message
   */
  public IEmailMessage createStatusChangeMessage() {

    return (IEmailMessage) create("email.status_change_message_class_name", "com.quatator.email.impl.StatusChangeMessage" );
  }

  /**
   * Create and return a comments message
   */
  public IEmailMessage createCommentMessage() {

    return (IEmailMessage) create("email.comments_message_class_name", "com.quatator.email.impl.CommentMessage" );
  }
  
  /**
   * Create and return a file attachment message
   */
  public IEmailMessage createFileAttachmentMessage() {

    return (IEmailMessage) create("email.file_attachment_message_class_name", "com.quatator.email.impl.FileAttachmentMessage" );
  }

}
