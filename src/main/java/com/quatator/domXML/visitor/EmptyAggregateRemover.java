package com.quatator.domXML.visitor;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.jdom2.Element;

/**
 * Removes the aggregates of a data collection that hold no data: elements that neither are in
 * {@link #nonEmptyAggregatesSet} after the visit nor contain such an element. The base visit keeps
 * elements with text.
 */
public class EmptyAggregateRemover implements IAPDataCollectionVisitor {

	/**
	 * The elements found to hold data during the visit.
	 */
	protected final Set<Element> nonEmptyAggregatesSet = Collections.newSetFromMap(new IdentityHashMap<Element, Boolean>());

	private final int protectedLevels;

	/**
	 * @param protectedLevels the number of top levels never removed; 1 keeps the root element
	 */
	public EmptyAggregateRemover(int protectedLevels) {
		this.protectedLevels = protectedLevels;
	}

	/**
	 * Keeps elements with text (whitespace only counts as none).
	 */
	@Override
	public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
		if (element.getTextTrim().length() > 0) {
			nonEmptyAggregatesSet.add(element);
		}
		return true;
	}

	/**
	 * Removes the empty aggregates of the current document; marks the collection dirty when any went.
	 *
	 * @param apData the data collection
	 * @return the number of elements removed
	 */
	public int removeEmptyAggregates(APDataCollection apData) {
		nonEmptyAggregatesSet.clear();
		apData.accept(this);
		int[] removed = new int[1];
		prune(apData.getCurrentDocument().getRootElement(), 0, removed);
		nonEmptyAggregatesSet.clear();
		if (removed[0] > 0) {
			apData.setDirtyFlag(true);
		}
		return removed[0];
	}

	/**
	 * Removes the empty descendants of an element.
	 *
	 * @return whether the element holds data
	 */
	private boolean prune(Element element, int level, int[] removed) {
		boolean hasData = nonEmptyAggregatesSet.contains(element);
		for (Element child : new ArrayList<Element>(element.getChildren())) {
			if (prune(child, level + 1, removed)) {
				hasData = true;
			} else if (level + 1 >= protectedLevels) {
				element.removeContent(child);
				removed[0]++;
			}
		}
		return hasData;
	}
}
