package com.quatator.domXML.refintegrity;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

/**
 * Keeps the references between the aggregates of a data collection consistent.
 */
public interface IReferentialIntegrityManager {

	/**
	 * Applies the integrity rules to the current document of the data collection.
	 *
	 * @param dataCollection the data collection
	 * @throws APException if a rule fails
	 */
	void apply(APDataCollection dataCollection) throws APException;
}
