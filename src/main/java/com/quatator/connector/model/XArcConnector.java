/*
 * Holds the xarcRules children of an XArcConnector element keyed by id. Each child carries a
 * sequence that fixes its order. getXArcRules sorts them into a fresh XArcRulesSet, while remove
 * and update change the map afterwards.
 */
package com.quatator.connector.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * A class to represent an xarc connector element
 *
 */
public class XArcConnector extends Connector {

	private final Map<String, XArcRules> xarcRulesMap = new HashMap<>();

	public XArcConnector(Connectors parent, Element connectorElement, int sequence) {
		super(parent, connectorElement, Type.XARC, sequence);
		List<Element> children = connectorElement.getChildren("xarcRules");
		// Sequences count from 1 in document order, so the third xarcRules child gets 3.
		int xarcRulesSequence = 0;
		for (Element xarcRulesElement : children) {
			xarcRulesSequence++;
			XArcRules xarcRules = new XArcRules(xarcRulesElement, xarcRulesSequence);
			// A repeated id replaces the earlier entry, so that entry's sequence number goes
			// unused.
			xarcRulesMap.put(xarcRules.getId(), xarcRules);
		}
	}

	/**
	 * Each call sorts the current map values by sequence into a new list, so later edits do not
	 * reach an earlier set.
	 */
	public XArcRulesSet getXArcRules() {
		@SuppressWarnings("unchecked")
		final List<XArcRules> xarcRules = (List<XArcRules>) SequencedBasedMapToOrderedListAgent.getInstance().getMapAsOrderedList(xarcRulesMap);
		return new XArcRulesSet(this, xarcRules);
	}

	
	public XArcRules remove(String id) {
		return xarcRulesMap.remove(id);
	}

	public void update(XArcRules xarcRules) {
		final XArcRules existingXArcRules = xarcRulesMap.get(xarcRules.getId());
		if ( existingXArcRules != null ) {
			// The passed object's own sequence is overwritten, so the caller's instance is
			// changed.
			xarcRules.setSequence( existingXArcRules.getSequence() );
		} else {
			// A new entry is numbered one above the highest existing sequence; a replaced entry
			// keeps its old position.
			int maxSequence = 0;
			for (XArcRules rules : xarcRulesMap.values()) {
				maxSequence = Math.max(maxSequence, rules.getSequence());
			}
			// With sequences 1 and 4 present the new entry gets 5, and on an empty map it gets 1.
			xarcRules.setSequence( maxSequence+1 );
		}
		xarcRulesMap.put(xarcRules.getId(), xarcRules);
	}
}
