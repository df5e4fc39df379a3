package com.quatator.pdf;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

import java.util.List;

/**
 * Get the general overflow infor. By default, general specialist form is assumed
 *  Customer can implement this to provide their specific overflow infor.
 */
public interface GeneralOverfowGetter {
	/**
	 * Returns the general overflow entries, as strings, for the given data collection.
	 */
	public List<String> getGeneralOverFlow(APDataCollection dataCollection)
			throws APException;

}
