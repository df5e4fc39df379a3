/*
 * Implements an account work item whose data lives in the property map inherited from
 * AbstractWorkItem: each getter and setter reads or writes one string key, and the account type
 * may come back from that map as either a String or an AccountType. Related work item ids are held
 * as a Set under their own key, seeded empty by the constructor. A separate boolean field records
 * whether add, remove or a checked replace has changed that set. The flag is a plain field, not a
 * property, so callers read it with hasWorkItemRelationshipsChanged and reset it with
 * setWorkItemRelationshipsChanged.
 */
package com.quatator.account.impl;

import com.quatator.account.model.IAccount;
import com.quatator.id.Id;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.AbstractWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.WorkItemType;

import java.util.HashSet;
import java.util.Set;

/**
 * Realization of Account Work Item
 *
 * @see IAccount
 */
public class Account extends AbstractWorkItem implements IAccount {

    /**
     * Property key under which the ids of the work items related to this Account are stored.
     */
    private static final String RELATED_WORK_ITEM_IDS = "RELATED_WORK_ITEM_IDS";

    /**
     * Internal variable to track changes to the Account work item relationships.
     */
    private boolean workItemRelationshipsChanged = false;

    /*
     * See com.quatator.account.IAccount
     */
    private static final String OTHER_NAME = "OTHER_NAME";
    /**
     * Each getter for these keys casts the stored value to String, so storing any other type under
     * them makes the getter throw ClassCastException.
     */
    private static final String ADDRESS = "ADDRESS";
    private static final String CITY = "CITY";
    private static final String STATE_PROV_CD = "STATE_PROV_CD";
    private static final String POSTAL_CODE = "POSTAL_CODE";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";

    /**
     * ACCOUNT_TYPE is the one key whose getter accepts two stored types; see getAccountType.
     */
    private static final String ACCOUNT_NUMBER = "ACCOUNT_NUMBER";
    private static final String ACCOUNT_TYPE = "ACCOUNT_TYPE";
    private static final String ACCOUNT_PAS_ID = "ACCOUNT_PAS_ID";
    private static final String TAX_ID = "TAX_ID";

    /**
     * Constructor.
     *
     */
    public Account() {
        // Bootstrap the initial work item state as ACTIVE
        super(WorkItemFactory.createWorkItemStatusManager().get("ACTIVE"));

        //Initialize the related work item ids collection 
        setPropertyValue(RELATED_WORK_ITEM_IDS, new HashSet<Id>());
    }

    /**
     * Copies the state of the given work item into this one.
     */
    @Override
    public void copy(final IWorkItem workItem) {
        // The cast throws ClassCastException for a work item that does not extend
        // AbstractWorkItem. workItemRelationshipsChanged is private to this class, so the
        // inherited copy cannot touch it, and this account keeps its own flag value.
        super.copy((AbstractWorkItem) workItem);

    }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.account.IAccount#getWorkItemType()
     */
    @Override
    public WorkItemType getWorkItemType() {
        return WorkItemType.ACCOUNT_WORK_ITEM_TYPE;
    }

