package com.quatator.domXML.index;

import com.quatator.domXML.ElementPathExpression;

/**
 * Keeps the current indices (the repeating levels' positions) of the paths of a data collection.
 */
public interface IIndexManager {

	/**
	 * @param elementPathExpression an element path
	 * @return the current indices of the known levels of the path, null when none is known
	 */
	int[] getCurrentIdArray(ElementPathExpression elementPathExpression);
}
