package com.quatator.product;

/**
 * The kinds of entities that product definitions define.
 */
public enum EntityType {
	/** A transaction (TDF). */
	TRANSACTION,
	/** A page of a transaction or page library. */
	PAGE,
	/** An element of a page (fieldset, roster, ...). */
	PAGE_ELEMENT,
	/** A field. */
	FIELD_ELEMENT,
	/** A field whose change refreshes the page. */
	HOT_FIELD,
	/** A page library. */
	PAGE_LIBRARY,
	/** A behavior (DTR). */
	BEHAVIOR,
	/** The connectors of a page. */
	CONNECTORS,
	/** A connector. */
	CONNECTOR,
	/** An instruction of a connector. */
	INSTRUCTION,
	/** A rule library (XARC). */
	RULE_LIBRARY,
	/** A rule (XARC). */
	RULE,
	/** An option list. */
	OPTION_LIST,
	/** A dynamic list template. */
	DYNAMIC_LIST,
	/** A view. */
	VIEW
}
