package com.quatator.domXML.changemanagement;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.visitor.StandardAttributeRemover;
import com.quatator.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Compares the before view (e.g. 2, the original document) of a data collection with its after view
 * (e.g. 0, the current document) and records each difference as a {@link ModInfo}. Elements are
 * matched by their <code>id</code> attribute, anywhere in the document, and otherwise by name and
 * position among their siblings without id.
 */
public class MergeManager {

	private static final Logger logger = LoggingManager.getLogger(MergeManager.class.getPackage().getName());

	private final APDataCollection data;
	private final int beforeViewType;
	private final int afterViewType;
	private List<ModInfo> modInfos;

	/**
	 * @param data the data collection
	 * @param beforeViewType the view holding the document before the changes
	 * @param afterViewType the view holding the document after the changes
	 */
	public MergeManager(APDataCollection data, int beforeViewType, int afterViewType) {
		this.data = data;
		this.beforeViewType = beforeViewType;
		this.afterViewType = afterViewType;
	}

	/**
	 * Compares the two views; selections merge first when this has not run.
	 *
	 * @param force whether to compare again when already compared
	 */
	public void merge(boolean force) {
		if (modInfos == null || force) {
			Element before = rootOf(data.getDocument(beforeViewType));
			Element after = rootOf(data.getDocument(afterViewType));
			modInfos = compare(before, after, data.getName());
			logger.fine(modInfos.size() + " modifications between view " + beforeViewType + " and view " + afterViewType + " of " + data.getName());
		}
	}

	private static Element rootOf(Document document) {
		return document == null || !document.hasRootElement() ? new Element("none") : document.getRootElement();
	}

	/**
	 * @return the data collection
	 */
	public APDataCollection getDataCollection() {
		return data;
	}

	/**
	 * @return the view holding the document before the changes
	 */
	public int getBeforeViewType() {
		return beforeViewType;
	}

	/**
	 * @return the view holding the document after the changes
	 */
	public int getAfterViewType() {
		return afterViewType;
	}

	/**
	 * @return all modifications
	 */
	public ModInfo[] selectModInfos() {
		merge(false);
		return modInfos.toArray(new ModInfo[modInfos.size()]);
	}

	/**
	 * @param elementPath an element path; its predicates are ignored
	 * @param actionMask the action codes to select (bitwise or)
	 * @return the modifications of elements with the path's element hierarchy and a selected action
	 */
	public ModInfo[] selectModInfos(String elementPath, int actionMask) {
		merge(false);
		String hierarchy = new ElementPathExpression(elementPath).getExpressionWithOnlyElementHierarchy();
		List<ModInfo> selected = new ArrayList<ModInfo>();
		for (ModInfo modInfo : modInfos) {
			if ((modInfo.getActionCode() & actionMask) != 0 && hierarchy.equals(modInfo.getPath().replaceAll("\\[[^\\]]*\\]", ""))) {
				selected.add(modInfo);
			}
		}
		return selected.toArray(new ModInfo[selected.size()]);
	}

	/**
	 * @param elementPath an id predicate based path (see {@link IdPredicate})
	 * @param actionMask the action codes to select (bitwise or)
	 * @param candidates the modifications to select from, or null for all
	 * @return the modifications of the element at the path with a selected action
	 */
	public ModInfo[] selectModInfos(ElementPathExpression elementPath, int actionMask, ModInfo[] candidates) {
		String path = elementPath.getExpressionWithAllPredicates();
		List<ModInfo> selected = new ArrayList<ModInfo>();
		for (ModInfo modInfo : candidates == null ? selectModInfos() : candidates) {
			if ((modInfo.getActionCode() & actionMask) != 0 && path.equals(modInfo.getPath())) {
				selected.add(modInfo);
			}
		}
		return selected.toArray(new ModInfo[selected.size()]);
	}

	/**
	 * @param viewType the view
	 * @param start the element whose subtree to map, or null for the view's whole document
	 * @return the elements of the view by id
	 */
	public Map<String, Element> buildIdMap(int viewType, Element start) {
		return new IdMapBuilder(start != null ? start : rootOf(data.getDocument(viewType))).getIdMap();
	}

