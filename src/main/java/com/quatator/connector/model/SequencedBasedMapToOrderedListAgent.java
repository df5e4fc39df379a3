package com.quatator.connector.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A singleton that will take a Map and return an ordered list.  It leverages a
 * Comparator on the <code>Sequenced</code> interface.  As long as the
 * contract for the interface is upheld this will work.
 */
public final class SequencedBasedMapToOrderedListAgent implements Comparator<Sequenced> {

	private static SequencedBasedMapToOrderedListAgent singleton = new SequencedBasedMapToOrderedListAgent();

	public static SequencedBasedMapToOrderedListAgent getInstance() {
		return singleton;
	}

	private SequencedBasedMapToOrderedListAgent() {}

	/**
	 * Orders by ascending sequence, e.g. sequences 3 and 1 give 2, so 1 sorts first.
	 */
	@Override
	public int compare(Sequenced o1, Sequenced o2) {
		return o1.getSequence()-o2.getSequence();
	}

	/**
	 * Copies the map values into a new list sorted by sequence; the keys are ignored and the map
	 * is left unchanged.
	 */
	public List<?> getMapAsOrderedList(Map<String, ? extends Sequenced> keyedMap) {
		List<Sequenced> basicItems = new ArrayList<>();
		basicItems.addAll(keyedMap.values());
		Collections.sort(basicItems, this);
		return basicItems;
	}
}
