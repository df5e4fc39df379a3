package com.quatator.paging.worklist;

import com.quatator.paging.ICell;

/**
 * A cell of a work list row.
 */
public class Cell implements ICell {

	private String value;

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
