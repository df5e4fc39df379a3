package com.quatator.domXML.changemanagement;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;

import java.util.LinkedList;

import org.jdom2.Element;

/**
 * Builds element paths that address an element through <code>id</code> attributes, e.g.
 * <code>PersAutoLineBusiness.PersVeh[@id='V1'].Manufacturer</code>; such a path stays valid in every view of
 * a document, while positions change. As {@link ElementPathExpression#create(Aggregate, boolean)}: each
 * repeating level is qualified by its id, or by its position when it has none; the root is not part of the path.
 */
public final class IdPredicate {

	/** The attribute that identifies an element. */
	public static final String ID_ATTRIBUTE = "id";

	private IdPredicate() {
	}

	/**
	 * @param aggregate an aggregate acquired from a data collection
	 * @return the id predicate based path of the aggregate's element
	 */
	public static ElementPathExpression buildIdPredicateBasedExpression(Aggregate aggregate) {
		return ElementPathExpression.create(aggregate, true);
	}

	/**
	 * @param element an element of a document
	 * @param collectionName the data collection whose schema tells the repeating levels
	 * @return the id predicate based path of the element, in the form of
	 *         {@link ElementPathExpression#getExpressionWithAllPredicates()}; empty for the root element
	 */
	static String buildIdPredicateBasedPath(Element element, String collectionName) {
		LinkedList<Element> chain = new LinkedList<Element>();
		for (Element current = element; current != null && current.getParentElement() != null; current = current.getParentElement()) {
			chain.addFirst(current);
		}
		StringBuilder path = new StringBuilder();
		String hierarchy = null;
		for (Element current : chain) {
			hierarchy = ElementPathExpression.buildNextElementPath(hierarchy, current.getName());
			if (path.length() > 0) {
				path.append('.');
			}
			path.append(current.getName());
			APDOMMetaInfo metaInfo = APDOMFactory.getMetaInfo(collectionName, hierarchy);
			if (metaInfo != null && metaInfo.isRepeating()) {
				String id = current.getAttributeValue(ID_ATTRIBUTE);
				path.append('[').append(id != null ? "@" + ID_ATTRIBUTE + "='" + id + "'"
						: Integer.toString(current.getParentElement().getChildren(current.getName()).indexOf(current))).append(']');
			}
		}
		return path.toString();
	}

	/**
	 * @param candidate a path
	 * @param path an id predicate based path
	 * @return whether the candidate is the path or lies beneath it
	 */
	static boolean isAtOrBelow(String candidate, String path) {
		return candidate.equals(path) || candidate.startsWith(path + ".");
	}

	/**
	 * @param element an element
	 * @return the element's trimmed id, or null when it has none
	 */
	static String idOf(Element element) {
		String id = element.getAttributeValue(ID_ATTRIBUTE);
		if (id == null || id.trim().length() == 0) {
			return null;
		}
		return id.trim();
	}
}
