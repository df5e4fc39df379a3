package com.quatator.paging.worklist;

import com.quatator.id.Id;
import com.quatator.paging.ICell;
import com.quatator.paging.IRow;

import java.util.List;

/**
 *
 * This class defines each row
 */

public class RowImpl implements IRow {

	private List<ICell> cellValues;

	private Id rowId;

	/**
	 * returns the cellValues
	 */
	@Override
	public List<ICell> getCellValues() {
		return cellValues;
	}

	/**
	 * sets the cellValues
	 */
	@Override
	public void setCellValues(final List<ICell> cellValues) {
		this.cellValues = cellValues;
	}

	/**
	 * sets the rowId
	 */
	@Override
	public void setRowId(final Id rowId) {
		this.rowId = rowId;
	}

	/**
	 * returns the rowId
	 */
	@Override
	public Id getRowId() {
		return rowId;
	}

	/**
	 * get the string for debugging purpose
	 */
	@Override
	public String toString() {
		return new StringBuilder().append("rowId == >").append(rowId).append("\n").append("cellValues ==> ")
				.append(cellValues).toString();
	}

}