    /*
     * Returns the live set of related work item ids.
     */
    protected final Set<Id> getRelatedWorkItemsRef() {
        // Returns the stored set itself rather than a copy, so add and remove below change the
        // relationships in place. The cast is unchecked and assumes only a Set of Id is stored
        // under this key.
        return (Set<Id>) getPropertyValue(RELATED_WORK_ITEM_IDS);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#getRelatedWorkItems()
     */
    @Override
    public Set<Id> getRelatedWorkItems() {
        Set<Id> relatedWorkItemIds = getRelatedWorkItemsRef();
        // Copied so that a caller editing the returned set cannot change the stored relationships
        // or get around the change flag.
        return new HashSet<Id>(relatedWorkItemIds);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#setRelatedWorkItems(java.util.Set, boolean)
     */
    @Override
    public void setRelatedWorkItems(final Set<Id> workItemIds, final boolean checkForRelationshipChange) {
            Set<Id> presentRelationships;
            // A fresh set is always built and stored, so the caller's set is never held by the
            // account; a null or empty argument becomes an empty set.
            Set<Id> derivedWorkItemIds = new HashSet<Id>();

            if (workItemIds != null && !workItemIds.isEmpty()) {
                derivedWorkItemIds.addAll(workItemIds);
            }

            // With checking off, the set is replaced and the flag is left as it was.
            if (checkForRelationshipChange) {
                presentRelationships = getRelatedWorkItemsRef();
                // Set equality ignores order, so with {A, B} stored, passing {B, A} gives false
                // and skips the write. The flag is overwritten rather than OR-ed, so passing an
                // equal set also clears a change recorded earlier by add or remove.
                workItemRelationshipsChanged = !presentRelationships.equals(derivedWorkItemIds);
                if (workItemRelationshipsChanged) {
                    setPropertyValue(RELATED_WORK_ITEM_IDS, derivedWorkItemIds);
                }
            } else {
                //just set the passed in value
                setPropertyValue(RELATED_WORK_ITEM_IDS, derivedWorkItemIds);
            }

   }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.account.IAccount#hasWorkItemRelationshipsChanged()
     */
    @Override
    public boolean hasWorkItemRelationshipsChanged() {
        return workItemRelationshipsChanged;
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#getOtherName()
     */
    @Override
    public String getOtherName() {
        return (String) getPropertyValue(OTHER_NAME);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#setOtherName(java.lang.String)
     */
    @Override
    public void setOtherName(final String otherName) {
        setPropertyValue(OTHER_NAME, otherName);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#getAddress()
     */
    @Override
    public String getAddress() {
        return (String) getPropertyValue(ADDRESS);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#setAddress(java.lang.String)
     */
    @Override
    public void setAddress(final String address) {
        setPropertyValue(ADDRESS, address);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#getCity()
     */
    @Override
    public String getCity() {
        return (String) getPropertyValue(CITY);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#setCity(java.lang.String)
     */
    @Override
    public void setCity(final String city) {
        setPropertyValue(CITY, city);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#getStateProvCd()
     */
    @Override
    public String getStateProvCd() {
        return (String) getPropertyValue(STATE_PROV_CD);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#setStateProvCd(java.lang.String)
     */
    @Override
    public void setStateProvCd(final String stateProvCd) {
        setPropertyValue(STATE_PROV_CD, stateProvCd);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#getPostalCode()
     */
    @Override
    public String getPostalCode() {
        return (String) getPropertyValue(POSTAL_CODE);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#setPostalCode(java.lang.String)
     */
    @Override
    public void setPostalCode(final String postalCode) {
        setPropertyValue(POSTAL_CODE, postalCode);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#getPhoneNumber()
     */
    @Override
    public String getPhoneNumber() {
        return (String) getPropertyValue(PHONE_NUMBER);
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#setPhoneNumber(java.lang.String)
     */
    @Override
    public void setPhoneNumber(final String phoneNumber) {
        setPropertyValue(PHONE_NUMBER, phoneNumber);
    }

    /*
     * Appends the relationship change flag to the base state.
     */
    @Override
    public String toString() {
        // Extends the inherited state text rather than replacing it, so the output starts with
        // whatever AbstractWorkItem prints.
        StringBuilder stateAsString = new StringBuilder(super.toString());

        stateAsString.append(", related work item relationships changed: ");
        stateAsString.append(hasWorkItemRelationshipsChanged());

        return stateAsString.toString();

    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#addRelatedWorkItem(com.quatator.id.Id)
     */
    @Override
    public void addRelatedWorkItem(Id workItemId) {
        Set<Id> presentRelationships = getRelatedWorkItemsRef();

        // Changes the live set, and the flag flips only when the id is new. Adding an id already
        // present changes nothing, and this method never clears the flag.
        if (!presentRelationships.contains(workItemId)) {
            presentRelationships.add(workItemId);
            workItemRelationshipsChanged = true;
        }
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#removeRelatedWorkItem(com.quatator.id.Id)
     */
    @Override
    public void removeRelatedWorkItem(Id workItemId) {
        Set<Id> presentRelationships = getRelatedWorkItemsRef();

        // Mirrors addRelatedWorkItem: removing an absent id leaves both the set and the flag
        // untouched.
        if (presentRelationships.contains(workItemId)) {
            presentRelationships.remove(workItemId);
            workItemRelationshipsChanged = true;
        }
    }

    /*
     * See com.quatator.account.IAccount
     *
     * @see com.quatator.account.IAccount#setWorkItemRelationshipsChanged(boolean)
     */
    @Override
    public void setWorkItemRelationshipsChanged(boolean hasChanged) {
        // Only this setter and a checked setRelatedWorkItems call with an equal set ever put the
        // flag back to false.
        workItemRelationshipsChanged = hasChanged;
    }

    /*
     * See {@link IAccount#setAccountNumber}
     */
    @Override
    public void setAccountNumber(String accountNumber) {
        setPropertyValue(ACCOUNT_NUMBER, accountNumber);
    }

    /*
     * See {@link IAccount#getAccountNumber}
     */
    @Override
    public String getAccountNumber() {
        return (String) getPropertyValue(ACCOUNT_NUMBER);
    }

    /*
     * See {@link IAccount#setAccountType}
     */
    @Override
    public void setAccountType(AccountType accountType) {
        // Stores the enum value; getAccountType also accepts a String under this key.
        setPropertyValue(ACCOUNT_TYPE, accountType);
    }

    /*
     * See {@link IAccount#getAccountType}
     */
    @Override
    public AccountType getAccountType() {
        // Resolves in this order: null gives U, an empty String gives U, any other String is
        // looked up by constant name, and anything else is cast to AccountType. For example, a
        // stored "" returns U.
        Object type = getPropertyValue(ACCOUNT_TYPE);
        // Unknown
        if (null == type) {
            return AccountType.U;
        }
        if (type instanceof String) {
            if (StringUtilities.isEmpty((String) type)) {
                return AccountType.U;
            }
            else {
                // Enum.valueOf is exact and case-sensitive, so a String that names no constant
                // throws IllegalArgumentException instead of falling back to U.
                return AccountType.valueOf((String) type);
            }
        }
        else {
            return (AccountType) type;
        }
    }

    /*
     * See {@link IAccount#setAccountPASId}
     */
    @Override
    public void setAccountPASId(String accountPASId) {
        setPropertyValue(ACCOUNT_PAS_ID, accountPASId);
    }

    /*
     * See {@link IAccount#getAccountPASId}
     */
    @Override
    public String getAccountPASId() {
        return (String) getPropertyValue(ACCOUNT_PAS_ID);
    }

    /*
     * See {@link IAccount#isCommercialAccount}
     */
    @Override
    public boolean isCommercialAccount() {
        // getAccountType maps missing or empty values to U, so an account with no type answers
        // with whatever U.isCommercial returns.
        return getAccountType() != null ? getAccountType().isCommercial() : false;
    }

    /**
     * The same name is returned for every account instance.
     */
    @Override
    public String getSolrIndexMapName() {
        // Fixed index map name for Account.
        return "account";
    }

    @Override
    public String getTaxId() {
        // Returned exactly as stored; no format check is applied on either set or get.
        return (String) getPropertyValue(TAX_ID);
    }



    @Override
    public void setTaxId(String taxId) {
        setPropertyValue(TAX_ID, taxId);
    }

}
