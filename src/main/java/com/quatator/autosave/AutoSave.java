package com.quatator.autosave;

import static com.quatator.webshared.URLBuilder.parm;

import com.quatator.logging.LoggingManager;
import com.quatator.security.csrf.CSRFHelper;
import com.quatator.security.csrf.ICSRFGuard;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.webshared.APSession;
import com.quatator.webshared.URLBuilder.Parameter;
import com.quatator.webshared.URLBuilder.URLParser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * AutoSave is an entity associated with the auto save work item functionality.
 */
public class AutoSave {

	private static final Logger LOGGER = LoggingManager
			.getLogger(AutoSave.class.getPackage().getName());

	/** constant used for the auto saved column. */
	public static final int AUTO_SAVE = 1;
	/** constant used for the auto saved column. */
	public static final int NOT_AUTO_SAVE = 0;

	/** the work item id. */
	private int workItemId;

	/** the transaction id. */
	private String transactionId;

	/** the page id. */
	private String pageId;

	/** the url. */
	private String url;

	/** the screen data. */
	private String screenData;

	/** the last update date/time and date. */
	private APDate apLastUpdated;

	/**
	 * the last update by (typically a information about the user that was AutoSaving at the time the data was saved).
	 */
	private String lastUpdateBy;

	/** the auto saved column. */
	private int autoSaved;

	/**
	 * Constructor.
	 *
	 * @param workItemId
	 *            the work item id
	 */
	public AutoSave(int workItemId) {
		// Only the work item id is set. autoSaved starts at 0, which is NOT_AUTO_SAVE, and the
		// other fields start null.
		this.workItemId = workItemId;
	}

	/**
	 * @return the workItemId
	 */
	public int getWorkItemId() {
		return this.workItemId;
	}

	/**
	 * Sets the work item id.
	 *
	 * @param workItemId
	 *            the workItemId to set
	 */
	public void setWorkItemId(int workItemId) {
		this.workItemId = workItemId;
	}

	/**
	 * @return the transactionId
	 */
	public String getTransactionId() {
		return this.transactionId;
	}

	/**
	 * Sets the transaction id.
	 *
	 * @param transactionId
	 *            the transactionId to set
	 */
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * @return the pageId
	 */
	public String getPageId() {
		return this.pageId;
	}

	/**
	 * Sets the page id.
	 *
	 * @param pageId
	 *            the pageId to set
	 */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * Gets the normalized URL based on the latest metadata for the page definition, with the current CSRF token
	 * added.
	 * 
	 * @param session
	 *            current session
	 * 
	 * @return the normalized URL/
	 */
	public String getNormalizedUrl(APSession session) {
		// The saved URL is parsed, the page and CSRF parameters are replaced in its parameter map,
		// and the URL is then rebuilt from the parser.
		URLParser urlParser = URLParser.create(this.url);
		Map<String, Parameter> parameters = urlParser.getParameters();
		
		// The saved URL must carry both TRANSACTION_NAME and PAGE_NAME. If either is missing,
		// Map.get returns null and the getValue calls below throw NullPointerException.
		Parameter savedTranName = parameters.get("TRANSACTION_NAME");
		Parameter savedPageNameParm = parameters.get("PAGE_NAME");
		Transaction transaction = TransactionDefinitionManager.getTransaction((String) savedTranName.getValue());
		Set<String> allPageIds = new HashSet<String>(transaction.getAllPageIds());

		// If the transaction definition no longer contains the saved page, the URL is pointed at
		// the transaction's first page instead. This way the restore opens a page that still
		// exists.
		if( !allPageIds.contains(savedPageNameParm.getValue()) ) {
			Parameter newPageNameParm = parm(savedPageNameParm.getName(), transaction.getFirstPageName());
			parameters.put(savedPageNameParm.getName(), newPageNameParm);
			
			LOGGER.warning(String.format("Replaced page id '%s' on work item url with page id '%s'. TDF '%s' was changed since last auto save time.",
					savedPageNameParm.getValue(), newPageNameParm.getValue(), transaction.getId() ));
		}
		
		// The token saved with the URL is replaced by the current session's token under the
		// guard's tag name. If the URL had no token, one is added.
		ICSRFGuard guard = CSRFHelper.getCSRFGuard(session.get());

		Parameter csrfTokenParameter = parm(guard.getCSRFTokenTagName(), guard.getCurrentCSRFToken());
		parameters.put(csrfTokenParameter.getName(), csrfTokenParameter);

		return urlParser.getUrl();
	}

	/**
	 * Sets the url.
	 *
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the screenData
	 */
	public String getScreenData() {
		return this.screenData;
	}

	/**
	 * Sets the screen data.
	 *
	 * @param screenData
	 *            the screenData to set
	 */
	public void setScreenData(String screenData) {
		this.screenData = screenData;
	}

	/**
	 * Sets the last update.
	 *
	 * @param apLastUpdated
	 *            the new last update
	 */
	public void setLastUpdate(APDate apLastUpdated) {
		this.apLastUpdated = apLastUpdated;
	}

	/**
	 * @return the lastUpdate
	 */
	public APDate getLastUpdate() {
		return this.apLastUpdated;
	}

	/**
	 * Sets the last update by.
	 *
	 * @param lastUpdateBy
	 *            the new last update by
	 */
	public void setLastUpdateBy(String lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	/**
	 * @return the lastUpdateBy
	 */
	public String getLastUpdateBy() {
		return this.lastUpdateBy;
	}

	/**
	 * Gets the auto saved.
	 *
	 * @return the autoSaved
	 */
	public int getAutoSaved() {
		return this.autoSaved;
	}

	/**
	 * Sets the auto saved.
	 *
	 * @param autoSaved
	 *            the autoSaved to set
	 */
	public void setAutoSaved(int autoSaved) {
		this.autoSaved = autoSaved;
	}

	/**
	 * Returns true if the auto save feature is enabled.
	 * 
	 * @return true if the feature is enabled
	 */
	public static boolean autoSaveFeatureIsEnabled() {
		// if auto_save_supported is true (default is true)
		// enable transactions to be auto-saved and restored.
		return AppProperties.getAppProperties()
				.getTrueFalseBooleanProperty("auto_save_supported", true);
	}
}
