/*
 * Holds string key constants for work-list settings and reads the work-list type from an HTTP
 * request, falling back to a default when the request gives none.
 */
package com.quatator.worklist;

import com.quatator.utils.text.StringUtilities;

import javax.servlet.http.HttpServletRequest;

public final class WorkListHelper {

    public static final String ResultJSONString = "ResultJSONString";
    public static final String WORK_ITEM_MODE = "WORK_ITEM_MODE";
    public static final String WORK_ITEM_ACTIONS = "WORK_ITEM_ACTIONS";
    public static final String WORK_LIST_VIEW = "WORK_LIST_VIEW";
    public static final String WORK_LIST_VIEW_ID = "WORK_LIST_VIEW_ID";
    public static final String WORKLIST_INITIAL_BUFFER_SIZE = "WORKLIST_INITIAL_BUFFER_SIZE";
    public static final String WORKLIST_NUMBER_OF_VISIBLE_ROWS = "WORKLIST_NUMBER_OF_VISIBLE_ROWS";
    public static final String WORKLIST_BUFFER_SIZE = "WORKLIST_BUFFER_SIZE";

	private WorkListHelper() {
	}


	public static String getWorkListType(HttpServletRequest request ) {
        String defaultWorkListType = "WorkItemsView";
        String workListType = request.getParameter("WorkListType");
        // When StringUtilities.isEmpty reports the WorkListType parameter as empty, the result is
        // WorkItemsView; any other value is returned unchanged, with no check against a set of
        // known types.
        if (StringUtilities.isEmpty(workListType)) {
            workListType = defaultWorkListType;
        }
        return workListType;
    }


}
