package com.quatator.worklist.json;

import com.quatator.paging.worklist.WorkListException;

import org.json.JSONObject;

/**
 * Leverage this interface when you want to manually create the miscellaneous data the UI needs
 * to render a work list data.
 * 
 * This data might include the transaction data (title, type, aso) and the status mapping info.
 * 
 *
 */
public interface IWorkListMiscDataPopulator {
	
	/**
	 * This method attempts to populate the JSONObject with the miscellaneous data need by the UI to render
	 * work list data.
	 * @param data The JSONObject to populate.  Cannot be null.
	 * @throws WorkListException Thrown if there is a problem adding the miscellaneous data.
	 */
	public void populateJSON(JSONObject data) throws WorkListException;

}
