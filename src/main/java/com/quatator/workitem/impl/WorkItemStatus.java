/*
 * Represents one work item status: an id, a mnemonic and three default titles, all set by
 * initialize. Each title getter builds a resource bundle key from the mnemonic and a suffix, then
 * looks it up in the status code titles bundle, passing the stored title as the default. Equality
 * and hash code depend only on the id, so statuses with the same id but different mnemonics or
 * titles are equal. toString and the audit link both show the localized after-change title.
 */
package com.quatator.workitem.impl;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.workitem.model.IWorkItemStatus;

/**
 * Concrete implementation of {@link IWorkItemStatus}.
 * <p>
 */
public class WorkItemStatus implements IWorkItemStatus {
    
    protected Id value;
    protected String mnemonic;
    protected String beforeChangeTitle;
    protected String duringChangeTitle;
    protected String afterChangeTitle;
    
    /**
     * Index order matters: the getters read index 0 for before, 1 for during and 2 for after, so
     * reordering the array changes which title each getter looks up.
     */
    public static final String[] STATUS_CODE_TITLES_WHEN_SUFFIXES = {"beforeTitle","duringTitle","afterTitle"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    
    /**
     * Relies on initialize having set the mnemonic; with a null mnemonic, StringBuilder writes the
     * text "null" into the key.
     */
    protected String getLocalizedStatusTitle(String whenSuffix,String defaultValue) {
        final String propertyKey = createStatusCodeTitleResourceBundlePropertyKey(mnemonic, whenSuffix);
        return ResourceBundleManager.get().getString(ILocaleConstants.STATUS_CODE_TITLES_BUNDLE, propertyKey,defaultValue);
    }
    
    
    /* (non-Javadoc)
     * @see com.quatator.workitem.model.IWorkItemStatus#getAfterChangeStatusTitle()
     */
    @Override
    public String getAfterChangeStatusTitle() {
        return getLocalizedStatusTitle(STATUS_CODE_TITLES_WHEN_SUFFIXES[2], afterChangeTitle); 
    }

    /* (non-Javadoc)
     * @see com.quatator.workitem.model.IWorkItemStatus#getBeforeChangeStatusTitle()
     */
    @Override
    public String getBeforeChangeStatusTitle() {
        return getLocalizedStatusTitle(STATUS_CODE_TITLES_WHEN_SUFFIXES[0], beforeChangeTitle);  
    }

    /* (non-Javadoc)
     * @see com.quatator.workitem.model.IWorkItemStatus#getDuringChangeStatusTitle()
     */
    @Override
    public String getDuringChangeStatusTitle() {
        return getLocalizedStatusTitle(STATUS_CODE_TITLES_WHEN_SUFFIXES[1], duringChangeTitle);  
    }

    /* (non-Javadoc)
     * @see com.quatator.workitem.model.IWorkItemStatus#getMnemomic()
     */
    @Override
    public String getMnemomic() {
        return mnemonic;
    }

    /* (non-Javadoc)
     * @see com.quatator.workitem.model.IWorkItemStatus#getStatusCodeValue()
     */
    @Override
    public Id getStatusCodeValue() {
        return value;
    }

    /* (non-Javadoc)
     * @see com.quatator.workitem.model.IWorkItemStatus#initialize(com.quatator.id.Id, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void initialize(Id value, String mnemonic, String beforeChangeTitle, String duringChangeTitle, String afterChangeTitle) throws WorkItemException {
        // Only value is checked, so an instance first initialized with a null value can still be
        // initialized again.
        if ( this.value != null ) {
            throw new WorkItemException("Status code instances are immutable once initialized");
        }
        this.value = value;
        this.mnemonic = mnemonic;
        this.beforeChangeTitle = beforeChangeTitle;
        this.duringChangeTitle = duringChangeTitle;
        this.afterChangeTitle = afterChangeTitle;
    }
    
    @Override
    public boolean equals(Object other) {
        
        // Accepts any IWorkItemStatus implementation, not just this class, and compares ids
        // through getStatusCodeValue.
        if ( other instanceof IWorkItemStatus ) {
            
            if ( other == this ) {
                return true;
            }
            
            IWorkItemStatus otherStatus = (IWorkItemStatus) other;
            // Needs value set by initialize first; hashCode uses the same field, so equal statuses
            // share a hash.
            return value.equals(otherStatus.getStatusCodeValue());
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public AuditLink getAuditLink() {
        return AuditLink.create(this.getStatusCodeValue(), "status", this.getAfterChangeStatusTitle());   //$NON-NLS-1$
    }

    /**
     * Creates a typical key used to access a status code title resource.
     * @param mnemonic the mnemonic
     * @param titleType The value of one of {@link #STATUS_CODE_TITLES_WHEN_SUFFIXES}
     * @return a property key corresponding to a resource bundle key
     */
    public static String createStatusCodeTitleResourceBundlePropertyKey(String mnemonic, String titleType) {

        // For mnemonic DELETE and suffix afterTitle, the key is title.Status.DELETE.afterTitle.
        final StringBuilder propertyKey = new StringBuilder("title.Status.");   //$NON-NLS-1$
        propertyKey.append(mnemonic);
        propertyKey.append('.');
        propertyKey.append(titleType);
        return propertyKey.toString();
    }

    /**
     * Returns the after-change status title.
     * 
     * @see #getAfterChangeStatusTitle()
     */
    @Override
    public String toString() {
        return getAfterChangeStatusTitle();
    }
}
