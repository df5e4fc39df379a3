package com.quatator.account.model;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.workitem.model.IWorkItem;

import java.util.Set;

/**
 * To be implemented by LOB specific account manager
 */
public interface IAccountManager {

	/**
	 * operations to be carried out while Moving accounts
	 */
	public IWorkItem moveWorkItems(DatabaseResourceAgent dra,
			Id fromAccountId, Id toAccountId, Set<Id> newWorkItemIds,
			ISecurityProfile securityProfile) throws APException;

	/**
	 * operations to be carried out while Merging accounts
	 */
	public IWorkItem mergeAccount(DatabaseResourceAgent dra,
			Id fromAccountId, Id toAccountId, ISecurityProfile securityProfile)
			throws APException;

	/**
	 * Particular LOB specific account manager should override this method to
	 * allow merging accounts of type other than source then return true else false.
	 * 
	 * @return
	 */
	public boolean canMergeAccountWithOtherType();


}
