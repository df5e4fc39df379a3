package com.quatator.servlets.base;

import com.quatator.constants.PageConstantsProvider;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.logging.ExceptionLogger;
import com.quatator.menu.IMenuConstants;
import com.quatator.menu.MenuController;
import com.quatator.menu.MenuEntry;
import com.quatator.policyadmin.PolicyImageRetriever;
import com.quatator.policyadmin.PolicyImageRetrieverException;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.APDate;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The base command which handles a launch request from an external policy admin server. This
 * class requires the appropriate "hooks" into an implementation of PolicyImageRetriever. The
 * request calling this command should include the following parameters on the request:
 * "LOB": The ACORD LOB code.
 * "POLICY_NUMBER": The policy number. For a reload this carries the existing work item id.
 * "NEW_PAS_REQUEST": A boolean flag string. If true then we are in a new endorsement work item.
 * Otherwise we are reloading an existing work item.
 */
public class CMDBaseLaunchPASRequest extends APCommand {

    /**
     * The new pas request.
     */
    public static final String NEW_PAS_REQUEST = "NEW_PAS_REQUEST";

    /**
     * The policy image error url.
     */
    protected String policyImageErrorURL;
    /**
     * The policy.
     */
    protected APDataCollection policy;
    /**
     * The pi retriever.
     */
    protected final PolicyImageRetriever piRetriever = PolicyImageRetriever.createInstance(this);
    /**
     * The name of the transaction name.
     */
    protected String realizedTransactionName;
    /**
     * Flag indicating whether this represents a new work item.
     */
    protected boolean isNewRequest;

    /*
     * (non-Javadoc)
     * @see com.quatator.servlets.base.APCommand#initCustomControlData()
     */
    @Override
    protected void initCustomControlData() {
        loadLogonProfileInfoToControlData();
    }

    /*
     * (non-Javadoc)
     * @see com.quatator.servlets.base.ISPCommand#process()
     */
    @Override
    public void process() throws ServletException, IOException {
        logDoPostEntry(requestHelper.getTraceString());
        printRequestParameters();
        /*
         * Step 1: Verify the session andclean it up.
         */
        if (!verifyExistingSession()) {
            return;
        }            
        apSession.cleanupSessionValues();        
        apSession.printSessionAttributes();

        /*
         * Step 2: Set possible valid local values (such as:trn) on the
         * controlData object if given.
         */
        initControlData();
        setControlDataInHTTPRequest();
        /*
         * Step 3: Clear any stale html data that may have been found in
         * the apSession object or elsewhere.
         */

        initHTMLDataContainer();
        isNewRequest = determineBooleanValue(request.getParameter(NEW_PAS_REQUEST));
        try {
            executeReadDataAccess();
            setRealizedTransactionName();
            if (isNewRequest) {
                LOGGER.fine("Loading policy image for new policy admin based work item.");
                request.setAttribute("MENU", menu);
            } else {
                LOGGER.fine("Reloading existing policy admin based work item.");
            }
        } catch (APException apEx) {
            ExceptionLogger.log(apEx, getClass(), "process");
            LOGGER.severe("executeReadDataAccess call caused exception ==> " + apEx.getMessage());
            if (apEx instanceof PolicyImageRetrieverException) {
                policyImageErrorURL = ((PolicyImageRetrieverException) apEx).getRedirectUrl();
            }
            if (policyImageErrorURL == null) {
                displayApplicationErrorPage(apEx, PageConstantsProvider.getLoginPage());
                return;
            }
        }
        // The work item's page is shown by a redirect (as a first-time display does): forwarded,
        // the request's FIRST_TIME would start yet another work item. The error page is forwarded
        // to, with the request attribute EXCEPTION.
        displayNextPage(policyImageErrorURL == null);
    }

    /**
     * Execute custom read data access.
     *
     * @param conn the conn
     * @throws APException the AP exception
     */
    @Override
    protected void executeCustomReadDataAccess(Connection conn) throws APException {
        policy = fetchPolicy(conn, request);
        if (isNewRequest) {
            initializeNewWorkItem(conn, policy);
        } else {
            initializeExistingWorkItem(conn, policy);
        }
    }

