/*
 * Holds one worklist column's settings: its table, name, alias, title, type, display format,
 * flags, code-list link and display view.
 */
package com.quatator.paging.worklist;

import com.quatator.worklist.worklistcolumnview.IWorkListColumnView;

import java.util.List;

/**
 * Interface for the column meta data
 *
 */
public interface IColumnMetaData {

	public void setTableName(String tableName);

	public void setColumnName(String columnName);

	public void setColumnAlias(String columnAlias);

	public void setColumnTitle(String columnTitle);

	public void setType(String type);

	public void setStyleClass(String styleClass);

	public void setFilterEnabled(boolean filterEnabled);

	public void setDisplayColumn(boolean displayColumn);

	public void setSortingEnabled(boolean sortingEnabled);

	public void setCheckboxesRequired(boolean checkboxesRequired);

	public void setColumnValues(List<String> columnValues);

	public void setColumnNumber(int columnNumber);

	public String getTableName();

	public String getColumnName();

	/**
	 * A result column is paired with this metadata when this alias equals its label or this name
	 * equals its column name, ignoring case; the first match wins.
	 */
	public String getColumnAlias();

	public String getColumnTitle();

	/**
	 * Date and time columns use this value, ignoring case: "timestamp" uses the date-time pattern,
	 * "date" the date pattern, anything else yields no value.
	 */
	public String getType();

	public String getStyleClass();

	public boolean isFilterEnabled();

	public boolean isDisplayColumn();

	public boolean isSortingEnabled();

	public boolean areCheckboxesRequired();

	public List<String> getColumnValues();

	public int getColumnNumber();

	public boolean isIdentityColumn();

	public void setIdentityColumn(boolean identityColumn);

	public void setCodeListId(int codeListId);

	public int getCodeListId();

	public void setCodeListColumn(String codeListColumn);

	public String getCodeListColumn();

	public void setColumnDisplayValues(List<String> columnDisplayValues);

	public List<String> getColumnDisplayValues();

	/**
	 * When non-null, converts each fetched cell text to its display value, and an error there
	 * stops the whole load.
	 */
	public IWorkListColumnView getWorkListColumnView();

	public void setWorkListColumnView(final IWorkListColumnView workListColumnView);

	/**
	 * Null or empty means the defaults: plain decimal text for numbers and fixed patterns for
	 * dates.
	 */
	public String getFormat();

	public void setFormat(String format);
}
