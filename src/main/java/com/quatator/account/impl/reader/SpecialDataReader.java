package com.quatator.account.impl.reader;

import com.quatator.account.model.IAccount;
import com.quatator.api.worklist.pojo.Field;
import com.quatator.searchindex.ISearchIndexMapping;
import com.quatator.shared.APException;
import com.quatator.workitem.impl.reader.WorkItemResultSetDataReader;

import java.sql.SQLException;

/**
 * Reads an index field of an account whose value is built from several columns, for example an
 * address from street, city, state and postal code. The non-empty column values are joined with
 * single spaces.
 */
public class SpecialDataReader {

	private final IAccount.AccountType accountType;
	private final String fieldName;
	private final String[] columnNames;

	/**
	 * @param accountType the account type the reader applies to ({@code U} for every type)
	 * @param fieldName the index field the reader fills
	 * @param columnNames the columns whose values make up the field, in order
	 */
	public SpecialDataReader(IAccount.AccountType accountType, String fieldName, String... columnNames) {
		this.accountType = accountType;
		this.fieldName = fieldName;
		this.columnNames = columnNames.clone();
	}

	/**
	 * @return the account type the reader applies to
	 */
	public IAccount.AccountType getAccountType() {
		return accountType;
	}

	/**
	 * @return the index field the reader fills
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Reads the columns from the reader's current row. A column with a field in the index mapping
	 * is read through that field (so dates and statuses are converted), any other column as text.
	 * @param reader the reader positioned on the account row
	 * @param indexMap the index mapping of the account index
	 * @return the joined value, or null when every column is empty
	 * @throws APException when a column cannot be read
	 */
	public Object read(WorkItemResultSetDataReader reader, ISearchIndexMapping indexMap) throws APException {
		StringBuilder value = new StringBuilder();
		for (String column : columnNames) {
			Field field = indexMap.getField(column);
			Object part;
			try {
				part = field != null ? reader.fetchValue(field) : reader.getDataSource().getString(column);
			} catch (SQLException sqlException) {
				throw new APException(sqlException);
			}
			if (part != null && part.toString().trim().length() > 0) {
				value.append(value.length() > 0 ? " " : "").append(part.toString().trim());
			}
		}
		return value.length() > 0 ? value.toString() : null;
	}
}
