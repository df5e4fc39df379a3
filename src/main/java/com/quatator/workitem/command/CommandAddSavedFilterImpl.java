/*
 * Saves a filter for the session's user and work list, then returns the refreshed list of that
 * user's saved filters for the same work list. The filter name arrives HTML-encoded and is decoded
 * before it is stored. The list is re-read after the save, and the request forwards to the saved
 * filters JSP.
 */
package com.quatator.workitem.command;

import com.quatator.shared.APException;
import com.quatator.utils.text.HtmlTransliterator;
import com.quatator.worklist.filter.SavedFilterDBManager;

import java.util.List;

/**
 * The implementation for the Command for adding a saved filter to the worklist page.
 */
public class CommandAddSavedFilterImpl extends BaseCommandImpl {
    
    /* (non-Javadoc)
     * @see com.quatator.workitem.command.BaseCommandImpl#execute(com.quatator.workitem.command.Command)
     */
    @Override
    public Command execute(Command command) throws APException {
        request = command.getHttpServletRequest();
        response = command.getHttpServletResponse();

        String userId = (String) request.getSession().getAttribute("USERID");
        String encodedFilterName = request.getParameter("filterName");
        String filterName = HtmlTransliterator.decode(encodedFilterName);
        String filterXML = request.getParameter("WorkListFilter");
        String worklistId = request.getParameter("worklistId");

        SavedFilterDBManager dbManager = new SavedFilterDBManager(request);
        dbManager.saveFilterXML(userId, filterName, filterXML, worklistId);

        // This read comes after the save, so the list sent to the JSP already includes the filter
        // just stored.
        List<String> filters = dbManager.getSavedFilterList(userId, worklistId);
        request.setAttribute("SAVED_FILTERS_LIST", filters);
        command.setNextPage("/worklist/filter/savedFiltersList.jsp");

        return command;
    }
}
