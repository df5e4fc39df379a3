package com.quatator.domXML.changemanagement;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * The modifications of one instance of a repeating aggregate (e.g. one vehicle of a roster), in the
 * before and after views of a {@link MergeManager}. Groups of an aggregate path carry sequence ids that
 * order the instances of both views: after-view order, a deleted instance behind its predecessor.
 */
public class ModInfoGroup {

	private final MergeManager mergeManager;
	private ElementPathExpression afterPath;
	private ElementPathExpression beforePath;
	private int aggregateActionCode;
	private String sequenceId;

	private ModInfoGroup(MergeManager mergeManager) {
		this.mergeManager = mergeManager;
	}

	/**
	 * Builds a group for each instance of an aggregate that exists in the before or the after view.
	 *
	 * @param mergeManager the merge manager, may be null
	 * @param aggregatePath the path of the aggregate
	 * @return the groups ordered by sequence id; none without merge manager
	 */
	public static ModInfoGroup[] selectModInfoGroups(MergeManager mergeManager, String aggregatePath) {
		if (mergeManager == null) {
			return new ModInfoGroup[0];
		}
		APDataCollection data = mergeManager.getDataCollection();
		List<Element> after = instances(data, mergeManager.getAfterViewType(), aggregatePath);
		List<Element> before = instances(data, mergeManager.getBeforeViewType(), aggregatePath);
		Map<String, ModInfoGroup> byKey = new LinkedHashMap<String, ModInfoGroup>();
		for (Element element : after) {
			ModInfoGroup group = new ModInfoGroup(mergeManager);
			String path = IdPredicate.buildIdPredicateBasedPath(element, data.getName());
			group.afterPath = new ElementPathExpression(path);
			byKey.put(keyOf(element, path), group);
		}
		List<ModInfoGroup> ordered = new ArrayList<ModInfoGroup>(byKey.values());
		int insertAt = 0;
		for (Element element : before) {
			String path = IdPredicate.buildIdPredicateBasedPath(element, data.getName());
			ModInfoGroup group = byKey.get(keyOf(element, path));
			if (group == null) {
				group = new ModInfoGroup(mergeManager);
				ordered.add(insertAt, group);
			}
			group.beforePath = new ElementPathExpression(path);
			insertAt = ordered.indexOf(group) + 1;
		}
		ModInfo[] modInfos = mergeManager.selectModInfos();
		for (int ix = 0; ix < ordered.size(); ix++) {
			ModInfoGroup group = ordered.get(ix);
			group.sequenceId = convertNumberAsSequenceId(ix + 1);
			group.aggregateActionCode = group.determineActionCode(modInfos);
		}
		return ordered.toArray(new ModInfoGroup[ordered.size()]);
	}

	private static String keyOf(Element element, String path) {
		String id = IdPredicate.idOf(element);
		return id != null ? "@" + id : path;
	}

	private static List<Element> instances(APDataCollection data, int viewType, String aggregatePath) {
		List<Element> instances = new ArrayList<Element>();
		int save = data.changeViewType(viewType);
		try {
			IdIterator iterator = new IdIterator(new ElementPathExpression(aggregatePath), data.getName());
			if (iterator.numberOfRepeatingLevels() == 0) {
				addInstance(instances, data, aggregatePath, null);
			} else {
				int[] idArray;
				while ((idArray = iterator.findNext(data)) != null) {
					addInstance(instances, data, aggregatePath, idArray);
				}
			}
		} finally {
			data.changeViewType(save);
		}
		return instances;
	}

	private static void addInstance(List<Element> instances, APDataCollection data, String path, int[] idArray) {
		Aggregate aggregate = new Aggregate();
		if (aggregate.acquireFrom(data, path, idArray) && aggregate.getElement() != null) {
			instances.add(aggregate.getElement());
		}
	}

	private int determineActionCode(ModInfo[] modInfos) {
		if (beforePath == null) {
			return ModInfo.ADDED;
		}
		if (afterPath == null) {
			return ModInfo.DELETED;
		}
		String after = afterPath.getExpressionWithAllPredicates();
		String before = beforePath.getExpressionWithAllPredicates();
		int code = 0;
		for (ModInfo modInfo : modInfos) {
			String path = modInfo.getPath();
			if (modInfo.getActionCode() == ModInfo.MOVED && path.equals(after)) {
				code |= ModInfo.MOVED;
			} else if (IdPredicate.isAtOrBelow(path, after) || IdPredicate.isAtOrBelow(path, before)) {
				code |= ModInfo.CHANGED;
			}
		}
		return code;
	}

