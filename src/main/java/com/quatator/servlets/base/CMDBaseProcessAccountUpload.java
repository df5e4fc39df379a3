/*
 * Attaches an uploaded account to an existing work item and refreshes the account's lookup index.
 * process records the account–work item relationship, reads the account back as an account-type
 * work item, swaps in its stored data collection and indexes it. All of this goes through one
 * DatabaseResourceAgent, which is closed in finally. SQL and AP failures are logged and shown on
 * the application error page. determineNextPage then builds the front servlet URL of the control
 * data's transaction first page, flagged as a transaction start and first-time display.
 */
package com.quatator.servlets.base;

import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.webshared.URLBuilder;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * A base implementation for connection uploaded account to an existing work item
 */
public class CMDBaseProcessAccountUpload extends APCommandProcess {
    
    /**
     * A package logger
     */
    private static final Logger LOGGER = LoggingManager.getLogger(CMDBaseProcessAccountUpload.class.getPackage().getName());

    /*
     * (non-Javadoc)
     * @see com.quatator.servlets.base.APCommandProcess#process()
     */
    @Override
    public void process() throws ServletException, IOException {
        // A false result ends the command before any parameter is read or connection opened.
        if( !runInitialization() ) {
            return;
        }        
        initPage();
        // Both ids arrive as strings; the account id is also parsed with Integer.parseInt below,
        // which throws an unchecked NumberFormatException, not one of the caught types, on
        // non-numeric text.
        String workItemId = requestHelper.getParameterValueFromRequest("WORKITEMID");
        String accountId = requestHelper.getParameterValueFromRequest("ACCOUNTID");
        DatabaseResourceAgent dra = null;
        try {
            dra = new DatabaseResourceAgent(this);
            final AccountRelationshipManager relationshipManager = new AccountRelationshipManager(dra);
            // The relationship goes through the same agent as the later reads, and dra.commit is
            // reached only when every step up to indexing succeeded.
            relationshipManager.addWorkItemRelationshipToAccount(new Id(accountId), new Id(workItemId));
            // Ok get the account, look at it as a work item and then put it 
            // in the lookup table 
            final ISecurityProfile securityProfile = SecurityProfileManager.get().acquire(request.getSession());
            final Connection connection = dra.getConnection(false);
            final IWorkItemManager workItemmanager = 
                WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
            final IWorkItem accountItem = workItemmanager.read(connection, new Id(accountId), securityProfile);
            final APDOMDBManager domManager = new APDOMDBManager(connection);
            // The stored document is looked up by the numeric account id, e.g. "1234" becomes
            // 1234.
            APDataCollection apData = domManager.get(Integer.parseInt(accountId));
            accountItem.setDataCollection(apData);
            final IAccountLookupProvider provider = AccountRelationshipManager.getAccountLookupProvider();
            // The cast needs the account-type work item manager to return an IAccount.
            provider.indexAccount(connection, (IAccount)accountItem);
            dra.commit(this);
            
        } 
        catch(SQLException | APException e ) {                
            LOGGER.logp(Level.SEVERE, "CMDBaseProcessAccountUpload", "process", 
                    "Account-workitem relationship call caused exception", e);
            displayApplicationErrorPage(e, null);
        }
        finally {
            // dra stays null when the agent's constructor threw, so there is nothing to close.
            if( dra != null ) {
                dra.closeDatabaseResources(this);
            }
        }
        // These run whether or not an exception was caught above.
        APBaseServlet.setHTTPResponseFields(response);
        displayNextPage();
    }

    /*
     * (non-Javadoc)
     * @see com.quatator.servlets.base.APCommandProcess#determineNextPage()
     */
    @Override
    protected String determineNextPage() {
     
        String transactionName = controlData.getStringValue("TRANSACTION_NAME");
        Transaction transaction = TransactionDefinitionManager.getTransaction(transactionName);
        // Unboxing with intValue below throws NullPointerException when control data holds no work
        // item id.
        Integer workItemId = controlData.getWorkItemId();
        Map<String, Object> extraParameters = new HashMap<String, Object>();
        extraParameters.put("TRANSACTIONSTARTPOINT", Boolean.TRUE);
        extraParameters.put("FIRST_TIME", Boolean.TRUE);
        return URLBuilder.buildFrontServletURL( 
                workItemId.intValue(), transaction.getFirstPageName(), 
                null, transaction.getId(), "Display", true, extraParameters);
        

    }
}
