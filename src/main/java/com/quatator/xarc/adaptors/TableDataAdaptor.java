package com.quatator.xarc.adaptors;

import java.util.HashMap;
import java.util.Map;

/**
 * A data adaptor over named tables, such as the reference tables that rules look values up in.
 */
public class TableDataAdaptor implements DataAdaptor {

	/** The tables by name. */
	protected Map<String, Table> tables = new HashMap<String, Table>();

	private String name;

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param data a map of table names to tables; the map is used as given, not copied
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setData(Object data) {
		this.tables = (Map<String, Table>) data;
	}

	/**
	 * @return the map of table names to tables
	 */
	@Override
	public Object getNativeDataObject() {
		return tables;
	}

	/**
	 * Tables do not belong to one rule, so every table is written whatever the rule id.
	 */
	@Override
	public String dump(String ruleId) {
		StringBuilder sb = new StringBuilder("\n");
		for (Table table : tables.values()) {
			sb.append(table.dump()).append('\n');
		}
		return sb.toString();
	}
}
