package com.quatator.account;

import com.quatator.account.model.IAccount;
import com.quatator.database.locking.RecordLockStatus;
import com.quatator.id.Id;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.model.WorkItemType;

import java.util.Map;

/**
 * A container of account data for the top part of the Account Workspace page.
 */
public final class AccountDetails {
    private String workListType;
    private Integer accountId;
    private String accountNumber;
    private IAccount accountWorkItem;
    private String accountEditLink;
    private String accountTransactionId;
    private int workItemType ;
    private Map<String, String> urlLinks;
    
    private String homePhone;
    private String taxIdType;
    private String taxId;
    private String emailAddress;
    private APDate lastUpdated;
    private APDate createdTime;
    private String createdBy;
    private String lastUpdatedBy;
    private String streetAddress;
    private String cityStateZip;
    private String accountType;
    private String workPhone;
    private String mobilePhone;
    private String businessPhone;
    private String dba;
    private RecordLockStatus recordLockStatus;
    
    private boolean canMergeWithOtherType;
    
    private String accountName;


    /**
     * @return Returns the workListType.
     */
    public String getWorkListType() {
        return workListType;
    }

    /**
     * @param workListType The workListType to set.
     */
    public void setWorkListType(String workListType) {
        this.workListType = workListType;
    }

    

    /**
     * @return Returns the accountId.
     */
    public Integer getAccountId() {
        return accountId;
    }

    /**
     * Set the account number itself.
     * @param accountNum
     */
    public void setAccountNumber(String accountNum) {
        this.accountNumber = accountNum;
    }
    
    /**
     * 
     * @return the account number.
     */
    public String getAccountNumber() {
        return this.accountNumber;
    }

