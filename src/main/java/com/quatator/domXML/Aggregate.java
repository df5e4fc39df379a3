package com.quatator.domXML;

import org.jdom2.Element;

/**
 * An element of a data collection together with everything below it. An aggregate acquired
 * from a collection refers to the live element, so it can tell where the element sits later.
 */
public class Aggregate implements Cloneable {

	private Element element;

	private String collectionName;

	/**
	 * Creates an empty aggregate; fill it with {@link #acquireFrom(APDataCollection, String, int[])}.
	 */
	public Aggregate() {
	}

	Aggregate(APDataCollection dataCollection, Element element) {
		this.collectionName = dataCollection.getName();
		this.element = element;
	}

	/**
	 * @param dataCollection the collection
	 * @param elementPath the element path
	 * @param idArray the indices of the repeating levels, may be null
	 * @return the aggregate at the path, null when there is none
	 */
	public static Aggregate get(APDataCollection dataCollection, String elementPath, int[] idArray) {
		Aggregate aggregate = new Aggregate();
		return aggregate.acquireFrom(dataCollection, elementPath, idArray) ? aggregate : null;
	}

	/**
	 * Makes this aggregate the first element matching a path.
	 *
	 * @param dataCollection the collection
	 * @param elementPath the element path
	 * @param idArray the indices of the repeating levels, may be null
	 * @return true when found; otherwise this aggregate holds no element
	 */
	public boolean acquireFrom(APDataCollection dataCollection, String elementPath, int[] idArray) {
		this.collectionName = dataCollection.getName();
		this.element = dataCollection.first(new ElementPathExpression(elementPath), idArray);
		return this.element != null;
	}

	/**
	 * Adds this aggregate below a parent, in schema order. A detached element is added itself,
	 * one still in a document is copied first.
	 *
	 * @param dataCollection the collection
	 * @param parentElementPath the parent's element path, "" for the root
	 * @param idArray the indices of the parent's repeating levels, may be null
	 */
	public void appendTo(APDataCollection dataCollection, String parentElementPath, int[] idArray) {
		ElementPathExpression parentPath = new ElementPathExpression(parentElementPath);
		Element parent = dataCollection.ensure(parentPath, idArray, false);
		Element added = this.element.getParent() == null ? this.element : this.element.clone();
		dataCollection.insert(parent, parentPath.elementCountInHierarchy() == 0 ? null : parentPath.getExpressionWithOnlyElementHierarchy(), added);
		this.element = added;
		this.collectionName = dataCollection.getName();
	}

	/**
	 * Moves this aggregate below another parent.
	 *
	 * @param dataCollection the collection
	 * @param parentElementPath the new parent's element path, "" for the root
	 * @param idArray the indices of the new parent's repeating levels, may be null
	 */
	public void moveTo(APDataCollection dataCollection, String parentElementPath, int[] idArray) {
		this.element.detach();
		dataCollection.setDirtyFlag(true);
		appendTo(dataCollection, parentElementPath, idArray);
	}

	/**
	 * Tells where this aggregate sits now in the current document of a collection.
	 *
	 * @param dataCollection the collection
	 * @return its element path and indices, null when it is not in that document
	 */
	public Index computeIndex(APDataCollection dataCollection) {
		if (this.element == null || dataCollection.getDocument() == null || this.element.getDocument() != dataCollection.getDocument()) {
			return null;
		}
		return new Index(getElementPath(), dataCollection.computeIdArray(this.element));
	}

	/**
	 * @return the element, null when none was acquired
	 */
	public Element getElement() {
		return this.element;
	}

	/**
	 * @return the element path (without indices), null when no element
	 */
	public String getElementPath() {
		return this.element == null ? null : APDataCollection.pathOf(this.element);
	}

	/**
	 * @return the name of the collection the aggregate comes from
	 */
	public String getCollectionName() {
		return this.collectionName;
	}

	/**
	 * @return a copy holding a detached copy of the element
	 */
	@Override
	public Object clone() {
		Aggregate copy = new Aggregate();
		copy.collectionName = this.collectionName;
		copy.element = this.element == null ? null : this.element.clone();
		return copy;
	}

	@Override
	public String toString() {
		return "Aggregate[" + getElementPath() + "]";
	}
}
