package com.quatator.servlets.base;

import com.quatator.domXML.APDataCollection;
import com.quatator.preconditions.PreConditions;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * This is the command handler for a page which displays in edit (update) mode
 *
 */
public class CMDBaseDisplayRosterEdit extends APCommandDisplay {

    private static final Map<String, Object> EXTRA_REQUEST_ATTRIBUTES = getExtraRequestAttributes();

    /**
     * Gets the extra request attributes.
     *
     * @return the extra request attributes
     */
    private static Map<String, Object> getExtraRequestAttributes() {
        Map<String, Object> extraRequestAttributes = 
             new HashMap<String, Object>();
        extraRequestAttributes.put("METHOD", "ProcessEdit");
        return extraRequestAttributes;
    }

    /**
     * (non-Javadoc)
     *
     * @see com.quatator.servlets.base.ISPCommand#process()
     */
    @Override
    public void process() throws ServletException, IOException {
        if (!runInitialization()) {
            return;
        }

        initHTMLDataContainerWithRequestParameters();

        if (runRedisplayWithErrors()) {
            return;
        }

        try {
            executeReadDataAccess();
        } catch (APException apEx) {
            LOGGER.log(
                    Level.SEVERE,
                    "executeReadDataAccess call caused exception ==> "
                    + apEx.getMessage(), apEx);
            displayApplicationErrorPage(apEx, null);
            return;
        }

        // Run validation after initializing data container with
        // request parameters
        initHTMLDataCheckerForDisplay();

        loadHashValueOntoRequest();

        forwardNextPage();
    }

    /**
     * (non-Javadoc)
     *
     * @see com.quatator.servlets.base.APCommandDisplay#initPage()
     */
    @Override
    public void initPage() {
        String tranName = controlData.getStringValue("TRANSACTION_NAME");
        String pageName = controlData.getStringValue("PAGE_NAME");
        getPreConditions();
        page = TransactionDefinitionManager.getPageForEditDisplay(tranName, pageName);
        page.setControlData(controlData);
        
    }

    /**
     * This is the function that actually invokes the calls into the JSP or
     * other servlet.
     */
    @Override
    public void forwardNextPage() throws ServletException, IOException {
        forwardNextPage(null, false, EXTRA_REQUEST_ATTRIBUTES );
    }

    /**
     * (non-Javadoc)
     *
     * @see com.quatator.servlets.base.APCommandDisplay#initControlData()
     */
    @Override
    public void initControlData() {
        super.initControlData();
        controlData.put("PAGE_ACTION", "EDIT");
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.quatator.servlets.base.APCommandDisplay#qualifiesForPreValidationOnDisplay()
     */
    @Override
    protected boolean qualifiesForPreValidationOnDisplay() {
        return true;
    }
    
    @Override
    protected PreConditions getPreConditions(Connection connection) {
        PreConditions preConditions = super.getPreConditions(connection);
        if( redisplayPageWithErrors() ) {
            establishPreCondition( preConditions );
        }
        return preConditions;
    }

    /**
     * Instructs the transaction to establish hot fields on the page from the request parameters]
     * 
     * @param preConditions the pre condition data  {@link PreConditions}
     */
    protected void establishPreCondition(PreConditions preConditions) {
        APDataCollection preConditionData = preConditions.getDataCollection();
        // Clone the data container before putting in hot field values because we want to only
        // confirm those hot fields.
        preConditions.setDataCollection( (APDataCollection)preConditionData.clone() );
        RequestHelper requestHelper = (RequestHelper)controlData.get( "requestHelper" );
        if( requestHelper != null ) {
            String transactionName = controlData.getStringValue("TRANSACTION_NAME");
            String pageName = controlData.getStringValue("PAGE_NAME");
            Transaction transaction = TransactionDefinitionManager.getTransaction( transactionName );
            Map<String, String[]> fieldMap = requestHelper.getRequestParameters();
            Set<String> hotFieldsForPage = transaction.getTransactionDefinitionProvider().getHotFields(pageName);
            // Put the index information onto the pre condition data....
            for( Map.Entry<String, String[]> entry : fieldMap.entrySet() ) {
                String[] fieldValue = entry.getValue();
                if( entry.getKey().startsWith("INDEX.") && preConditions.getIndexManager() != null ) {
                    preConditions.getIndexManager().setCurrentIdArray(fieldValue[0]);
                    break;
                }
            }
            // Put the hot field values onto the pre condition data....
            for( Map.Entry<String, String[]> entry : fieldMap.entrySet() ) {
                String[] fieldValue = entry.getValue();
                if( fieldValue != null && fieldValue.length > 0 ) {
                    if( hotFieldsForPage.contains( entry.getKey() ) ) {
                        preConditions.setFieldValue( entry.getKey(), fieldValue[0], 2);
                    }
                }
            }
        }
    }
}