    /**
     * Determine next page.
     *
     * @return the string
     */
    @Override
    protected String determineNextPage() {
        String nextPage;
        if (policyImageErrorURL != null) {
            nextPage = policyImageErrorURL;
        } else {
            Transaction transaction = TransactionDefinitionManager.getTransaction(realizedTransactionName);
            String firstPageName = transaction.getFirstPageName();
            nextPage = buildNextPageURL(firstPageName, realizedTransactionName);
        }
        LOGGER.finer("Finished with endorsement, moving to url '" + nextPage + "'");
        return nextPage;
    }

    /**
     * Gets the policy image from the policy image retriever.
     *
     * @param conn the database connection.
     * @param request the request
     * @return APDataCollection apData
     * @throws APException APException
     */
    protected APDataCollection fetchPolicy(Connection conn, HttpServletRequest request) throws APException {
        String acordLOBCd = request.getParameter("LOB");
        String policyNumber = request.getParameter("POLICY_NUMBER");
        String transactionName = request.getParameter("TRANSACTION_NAME");
        APDate tranasctionEffectiveDate = null;
        ISecurityProfile securityProfile = getSecurityProfile();
        String strTranEffectiveDate = request.getParameter("TRANSACTION_EFFECTIVE_DATE");
        if (strTranEffectiveDate != null && strTranEffectiveDate.length() > 0) {
            try {
                tranasctionEffectiveDate = new APDate(strTranEffectiveDate, 0);
                LOGGER.finer("EffectiveDate = " + request.getParameter("TRANSACTION_EFFECTIVE_DATE"));
            } catch (ParseException e) {
                // An unrecognizable date format is ignored; the effective date stays unset.
            }
        }
        APDataCollection apData = piRetriever.acquirePolicyModRequest(conn, acordLOBCd, policyNumber, transactionName, tranasctionEffectiveDate, securityProfile, request);
        LOGGER.finer("Successfully retrieved a policy!");
        return apData;
    }

    /**
     * Establishes a new work item and initializes the work item control data.
     *
     * @param conn the conn
     * @param policy the policy
     * @throws APException the AP exception
     */
    protected void initializeNewWorkItem(Connection conn, APDataCollection policy) throws APException {
        String transactionName = piRetriever.getRealizedTransactionName(request.getParameter("TRANSACTION_NAME"), policy);
        Transaction tran = TransactionDefinitionManager.getTransaction(transactionName);
        if (tran.getTransactionDefinitionProvider() != null) {
            controlData.put("TRANSACTION_NAME", tran.getId());
        }
        createNewWorkItem(conn, policy, tran, true);
        // The pages hold the policy's data, as those of a copied work item do: they count as
        // visited, so that they show it.
        MenuController menuController = MenuController.getMenuController(controlData);
        for (MenuEntry entry : menuController.getMenu(controlData).getMenuEntries()) {
            menuController.setVisited(entry.getName(), IMenuConstants.PAGE_VISISTED);
        }
        menuController.store();
        PolicyType policyType = new PolicyType(policy);
        String policyNumber = "";
        if (policyType.getPolicyType() != PolicyType.UNKNOWN) {
            String policyElementPath = policyType.getPolicyAggregateElementPath();
            try {
                String policyNumberElementPath = policyElementPath + ".PolicyNumber";
                policyNumber = policy.getFieldValue(policyNumberElementPath, "");
                LOGGER.finer("Policy number is " + policyNumber);
            } catch (IllegalArgumentException mostProbablyTheWrongPolicyTypeDerived) {
                LOGGER.severe("Mismatch between policy data and LOB/Transaction derived");
                LOGGER.severe("Policy type: " + policyType.toString() + ", transaction id: " + tran.getId());
                LOGGER.severe( policy.toString());
                throw APException.create(mostProbablyTheWrongPolicyTypeDerived);
            }
        } else {
            LOGGER.warning("The policy type or number could not be resolved by the system");
        }
    }

    private void setRealizedTransactionName() {
        realizedTransactionName = piRetriever.getRealizedTransactionName(request.getParameter("TRANSACTION_NAME"), policy);
        controlData.put("TRANSACTION_NAME", realizedTransactionName);
    }

    /**
     * Initializes an existing work item during a reload request. The
     * "POLICY_NUMBER" request parameter carries the work item id.
     * 
     * @param conn the database connection
     * @param policy the policy data container
     * @throws APException apex on access or construction errors
     */
    protected void initializeExistingWorkItem(Connection conn, APDataCollection policy) throws APException {
        String policyNumber = request.getParameter("POLICY_NUMBER");
        Integer workItemInteger = Integer.valueOf(policyNumber);
        controlData.put("WORKITEMID", workItemInteger);
    }
}
