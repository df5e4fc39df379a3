package com.quatator.database;

import com.quatator.id.Id;

/**
 * The key of a database row: a key value and the name of the key column that holds it.
 */
public class DatabaseKey {

	/** The key column used when none is named: the work item id. */
	public static final String DEFAULT_KEY_COLUMN = "work_item_id";

	private final Object keyValue;
	private final String keyColumnName;

	/**
	 * Creates a work item key.
	 *
	 * @param workItemId the work item id, held in column <code>work_item_id</code>
	 */
	public DatabaseKey(int workItemId) {
		this(Integer.valueOf(workItemId), DEFAULT_KEY_COLUMN);
	}

	/**
	 * Creates a key held in the named column.
	 *
	 * @param id the key value
	 * @param keyColumnName the key column name
	 */
	public DatabaseKey(Id id, String keyColumnName) {
		this(id.isIntegerBased() ? (Object) Integer.valueOf(id.intValue()) : id.asString(), keyColumnName);
	}

	private DatabaseKey(Object keyValue, String keyColumnName) {
		this.keyValue = keyValue;
		this.keyColumnName = keyColumnName;
	}

	/**
	 * @return the key value: an Integer or a String
	 */
	public Object getKeyValue() {
		return keyValue;
	}

	/**
	 * @return the key column name
	 */
	public String getKeyColumnName() {
		return keyColumnName;
	}

	/**
	 * @return the key as text "column=value", unique for a row of one table
	 */
	@Override
	public String toString() {
		return keyColumnName + "=" + keyValue;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DatabaseKey)) {
			return false;
		}
		DatabaseKey other = (DatabaseKey) obj;
		return keyValue.equals(other.keyValue) && keyColumnName.equals(other.keyColumnName);
	}

	@Override
	public int hashCode() {
		return keyValue.hashCode() * 31 + keyColumnName.hashCode();
	}
}
