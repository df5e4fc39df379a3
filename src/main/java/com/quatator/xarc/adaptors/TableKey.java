package com.quatator.xarc.adaptors;

/**
 * One criterion of a table lookup: the named column must hold the given value. The table records
 * the position of the column on the key while it runs an update.
 */
public class TableKey {

	private final String name;
	private final String value;
	private int columnIndex = -1;

	/**
	 * @param name the column name
	 * @param value the value the column must hold; the text "null" matches an absent cell
	 */
	public TableKey(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @return the column name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value the column must hold
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the position of the column in the table, -1 until the table has set it
	 */
	public int getColumnIndex() {
		return columnIndex;
	}

	/**
	 * @param columnIndex the position of the column in the table
	 */
	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
