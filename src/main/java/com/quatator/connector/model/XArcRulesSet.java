package com.quatator.connector.model;

import java.util.List;

/**
 * An encapsulation of the set of Xarc rules grouped together in a {@link Connector}
 *
 */
public class XArcRulesSet {

	private final Connector parent;
	private final List<XArcRules> xarcRules;

	/**
	 * Stores the passed list itself; getXarcRules returns that same instance.
	 */
	XArcRulesSet(Connector parent, List<XArcRules> xarcRules) {
		this.parent = parent;
		this.xarcRules = xarcRules;
	}

	public List<XArcRules> getXarcRules() {
		return xarcRules;
	}

	@Override
	public String toString() {
		return xarcRules.toString();
	}

	public Connector getParent() {
		return parent;
	}
}
