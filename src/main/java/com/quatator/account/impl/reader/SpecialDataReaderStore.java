/*
 * Holds a fixed table of special field readers and returns the first one in table order whose
 * account type and field name fit the request.
 */
package com.quatator.account.impl.reader;

import com.quatator.account.model.IAccount;
import com.quatator.api.worklist.pojo.Field;

/**
 * <p>Utility/Helper class to populate special field readers. Keeps unified references to the
 * special DataReader's required while working on account.</p>
 */
public final class SpecialDataReaderStore {
	private static final String OTHER_NAME = "other_name";
	private static final String ENTITY_NAME = "entity_name";
	/**
	 * An entry with type U applies to every account type, while the P entry applies only to
	 * personal accounts.
	 */
	private static final SpecialDataReader[] SPECIAL_FIELDS = {
			new SpecialDataReader(IAccount.AccountType.P, ENTITY_NAME,
					ENTITY_NAME, OTHER_NAME),
			new SpecialDataReader(IAccount.AccountType.U, "address",
					"address", "city", "state_prov_cd", "postal_code") };

	private SpecialDataReaderStore() {
	}

	public static SpecialDataReader getSpecialDataReader(IAccount.AccountType type, Field field) {
		for (SpecialDataReader specialField : SPECIAL_FIELDS) {
			// For example, type C with field "address" matches the U entry, but type C with
			// "entity_name" returns null because that entry is P-only.
			if ( (type.equals(specialField.getAccountType()) || IAccount.AccountType.U.equals(specialField.getAccountType()))
					&& field.getName().equals(specialField.getFieldName())) {
				return specialField;
			}
		}

		return null;
	}
}
