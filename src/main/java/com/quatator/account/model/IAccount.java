package com.quatator.account.model;

import com.quatator.id.Id;
import com.quatator.type.ExtensibleEnum;
import com.quatator.workitem.model.IWorkItem;

import java.util.Set;

/**
 * Account work item that tracks links to other work items, name and address fields, and a typed
 * AccountType.
 */
public interface IAccount extends IWorkItem{

	
	/** Method to retrieve workItems related to this account and its files
	 * 
	 * @return Set<Id>
	 */
	public Set<Id> getRelatedWorkItems();
	
	
	
	
	/** Sets the workItem association reference on the model which will be used to create relation ship with the workItem
	 * upon saving the account. This association will be used to associate this account to the work item while it is being created
	 * later on after the work item creation.  
	 * @param relatedWorkItems
	 * @param hasChange
	 */
	public void setRelatedWorkItems(Set<Id> relatedWorkItems, boolean hasChange);
	
	
	
	/**
	 * Sets the workItem association reference on the model which will be used to create relation ship with the workItem
	 * upon saving the account. This association will be used to associate this account to the work item while WorkItem being created.
	 * @param id
	 * 
	 * @see com.quatator.account.model.IAccount#setRelatedWorkItems(Set, boolean)
	 */
	public void addRelatedWorkItem(Id id);
	
	
	
	
	/** method to remove an association 
	 * @param id
	 */
	public void removeRelatedWorkItem(Id id);
	
	
	/** Method to get otherName
	 * @return
	 */
	public String getOtherName();
	
	
	
	/** Method to set otherName
	 * @param otherName
	 */
	public void setOtherName(String otherName);
	
	
	
	
	/** Method to get Street address1
	 * @return
	 */
	public String getAddress();
	
	
	/** Method to set Street address1
	 * @param streetAddress1
	 */
	public void setAddress(String streetAddress1);
	
	
	
	/** Method to get City
	 * @return
	 */
	public String getCity();
	
	/** Method to set City 
	 * @param city
	 */
	public void setCity(String city);
	
	/** Method to get the stateProvCd
	 * @return
	 */
	public String getStateProvCd();
	
	/** Method to set the stateProvCd
	 * @param stateProvCd
	 */
	public void setStateProvCd(String stateProvCd);
	
	
	
	/** Method to get the postalCode
	 * @return
	 */
	public String getPostalCode();
	
	/** Method to set the postalCode
	 * @param postalCode
	 */
	public void setPostalCode(String postalCode);
	
	
	/** Method to get phoneNumber
	 * @return
	 */
	public String getPhoneNumber();
	
	/** Method to set phoneNumber
	 * @param phoneNumber
	 */
	public void setPhoneNumber(String phoneNumber);
	
	
	/** Method to determine if relationships change flag has changed
	 * @return true if changed false otherwise
	 */
	public boolean hasWorkItemRelationshipsChanged();
	
	
	
	/** Method to set the change flag of work item relationships to either true or false 
	 * @param change
	 */
	public void setWorkItemRelationshipsChanged(boolean change);
	
	
	public void setAccountNumber(String accountNumber);
	
	public String getAccountNumber();
	
	public void setAccountType(AccountType accountType);
	
	public AccountType getAccountType();
	
	public void setAccountPASId(String id);
	
	public String getAccountPASId();
	
	public boolean isCommercialAccount();
	
	public String getTaxId();
	
	public void setTaxId(String value);
	
    /**
     * Extensible enum: the constructor is public, so instances other than P, C and U can exist and
     * are compared by name.
     */
    public static final class AccountType extends ExtensibleEnum<AccountType> {
    	public static final AccountType P = new AccountType("P");  // Personal Account 
    	public static final AccountType C = new AccountType("C");  // commercial account    
    	/**
    	 * Readers registered under U in SpecialDataReaderStore apply to every account type, not
    	 * only U.
    	 */
    	public static final AccountType U = new AccountType("U");
    	

    	/**
    	 * Registers the name against AccountType.class, which is the key that valueOf uses for
    	 * lookup.
    	 */
    	public AccountType(String accountType) {
    		super(accountType, AccountType.class);
    	
    	}
    	
        /**
         * Convenience method for determining if the variable is set to personal Lines.
         * @return returns true is the variable is set as personal Lines, false otherwise.
         */
        public boolean isPersonal() {
            // Compares names, not references, so any instance named like P counts as personal.
            return P.name().equals(this.name());
        }

        /**
         * Convenience method for determining if the variable is set to commercial Lines
         * @return reurns true if the variable is set as a commercial lines, false otherwise
         */
        public boolean isCommercial() {
            return C.name().equals(this.name());
        }

        /**
         * Convenience method for determining if the name passed in is personal Lines
         * @param typeValue
         * @return returns true id the name passed in is set a personal Lines
         */
        public static boolean isPersonal(final String typeValue) {
            // A null or unknown string returns false, because String.equals(null) is false.
            return P.name().equals(typeValue);
        }

        /**
         * Convenience method for determining if the name passed in is commercial Lines
         * @param typeValue
         * @return returns true if the variable passed in is set as commercial lines
         */
        public static boolean isCommercial(final String typeValue) {
            return C.name().equals(typeValue);
        }
        
        
        public static AccountType valueOf(final String name) {
        	// The type class must match the one given in the constructor.
        	return valueOf(name, AccountType.class);
        }
        
        
        /**
         * Returns the string representation of the account type
         * @return  the string representation of the account type
         * @see Enum#name()
         */
        @Override
        public String toString() {
            // Returns the bare name, which is the same string that valueOf and the static
            // isPersonal/isCommercial accept.
            return this.name();
        }



	}
    
	
    
}
