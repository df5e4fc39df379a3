/*
 * Narrows work-item worklist SQL to one account by inserting an account_id condition before any
 * group by or order by clause.
 */
package com.quatator.paging.worklist;

public class AccountWorkItemsProviderImpl extends WorkItemWorkListProviderImpl {

	@Override
	protected String applyPredeterminedFilter(final String sql) {
		final String[] splitSQL = extractGroupByOrderByFromSQL(sql);
		// The id is joined in as text, and the cast fails unless the parameters implement
		// IWorkListParameters.
		final String condition = " AND account_member.account_id = "
				+ ((IWorkListParameters) parameter).getReferenceAccountId() + " ";
		return splitSQL[0] + condition + splitSQL[1];
	}

}
