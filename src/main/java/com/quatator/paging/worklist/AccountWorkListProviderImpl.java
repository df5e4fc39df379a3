package com.quatator.paging.worklist;

/**
 *
 * This class is used for providing the accounts to the client based on the worklist
 */
public class AccountWorkListProviderImpl extends AbstractWorkListProvider {

	@Override
	protected boolean isPermissionRequiredForView() {
		return true;
	}

	@Override
	protected String getPrimaryTableName() {
		return "account";
	}

}
