package com.quatator.account;

import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.database.TranManager;
import com.quatator.fieldvalidation.javascript.JavaScriptValidationManager;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.HTMLTemplateManager;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.ButtonPageElement;
import com.quatator.pagebuilder.FieldsetPageElement;
import com.quatator.pagebuilder.IndexPageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.shared.ExceptionReport;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.webshared.InvalidSessionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * <p>
 * The utility class for the Account functionality.
 * </p>
 * 
 */
public final class AccountUtility {

	/**
	 * Prevents instantiation.
	 */
	private AccountUtility() {
		super();
	}

	/**
	 * Builds the client validation function.
	 *
	 * @return the string
	 */
	public static String buildClientValidationFunction() {
		// Validation hooks are collected from the account pages "location" and "people" in that
		// order, and then built into one library.
		JavaScriptValidationManager javaScriptManager = new JavaScriptValidationManager(true);

		// Run the validations for the location information on the pages
		addValidation("location", javaScriptManager);

		// Run the validations for the people information on the pages
		addValidation("people", javaScriptManager);

		return javaScriptManager.buildValidationLibrary(true);
	}

	/**
	 * Adds the validation for the specified page.
	 *
	 * @param pageId the page id of the page with the validations to be added.
	 * @param javaScriptManager the java script manager.
	 */
	private static void addValidation(String pageId, JavaScriptValidationManager javaScriptManager) {
		// Looked up under the "account" transaction. If no page is found, the next line throws.
		Page locationPage = TransactionDefinitionManager.getPage("account", pageId);
		List<BasePageElement> pageElementList = locationPage.getPageContent();
		Iterator<BasePageElement> pageElementIt = pageElementList.iterator();
		while (pageElementIt.hasNext()) {
			BasePageElement pageElement = pageElementIt.next();
			// Only elements that are both supported by the JavaScript field set and of data entry
			// type get hooks.
			if (!pageElement.supportedByJavaScriptBasedFieldSet() || !pageElement.isDataEntryType()) {
				continue;
			}
			List<BaseElement> baseElementList = pageElement.getContent();
			Iterator<BaseElement> it = baseElementList.iterator();
			while (it.hasNext()) {
				BaseElement baseEl = it.next();

				String fieldId = baseEl.getUniqueId();
				// Elements with a null or empty unique id, and excluded elements, get no
				// validation hook.
				if (null != fieldId && !fieldId.equals("") && !baseEl.isExcluded()) {
					javaScriptManager.buildValidationHook(baseEl, "currentField");
				}
			}
		}
	}

	/**
	 * Returns the HTML for the specified page
	 * 
	 * @param page is the page to be rendered
	 * @return HTML as  a string
	 **/
	public static String renderPage(Page page) {
		List<BasePageElement> pageContents = page.getPageContent();
		// Sizes the buffer at about 100 characters per element, for example 12 elements gives
		// 1200.
		StringBuilder sb = new StringBuilder(100 * pageContents.size());

		for (Iterator<BasePageElement> it = pageContents.iterator(); it.hasNext();) {
			BasePageElement elm = it.next();
			// Output order is fixed: the first roster, the wrapper start, every fieldset, the
			// first button, the first index element, then the closing div. Reordering these loops
			// changes the markup nesting.
			if (elm instanceof RosterPageElement) {
				sb.append(elm.printHTML());
				break;
			}
		}

		List<String> html = HTMLTemplateManager.getTemplate("ROSTER_FIELDSET_WRAPPER_START");
		// Only the first line of each template is appended.
		sb.append(html.get(0));

		for (Iterator<BasePageElement> it = pageContents.iterator(); it.hasNext();) {
			BasePageElement elm = it.next();
			if (elm instanceof FieldsetPageElement) {
				sb.append(elm.printHTML());
			}
		}

		for (Iterator<BasePageElement> it = pageContents.iterator(); it.hasNext();) {
			BasePageElement addButton = it.next();
			if (addButton instanceof ButtonPageElement) {
				sb.append(addButton.printHTML());
				break;
			}
		}

		for (Iterator<BasePageElement> it = pageContents.iterator(); it.hasNext();) {
			BasePageElement indexPageElement = it.next();
			if (indexPageElement instanceof IndexPageElement) {
				sb.append(indexPageElement.printHTML());
				break;
			}
		}

		// For Roster Template
		html = HTMLTemplateManager.getTemplate("CLOSE_DIV");
		sb.append(html.get(0));

		return sb.toString();

	}

	/**
	 * Creates the standard exception report.
	 * 
	 * @param ex        the exception that was thrown
	 * @param request   the http servlet request
	 * @param response  the http servlet response
	 * @param message   the message
	 */
	public static void createExceptionReport(Exception ex, HttpServletRequest request, HttpServletResponse response,
			String message) {
		String highLevelMessage = ResourceBundleManager.get().getExceptionText("message.ApplicationUnavailable",
				LocaleFactory.get().acquireLocale(request));
		// Runtime exceptions replace the default "application unavailable" text with the
		// "unrecoverable exception" text.
		if (ex instanceof RuntimeException) {
			highLevelMessage = ResourceBundleManager.get().getExceptionText("message.UnrecoverableExceptionRaised",
					LocaleFactory.get().acquireLocale(request));
		}

		ExceptionReport exceptionReport = new ExceptionReport(ex, highLevelMessage);
		String detailedMessage = exceptionReport.getDetailedMessage();
		// For session and security exceptions, the detailed message becomes the high-level message
		// and the detail is blanked.
		if (ex instanceof InvalidSessionException) {
			exceptionReport.setHighLevelMessage(detailedMessage);
			exceptionReport.setDetailedMessage("");
		} else if (ex instanceof com.quatator.security.exception.SecurityException) {
			exceptionReport.setHighLevelMessage(detailedMessage);
			exceptionReport.setDetailedMessage("");
		}
		// With a caller message, both headers and the ERROR_STRING attribute carry it. Without
		// one, only the ERROR_REPORT header is set, and it is set from the exception.
		if (null != message) {
			response.setHeader("ERROR_REPORT", message);
			response.setHeader("ERROR_STRING", message);
			request.setAttribute("ERROR_STRING", message);
		} else {
			response.setHeader("ERROR_REPORT", ex.getLocalizedMessage());
		}
		request.setAttribute("ERROR_REPORT", exceptionReport);
	}

	/**
	 * Gets the most recent accounts.
	 * @param request the http servlet request
	 * @return List<JSONObject>
	 */
	public static List<JSONObject> getRecentAccounts(HttpServletRequest request) {
		// If the lookup fails with an APException, this returns an empty list rather than
		// throwing.
		List<JSONObject> docs = new ArrayList<JSONObject>();
		TranManager tranManager = new com.quatator.database.TranManager();
		try {
			ISecurityProfile securityProfile = SecurityProfileManager.get().acquire(request.getSession());
			IAccountLookupProvider lookupProvider = AccountRelationshipManager.getAccountLookupProvider();
			docs = lookupProvider.getRecentAccounts(tranManager.getConnectionByJNDI(), securityProfile);
		} catch (APException e) {
			ExceptionLogger.log(e, AccountUtility.class, "getRecentAccounts");
		} finally {
			// The connection is closed on every path, including after a failure.
			tranManager.closeConnection();
		}
		return docs;
	}

}
