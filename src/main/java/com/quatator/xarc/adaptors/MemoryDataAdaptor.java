package com.quatator.xarc.adaptors;

import com.quatator.logging.LoggingManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps logical fields in a caller-supplied map, and its tables in a map of its own.
 */
public class MemoryDataAdaptor extends TableDataAdaptor {

	private static final int INITIAL_TABLE_MAP_CAPACITY = 25;
	private static final Logger LOGGER = LoggingManager.getLogger(MemoryDataAdaptor.class.getPackage().getName());

	private Map<String,Object> data;

	private String name;

	public MemoryDataAdaptor() {
		super();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@SuppressWarnings("unchecked")
	public void setData(Object data) {
		this.data = (Map<String,Object>) data;
		// Resets the table map, so tables built against earlier data are dropped. Methods that
		// read data throw NullPointerException until this has been called.
		tables = new HashMap<String, Table>(INITIAL_TABLE_MAP_CAPACITY);
	}

	/**
	 * Place the memory tables into the data before sending out this Memory Adaptor
	 */
	public Object getNativeDataObject() {
		// Writes the table map into the same data map under MEMORY_TABLES on every call,
		// overwriting any field with that name.
		data.put("MEMORY_TABLES", tables);
		return data;
	}

	public String getLogicalField(String logicalFieldName) {
		// Throws ClassCastException if the stored value is not a String, which setObject allows.
		return (String) data.get(logicalFieldName);
	}

	/**
	 * Update logical field data.
	 *
	 * @param logicalFieldName the logical field name
	 * @param value the value
	 *
	 * @return the previous value
	 */
	public Object setObject(String logicalFieldName, Object value) {
		return data.put(logicalFieldName, value);
	}
	
	public Object getObject(String logicalFieldName) {
		return data.get(logicalFieldName);
	}

	/**
	 * This adaptor has no keys; both key getters log a warning and return null.
	 */
	public String getPrimaryKey() {
		LOGGER.log(Level.WARNING,"Method has no meaning for this type of structure.");
		return null;
	}

	public String getForeignKey(String fname) {
		LOGGER.log(Level.WARNING,"Method has no meaning for this type of structure.");
		return null;
	}


	public void updateLogicalField(String logicalFieldName, String value) {

		data.put(logicalFieldName, value);
	}


	public String dump(String ruleId) {
		final StringBuffer sb = new StringBuffer("\n");
		sb.append("Rule ID: ");
		sb.append(ruleId);
		sb.append("\n");

		// Only String values are written, as "Single Field: name => value" lines; other values do
		// not appear.
		Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			Object obj = entry.getValue();
			if (obj instanceof java.util.List) {
				Object test = entry.getKey();
				if (!(test instanceof String)) continue;
				String fname = (String)test;
				if ( ! shouldDisplay(ruleId,fname)) {
				}
			}
			else if (obj instanceof String) {
				String fname = entry.getKey();
				if ( ! shouldDisplay(ruleId,fname)) {
					continue;
				}
				String value = (String) obj;
				sb.append("Single Field: ");
				sb.append(fname);
				sb.append(" => ");
				sb.append(value);
				sb.append("\n");
			}
		}

		// Tables follow the fields, each rendered by its own dump.
		for (Map.Entry<String,Table> entry : tables.entrySet()) {
			Table table = entry.getValue();
			printTable(sb,table);
		}
		return sb.toString();
	}

	private boolean shouldDisplay(String ruleId,String fieldName) {
		// Example: "12.amount" is shown only when ruleId is "12", while "amount" and "x.amount"
		// are always shown.
		int i = fieldName.indexOf('.');
		if (i == -1) {
			// if there is no ".", then it is one we want to see.
			return true;
		}
		final String prefix = fieldName.substring(0,i);
		try {
			// Any prefix parseInt accepts counts as a rule id, such as "+3". The match is textual,
			// so "012" does not match ruleId "12".
			Integer.parseInt(prefix);
		}
		catch (NumberFormatException nfe) {
			// if the field name does not begin with a number, then it is
			// one we want to see.
			return true;
		}
		// if the prefix is a number, check it against the current rule id
		if (ruleId.equals(prefix)) {
			return true;
		}
		return false;
	}


	private void printTable(StringBuffer sb, Table table) {
		sb.append(table.dump());
		sb.append("\n");
	}

}