	/**
	 * @param subAggregatePath the path of a sub-aggregate relative to this group's aggregate
	 * @return the combined action codes of the modifications at or below the sub-aggregate, in either view
	 */
	public int howAffected(String subAggregatePath) {
		int code = 0;
		APDataCollection data = mergeManager.getDataCollection();
		ModInfo[] modInfos = mergeManager.selectModInfos();
		code |= affected(data, mergeManager.getAfterViewType(), afterPath, subAggregatePath, modInfos);
		code |= affected(data, mergeManager.getBeforeViewType(), beforePath, subAggregatePath, modInfos);
		return code;
	}

	private static int affected(APDataCollection data, int viewType, ElementPathExpression path, String subPath, ModInfo[] modInfos) {
		if (path == null) {
			return 0;
		}
		int code = 0;
		int save = data.changeViewType(viewType);
		try {
			Aggregate aggregate = new Aggregate();
			if (aggregate.acquireFrom(data, ElementPathExpression.buildNextElementPath(path.getExpressionWithAllPredicates(), subPath), null)) {
				String subAggregate = IdPredicate.buildIdPredicateBasedExpression(aggregate).getExpressionWithAllPredicates();
				for (ModInfo modInfo : modInfos) {
					if (IdPredicate.isAtOrBelow(modInfo.getPath(), subAggregate)) {
						code |= modInfo.getActionCode();
					}
				}
			}
		} finally {
			data.changeViewType(save);
		}
		return code;
	}

	/**
	 * @param groups groups
	 * @param elementPath an id predicate based path
	 * @return the group whose aggregate has the path in the after or the before view, or null
	 */
	public static ModInfoGroup find(ModInfoGroup[] groups, ElementPathExpression elementPath) {
		if (groups == null) {
			return null;
		}
		String path = elementPath.getExpressionWithAllPredicates();
		for (ModInfoGroup group : groups) {
			if ((group.afterPath != null && path.equals(group.afterPath.getExpressionWithAllPredicates()))
					|| (group.beforePath != null && path.equals(group.beforePath.getExpressionWithAllPredicates()))) {
				return group;
			}
		}
		return null;
	}

	/**
	 * @param groups groups
	 * @param comparator the order, or null for the order of the sequence ids
	 * @return a sorted copy of the groups
	 */
	public static ModInfoGroup[] sort(ModInfoGroup[] groups, Comparator<ModInfoGroup> comparator) {
		ModInfoGroup[] sorted = groups.clone();
		Arrays.sort(sorted, comparator != null ? comparator : new Comparator<ModInfoGroup>() {
			@Override
			public int compare(ModInfoGroup first, ModInfoGroup second) {
				return first.sequenceId.compareTo(second.sequenceId);
			}
		});
		return sorted;
	}

	/**
	 * @param number a number from 1
	 * @return the sequence id of the number, zero-padded so that sequence ids sort as text
	 */
	public static String convertNumberAsSequenceId(int number) {
		return String.format("%04d", number);
	}

	/**
	 * @return the id predicate based path of the aggregate: in the after view, or the before view when deleted
	 */
	public ElementPathExpression getAggregateElementPath() {
		return afterPath != null ? afterPath : beforePath;
	}

	/**
	 * @return the id predicate based path of the aggregate in the before view, or null when it was added
	 */
	public ElementPathExpression getBeforeElementPath() {
		return beforePath;
	}

	/**
	 * @return the action code of the aggregate: 0 unchanged, 1 added, 2 changed within, 4 deleted, 16 moved (may combine with 2)
	 */
	public int getAggregateActionCode() {
		return aggregateActionCode;
	}

	/**
	 * @param aggregateActionCode the action code to report
	 */
	public void setAggregateActionCode(int aggregateActionCode) {
		this.aggregateActionCode = aggregateActionCode;
	}

	/**
	 * @return the sequence id
	 */
	public String getSequenceId() {
		return sequenceId;
	}

	/**
	 * @param sequenceId the sequence id
	 */
	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}
}
