package com.quatator.domXML.changemanagement;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.filter.Filters;

/**
 * Maps the <code>id</code> values of a document to their elements and finds the elements whose id an
 * earlier element already has (ids must be unique within a document).
 */
public class IdMapBuilder {

	private final Map<String, Element> idMap = new LinkedHashMap<String, Element>();
	private final List<Element> duplicates = new ArrayList<Element>();
	private String collectionName;

	/**
	 * Maps the ids of the current document of a data collection.
	 *
	 * @param data the data collection
	 */
	public IdMapBuilder(APDataCollection data) {
		collectionName = data.getName();
		collect(data.getCurrentDocument().getRootElement());
	}

	/**
	 * Maps the ids of an element and its descendants.
	 *
	 * @param root the element
	 */
	IdMapBuilder(Element root) {
		collect(root);
	}

	private void collect(Element root) {
		add(root);
		for (Element element : root.getDescendants(Filters.element())) {
			add(element);
		}
	}

	private void add(Element element) {
		String id = IdPredicate.idOf(element);
		if (id != null) {
			if (idMap.containsKey(id)) {
				duplicates.add(element);
			} else {
				idMap.put(id, element);
			}
		}
	}

	/**
	 * @return the elements by id, in document order; for a duplicate id the first element
	 */
	public Map<String, Element> getIdMap() {
		return idMap;
	}

	/**
	 * @return whether any id occurs more than once
	 */
	public boolean hasElementPathsWithDuplicateIds() {
		return !duplicates.isEmpty();
	}

	/**
	 * @return the id predicate based paths of the elements that repeat an earlier element's id
	 */
	public List<ElementPathExpression> getElementPathsWithDuplicateIds() {
		List<ElementPathExpression> paths = new ArrayList<ElementPathExpression>();
		for (Element element : duplicates) {
			paths.add(new ElementPathExpression(IdPredicate.buildIdPredicateBasedPath(element, collectionName)));
		}
		return paths;
	}
}
