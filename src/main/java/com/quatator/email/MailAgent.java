package com.quatator.email;

import com.quatator.logging.LoggingManager;
import com.quatator.utils.AppProperties;

import java.util.Properties;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Sends HTML e-mails (the notices of EmailMessage.printHTML). The mail session is the one the
 * container publishes under the JNDI name of the setting {@code email.mail_session_jndi_name};
 * without that setting the e-mail goes to the SMTP server named by {@code email.smtp_host} and
 * {@code email.smtp_port}.
 */
public class MailAgent {

	private static final Logger LOGGER = LoggingManager.getLogger(MailAgent.class.getPackage().getName());

	/**
	 * Sends one e-mail to all recipients.
	 * @param recipients the addresses to send to
	 * @param subject the subject
	 * @param message the HTML text of the e-mail
	 * @param from the sender address
	 * @throws MessagingException when an address is invalid or the server refuses the e-mail
	 * @throws NamingException when the configured JNDI mail session cannot be found
	 */
	public void postMail(String[] recipients, String subject, String message, String from)
			throws MessagingException, NamingException {
		MimeMessage mail = new MimeMessage(createSession());
		mail.setFrom(new InternetAddress(from));
		InternetAddress[] to = new InternetAddress[recipients.length];
		for (int ix = 0; ix < recipients.length; ix++) {
			to[ix] = new InternetAddress(recipients[ix]);
		}
		mail.setRecipients(Message.RecipientType.TO, to);
		mail.setSubject(subject);
		mail.setContent(message, "text/html; charset=UTF-8");
		Transport.send(mail);
		LOGGER.fine("Sent e-mail '" + subject + "' to " + to.length + " recipient(s)");
	}

	private Session createSession() throws NamingException {
		AppProperties settings = AppProperties.getAppProperties();
		String jndiName = settings.getStringProperty("email.mail_session_jndi_name", "");
		if (!jndiName.isEmpty()) {
			return (Session) new InitialContext().lookup(jndiName);
		}
		Properties properties = new Properties();
		properties.put("mail.smtp.host", settings.getStringProperty("email.smtp_host", "localhost"));
		properties.put("mail.smtp.port", settings.getStringProperty("email.smtp_port", "25"));
		return Session.getInstance(properties);
	}
}
