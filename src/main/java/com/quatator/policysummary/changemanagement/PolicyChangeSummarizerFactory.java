package com.quatator.policysummary.changemanagement;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.changemanagement.MergeManager;
import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.webshared.ControlData;

/**
 * Creates Policy Change Summarizer objects.
 * @see PolicyChangeSummarizer
 */
public class PolicyChangeSummarizerFactory
{
    /**
     * Built during class initialization. Because create() falls back on APException, get() always
     * returns a factory. The factory property is read only once.
     */
    private static final PolicyChangeSummarizerFactory SINGLETON = create();
    
    /**
     * Construct a new instance of a PolicyChangeSummarizerFactory or any subclass via
     * {@link GenericFactory#create(String,String)}.  Falls back to a plain
     * PolicyChangeSummarizerFactory if the factory fails.
     * @return never null
     */
    private static PolicyChangeSummarizerFactory create()
    {
        try
        {
            // The configured class must be this factory or a subclass. Only APException is caught,
            // so a cast or other runtime failure escapes class initialization.
            return (PolicyChangeSummarizerFactory) GenericFactory.create("pcs_factory_class_name", PolicyChangeSummarizerFactory.class.getName());
        } catch (APException exception)
        {
            ExceptionLogger.log(exception, PolicyChangeSummarizerFactory.class, "get");
            return new PolicyChangeSummarizerFactory();
        } 
    }
    /**
     * Get the singleton PolicyChangeSummarizerFactory
     * @return never null
     */
    public static PolicyChangeSummarizerFactory get()
    {
        return SINGLETON;
    }
    
    /**
     * @param dataManager non-null
     * @param transaction optional
     * @param dataCollection non-null
     * @param mergeManager non-null
     * @return never null
     * @throws APException on factory error
     */
    public static PolicyChangeSummarizer createPCS(DataManager dataManager, Transaction transaction, APDataCollection dataCollection, MergeManager mergeManager) throws APException
    {
        // The static helpers go through the singleton, so a configured subclass's overrides apply.
        return get().create(dataManager, transaction, dataCollection, mergeManager);
    }

    /**
     * @param initData non-null
     * @return never null
     * @throws APException on factory error
     */
    public static PolicyChangeSummarizer createPCS(PolicyChangeSummarizerInitData initData) throws APException
    {
        return get().create(initData);
    }
    /**
     * Create an instance of a PolicyChangeSummarizer.  The specific class instance will be obtained
     * via a GenericFactory and a LOB-specific property name.
     * @param initData non-null
     * @return never null
     * @throws APException on factory error
     */
    public PolicyChangeSummarizer create(PolicyChangeSummarizerInitData initData) throws APException
    {
        APDataCollection dataCollection = initData.getDataCollection();
        DataManager dataManager = initData.getDataManager();
        Transaction transaction = initData.getTransaction();
        // The collection is installed into the data manager's processor only when non-null.
        // Otherwise the processor keeps whatever it already holds.
        if (dataCollection != null) {
            dataManager.getDataCollectionProcessor().setAPDataCollection(dataCollection);
        }
        // determine transaction if not provided
        if (transaction == null) {
            ControlData controlData = dataManager.getControlData();
            String tranName = controlData.getStringValue("TRANSACTION_NAME");
            transaction = TransactionDefinitionManager.getTransaction(tranName);
            initData.setTransaction(transaction); 
        }
        // These three defaults are always overwritten from the hooks, which return null unless
        // overridden. Values set on initData beforehand are therefore replaced.
        initData.setDefaultReturnValueWhenNotPresent(getDefaultReturnValueWhenNotPresent(transaction));
        initData.setDefaultDisplayDateFormat(getDefaultDisplayDateFormat(transaction));
        initData.setDefaultXMLStorageDateFormat(getDefaultXMLStorageDateFormat(transaction));
       
        // The class is chosen per LOB. For LOB "ABC" the property is "ABC.pcs_class_name", falling
        // back to PolicyChangeSummarizer.
        PolicyChangeSummarizer pcs = GenericFactory.create(getPolicyChangeSummarizerClassNamePropertyName(transaction),
            PolicyChangeSummarizer.class.getName());
        // Called last, after every initData field this factory fills is in place.
        pcs.initialize(initData);
        return pcs;
    }
    
    /**
     * Convenience method for building a {@link PolicyChangeSummarizerInitData} and then calling {@link #create(PolicyChangeSummarizerInitData)}
     * @param dataManager non-null
     * @param transaction optional
     * @param dataCollection non-null
     * @param mergeManager non-null
     * @return never null
     * @throws APException on factory error
     */
    public PolicyChangeSummarizer create(DataManager dataManager, Transaction transaction,
            APDataCollection dataCollection, MergeManager mergeManager) throws APException 
    {
        PolicyChangeSummarizerInitData initData = new PolicyChangeSummarizerInitData(dataManager, transaction, dataCollection, mergeManager);
        return create(initData);
    }
    
    /**
     * This form returns a property string composed from the given Lob followed
     * by ".pcs_class_name" Thus if Lob was ABC then this method will return
     * "ABC.pcs_class_name"
     * 
     * @param transaction
     *            non-null
     * @return String containing the PolicyChangeSummarizer class name of the
     *         LOB equal to the transaction Lob.
     */
    protected String getPolicyChangeSummarizerClassNamePropertyName(Transaction transaction) {
        String pcsClassNamePropertyName = transaction.getLob() + ".pcs_class_name"; //$NON-NLS-1$
        return pcsClassNamePropertyName;
    }
    
    /**
     * Gets the default returnValueWhenNotPresent parameter.  Subclasses can override this if they want
     * to provide their own default.
     * @param transaction
     * @return null
     */
    protected String getDefaultReturnValueWhenNotPresent(Transaction transaction) {
        // Hook for subclasses. Its result replaces any value already on initData.
        return null;
    }

    /**
     * Gets the default display date format.  Subclasses can override this if they want
     * to provide their own default.
     * @param transaction
     * @return null
     */
    protected String getDefaultDisplayDateFormat(Transaction transaction) {
        return null;
    }

    /**
     * Gets the default XML storage date format.  Subclasses can override this if they want
     * to provide their own default.
     * @param transaction
     * @return null
     */
    protected String getDefaultXMLStorageDateFormat(Transaction transaction) {
        return null;
    }
}
