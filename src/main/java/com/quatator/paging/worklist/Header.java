package com.quatator.paging.worklist;

import com.quatator.paging.IHeader;

/**
 * The header of a work list column.
 */
public class Header implements IHeader {

	private String name;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
