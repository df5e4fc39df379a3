package com.quatator.domXML.transform;

/**
 * The formats a data collection can be transformed into.
 */
public enum TargetFormat {
	/** The standard ACORD form. */
	ACORDStandard,
	/** The simplified ACORD form the front end works on. */
	ACORDSimplified,
	/** A work item's data filled up into its account. */
	ACORDWorkItemUpFill,
	/** An account's data filled down into a work item. */
	ACORDWorkItemDownFill
}
