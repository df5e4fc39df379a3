package com.quatator.worklist.filter;

import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.NameValuePair;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class WorkItemFilteringManager assembles the data required to display the work list.
 */
public class WorkItemFilteringManager implements IWorkItemFilteringManager {

    /**
     * The Class ValueComparator.
     */
    private static final class ValueComparator implements Comparator<NameValuePair<String, String>> {

        /**
         * Compares two values by their string based values
         * 
         * @param o1
         *            the first value
         * @param o2
         *            the second value
         * @return -1,1 or 0
         */
        public int compare( NameValuePair<String, String> o1, NameValuePair<String, String> o2 ) {
            // Orders by display value using case-sensitive String order; a null value throws.
            return o1.getValue().compareTo( o2.getValue() );
        }
    }

    /** The logger. */
    private static final Logger LOGGER;
    static {
        LOGGER = LoggingManager.getLogger( WorkItemFilteringManager.class.getPackage().getName() );
    }

    /** The Constant WORKITEM_STATUS_FILTER. */
    private static final String WORKITEM_STATUS_FILTER = "application.workitem_status_filter";

    /** The Constant VALUE_COMPARATOR. */
    private static final ValueComparator VALUE_COMPARATOR = new ValueComparator();

    /**
     * Assembles the necessary worklist data are return it as a JSONObject
     * 
     * @throws APException
     *             the aP exception
     */
    @Override
    public JSONObject getData( Id worklistMetaId ) throws APException {
        JSONObject json = new JSONObject();
        try {
            // The active_filters entry always starts empty here.
            json.put( "active_filters", new JSONObject() );

            IResourceBundle accountRB = ResourceBundleManager.get().getHTMLEncodedResourceBundle( ILocaleConstants.ACCOUNT_MANAGEMENT_BUNDLE );
            // Account types map the fixed keys P and C to labels from the HTML-encoded account
            // bundle.
            json.put( WorkItemFilteringConstants.ACCOUNT_TYPE, new JSONObject().put( "P", accountRB.getString( "label.Account.Personal" ) ).put( "C", accountRB.getString( "label.Account.Commercial" ) ) );

            json.put( WorkItemFilteringConstants.LOB, getLOBs() );
            json.put( WorkItemFilteringConstants.WORK_ITEM_STATUS, getStatuses() );
            json.put( WorkItemFilteringConstants.TRANSACTION, getTransactions() );

            return json;
        } catch (JSONException e) {
            ExceptionLogger.log( e, this.getClass(), "getData" );
            // JSONException is logged, then wrapped so the interface only declares APException.
            throw new APException( e );
        }

    }

    /**
     * Gets the LOBs.
     * 
     * @return the JSON object that contain lines of business in use within the installation
     * @throws APException
     *             the aP exception
     * @throws JSONException
     *             the JSON exception
     */
    public JSONObject getLOBs( ) throws APException, JSONException {
        LOGGER.info( "Gathering LOB data for work lists." );
        JSONObject lobJSON = new JSONObject();
        // A set collects the pairs so a code/description pair shared by many transactions is kept
        // once, as far as NameValuePair equality allows.
        Set<NameValuePair<String, String>> lobCodes = new HashSet<NameValuePair<String, String>>();
        for (Transaction transaction : TransactionDefinitionManager.getTransactions( false )) {
            lobCodes.add( new NameValuePair<String, String>( transaction.getLobCode().getCode(), transaction.getLobCode().getDescription() ) );
        }
        List<NameValuePair<String, String>> lobCodeList = new ArrayList<NameValuePair<String, String>>( lobCodes );
        // HashSet iteration order is unspecified, so sorting by description gives a repeatable
        // order.
        Collections.sort( lobCodeList, VALUE_COMPARATOR );
        for (NameValuePair<String, String> pair : lobCodeList) {
            // append stores each key's values as a JSON array, so one description yields a
            // one-element array and a code with two descriptions keeps both.
            lobJSON.append( pair.getName(), pair.getValue() );
        }
        return lobJSON;
    }

    /**
     * Gets a listing of unique statuses as they existing within the system.
     * 
     * @return the JSON object that would contain the statuses defined in the system
     * @throws JSONException
     *             the JSON exception
     */
    public JSONObject getStatuses( ) throws JSONException {
        LOGGER.info( "Gathering status data for work lists." );
        JSONObject statusJSON = new JSONObject();
        IWorkItemStatusManager workItemStatusManager = WorkItemFactory.createWorkItemStatusManager();
        Collection<IWorkItemStatus> workItemStatuses = workItemStatusManager.get();

        List<NameValuePair<String, String>> statuses = filterStatuses( workItemStatuses );
        // Statuses are sorted by their after-change title.
        Collections.sort( statuses, VALUE_COMPARATOR );

        for (NameValuePair<String, String> pair : statuses) {
            statusJSON.append( pair.getName(), pair.getValue() );
        }

        return statusJSON;
    }

    /**
     * Removes status that do not appear in the filter list thus, default filering occurs if an application property is not supplied.
     * 
     * @param workItemStatuses
     *            a list of work item statuses
     * @return the List of filtered statuses
     */
    protected List<NameValuePair<String, String>> filterStatuses( Collection<IWorkItemStatus> workItemStatuses ) {
        // When the property is absent, the default mnemonic list is used. Only statuses whose
        // mnemonic exactly matches a token are kept.
        List<String> workitemStatus = AppProperties.getAppProperties().getPropertyAsTokens( WORKITEM_STATUS_FILTER, "INPROGRESS;REFER;APPROVE;BIND;REJECT;DECLINE;CLIENTDECLINED", true );

        List<NameValuePair<String, String>> statuses = new ArrayList<NameValuePair<String, String>>();
        for (IWorkItemStatus workItemStatus : workItemStatuses) {
            if (workitemStatus.contains( workItemStatus.getMnemomic() )) {
                // The key is the mnemonic and the value is the after-change status title.
                statuses.add( new NameValuePair<String, String>( workItemStatus.getMnemomic(), workItemStatus.getAfterChangeStatusTitle() ) );
            }
        }
        return statuses;
    }

    /**
     * Gets a listing of unique transactions as they exist within the system.
     * 
     * @return the JSON object of the fetched transaction data
     * @throws JSONException
     *             the JSON exception
     * @throws APException
     *             the aP exception
     */
    public JSONObject getTransactions( ) throws JSONException, APException {
        LOGGER.info( "Gathering transaction data for work lists." );
        JSONObject transactionJSON = new JSONObject();
        Set<NameValuePair<String, String>> transactionTypes = new HashSet<NameValuePair<String, String>>();
        for (Transaction transaction : TransactionDefinitionManager.getTransactions( false )) {
            // Pairs map the transaction type to its localized name and are deduplicated like the
            // LOB codes.
            transactionTypes.add( new NameValuePair<String, String>( transaction.getType(), transaction.getLocalizedType() ) );
        }
        List<NameValuePair<String, String>> transactionTypesList = new ArrayList<NameValuePair<String, String>>( transactionTypes );
        Collections.sort( transactionTypesList, VALUE_COMPARATOR );
        for (NameValuePair<String, String> type : transactionTypesList) {
            transactionJSON.append( type.getName(), type.getValue() );
        }
        return transactionJSON;
    }
}
