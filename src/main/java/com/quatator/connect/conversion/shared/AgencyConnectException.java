package com.quatator.connect.conversion.shared;

import com.quatator.connect.logging.ILog;
import com.quatator.connect.logging.LoggerFactory;
import com.quatator.connect.logging.LoggingLevel;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

/**
 * Exception whose message can be swapped for a user-friendly text from application properties,
 * keyed by a message id.
 */
public class AgencyConnectException extends APException {

	private static final long serialVersionUID = 1L;
	
	private static final ILog LOGGER = LoggerFactory.getLogger(AgencyConnectException.class.getPackage().getName());
	
	// Message Identifiers associated with this exception.
	public static final String SYSMSG_M0001 = "SYSMSG_M0001";
	public static final String APPMSG_M0001 = "APPMSG_M0001";
	public static final String APPMSG = "APPMSG";

	// Specific error ID associated with this exception (this ID should exist in resource bundle properties).
	private String msgId;

	/**
	 * Instantiates a new agency connect exception.
	 * 
	 * @param message the message
	 */
	public AgencyConnectException(String message) {
		// No message id is kept with this constructor, so getMsgId returns null.
		super(message);
	}
	
	/**
	 * Instantiates a new agency connect exception for the given message
	 * identifier.
	 * 
	 * @param msgId
	 *            the message identifier to use to get user friendly message
	 *            from resource bundle properties
	 * 
	 * @param actualMessage
	 *            the actual message to use in case a user friendly message is
	 *            not found in resource bundle properties
	 */
	public AgencyConnectException(String msgId, String actualMessage) {
		
		// The message is fixed once the superclass constructor runs, so the lookup has to happen
		// in a static helper inside the super call.
		super(getCustomMessage(msgId, actualMessage));
		
		this.msgId = msgId;
	}

	/**
	 * Applies the given user friendly message if found from resource bundle
	 * properties; otherwise, return the given actual message.
	 * 
	 * @param msgId
	 *            the message identifier to use to get user friendly message
	 *            from resource bundle properties
	 * 
	 * @param actualMessage
	 *            the actual message to use in case a user friendly message is
	 *            not found in resource bundle properties
	 * 
	 * @return the user friendly message or the given actual message if a
	 *         user friendly message is not found in resource bundle
	 *         properties.
	 */
	private static String getCustomMessage(String msgId,
			String actualMessage) {
		// Falls back to the actual message when no property is defined for the id.
		String message = AppProperties.getAppProperties().getStringProperty(msgId,
				actualMessage);
		// Only a substituted message is logged, so the original text and id stay visible in the
		// log after the user-facing message replaces them.
		if (!message.equals(actualMessage)) {
			LOGGER.logp(LoggingLevel.INFO,
					"AgencyConnectException",
					"getCustomMessage",
					"AgencyConnectException - actual message: '"
							+ actualMessage + "', msg id: '" + msgId
							+ "', user friendly message: '" + message + "'");
		}
		return message;
	}

	/**
	 * Gets the message id associated with this exception (this id should exist in resource bundle properties).
	 * 
	 * @return the message id
	 */
	public String getMsgId() {
		return msgId;
	}

}
