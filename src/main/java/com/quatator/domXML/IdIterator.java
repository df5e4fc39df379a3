package com.quatator.domXML;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;

/**
 * Iterates the indices (id arrays) of the elements of an element path. Either ask a collection
 * for the next matching element with {@link #findNext(APDataCollection)}, or step through
 * candidate id arrays with {@link #next(boolean)}, asking
 * {@link #hasExhaustedCurrentLevel(APDataCollection)} when a candidate holds no element.
 */
public class IdIterator {

	private ElementPathExpression elementPath;

	/** Per repeating level: the position its predicate fixes, or -1. */
	private int[] fixedPositions;

	/** Per element of the path: whether it repeats. */
	private boolean[] repeatingAt;

	/** Matches of {@link #findNext}, found on the first call. */
	private List<int[]> matches;

	private int nextMatch;

	/** Current candidate of {@link #next(boolean)}; null before the first. */
	private int[] candidate;

	/** The repeating level {@link #next(boolean)} advances when told to go to the next level. */
	private int exhaustedLevel;

	/**
	 * @param elementPath the element path, predicates included
	 * @param collectionName the name of the collection whose schema tells the repeating levels
	 */
	public IdIterator(ElementPathExpression elementPath, String collectionName) {
		init(elementPath, collectionName);
	}

	/**
	 * Starts the iteration over, possibly for another path.
	 *
	 * @param elementPath the element path, predicates included
	 * @param collectionName the name of the collection whose schema tells the repeating levels
	 */
	public final void init(ElementPathExpression elementPath, String collectionName) {
		this.elementPath = elementPath;
		this.matches = null;
		this.nextMatch = 0;
		this.candidate = null;
		int levels = 0;
		int[] fixed = new int[elementPath.elementCountInHierarchy()];
		this.repeatingAt = new boolean[fixed.length];
		String partial = null;
		for (int ix = 0; ix < fixed.length; ix++) {
			partial = ElementPathExpression.buildNextElementPath(partial, elementPath.getElementName(ix));
			this.repeatingAt[ix] = APDOMFactory.isRepeating(collectionName, partial);
			if (this.repeatingAt[ix]) {
				String predicate = elementPath.getPredicateAt(ix);
				fixed[levels++] = ElementPathExpression.getPredicateType(predicate) == ElementPathExpression.POSITION
						? Integer.parseInt(predicate) : -1;
			}
		}
		this.fixedPositions = Arrays.copyOf(fixed, levels);
	}

	/**
	 * @return the number of repeating levels of the path
	 */
	public int numberOfRepeatingLevels() {
		return this.fixedPositions.length;
	}

	/**
	 * @param dataCollection the collection searched (its current document, on the first call)
	 * @return the id array of the next element matching the path, null when there is no more
	 */
	public int[] findNext(APDataCollection dataCollection) {
		if (this.matches == null) {
			this.matches = new ArrayList<int[]>();
			for (Element element : dataCollection.resolve(this.elementPath, null)) {
				this.matches.add(dataCollection.computeIdArray(element));
			}
		}
		return this.nextMatch < this.matches.size() ? this.matches.get(this.nextMatch++) : null;
	}

	/**
	 * Steps to the next candidate id array: the first is all zeros (fixed levels keep their
	 * position); then the innermost level advances, or with <code>advanceToNextLevel</code> the
	 * level before the exhausted one advances and the levels after it restart at zero.
	 *
	 * @param advanceToNextLevel true when the current level is exhausted
	 * @return the candidate, null when every level is exhausted
	 */
	public int[] next(boolean advanceToNextLevel) {
		int levels = this.fixedPositions.length;
		if (this.candidate == null) {
			this.candidate = new int[levels];
			for (int ix = 0; ix < levels; ix++) {
				this.candidate[ix] = Math.max(0, this.fixedPositions[ix]);
			}
			this.exhaustedLevel = levels - 1;
			return levels == 0 ? null : this.candidate.clone();
		}
		int level = advanceToNextLevel ? this.exhaustedLevel - 1 : levels - 1;
		while (level >= 0 && this.fixedPositions[level] >= 0) {
			level--;
		}
		if (level < 0) {
			return null;
		}
		this.candidate[level]++;
		for (int ix = level + 1; ix < levels; ix++) {
			this.candidate[ix] = Math.max(0, this.fixedPositions[ix]);
		}
		this.exhaustedLevel = levels - 1;
		return this.candidate.clone();
	}

	/**
	 * Tells whether the current candidate lies past the elements of its level: true when the
	 * element of some level (ignoring predicates) does not exist. The first such level is the one
	 * {@link #next(boolean)} then moves past.
	 *
	 * @param dataCollection the collection
	 * @return true when the candidate's level is exhausted
	 */
	public boolean hasExhaustedCurrentLevel(APDataCollection dataCollection) {
		if (this.candidate == null) {
			return false;
		}
		ElementPathExpression plain = new ElementPathExpression(this.elementPath.getExpressionWithOnlyElementHierarchy());
		int level = 0;
		for (int ix = 0; ix < this.repeatingAt.length; ix++) {
			if (this.repeatingAt[ix]) {
				ElementPathExpression prefix = plain.clone();
				prefix.setSinglePredicateAt(null, null, ix + 1);
				if (dataCollection.first(prefix, Arrays.copyOf(this.candidate, level + 1)) == null) {
					this.exhaustedLevel = level;
					return true;
				}
				level++;
			}
		}
		return false;
	}
}
