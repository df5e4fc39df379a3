package com.quatator.servlets.base;

import com.quatator.autosave.AutoSave;
import com.quatator.autosave.AutoSaveDBManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.FieldSecurityElement;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.Page;
import com.quatator.shared.APException;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.APDate;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.URLBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * This java class provides for the automatic saving of data. It is designed to
 * be invoked when the user changes pages or exits a transaction.
 */
public class CMDBaseProcessAutoSave extends APCommandProcess {

	/**
	 * Set on each process() call and read later by determineNextPage in the same request.
	 */
	private boolean isSaveAndSave = false;
	
	/**
	 * CLASSNAME constant
	 */
	private static final String CLASSNAME = CMDBaseProcessAutoSave.class
			.getName();

	/**
	 * Saves the data to the auto save table when the application is idle or
	 * when the user returns to the list menu.
	 */
	@Override
	public void process() throws ServletException, IOException {

		String funcName = "process";

		logDoPostEntry(requestHelper.getTraceString());
		if (!runInitialization()) {
			return;
		}
		
		String action = requestHelper.determineAction();
		String isAutoSave = requestHelper
				.getParameterValueFromRequest("ISAUTOSAVE");
		// Save-and-exit and save-and-save always use indicator 2, whatever ISAUTOSAVE holds.
		boolean isSaveAndExit = "AutoSaveExit".equals(action);
		isSaveAndSave = "AutoSaveSave".equals(action);
		
		if (isSaveAndExit || isSaveAndSave)
			isAutoSave = "2";
		
		int autoSavedIndicator = 0;
		// A missing or non-numeric ISAUTOSAVE leaves the indicator at 0. The data is still saved,
		// but no response is written.
		try {
			autoSavedIndicator = Integer.parseInt(isAutoSave);
		} catch (NumberFormatException ex) {
			LOGGER.severe("Invalid auto save parameter on request: "
					+ isAutoSave);
		}
		
		Date date = null;
		APDate lastUpdate = new APDate(date);
		AutoSave autoSave = new AutoSave(controlData.getWorkItemId());
		String screenData = buildScreenData();
		String userId = controlData.getStringValue("USERID");

		autoSave.setTransactionId(requestHelper.getTransactionId());
		autoSave.setPageId(requestHelper.getPageName());
		autoSave.setScreenData(screenData);
		autoSave.setLastUpdateBy(userId);
		autoSave.setLastUpdate(lastUpdate);
		autoSave.setUrl(buildURL());
		autoSave.setAutoSaved(autoSavedIndicator);

		// determineNextPage reads this entry back to find the save-and-save URL.
		controlData.put("AutoSave", autoSave);

		try {
			saveCurrentData(autoSave);
		} catch (APException apex) {
			ExceptionLogger.log(apex, getClass(), "process");
			displayApplicationErrorPage(apex, null);
			return;
		}

		// 2 moves to the next page, and 1 returns only the localized save time as text. Any other
		// value writes nothing.
		if (autoSavedIndicator == 2) {
			displayNextPage(true);

		} else if (autoSavedIndicator == 1) {
			PrintWriter pw = response.getWriter();
			pw.print(autoSave.getLastUpdate().getLocalizedDateTime());
		}
	}

	/**
	 * Saves the current input data to the auto save table
	 * 
	 * @param autoSave
	 *            the auto save object to be saved to the table
	 * @exception APException
	 */
	private void saveCurrentData(AutoSave autoSave) throws APException {

		String funcName = "saveCurrentData";

		PerfObject perfObject = PerfObjectCollector.startNew(CLASSNAME + "."
				+ funcName);

		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);

