package com.quatator.policysummary.changemanagement;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.changemanagement.MergeManager;
import com.quatator.pagebuilder.Page;
import com.quatator.trandef.Transaction;

/**
 * Container of data to be passed to a {@link PolicyChangeSummarizer} when it is
 * initialized.
 * @see PolicyChangeSummarizer
 */
public class PolicyChangeSummarizerInitData {

    private final DataManager dataManager;
    /**
     * Not final because the factory fills it in when the caller passes null.
     */
    private Transaction transaction;
    private final APDataCollection dataCollection;
    private final MergeManager mergeManager;
    /**
     * Defaults are to resolve display list values and to show only changed fields.
     */
    private boolean resolveDisplayListValues = true;
    private boolean showAllFieldsRegardlessOfAction = false;
    /**
     * These three formats are overwritten by PolicyChangeSummarizerFactory.create on every call,
     * so setting them before that call has no lasting effect.
     */
    private String defaultReturnValueWhenNotPresent;
    private String defaultDisplayDateFormat;
    private String defaultXMLStorageDateFormat;
    /**
     * May be null or empty. Callers must handle both.
     */
    private String policyAggregateName;
    private boolean renderEyeCatcherFromRosterElement;
    /**
     * Used with lazyInitFlag. A null page means all pages are calculated.
     */
    private Page specificPage;
    private boolean lazyInitFlag;

    /**
     * Constructor
     * @param dataManager non-null
     * @param transaction optional
     * @param dataCollection non-null
     * @param mergeManager non-null
     */
    public PolicyChangeSummarizerInitData(DataManager dataManager,
            Transaction transaction, APDataCollection dataCollection,
            MergeManager mergeManager) {
        super();
        // The documented non-null rules are not checked here. A null passes through and fails only
        // where it is used.
        this.dataManager = dataManager;
        this.transaction = transaction;
        this.dataCollection = dataCollection;
        this.mergeManager = mergeManager;
    }
    
    /**
     * @return true if display list values should be resolved (e.g rendered).  
     */
    public boolean shouldResolveDisplayListValues() {
        return resolveDisplayListValues;
    }
    /**
     * Sets whether display list values should be resolved.
     * @param resolveDisplayListValues true to resolve list values, false to not.  Defaults to true.
     */
    public void setResolveDisplayListValues(boolean resolveDisplayListValues) {
        this.resolveDisplayListValues = resolveDisplayListValues;
    }
    
    /**
     * @return true if all fields are to be shown regardless of action
     */
    public boolean shouldShowAllFieldsRegardlessOfAction() 
    {
        return showAllFieldsRegardlessOfAction;
    }
    /**
     * Should all fields be shown, regardless of action (e.g UNCHANGED, CHANGED, or MODIFIED)?
     * @param showAllFieldsRegardlessOfAction true if all fields regardless of action are to be 
     * shown, false to show fields that have changed.  Defaults to false.
     */
    public void setShowAllFieldsRegardlessOfAction(boolean showAllFieldsRegardlessOfAction) 
    {
        this.showAllFieldsRegardlessOfAction = showAllFieldsRegardlessOfAction;
    }

    /**
     * @return the dataManager, never null
     */
    public DataManager getDataManager() {
        return dataManager;
    }
    /**
     * @return the transaction
     */
    public Transaction getTransaction() {
        return transaction;
    }
    
    /**
     * Set the transaction if not set during initialization
     * @param transaction the transaction to set
     */
    public void setTransaction(Transaction transaction) {
        // The factory calls this with the transaction it looked up from the control data's
        // TRANSACTION_NAME.
        this.transaction = transaction;
    }
    
    /**
     * @return the dataCollection, never null.
     */
    public APDataCollection getDataCollection() {
        return dataCollection;
    }
    /**
     * @return the mergeManager, never null.
     */
    public MergeManager getMergeManager() {
        return mergeManager;
    }
    
    /**
     * Gets a default return value when the api returns a field that is not present in the UI.
     * @return the defaultReturnValueWhenNotPresent or null if none has been set
     */
    public String getDefaultReturnValueWhenNotPresent() {
        return defaultReturnValueWhenNotPresent;
    }
    /**
     * Sets a default return value when the api returns a field that is not present in the UI.
     * @param defaultReturnValueWhenNotPresent the defaultReturnValueWhenNotPresent to set
     */
    public void setDefaultReturnValueWhenNotPresent(String defaultReturnValueWhenNotPresent) {
        // The factory replaces this value with its own hook result during create.
        this.defaultReturnValueWhenNotPresent = defaultReturnValueWhenNotPresent;
    }
    /**
     * @return the defaultDisplayDateFormat or null if it has not been set.
     */
    public String getDefaultDisplayDateFormat() {
        return defaultDisplayDateFormat;
    }
    /**
     * @param defaultDisplayDateFormat the defaultDisplayDateFormat to set
     */
    public void setDefaultDisplayDateFormat(String defaultDisplayDateFormat) {
        this.defaultDisplayDateFormat = defaultDisplayDateFormat;
    }
    /**
     * @return the defaultXMLStorageDateFormat or null if it has not been set.
     */
    public String getDefaultXMLStorageDateFormat() {
        return defaultXMLStorageDateFormat;
    }
    /**
     * @param defaultXMLStorageDateFormat the defaultXMLStorageDateFormat to set
     */
    public void setDefaultXMLStorageDateFormat(String defaultXMLStorageDateFormat) {
        this.defaultXMLStorageDateFormat = defaultXMLStorageDateFormat;
    }
    /**
     * Get the Aggregate name representing the "Policy Change" aggregate.
     * @return null or empty if not set
     */
    public String getPolicyAggregateName() {
        return policyAggregateName;
    }
    /**
     * Set the Policy aggregate name.
     * @param policyAggregateName the policy aggregate name, may be null
     */
    public void setPolicyAggregateName(String policyAggregateName) {
        this.policyAggregateName = policyAggregateName;
    }
    /**
     * Gets whether to render the eye catcher from the roster element, if possible.
     * @return true to render the eye catcher from the roster element; defaults to false
     */
    public boolean shouldRenderEyeCatcherFromRosterElement() {
        return renderEyeCatcherFromRosterElement;
    }
    /**
     * Sets whether to render the eye catcher from the roster element, if possible.
     * @param renderEyeCatcherFromRosterElement
     */
    public void setRenderEyeCatcherFromRosterElement(boolean renderEyeCatcherFromRosterElement) {
        this.renderEyeCatcherFromRosterElement = renderEyeCatcherFromRosterElement;
    }
    /**
     * @return optional specific page to calculate.  Defaults to null.
     */
    public Page getSpecificPage() {
        return specificPage;
    }

    /**
     * Set a specific page to calculate, for use with lazy init.
     * @param specifiedPage null to calc all pages.
     */
    public void setSpecificPage(Page specifiedPage) {
        this.specificPage = specifiedPage;
    }
    /**
     * @return true if lazy init is to be used
     */
    public boolean isLazyInitFlag() {
        return lazyInitFlag;
    }
    /**
     * Set whether to use lazy init for initialization of the policy summarizer.  
     * @param lazyInitFlag if using lazy init (partial initialization) 
     */
    public void setLazyInitFlag(boolean lazyInitFlag) {
        // Lazy init works with setSpecificPage. A null specific page still means all pages.
        this.lazyInitFlag = lazyInitFlag;
    }
}
