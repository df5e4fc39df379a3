package com.quatator.domXML.transform;

import com.quatator.domXML.APDataCollection;

import java.util.Map;

/**
 * Turns the document of a data collection's current view into another target format.
 */
public interface IAPDataCollectionTransformer {

	/**
	 * Transforms the current document of the data collection; the result replaces it.
	 *
	 * @param data the data collection
	 * @param format the format to produce
	 * @param parameters named parameters for the transformation, or null
	 * @throws APDataCollectionTransformationException if the transformation fails
	 */
	void transform(APDataCollection data, TargetFormat format, Map<String, ?> parameters)
			throws APDataCollectionTransformationException;
}