		try {
			AutoSaveDBManager autoSaveDBManager = new AutoSaveDBManager(
					dra.getConnection(false), controlData);
			// There is at most one record per work item id and transaction id: an existing one is
			// updated, otherwise a new one is inserted.
			if (autoSaveDBManager.getAutoSaveRecord(
					autoSave.getWorkItemId(), autoSave.getTransactionId()) != null) {
				autoSaveDBManager.updateExistingRecord(autoSave);
			} else {
				autoSaveDBManager.insertNewRecord(autoSave);
			}
			dra.commit(this);

		} catch (SQLException | IOException e) {
			ExceptionLogger.log(e, getClass(), "saveCurrentData");
			dra.rollback(this);
			throw APException.create(e);
		} finally {
			dra.closeDatabaseResources(this);
			perfObject.stop();
		}
	}

	/**
	 * Builds up a string that represents the data collection in the following
	 * format: <code>
	 *  {"apAutoSave" :
	 *    [{"uniqueId":"myData.MyObject.NameTypeCd", "value":"LLC"},
	 *     {"uniqueId":"myData.MyObject.CdContent", "value":"Corporation"},
	 *     ...]
	 *  }
	 * </code>
	 * 
	 * @return A JSON representation of the data in the data collection
	 */
	private String buildScreenData() {

		Map<String, String[]> requestParameters = request.getParameterMap();
		Set<Map.Entry<String, String[]>> entrySet = requestParameters.entrySet();
		JSONStringer json = null;
		try {
			json = new JSONStringer();
			json.object();
			json.key("apAutoSave");
			json.array();

			List<String> sensitiveFields = getSensitiveFields();

			for (Iterator<Map.Entry<String, String[]>> it = entrySet.iterator(); it
					.hasNext();) {
				Map.Entry<String, String[]> entry = it.next();
				String key = entry.getKey();
				// Sensitive fields are matched by unique id against the request parameter names
				// and are left out of the saved data.
				if (!sensitiveFields.contains(key)) {
					String value = "";
					String[] values = entry.getValue();
					// Only the first value of a multi-valued parameter is kept. A parameter with
					// no values is saved as "".
					if (values.length > 0) {
						value = values[0];
					}
					json.object();
					json.key("uniqueId").value(key);
					json.key("value").value(value);
					json.endObject();
				}
			}

			json.endArray();
			json.endObject();
		} catch (JSONException e) {
			ExceptionLogger.log(e, getClass(), "buildScreenData");
		}
		// After a JSONException the stringer is unfinished, and org.json's toString then returns
		// null.
		return json.toString();
	}

	/**
	 * Return a list of sensitive fields that are NOT to be saved to the auto
	 * save table
	 * 
	 * @return List<String> A list of field ids for sensitive data
	 */
	private List<String> getSensitiveFields() {
		List<String> fields = new ArrayList<String>();

		Page page = TransactionDefinitionManager.getPage(
				requestHelper.getTransactionId(), requestHelper.getPageName());
		List<BaseElement> dataEntryFields = page.getAllFields(true);

		for (Iterator<BaseElement> it2 = dataEntryFields.iterator(); it2.hasNext();) {
			BaseElement elm = it2.next();
			ElementPathExpression pathExpression = new ElementPathExpression(
					elm.getId());
			// A field is sensitive when it uses secure data entry or when its path is configured
			// for encryption.
			if (FieldSecurityElement.SecureDataEntryMode
					.isSecureDataEntryEnabled(elm)
					|| APDataCollection.shouldFieldEncrypted(pathExpression)) {
				fields.add(elm.getUniqueId());
			}
		}
		return fields;
	}

	/**
	 * Builds up a URL to the saved auto-save page, so that the transaction can
	 * be returned to the exact place where they left off when they performed
	 * the auto-save. The url is used on the index into the index-page of the
	 * transactions.
	 * <ul>
	 * FE_URL=FrontServlet<BR>
	 * WID=widnum#<BR> PAGE_NAME=pagename<BR/>
	 * TRANSACTION_NAME=trandefname<BR/>
	 * TRANSACTION_NUMBER=tranm#<BR/> IndexParam=IndexValue
	 * </ul>
	 * 
	 * @return String A url that can be used to return to the transaction after
	 *         the auto-save
	 */
	private String buildURL() {
		String pageName = request.getParameter("PAGE_NAME");
		String transactionName = request.getParameter("TRANSACTION_NAME");
		String method = request.getParameter("METHOD");
		String editValue = request.getParameter("EDIT");
		Map<String, Object> extraParameters = new HashMap<String, Object>();

		// EDIT is added when the request carries a non-empty EDIT value or when the method is
		// ProcessEdit.
		if (!BaseValidator.checkIsEmpty(editValue)
				|| "ProcessEdit".equals(method)) {
			extraParameters.put("EDIT", true);
		}

		extraParameters.put("AutoSave", "true");

		// The subclass hook runs first, so an INDEX parameter added afterwards replaces a key of
		// the same name.
		setExtraURLParameters(extraParameters);
		setIndexParameter(extraParameters);

		return URLBuilder.buildFrontServletURL(controlData.getWorkItemId(),
				pageName, null, transactionName,
				"Display", true,
				extraParameters);
	}

	/**
	 * Hook for child classes to add in more extra parameters to be added to
	 * the URL. Does nothing by default.
	 * 
	 * @param extraParameters
	 *            A Map of parameters
	 */
	public void setExtraURLParameters(Map<String, Object> extraParameters) {
		return;
	}

	/**
	 * Adds in the index passed up from the JSP if there is one.
	 * 
	 * @param extraParameters
	 *            A Map of extra parameters that can be appended to the URL
	 */
	private void setIndexParameter(Map<String, Object> extraParameters) {
		boolean needIndexParameter = true;

		Map<String, String[]> requestParameters = request.getParameterMap();
		Set<Map.Entry<String, String[]>> entrySet = requestParameters.entrySet();
		// Only the first INDEX-prefixed parameter in map order is used. If its value is empty,
		// nothing is added and the search still stops.
		for (Iterator<Map.Entry<String, String[]>> it = entrySet.iterator(); it
				.hasNext() && needIndexParameter;) {
			Map.Entry<String, String[]> entry = it.next();
			String key = entry.getKey();
			String value = "";
			String[] values = entry.getValue();
			if (values.length > 0) {
				value = values[0];
			}
			if (key.startsWith("INDEX")) {
				if (value.length() > 0) {
					extraParameters.put(key, value);
				}
				needIndexParameter = false;
			}
		}
	}

	/**
	 * Returns the url to the index page when doing a "save & exit", otherwise, 
	 * builds up the "save & save" next page url.
	 */
	@Override
	protected String determineNextPage() {
		// Save-and-exit goes to the index page. Save-and-save instead returns to the URL stored on
		// the AutoSave put in controlData by process().
		String nextPage = determineSaveAndExitNextPage();
		if (isSaveAndSave) {
			AutoSave autoSave = (AutoSave) controlData.get("AutoSave");
			nextPage = autoSave.getNormalizedUrl(getSession());
		}
		return nextPage;
	}

}
