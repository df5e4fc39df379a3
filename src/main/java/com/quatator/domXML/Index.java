package com.quatator.domXML;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A position in a data collection: an element path and the indices of its repeating levels.
 */
public final class Index implements Serializable {

	private static final long serialVersionUID = -6403941209935571637L;

	/** The index that holds no position. */
	public static final Index NULL = new Index((String) null, null);

	private final String elementPath;

	private final int[] idArray;

	/**
	 * @param elementPath the element path
	 * @param idArray the indices of the repeating levels of the path
	 */
	public Index(String elementPath, int[] idArray) {
		this.elementPath = elementPath;
		this.idArray = idArray == null ? null : idArray.clone();
	}

	/**
	 * @param elementPath the element path
	 * @param idArray the indices of the repeating levels of the path
	 */
	public Index(ElementPathExpression elementPath, int[] idArray) {
		this(elementPath.getExpressionWithAllPredicates(), idArray);
	}

	/**
	 * @param index an index, may be null
	 * @return true when the index holds a position
	 */
	public static boolean hasIndexState(Index index) {
		return index != null && index.hasIndexState();
	}

	/**
	 * @return true when this index holds a position (an element path and indices)
	 */
	public boolean hasIndexState() {
		return this.elementPath != null && this.idArray != null;
	}

	/**
	 * @return the element path
	 */
	public String getElementPath() {
		return this.elementPath;
	}

	/**
	 * @return the element path parsed
	 */
	public ElementPathExpression getElementPathExpression() {
		return new ElementPathExpression(this.elementPath);
	}

	/**
	 * @return a copy of the indices, null when none
	 */
	public int[] getIdArray() {
		return this.idArray == null ? null : this.idArray.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Index && Objects.equals(((Index) obj).elementPath, this.elementPath)
				&& Arrays.equals(((Index) obj).idArray, this.idArray);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.elementPath) * 31 + Arrays.hashCode(this.idArray);
	}

	@Override
	public String toString() {
		return "Index[" + this.elementPath + " " + Arrays.toString(this.idArray) + "]";
	}
}
