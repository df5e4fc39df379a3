package com.quatator.worklist.filter;

import com.quatator.id.Id;
import com.quatator.shared.APException;

import org.json.JSONObject;

/**
 * The listing of methods required for building work list data.
 */
public interface IWorkItemFilteringManager {

    /**
     * Assembles the necessary worklist data are returns it as a JSONObject
     * 
     * @param worklistMetaId
     *            the work list metadata id
     * @return a JSONObject containing the diplayable data
     * @throws APException
     *             the aP exception
     */
    JSONObject getData( Id worklistMetaId ) throws APException;
}
