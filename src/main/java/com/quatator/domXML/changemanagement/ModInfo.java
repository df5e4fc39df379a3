package com.quatator.domXML.changemanagement;

import com.quatator.domXML.ElementPathExpression;

/**
 * One modification between the before and the after document of a data collection: an element added,
 * changed, deleted or moved, addressed by its id predicate based path (see {@link IdPredicate}).
 */
public class ModInfo {

	/** The element exists only in the after document. */
	public static final int ADDED = 1;
	/** The element's value or attributes differ. */
	public static final int CHANGED = 2;
	/** The element exists only in the before document. */
	public static final int DELETED = 4;
	/** The element (same id) sits under another parent. */
	public static final int MOVED = 16;

	private final int actionCode;
	private final String path;
	private String changeDesc;

	/**
	 * @param actionCode the action code
	 * @param path the id predicate based path of the element, in the after document (before for deleted elements)
	 */
	ModInfo(int actionCode, String path) {
		this.actionCode = actionCode;
		this.path = path;
	}

	/**
	 * @return the action code: {@link #ADDED}, {@link #CHANGED}, {@link #DELETED} or {@link #MOVED}
	 */
	public int getActionCode() {
		return actionCode;
	}

	/**
	 * @return the id predicate based path of the modified element
	 */
	public ElementPathExpression getDomainAggregateElementPathExpression() {
		return new ElementPathExpression(path);
	}

	/**
	 * @return the path as text
	 */
	String getPath() {
		return path;
	}

	/**
	 * @param changeDesc the description of the change
	 */
	public void setChangeDesc(String changeDesc) {
		this.changeDesc = changeDesc;
	}

	/**
	 * @param modInfos modifications
	 * @return the action codes of all of them combined (bitwise or), 0 for none
	 */
	public static int determineCombinedActionCodes(ModInfo[] modInfos) {
		int combined = 0;
		for (ModInfo modInfo : modInfos) {
			combined |= modInfo.actionCode;
		}
		return combined;
	}

	@Override
	public String toString() {
		return actionCode + ":" + path + (changeDesc == null ? "" : " (" + changeDesc + ")");
	}
}
