package com.quatator.paging;

import com.quatator.id.Id;

import java.util.List;

/**
 * A row of a list page: the id of the item it shows and its cells.
 */
public interface IRow {

	/**
	 * @return the cells, in header order
	 */
	List<ICell> getCellValues();

	/**
	 * @param cellValues the cells, in header order
	 */
	void setCellValues(List<ICell> cellValues);

	/**
	 * @return the id of the item the row shows
	 */
	Id getRowId();

	/**
	 * @param rowId the id of the item the row shows
	 */
	void setRowId(Id rowId);
}
