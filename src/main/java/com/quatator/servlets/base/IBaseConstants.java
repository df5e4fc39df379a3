package com.quatator.servlets.base;

/**
 * Base constant class.
 *
 *
 */
public interface IBaseConstants {

    // Next page is found in the request when the page has been explicitly set.

    public static final String NEXT_PAGE = "NEXT_PAGE";
    public static final String CONTENT_TYPE_TEXT_HTML = "text/html";
    public static final String SITE_SHELL = "/site/site_shell.jsp"; // relative to the context
    public static final String URL_LINK = "URL_LINK";
    public static final String ERROR_STRING = "ERROR_STRING";
    public static final String ERROR_REPORT = "ERROR_REPORT";

    /**
     * Context-relative JSP used for application error pages.
     */
    public static final String APP_ERROR_PAGE = "/shared/APErrorJSP.jsp";
    public static final String ROOT_COMMAND_CLASS_NAME = "root_command_class_name";
    /**
     * Text meant for the end user, so wording changes reach the browser.
     */
    public static final String NAVIGATION_ERROR_MESSAGE = "In certain circumstances the use of the back "
        + "button can make it difficult for our system to understand "
        + "what you are doing.  To avoid possible system errors please "
        + "click on the link below to restart your navigation. You have not "
        + "lost any data related to this transaction.";

}
