package com.quatator.domXML.changemanagement.ids;

import com.quatator.key.MultiPartKey;

/**
 * Keeps the <code>id</code> attributes of aggregates when their data is carried into another document.
 * The code moving the data tells the preserver which field it works on ({@link #setContext}) and which
 * source and target instance ({@link #setIndices}).
 */
public interface IIdAttributePreserver {

	/**
	 * @return whether the preserver needs the field context and indices
	 */
	boolean requiresContext();

	/**
	 * @param context the field being moved, or null when none is
	 */
	void setContext(Context context);

	/**
	 * @param elementPath the roster path of the indices, or null
	 * @param sourceIdArray the id array of the source instance, or null
	 * @param targetIdArray the id array of the target instance, or null
	 */
	void setIndices(String elementPath, int[] sourceIdArray, int[] targetIdArray);

	/**
	 * Identifies the field that data is moved for.
	 */
	interface Context {

		/**
		 * @return the key of the field, e.g. page id and field id
		 */
		MultiPartKey getKey();
	}
}
