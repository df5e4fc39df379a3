/*
 * Base for entities built from an XML data collection. The constructor reads a fixed list of child
 * fields beneath one element occurrence and keeps their values, keyed by each field's last element
 * name. Equality and hashing use only those values, not the path or index, so entities at
 * different positions can match. find walks every occurrence of a path, builds each candidate
 * through the subclass's create, and returns the first one equal to the search entity.
 */
package com.quatator.domXML.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;

import java.util.HashMap;
import java.util.Map;

public abstract class XMLEntity {
	
	/**
	 * Maps each field's last element name to its value, so two child paths ending in the same name
	 * would share one entry and the later read wins.
	 */
	private final Map<String, String> elementValues = new HashMap<String, String>();	
	private final int [] index;
	private final ElementPathExpression path;
	
	protected XMLEntity(ElementPathExpression path, String [] childPaths, APDataCollection dataCollection, int [] ix) {
		this.path = path;
		if (ix != null) {
			// The index is cloned here and in getIndex, so callers cannot change an entity's
			// position afterwards.
			this.index = ix.clone();
		} else {
			this.index = null;
		}
		for (String fieldId : childPaths) {
			// The full field is this path with all predicates, a dot and the child path, read at
			// this entity's index.
			APDataCollection.FieldId completeFieldId = APDataCollection.FieldId.acquire(path.getExpressionWithAllPredicates() + "." + fieldId);
			String value = dataCollection.getFieldValue(completeFieldId, index, null);
			ElementPathExpression fieldXPath = completeFieldId.getElementPathExpression();
			int elementCount = fieldXPath.elementCountInHierarchy();
			// For example, Addr.City under any path is stored under the key City.
			String mapFieldId = fieldXPath.getElementName(elementCount - 1);
			elementValues.put(mapFieldId, value);
		}
	}
	
	/**
	 * Lets find build candidates of the search entity's own subclass.
	 */
	protected abstract XMLEntity create(ElementPathExpression elementPath, APDataCollection dataCollection, int [] index);
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof XMLEntity) {
			XMLEntity otherEntity = (XMLEntity) other;
			return elementValues.equals(otherEntity.elementValues);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return elementValues.hashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder stateAsString = new StringBuilder("XMLEntity [elementValues=");
		stateAsString.append(elementValues);
		stateAsString.append(", element path=");
		stateAsString.append(path);
		stateAsString.append(", index=");
		stateAsString.append(ArrayHelper.prettyPrint(index));
		stateAsString.append("]");
		return stateAsString.toString();
	}

	public int [] getIndex() {
		return index != null ? index.clone() : null;
	}
	
	/**
	 * Returns the first matching occurrence in traversal order, or null when none matches; the
	 * search entity need not come from the same collection.
	 */
	public static XMLEntity find(XMLEntity searchEntity, ElementPathExpression elementPath,  APDataCollection dataCollection) {
		for (int [] targetIndex : dataCollection.createIndexTraversalBasis(elementPath)) {
			XMLEntity candidate = searchEntity.create(elementPath, dataCollection, targetIndex);
			if (searchEntity.equals(candidate)) {
				return candidate;
			}
		}
		return null;
	}	
	
	/**
	 * Returns true when every value is empty by StringUtilities.isEmpty, and also when there are
	 * no values at all.
	 */
	public boolean isEmpty() {
		boolean isEmpty = true;
		for (String value : elementValues.values()) {
			if (!StringUtilities.isEmpty(value)) {
				isEmpty = false;
				break;
			}
		}
		return isEmpty;
	}

	public ElementPathExpression getPath() {
		return this.path;
	}
}
