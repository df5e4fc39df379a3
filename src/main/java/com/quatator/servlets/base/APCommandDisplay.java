package com.quatator.servlets.base;

import com.quatator.autosave.AutoSave;
import com.quatator.autosave.AutoSaveDBManager;
import com.quatator.connector.MessageMap;
import com.quatator.connector.Result;
import com.quatator.connector.ResultPreValidationDisplayPriority;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.ExceptionLogger;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.widgets.SpecialFieldHelper;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemOpenMode;
import com.quatator.workitem.model.IWorkItemActionResolver;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * APCommandDisplay is the base class for command servlets that prepare and
 * display a page. It initializes the control data, page and menu, supports
 * redisplaying a page with errors and redirects to an autosaved page when one
 * is available.
 */
public abstract class APCommandDisplay extends APCommand {

    /**
     * Base class method overriding for display command pages.
     *
     * 1. Verify a session is available 2. initialize the ControlData based on
     * specific overrides 3. Initialize the page display structure 4. Initialize
     * the menu structure
     *
     * @return false if processing should stop
     * @throws ServletException
     * @throws IOException
     */
    protected final boolean runInitialization()
            throws ServletException, IOException {

        /*
         * Trace message in log.
         */
        logDoPostEntry(requestHelper.getTraceString());

        // Processing stops when there is no usable session.
        if (!verifyExistingSession()) {
            return false;
        }
        // Check flag to see if we are displaying the page after errors have occurred ..
        if (!redisplayPageWithErrors()) {
            MessageMap messageMap = (MessageMap) request.getAttribute("MESSAGES");
            if (messageMap != null) {
                // then messages already exist, change the priority to high
                List<Result> messages = messageMap.getMessages();
                for (Result result : messages) {
                    result.setDisplayPriority(ResultPreValidationDisplayPriority.HIGH);
                }
            }
        }

        // The order is control data, then work item, then redisplay prefills, then page, then
        // menu. Prefills are set up before initPage builds the page.
        initControlData();
        setControlDataInHTTPRequest();

        setWorkItem();

        setTransactionValidationTrackingRecord(null);

        // Reload the submitted values when redisplaying a non roster page with errors
        Boolean rosterDisplay = controlData.getFlag("IN_ROSTER_DISPLAY_MODE", false);
        // Roster pages never reload the submitted values on redisplay.
        if (redisplayPageWithErrors() && !rosterDisplay) {
            setupRedisplayPageWithErrors();
        }

        initPage();
        setPageInHTTPRequest();

        initMenu();
        setMenuInHTTPRequest();

        // summaryOnly returns before the autosave check, so that mode never redirects to an
        // autosaved page.
        WorkItemOpenMode openMode = getWorkItemOpenMode();
        if (openMode.getOpenMode().equalsIgnoreCase("summaryOnly")) {
            return true;
        }

        // Autosave is considered only when the feature is on and the work item is not read-only.
        if (AutoSave.autoSaveFeatureIsEnabled() && !isReadOnly()) {
            boolean hasFirstTimeFlag = controlData.getFlag("FIRST_TIME_EXPLICITY_SET_FROM_REQUEST", false);
            boolean isFirstTime = controlData.getFlag("FIRST_TIME", false);
            String autoSaveParameter = requestHelper.getParameterValueFromRequest("AutoSave");

            // This triggers when FIRST_TIME was explicitly sent as false, or when any AutoSave
            // parameter is present.
            if ((hasFirstTimeFlag && !isFirstTime)
                    || (autoSaveParameter != null)) {

                setAutoSaveToControlData();

                // The redirect happens only when an autosave was found and the request carries no
                // AutoSave parameter. With the parameter present, the record is stored and the
                // page is shown normally.
                if (controlData.isKeyPresent("AutoSave") && autoSaveParameter == null) {
                    AutoSave autoSave = (AutoSave) controlData.get("AutoSave");

                    // Redirect relative URL uses container path context
                    StringBuilder relativePath = new StringBuilder();
                    // The context path is prefixed so the redirect stays within this web
                    // application.
                    relativePath.append(request.getContextPath());
                    relativePath.append(autoSave.getNormalizedUrl(getSession()));

                    LOGGER.fine("Redirect Relative URL : " + relativePath.toString());
                    response.sendRedirect(relativePath.toString());
                    // Return false since the redirect is managing the
                    // interaction to the client browser.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Method to setup prefills for redisplay with errors
     */
    protected void setupRedisplayPageWithErrors() {
        // The value returned here is discarded; the preconditions are read back from
        // PreConditionsStore on the next line.
        getPreConditions();
        PreConditions preConditions = PreConditionsStore.getPreConditions();
        if (null != preConditions) {
            // Set the field values that were passed on the request so they are
            // used in preference to the pre-condition values
            Map<String, String[]> fieldMap = requestHelper.getRequestParameters();
            String tranName = controlData.getStringValue("TRANSACTION_NAME");
            Transaction transaction = TransactionDefinitionManager.getTransaction(tranName);
            for (Map.Entry<String, String[]> entry : fieldMap.entrySet()) {
                String fieldName = entry.getKey();
                // The lookup is first by field id, then by the other field lookup.
                Transaction.FieldElement field = transaction.getFieldElementById(fieldName);
                if (field == null) {
                    field = transaction.getFieldElement(fieldName);
                }
                // Some fields we don't care about
                try {
                    if (field != null && !SpecialFieldHelper.isSpecialField(
                            field.getFieldId(), getDataManager().getAPDataCollection()
                            .getName())) {
                        // The raw field values take precedence
                        // If the raw field values are not present then use the formatted value
                        String[] rawValue = fieldMap.get("_CONTROL_.RV." + fieldName);
                        String[] fieldValue;
                        if (rawValue != null && rawValue.length > 0) {
                            fieldValue = rawValue;
                        } else {
                            fieldValue = entry.getValue();
                        }
                        // Only the first value of a multi-valued parameter is used, and empty
                        // arrays are skipped.
                        if (fieldValue != null && fieldValue.length > 0) {
                            preConditions.setFieldValue(fieldName, fieldValue[0], 2);
                        }
                    }
                } catch (APException e) {
                    // A failure on one field is logged and the loop goes on with the remaining
                    // fields.
                    ExceptionLogger.log(e, this.getClass(), "setupRedisplayPageWithErrors");
                }
            }
        }
    }
    /**
     * This method should be overridden in child classes when the continue button is present.
     */
    protected void setContinueButtonMetaData() {
    }

    /**
     * Determine if the APCommandDisplay class instance is being used to redisplay a page that has errors on it. In this
     * case, redisplay the page using the current view data and the existing input errors on the XML page data.
     *
     * @return - TRUE if the page was redisplayed or an error page was shown.
     * @throws ServletException
     * @throws IOException
     */
    protected boolean runRedisplayWithErrors() throws ServletException, IOException {
        if (redisplayPageWithErrors()) {
            try {
                setContinueButtonMetaData();

                // Run prefilling for the page
                executePrefilling();
                loadPageDataForRedisplay();
                forwardNextPage();
                return true;
            } catch (APException apex) {
                LOGGER.severe("runRedisplayWithErrors call caused exception ==> " + apex.getMessage());
                // This returns true here as well, because the response has already been used for
                // the error page.
                displayApplicationErrorPage(apex, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Determine if the session needs to be cleaned.
     *
     * @return TRUE if the session needs to be cleaned.
     */
    @Override
    protected boolean needToCleanSession() {
        // The parameter only has to be present, so even FIRST_TIME=false triggers cleaning.
        String firstTime = requestHelper.getParameterValueFromRequest("FIRST_TIME");
        return (firstTime != null);
    }

    /**
     * Override the default behavior and suppress the menu under given circumstances.
     *
     * @return Whether to suppress the menu
     */
    @Override
    protected boolean suppressMenu() {
        WorkItemOpenMode openMode = getWorkItemOpenMode();
        // For "no" the superclass decides; otherwise the menu is suppressed only in summaryOnly
        // mode.
        if (openMode.getOpenMode().equalsIgnoreCase("no")) {
            return super.suppressMenu();
        }
        return openMode.getOpenMode().equalsIgnoreCase("summaryOnly");
    }

    /**
     * Get the work item open mode from controlData, or calculate it using the work item open mode resolver.
     *
     * @return WorkItemOpenMode
     */
    protected WorkItemOpenMode getWorkItemOpenMode() {
        WorkItemOpenMode openMode;
        // The mode is resolved once per control data: from the request attribute, else from the
        // resolver, and then cached under OPEN_MODE.
        if (controlData.isKeyPresent("OPEN_MODE")) {
            openMode = (WorkItemOpenMode) controlData.get("OPEN_MODE");
        } else {
            openMode = (WorkItemOpenMode) request.getAttribute("OPEN_MODE");
            if (openMode == null) {
                IWorkItemActionResolver actionResolver = WorkItemFactory.getWorkItemActionResolver();
                openMode = actionResolver.getWorkItemOpenMode(getSecurityProfile(), controlData.getWorkItem());
            }
            controlData.put("OPEN_MODE", openMode);
        }
        return openMode;
    }

    /**
     * Looks up the autosave record of the work item for the current transaction and stores it in the control data
     * when the saved page is of interest.
     */
    protected void setAutoSaveToControlData() {
        // The connection is always released in finally. Any exception is logged and swallowed,
        // which leaves AutoSave unset and so causes no redirect.
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            AutoSaveDBManager autoSaveDBManager = new AutoSaveDBManager(dra.getConnection(true), controlData);
            Transaction transaction = page.getOwningTransaction();
            AutoSave autoSave = autoSaveDBManager.getAutoSaveRecord(controlData.getWorkItemId(), transaction.getId());

            if (autoSave != null) {
                TransactionDefinitionProvider tdp = transaction.getTransactionDefinitionProvider();
                CompoundKey pageKey = new CompoundKey(false, transaction.getKey(), autoSave.getPageId());
                int interestLevelInPage = tdp.interestLevelInPage(pageKey, getPreConditions());

                // The record is kept for every interest level except 1.
                if(interestLevelInPage != 1) {
                    controlData.put("AutoSave", autoSave);
                }
            }

        } catch (Exception e) {
            ExceptionLogger.log(e, this.getClass(), "setAutoSaveToControlData()");
        } finally {
            dra.closeDatabaseResources(this);
        }
    }

    /**
     * Initialize the standard APControlData structure with display specific values.
     */
    @Override
    public void initControlData() {
        super.initControlData();
        controlData.setFlag("IN_DISPLAY_MODE", IWebsharedConstants.TRUE);
    }
}
