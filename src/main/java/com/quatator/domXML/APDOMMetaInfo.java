package com.quatator.domXML;

/**
 * What the schema of a data collection tells about one element path: whether the element may
 * repeat under its parent and whether it must be present.
 */
public class APDOMMetaInfo {

	/** Meta info used for collections that have no schema: every element may repeat. */
	static final APDOMMetaInfo UNDECLARED = new APDOMMetaInfo(null, true, false, -1);

	private final String elementPath;

	private final boolean repeating;

	private final boolean required;

	/** Position of the element in schema order, -1 when unknown. */
	final int rank;

	/** True when the schema gives the element child elements. */
	boolean aggregate;

	/**
	 * @param elementPath the element path, relative to the root element
	 * @param repeating true when the element may occur more than once
	 * @param required true when the element must occur
	 * @param rank position of the element in schema order
	 */
	APDOMMetaInfo(String elementPath, boolean repeating, boolean required, int rank) {
		this.rank = rank;
		this.elementPath = elementPath;
		this.repeating = repeating;
		this.required = required;
	}

	/**
	 * @return true when the element may occur more than once under its parent
	 */
	public boolean isRepeating() {
		return this.repeating;
	}

	/**
	 * @return true when the element must occur
	 */
	public boolean isRequired() {
		return this.required;
	}

	@Override
	public String toString() {
		return "APDOMMetaInfo[" + this.elementPath + ", repeating=" + this.repeating + ", required=" + this.required + "]";
	}
}
