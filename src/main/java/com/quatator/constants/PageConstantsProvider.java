package com.quatator.constants;

import com.quatator.utils.AppProperties;

/**
 * PageConstantsProvider class provides static methods for getting various presentation or navigation pages.
 */
public final class PageConstantsProvider {

	/**
	 * This is the property key, not the attribute name; the attribute name itself defaults to
	 * RETURN_TO_PAGE.
	 */
	private static final String RETURN_TO_PAGE_ATTRIBUTE_NAME = "return_to_page_attribute_name";


	private PageConstantsProvider() {
		// Prevents this class from being instantiated.
	}


	/**
	 * @return String - return the login page name
	 */
	public static String getLoginPage() {
		return AppProperties.getAppProperties().getStringProperty("login_page", "DisplayLogonForm");
	}

	/**
	 * @return String - return the password change page
	 */
	public static String getPasswordChangePage() {
		// Defaults to the same page as the login page, but does not follow a changed login_page
		// value.
		return AppProperties.getAppProperties().getStringProperty("password_change_page", "DisplayLogonForm");
	}

	/**
	 * @return String - return the page after a security breach is detected
	 */
	public static String getPageAfterSecurityBreach() {
		// Falls back to the login page setting, so with neither property set this resolves to
		// DisplayLogonForm.
		return AppProperties.getAppProperties().getStringProperty("page_after_security_breach", getLoginPage());
	}

	/**
	 * @return String - return the homePage name.
	 */
	public static String getHomePage() {
		return AppProperties.getAppProperties().getStringProperty("home_page", "DisplayHomePage");
	}

	/**
	 * @return String - return the return to page attribute name.
	 */
	public static String getReturnToPageAttributeName() {
		return AppProperties.getAppProperties().getStringProperty(RETURN_TO_PAGE_ATTRIBUTE_NAME, "RETURN_TO_PAGE");
	}

	/**
	 * @return String - return the navigation error page name.
	 */
	public static String getNavigationErrorPage() {
		// Unlike the other defaults this one is a JSP path rather than a page name.
		return AppProperties.getAppProperties().getStringProperty("navigation_error_page", "/shared/navigation_error.jsp");
	}

	/**
	 * @return String - return the workInProgress page name.
	 */
	public static String getWorkInProgressPage() {
		return AppProperties.getAppProperties().getStringProperty("work_in_progress_page", "DisplayWorkInProgress");
	}

	/**
	 * @return String - return the site shell JSP path.
	 */
	public static String getSiteShell() {
		return "/site/site_shell.jsp";
	}
}
