package com.quatator.api.worklist.pojo;

/**
 * When the user is presented with a list of items relevant to them, the UI can be presented in a few distinct ways as
 * indicated by the below enumeration values.
 *
 */
public enum ListType {
	/**
	 * A card based user interface is more like a collection of boxes each containing details about the underlying item
	 * it represents.
	 */
	CARD,
	/**
	 * This may be used if something very specific to a particular customer is required (esp. if TABULAR and CARD are
	 * too restrictive).
	 */
	CUSTOM,
	/**
	 * A work list represented as a grid (rows and columns, typically like a spread sheet).
	 */
	TABULAR
}
