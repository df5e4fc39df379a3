package com.quatator.xarc.adaptors;

import com.quatator.logging.LoggingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * Table loaded from an XML element. Every row holds exactly rowWidth cells, matched to columns by
 * position; the width is fixed by the number of children under 'columns'.
 */
public class TableXmlImplementation implements Table {
	private static final String NO_SUCH_COLUMN_NAME_EXCEPTION_TEXT = ": no such column name: ";
	private static final String TABLE_EXCEPTION_TEXT = "Table: ";
	private static final Logger LOGGER = LoggingManager.getLogger(TableXmlImplementation.class.getPackage().getName());

	private final String name;
	private final List<String> columnNames;
	private final Map<String, Integer> columnNamesMap;
	private final int rowWidth;
	private final List<List<String>> rows;
	private final String defaultValue;
	

	/**
	 * Requires a 'name' attribute and a 'columns' child with at least one child, else throws
	 * IllegalArgumentException. estimatedRows only presizes the row list: non-numeric text throws,
	 * and a negative number makes the ArrayList constructor throw.
	 */
	public TableXmlImplementation(Element tableEl) {
		// Must have name, else throw.
		this.name = tableEl.getAttributeValue("name");
		if (name == null) {
			throw new IllegalArgumentException("Table construction: missing a 'name' attribute for a table.");
		}
		String estRows = tableEl.getAttributeValue("estimatedRows");
		if (estRows == null) {
			this.rows = new ArrayList<List<String>>();
		} else {
			try {
				this.rows = new ArrayList<List<String>>(Integer.parseInt(estRows));
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException(TABLE_EXCEPTION_TEXT + name + ": attribute estimatedRows must be numeric.", nfe);
			}
		} 

		Element defaultEl = tableEl.getChild("default");
		if (defaultEl != null) {
			// Trimmed, unlike cell text. getValue returns it only when no row matches.
			this.defaultValue = defaultEl.getTextTrim();
		} else {
			this.defaultValue = null;
		}
		// Must have columns element.
		Element columnEl = tableEl.getChild("columns");
		if (columnEl == null) {
			throw new IllegalArgumentException(TABLE_EXCEPTION_TEXT + name + ": has no 'columns' Element.");
		}
		List<Element> columnEls = columnEl.getChildren();
		int size = columnEls.size(); // The size determines the contract for the row widths.
		if (size == 0) {
			throw new IllegalArgumentException(TABLE_EXCEPTION_TEXT + name + ": has no columns defined.");
		}
		this.columnNames = new ArrayList<String>(size);
		// Use the size of the column elements as the contract width for all rows.
		this.rowWidth = size; 
		// Create a map for speedier access to the columns.
		this.columnNamesMap = new HashMap<String, Integer>();
		// Load the array and the map.
		for (int ix = 0; ix < size; ix++) {
			Element e = columnEls.get(ix);
			// Column names are the element names of the children of 'columns'.
			String columnName = e.getName();
			columnNames.add(columnName);
			// A repeated column name maps to its last position, while the list keeps every entry.
			columnNamesMap.put(columnName, Integer.valueOf(ix));
		}
		// Get the rows.
		List<Element> rowEls = tableEl.getChildren("row");
		size = rowEls.size();
		for (int ix = 0; ix < size; ix++) {
			Element r = rowEls.get(ix);
			List<Element> columnValues = r.getChildren();
			makeRow(ix, columnValues);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Pull a column of values that meet the criteria of the keys stated in the method.
	 * 
	 * @param keys
	 *            keys that must match to return a given row.
	 * @param targetColumnName
	 *            column displayed for all rows found.
	 * @return a list of values, one for each row, from the column targeted.

	 */
	@Override
	public List<String> getColumn(List<TableKey> keys, String targetColumnName) {
		// An unknown target column throws even when no row would match.
		Integer columnIndex = columnNamesMap.get(targetColumnName);
		if (columnIndex == null) {
			throw new IllegalArgumentException(TABLE_EXCEPTION_TEXT + name + NO_SUCH_COLUMN_NAME_EXCEPTION_TEXT + targetColumnName);
		}
		int targetColIndex = columnIndex.intValue();

		List<List<String>> tRows = getRows(keys);

		int size = tRows.size();
		List<String> out = new ArrayList<String>(size);
		for (int ix = 0; ix < size; ix++) {
			List<String> row = tRows.get(ix);
			out.add(row.get(targetColIndex));
		}
		return out;
	}

	/**
	 * Get a particular column's value satisfying the specified key settings.
	 * 
	 * @param keys
	 *            keys to access the column of interest.
	 * @param columnName
	 *            name of the column that contains the value of interest.
	 * @return The value of the column of interest where all keys match the val.
	 */
	@Override
	public String getValue(List<TableKey> keys, String columnName) {
		// The column name is checked only when a row matches. With no match, an unknown column
		// still returns the default or null without error.
		List<String> selectedRow = getRow(keys);

		if (selectedRow != null) {
			Integer columnIndex = columnNamesMap.get(columnName);
			if (columnIndex == null) {
				throw new IllegalArgumentException(TABLE_EXCEPTION_TEXT + name + NO_SUCH_COLUMN_NAME_EXCEPTION_TEXT + columnName);
			}
			return selectedRow.get(columnIndex.intValue());
		} else if (defaultValue != null) {
			return defaultValue;
		} else {
			return null;
		}

	}

	/**
	 * Get a particular row satisfying the specified key settings. NOTE: The first
	 * row found satisfying the key requirements is returned. If there are multiple
	 * copies of a particular row satisfying a particular key, then this method is
	 * probably not appropriate. Return the first one found.
	 * 
	 * @param keys
	 *            list of keys (column/value pairs) that identify a row.
	 * @return First row found with values that satisfy the specified keys.
	 */
	private List<String> getRow(List<TableKey> keys) {
		List<List<String>> tRows = getRows(keys);
		if (tRows.size() == 0) {
			return null;
		}
		// The first match in table order wins when several rows match.
		return tRows.get(0);
	}

	/**
	 * This method looks at each row to see if there is a set of values that match
	 * the requested key values.
	 * 
	 * @param keys
	 *            requested set of column, value pairs to identify a group of rows.
	 * @return a list of Rows that satisfy the criteria of the Keys.
	 */
	@Override
	public List<List<String>> getRows(List<TableKey> keys) {
		// No keys selects every row and returns the live internal list, so changes to it change
		// the table.
		if (keys.size() == 0) {
			return this.rows;
		}
		int size = rows.size();
		List<List<String>> out = new ArrayList<List<String>>();
		int keysSize = keys.size();
		List<String> row = null;
		for (int ix = 0; ix < size; ix++) {
			row = rows.get(ix);
			int ix2 = 0;
			for (ix2 = 0; ix2 < keysSize; ix2++) {
				TableKey tableKey = keys.get(ix2);
				Integer kI = columnNamesMap.get(tableKey.getName());
				if (kI == null) {
					throw new IllegalArgumentException(TABLE_EXCEPTION_TEXT + name + NO_SUCH_COLUMN_NAME_EXCEPTION_TEXT + tableKey.getName());
				}
				String rowKey = row.get(kI.intValue());
				// A null cell, which only rows added by update can hold, matches only the literal
				// key value "null".
				if ((rowKey == null && !tableKey.getValue().equals("null")) || ((rowKey != null) && !tableKey.getValue().equals(rowKey))) {
					break; // Stop if any values are incorrect.
				}
			}
			// ix2 reaches keysSize only when the inner loop finished without a break, meaning
			// every key matched.
			if (ix2 == keysSize) { // All of the keys must match to return the row. // Send back the entire row..
				out.add(row);
			}
		}
		return out;
	}

	/**
	 * Returns all rows in the table without selecting for anything. The Table
	 * should then have width of columnNames.size().
	 * 
	 * @return all rows in the table.
	 */
	@Override
	public List<List<String>> getRows() {
		// Live internal list, not a copy.
		return this.rows;
	}

	/**
	 * Updates the target of the column specified by the target value with the value
	 * specified as the value.
	 * 
	 * @param keys
	 *            List of column the value pairs that can be used to identify the
	 *            row to make the update.
	 * @param targetColumnName
	 *            name of column that needs to be updated for all rows identified by
	 *            the keys.
	 * @param value
	 *            value stored in the column identified by the keys for that row.
	 */
	@Override
	public void update(List<TableKey> keys, String targetColumnName, String value) {
		// Look up the column indexes of the keys so that we don't keep looking them up
		// for each rows.
		int size = keys.size();
		for (int ix = 0; ix < size; ix++) {
			TableKey tableKey = keys.get(ix);
			Integer colIndex = columnNamesMap.get(tableKey.getName());
			if (colIndex == null) {
				throw new IllegalArgumentException(TABLE_EXCEPTION_TEXT + name + NO_SUCH_COLUMN_NAME_EXCEPTION_TEXT + tableKey.getName());
			}
			// The index is stored on the caller's TableKey objects. updateRows reads it back, so
			// this loop must run first.
			tableKey.setColumnIndex(colIndex.intValue());
		}
		
		Integer targetColumnIndex = columnNamesMap.get(targetColumnName);
		if (targetColumnIndex == null) {
			throw new IllegalArgumentException(TABLE_EXCEPTION_TEXT + name + NO_SUCH_COLUMN_NAME_EXCEPTION_TEXT + targetColumnName);
		}
		
		updateRows(keys, targetColumnIndex, value);
	}
	
		private void updateRows(List<TableKey> keys, Integer targetColumnIndex, String value) {
			
		int targetColIndex = targetColumnIndex.intValue();
		
		int size = rows.size();
		int keysSize = keys.size();
		boolean matched = false;
		for (int ix = 0; ix < size; ix++) {
				List<String> targetRow = rows.get(ix);
			int ix2 = 0;
			for (ix2 = 0; ix2 < keysSize; ix2++) {
					TableKey tableKey = keys.get(ix2);
					String rowKey = targetRow.get(tableKey.getColumnIndex());
					// A null cell never matches here, even for the key value "null".
					if (!tableKey.getValue().equals(rowKey)) {
					break; // Stop if any values are incorrect.
				}
			}
			// Every matching row is updated, not just the first. With no keys, every row matches.
			if (ix2 == keysSize) {
				matched = true;
				// All of the keys must match to perform the update, then keep going to account
				// for duplicates.
				// Update the target rows with the new value at the target column.
				targetRow.set(targetColIndex, value);
				LOGGER.log(Level.FINE, "Updated a row: " + displayUpdateInput(keys, value));
			}
		}
		// No match appends one new row. It has the key columns and the target set and every other
		// cell null. With an empty table and no keys, that row holds only the target value.
		if (!matched) {
			List<String> row = initRowForUpdate();
			fillRowFromUpdate(row, keys, targetColIndex, value);
			rows.add(row);
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Added a row: " + displayUpdateInput(keys, value));
			}
		}	
	}

	private List<String> initRowForUpdate(){
		// Filled with nulls so set() by index works; a list made only with a capacity has size 0,
		// and set would throw.
		List<String> row = new ArrayList<String>(rowWidth);
		for (int ix = 0; ix < rowWidth; ix++) {
			row.add(null);
		}
		return row;
	}


		private void fillRowFromUpdate(List<String> targetRow, List<TableKey> keys, int targetColIndex, String value) {
			int size = keys.size();
			for (int ix = 0; ix < size; ix++) {
				TableKey tableKey = keys.get(ix);
				targetRow.set(tableKey.getColumnIndex(), tableKey.getValue());
			}
			// Set after the keys, so if the target is also a key column, the new value wins.
			targetRow.set(targetColIndex, value);
		}

	private String displayUpdateInput(List<TableKey> keys, String value) {
		StringBuffer sb = new StringBuffer("Keys: ");
		int size = keys.size();
		for (int ix = 0; ix < size; ix++) {
			TableKey tk = keys.get(ix);
			sb.append(tk.toString());
			sb.append(" ");
		}
		sb.append(" Value: ");
		sb.append(value);
		return sb.toString();
	}

	private void makeRow(int rowNum, List<Element> columnValues) {
		int size = columnValues.size();
		List<String> row = new ArrayList<String>(size);
		if (size != this.rowWidth) {
			// Row number is reported 1-based.
			throw new IllegalArgumentException(TABLE_EXCEPTION_TEXT + name + ": wrong number of items. Expecting " + this.rowWidth + ". Received: " + size + " - at row: " + (rowNum + 1));
		}
		for (int ix = 0; ix < size; ix++) {
			Element e = columnValues.get(ix);
			// Untrimmed text; an empty cell element gives "".
			String text = e.getText();
			row.add(text);
		}
		rows.add(row);
	}

	/**
	 * Convert the table into a JDom Element
	 * 
	 * <pre>
	 * 
	 * This is a root element of table   
	 * 	This is the next level beyond
	 * 		the only value of another
	 * 			set of nested elements
	 * 				and the value at the bottom.
	 * This next tier is the second column of this table
	 * 
	 * Etc. Rows will be merged vertically. Unique entry will be created horizontally.
	 * 
	 * </pre>
	 * 
	 * @return a JDom Element that reflects the entire contents of the table.
	 */
	public Element convertToJDom() {
		// Builds one nested path per row, merging rows that share leading values. For columns
		// c1,c2 and rows [A,X],[A,Y], one c1 node with value A holds two c2 nodes, X and Y. Table
		// and column names must be legal XML names for JDOM to accept them.
		Element root = new Element(name);
		Element current = root;
		int size = rows.size();
		for (int ix = 0; ix < size; ix++) {
			List<String> row = rows.get(ix);
			int size2 = row.size();
			for (int ix2 = 0; ix2 < size2; ix2++) {
				String colName = columnNames.get(ix2);
				String colValue = row.get(ix2);
				// Only siblings under the current path with this column name are candidates for
				// merging.
				List<Element> children = current.getChildren(colName);
				Element col = findExisting(children, colValue);
				if (col != null) {
					current = col;
				} else {
					col = new Element(colName);
					current.addContent(col);
					Element value = new Element("value");
					value.setText(colValue);
					col.addContent(value);
					current = col;
				}
			}
			// Each row starts its path again at the root.
			current = root;
		}
		return root;
	}

	/**
	 * Searches the list of elements to see if there is an Element holding a value of
	 * colValue in the 'value' child.
	 * 
	 * @param children
	 *            list of column elements
	 * @param colValue
	 *            column "value" that is sought.
	 * @return the first Element found with child value value equal to colValue.
	 */
	private Element findExisting(List<Element> children, String colValue) {
		int size = children.size();
		for (int ix = 0; ix < size; ix++) {
			Element columnEl = children.get(ix);
			// The first child of a column element will always be the value.
			Element valueEl = columnEl.getChild("value");
			String val = valueEl.getText();
			// A null cell is written with empty text, so it is sought as "".
			if ((colValue == null ? "" : colValue).equals(val)) {
				return columnEl;
			}
		}
		return null;
	}

	@Override
	public String dump() {
		// Tab-separated, one line per row. Null cells print as "null".
		StringBuilder sb = new StringBuilder(TABLE_EXCEPTION_TEXT);
		sb.append(name);
		sb.append("\n");
		for (int ix = 0; ix < rows.size(); ix++) {
			List<String> row = rows.get(ix);
			Iterator<String> i = row.iterator();
			sb.append("\t");
			while (i.hasNext()) {
				sb.append(i.next());
				sb.append("\t");
			}
			sb.append("\n");
		}
		sb.append("\n");
		return sb.toString();
	}

	@Override
	public Map<String, Integer> getColumnNamesMap() {
		// Live internal map, not a copy.
		return this.columnNamesMap;
	}
	
	@Override
	public List<String> getColumnNamesList() {
		return this.columnNames;
	}
}
