package com.quatator.widgets;

import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.RandomGUID;
import com.quatator.shared.APException;
import com.quatator.webshared.HTMLDataContainer;

/**
 * The <code>NestedAggregateHelper</code> java class determines the insertion point for a nested
 * aggregate instance based on the value of a search-key widget linked to
 * a qualifier of the parent aggregate, and moves an existing nested aggregate
 * instance underneath the resultant parent when that search-key value has changed.
 * 
 */
public class NestedAggregateHelper extends BaseHelper {
	
	/**
	 * Constructor, delegates to the base-class constructor.
	 */
	public NestedAggregateHelper(DataManager dataManager, HTMLDataContainer htmlDataContainer)
		throws APException {
		super(dataManager, htmlDataContainer);
	}
	
	


	/**
	 * 
	 * @param searchFieldId The field ID for the screen field that is the search key selector
	 * @param nestedAggregateElementPath The full element path to the node that is the instance of the the desired
	 *                                    nested aggregate type [this should be unqualified, as any qualification 
	 *                                    determined for the target parent entity must be determined w/in this method]
	 * @param searchParentElementQualifier The <strong>substring</strong> of the element path that indicates the parent
	 *                                     node which encapsulates the field that is dictating a possible move to a 
	 *                                     different group, along with the attribute name  
	 * @param addNew Indicates whether the nested aggrgate is being inserted as a new element or the search reference key
	 *               value is being edited. If <code>true</code> then the nested aggregate is being inserted as a new node
	 *               on the DOM
	 * @throws APException
	 */
	public void addorMoveAggregate( String searchFieldId, String nestedAggregateElementPath, 
			                        String searchParentElementQualifier, boolean addNew)
		throws APException {
		
		String searchValue = htmlDataContainer.getStringValue(searchFieldId);
		// For example, "A.B.C" gives position 3 and the parent path "A.B".
		int endParentPathPos = nestedAggregateElementPath.lastIndexOf('.');
		if (endParentPathPos == -1) {
			throw new APException("Aggregate element path must contain at least one '.'.");
		}
		String parentElementPath = nestedAggregateElementPath.substring(0, endParentPathPos);
		// The search value is placed in double quotes as the qualifier's value. For example, "A.B"
		// with qualifier q and value v gives A.B[q="v"].
		ElementPathExpression targetXPath = new ElementPathExpression(parentElementPath + "[" + searchParentElementQualifier + "=\"" + searchValue + "\"]");
		int [] targetIdArray = apData.normalizeXPathExpressionToIdArray(targetXPath, null);
		// A null array means no parent matched the qualified expression.
		if (targetIdArray == null) {
			throw new APException("Target id array was unexpectedly null");
		}
			
		boolean isMoving     = false;
		boolean acquiredAggregate = false;
		
		Aggregate aggregateToMove = new Aggregate();
		
		// Are we adding or moving... if moving fetch data at current location
		if (addNew == false) {
			int [] existingIdArray = indexMgr.getCurrentIdArray(nestedAggregateElementPath);
			// The comparison stops at the shorter array. The nested instance's id array is
			// therefore checked against the target parent's array only over their shared leading
			// positions. Equal prefixes mean the instance already sits under the target parent,
			// and nothing moves.
			if (!equal(existingIdArray, targetIdArray)) {
				// Acquire and clone must come before the deleteElement below, because that call
				// removes the source instance.
				acquiredAggregate = aggregateToMove.acquireFrom(apData, nestedAggregateElementPath, existingIdArray);
				if (acquiredAggregate) {
					aggregateToMove = (Aggregate) aggregateToMove.clone();
				}
				// The old instance is deleted even when nothing was acquired. In that case only
				// the index is pointed at the new slot below.
				apData.deleteElement(nestedAggregateElementPath, existingIdArray);
				isMoving = true;
			}
		}

		// Add new at target location
		if (isMoving || addNew) {
			// The number of existing instances under the target parent becomes the last position
			// of the new id array. For example, a parent [1,0] with 3 children yields [1,0,3].
			int count =apData.getCount(nestedAggregateElementPath, targetIdArray);
			targetIdArray = IndexManager.appendToIdArray(targetIdArray, count);
			// The index is set for both add and move, so later access through the index manager
			// addresses the new slot.
			indexMgr.setCurrentIdArray(nestedAggregateElementPath, targetIdArray);
			if (isMoving && acquiredAggregate) {
				aggregateToMove.appendTo(apData, parentElementPath, targetIdArray);
			}
		}
				
	}

	/**
	 * Compares two id arrays over the length of the shorter one.
	 */
	private static boolean equal(int [] idArray1, int [] idArray2) {
		// An empty array on either side compares as equal. Neither array may be null.
		int compareCount = Math.min(idArray1.length, idArray2.length);
		for (int ix = 0; ix < compareCount; ix++) {
			if (idArray1[ix] != idArray2[ix]) {
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Wires an attribute of each instance of a nested aggregate to an id attribute of its
	 * parent node. If the parent node has no id yet, a GUID is generated and stored on the parent;
	 * an existing id on the parent is preserved.
	 * 
	 * @param apData the APDataCollection
	 * @param nestedElementPath the unqualified DOM element of the nested aggregate type
	 * @param parentIdName the name of the id attribute on the parent aggregate.
	 * @param nestedRefName the name of the attribute on the nested aggregate that receives the parent's id.
	 * @return the number of instances wired for the nested aggregate of interest.
	 */
	public static int wireNestedAggregateToParent(APDataCollection apData, String nestedElementPath,
			                                      String parentIdName,     String nestedRefName) {
		
		// Resolve all the various ids as well as paths
		ElementPathExpression parsedNestedPath = new ElementPathExpression(nestedElementPath);
		String parentElementPath = getParentPath(nestedElementPath);
		IdIterator nestedIt = new IdIterator(parsedNestedPath, apData.getName());
		
		int [] idArray;
		int    wireCount = 0;
		while ((idArray = nestedIt.findNext(apData)) != null) {
			// The nested instance's id array also addresses its parent through its leading
			// positions.
			String parentId = apData.getAttributeText(parentElementPath, idArray, parentIdName);
			// A null and an empty id are treated alike. Once a GUID is stored on a parent, later
			// siblings under that parent read it back here and share the same id.
			if (parentId == null || parentId.length() == 0) {
				parentId = RandomGUID.generateGUID(2);
				apData.setAttributeText(parentElementPath, idArray, parentIdName, parentId);
			}
			apData.setAttributeText(nestedElementPath, idArray, nestedRefName,  parentId);
			++wireCount;
		}
		
		return wireCount;
		
	}
	
	/**
	 * Parses the apparent parent path off of the specified nested path. that said it may be empty if there is no '.'
	 * occurrence.
	 * @param nestedElementPath the full element path (presumably qualified full path) to the nested aggregate
	 * @return the aggregate path to the contextually parent (unqualified) node.
	 */
	private static String getParentPath(String nestedElementPath) {
		
		// For example, "A.B.C" gives "A.B", and "A" gives "".
		int lastElementStart = nestedElementPath.lastIndexOf(".");
		if (lastElementStart < 0) {
			return "";
		}
		return nestedElementPath.substring(0, lastElementStart);
	}

}
