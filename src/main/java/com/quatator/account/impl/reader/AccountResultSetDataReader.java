/*
 * Reads field values from an account result-set row and sends certain fields to dedicated readers,
 * chosen by the row's account_type column. setDataSource must run before read, because read relies
 * on the account type cached there. The account search-index mapping is loaded once per reader and
 * handed to each special reader.
 */
package com.quatator.account.impl.reader;

import com.quatator.account.model.IAccount;
import com.quatator.api.worklist.pojo.Field;
import com.quatator.resource.ResourceException;
import com.quatator.searchindex.CompiledIndexMapping;
import com.quatator.searchindex.ISearchIndexMapping;
import com.quatator.shared.APException;
import com.quatator.workitem.impl.reader.WorkItemResultSetDataReader;

import java.sql.SQLException;

/**
 * <p>A customized reader to extract the special field
 * values for the account data source</p>
 */
public class AccountResultSetDataReader extends WorkItemResultSetDataReader {
	private final ISearchIndexMapping indexMap;
	private IAccount.AccountType accountType;

	public AccountResultSetDataReader() {
		try {
			// The mapping is loaded once here; the checked ResourceException is rethrown unchecked
			// so construction fails outright.
			indexMap = CompiledIndexMapping.get("account");
		} catch (ResourceException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void setDataSource(Object dataResultSet) throws APException {
		// The parent must bind the row first, because the account type is read through
		// getDataSource().
		super.setDataSource(dataResultSet);

		/* find the AccountType */
		try {
			String accountTypeValue = getDataSource().getString("account_type");
			// The type is cached for every later read call on this row.
			accountType = IAccount.AccountType.valueOf(accountTypeValue);
		} catch (SQLException e) {
			throw new APException(e);
		}
	}

	@Override
	public Object read(Field field) throws APException {
		// A null result means no special reader applies, so the field falls back to the generic
		// work-item lookup.
		SpecialDataReader spcField = SpecialDataReaderStore.getSpecialDataReader(accountType, field);
		if (spcField != null) {
			return spcField.read(this, indexMap);
		} else {
			return super.read(field);
		}
	}
}