	/**
	 * Compares two documents.
	 *
	 * @param before the root of the document before the changes
	 * @param after the root of the document after the changes
	 * @param collectionName the data collection whose schema tells the repeating levels of the paths
	 * @return the modifications, in document order
	 */
	static List<ModInfo> compare(Element before, Element after, String collectionName) {
		Comparison comparison = new Comparison(new IdMapBuilder(before).getIdMap(), new IdMapBuilder(after).getIdMap(), collectionName);
		comparison.compareChildren(before, after);
		return comparison.result;
	}

	/**
	 * The state of one comparison.
	 */
	private static final class Comparison {

		private final Map<String, Element> beforeIds;
		private final Map<String, Element> afterIds;
		private final String collectionName;
		private final List<ModInfo> result = new ArrayList<ModInfo>();

		Comparison(Map<String, Element> beforeIds, Map<String, Element> afterIds, String collectionName) {
			this.beforeIds = beforeIds;
			this.afterIds = afterIds;
			this.collectionName = collectionName;
		}

		private String pathOf(Element element) {
			return IdPredicate.buildIdPredicateBasedPath(element, collectionName);
		}

		private void record(int actionCode, Element element) {
			result.add(new ModInfo(actionCode, pathOf(element)));
		}

		private void compareMatched(Element before, Element after) {
			if (!sameValue(before, after)) {
				record(ModInfo.CHANGED, after);
			}
			compareChildren(before, after);
		}

		private void compareAddedChildren(Element added) {
			for (Element child : added.getChildren()) {
				String id = IdPredicate.idOf(child);
				Element counterpart = id == null ? null : beforeIds.get(id);
				if (counterpart == null) {
					compareAddedChildren(child);
				} else {
					record(ModInfo.MOVED, child);
					compareMatched(counterpart, child);
				}
			}
		}

		private void compareChildren(Element before, Element after) {
			Set<Element> matched = Collections.newSetFromMap(new IdentityHashMap<Element, Boolean>());
			Map<String, Integer> ordinals = new HashMap<String, Integer>();
			for (Element child : after.getChildren()) {
				String id = IdPredicate.idOf(child);
				Element counterpart;
				if (id != null) {
					counterpart = beforeIds.get(id);
				} else {
					Integer ordinal = ordinals.get(child.getName());
					ordinal = ordinal == null ? 0 : ordinal + 1;
					ordinals.put(child.getName(), ordinal);
					counterpart = nthWithoutId(before, child, ordinal);
				}
				if (counterpart == null) {
					record(ModInfo.ADDED, child);
					compareAddedChildren(child);
					continue;
				}
				matched.add(counterpart);
				if (counterpart.getParentElement() != before && !pathOf(counterpart.getParentElement()).equals(pathOf(after))) {
					record(ModInfo.MOVED, child);
				}
				compareMatched(counterpart, child);
			}
			for (Element child : before.getChildren()) {
				String id = IdPredicate.idOf(child);
				if (!matched.contains(child) && (id == null || !afterIds.containsKey(id))) {
					record(ModInfo.DELETED, child);
				}
			}
		}

		private static Element nthWithoutId(Element parent, Element like, int ordinal) {
			int count = 0;
			for (Element candidate : parent.getChildren(like.getName(), like.getNamespace())) {
				if (IdPredicate.idOf(candidate) == null && count++ == ordinal) {
					return candidate;
				}
			}
			return null;
		}

		private static boolean sameValue(Element before, Element after) {
			return before.getTextTrim().equals(after.getTextTrim()) && attributes(before).equals(attributes(after));
		}

		private static Map<String, String> attributes(Element element) {
			Map<String, String> attributes = new HashMap<String, String>();
			for (Attribute attribute : element.getAttributes()) {
				String name = attribute.getQualifiedName();
				if (!name.equals(IdPredicate.ID_ATTRIBUTE) && !StandardAttributeRemover.isStandardAttribute(name)) {
					attributes.put(name, attribute.getValue());
				}
			}
			return attributes;
		}
	}
}