    /**
     * @param accountId The accountId to set.
     */
    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }
    
    
    /**
     * @return the accountWorkItem
     */
    public IAccount getAccountWorkItem() {
        return this.accountWorkItem;
    }

    
    /**
     * Set the account work item.
     * 
     * @param accountWorkItem the accountWorkItem to set
     */
    public void setAccountWorkItem(IAccount accountWorkItem) {
     
        // Precondition: accountWorkItem and its account type must not be null, because both are
        // dereferenced before any check. This setter also overwrites the business phone and the
        // account name, so a later setBusinessPhone call wins over the work item's phone number.
        this.accountWorkItem = accountWorkItem;
        setBusinessPhone(accountWorkItem.getPhoneNumber());
        // The name is cleared first, so if reading the work item fails below, the object holds an
        // empty name rather than one left from an earlier work item.
        this.accountName = "";
        StringBuilder accountName = new StringBuilder();
        // A null entity name adds nothing, rather than the text "null".
        if (accountWorkItem.getEntityName() != null) {
            accountName.append(accountWorkItem.getEntityName());
        }
        
        // Only type P accounts get the other name appended, after one space. For example, entity
        // name "Smith" and other name "Ann" give "Smith Ann". A blank or whitespace-only other
        // name is skipped, so no trailing space is added.
        if (accountWorkItem.getAccountType().equals(IAccount.AccountType.P)) {
            String otherName = accountWorkItem.getOtherName();
            if (!StringUtilities.isEmptyOnTrim(otherName)) {
                accountName.append(" ");
                accountName.append(otherName);
            }
        } 
        this.accountName = accountName.toString();
            
    }

    /**
     * @return Returns the accountEditLink.
     */
    public String getAccountEditLink() {
        return accountEditLink;
    }

    
    
    /**
     * 
     * @param accountEditLink the accountEditLink to set
     */
    public void setAccountEditLink(String accountEditLink) {
        this.accountEditLink = accountEditLink;
    }

    /**
     * The account transaction id.
     * @return the transactionId
     */
    public String getAccountTransactionId() {
        return accountTransactionId;
    }

    
    /**
     * @param accountTransactionId set the transaction id
     */
    public void setAccountTransactionId(String accountTransactionId) {
        this.accountTransactionId = accountTransactionId;
    }

    /**
     * @return the workItemType
     */
    public int getWorkItemType() {
        return workItemType;
    }

    /**
     * @param workItemType the workItemType to set
     */
    public void setWorkItemType(int workItemType) {
        this.workItemType = workItemType;
    }

    /**
     * @return Get Url Links for Account Actions
     */
    public Map<String, String> getUrlLinks() {
        return urlLinks;
    }

    /**
     * @param urlLinks set UrlLinks for account actions
     */
    public void setUrlLinks(Map<String, String> urlLinks) {
        this.urlLinks = urlLinks;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    /**
     * @return home phone number
     */
    public String getHomePhone() {
        return homePhone;
    }

    /**
     * @param taxId (SSN/EIN)
     */
    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    /**
     * @return account tax id
     */
    public String getTaxId() {
        return taxId;
    }

    /**
     * @param emailAddress set email address
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * @return email address of the Account
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setTaxIdType(String taxIdType) {
        this.taxIdType = taxIdType;
    }

    /**
     * @return tax id type
     */
    public String getTaxIdType() {
        return taxIdType;
    }

    /**
     * @param lastUpdated (date)
     */
    public void setLastUpdated(APDate lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * @return last updated
     */
    public APDate getLastUpdated() {
        return lastUpdated;
    }

    public void setCreatedTime(APDate createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * @return created time
     */
    public APDate getCreatedTime() {
        return createdTime;
    }

    /**
     * @param createdBy name of the creator
     */
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * @return created by
     */
    public String getCreatedBy() {
        return createdBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    /**
     * @return last updated by
     */
    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    /**
     * @param streetAddress set street address
     */
    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    /**
     * @return street address
     */
    public String getStreetAddress() {
        return streetAddress;
    }

    /**
     * @param cityStateZip set city, state and zip
     */
    public void setCityStateZip(String cityStateZip) {
        this.cityStateZip = cityStateZip;
    }

    /**
     * @return city, state and zip
     */
    public String getCityStateZip() {
        return cityStateZip;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * @return account type
     */
    public String getAccountType() {
        return accountType;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    /**
     * @return work phone
     */
    public String getWorkPhone() {
        return workPhone;
    }
  
    /**
     * @param dba set dba
     */
    public void setDba(String dba) {
        this.dba = dba;
    }

    /**
     * @return dba 
     */
    public String getDba() {
        return dba;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    /**
     * @return mobile phone
     */
    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setBusinessPhone(String businessPhone) {
        this.businessPhone = businessPhone;
    }

    /**
     * @return business phone
     */
    public String getBusinessPhone() {
        return businessPhone;
    }

    public void setRecordLockStatus(RecordLockStatus recordLockStatus) {
        this.recordLockStatus = recordLockStatus;
    }

    /**
     * @return record lock status
     */
    public RecordLockStatus getRecordLockStatus() {
        return recordLockStatus;
    }

    public void setCanMergeWithOtherType(boolean canMergeWithOtherType) {
        this.canMergeWithOtherType = canMergeWithOtherType;
    }

    /**
     * @return true / false
     */
    public boolean isCanMergeWithOtherType() {
        return canMergeWithOtherType;
    }

    /**
     * Resolves a subject id to that user's full name through the configured security provider.
     * Returns an empty string when no subject exists for the id. Uses no instance state.
     */
    private String getSubjectName(Id subjectId) throws com.quatator.security.exception.SecurityException {
        ISecurityProvider securityProvider = SecurityProfileManager.get().getSecurityProvider();
        ISubject subject = securityProvider.getSubject(subjectId);
        if (null != subject) {
            return subject.getUserInfo().getFullName();
        }
        return "";
    }
    
    /**
     * 
     * @param account 
     * @return account details object
     * @throws APException  
     */
    public static AccountDetails getAccountDetails(IAccount account) throws APException  {
        // Factory that fills only the header fields set below. The account id is the work item id
        // narrowed to int. Home, work and mobile phones, tax id, email, DBA, links, lock status
        // and work list type stay null, and canMergeWithOtherType stays false until the caller
        // sets them.
        AccountDetails ad = new AccountDetails();
        // Set the values:
        ad.setAccountId(account.getWorkItemId().intValue());

        ad.setAccountNumber(account.getAccountNumber());

        // This call also derives the business phone and the account name from the same account, so
        // neither needs a separate setter here.
        ad.setAccountWorkItem(account);
        ad.setAccountType(account.getAccountType().name());
        ad.setAccountTransactionId(account.getTransactionId());
        // Objects built here always carry the account work item type.
        ad.setWorkItemType(WorkItemType.ACCOUNT_WORK_ITEM_TYPE.intValue());
        // An exception from the name lookup propagates to the caller. An id with no subject
        // becomes an empty name.
        ad.setCreatedBy(ad.getSubjectName(account.getCreatedBy()));
        ad.setCreatedTime(new APDate(account.getCreationTime()));
        ad.setLastUpdated(new APDate(account.getLastUpdateTime()));
        ad.setLastUpdatedBy(ad.getSubjectName(account.getLastUpdatedBy()));
        ad.setStreetAddress(account.getAddress());
        // Built by plain concatenation, so "Boston", "MA" and "02101" give "Boston, MA 02101". A
        // null part appears as the text "null".
        ad.setCityStateZip(account.getCity() + ", " + account.getStateProvCd() + " " + account.getPostalCode());
        return ad;
        
        
    }

    /**
     * @return account's name
     */
    public String getAccountName() {
        return accountName;
    }
    
    
}
