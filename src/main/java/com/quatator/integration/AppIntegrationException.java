package com.quatator.integration;

import javax.servlet.ServletException;

/**
 * A special application integration exception which can also hold an assigned status code.
 */
public class AppIntegrationException extends ServletException {
    /**
     * The marker is appended to messages by the two-argument constructor and searched for by
     * getStatusCode, so both sides must use this same text.
     */
    private static final String STATUS_CODE = "STATUS_CODE:";

    private static final int statusCodeLength = STATUS_CODE.length();

    /**
     * Constructor
     * 
     * @param message the localized message
     */
    AppIntegrationException(String message) {
        super(message);
    }

    /**
     * 
     * Constructor
     * 
     * @param message the localized message
     * @param statusCode the application integration status code to be set
     */
    AppIntegrationException(String message, int statusCode) {
        // The code is appended after the marker at the very end of the message, e.g. ("Denied",
        // 403) gives "Denied STATUS_CODE:403".
        super(message + " " + STATUS_CODE + statusCode);
    }

    /**
     * Examines the exception for the presence of a status code. This is done by searching for the
     * last occurrence of the constant "STATUS_CODE:" within the exception message and parsing the
     * characters which follow it.
     * 
     * @param ex the exception to be examined
     * 
     * @return returns the application integration status code, or 0 if none is present
     */
    static int getStatusCode(Exception ex) {
        String message = ex.getMessage();
        if (message == null) {
            return 0;
        }
        // The last occurrence is used, so the marker appended by the constructor wins over any
        // copy of it inside the caller's own message text.
        int posStatusCode = message.lastIndexOf(STATUS_CODE);
        if (posStatusCode > -1) {

            String strStatusCode = message.substring(posStatusCode + statusCodeLength);
            // Everything after the marker must parse as an int, so the marker has to end the
            // message; any trailing text makes parseInt throw NumberFormatException.
            return Integer.parseInt(strStatusCode);
        }
        return 0;
    }
}
