package com.quatator.domXML.transform;

/**
 * The kinds of transformer a transformer definition element can describe.
 */
public enum TransformerType {
	/** Applies the transformers of its child elements in order. */
	aggregator,
	/** Applies an XSLT stylesheet, inline or named by the attribute <code>href</code>. */
	xslt,
	/** Instantiates the class named by the attribute <code>class</code>. */
	java
}
