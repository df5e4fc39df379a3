/*
 * Deletes one saved filter for the session's user and work list. It then reads back the remaining
 * filters and forwards them to the same saved filters JSP that the add command uses.
 */
package com.quatator.workitem.command;

import com.quatator.shared.APException;
import com.quatator.worklist.filter.SavedFilterDBManager;

import java.util.List;

/**
 * The implementation class for the Command to delete a saved filter from the worklist page.
 */
public class CommandDeleteSavedFilterImpl extends BaseCommandImpl {

    /* (non-Javadoc)
     * @see com.quatator.workitem.command.BaseCommandImpl#execute(com.quatator.workitem.command.Command)
     */
    @Override
    public Command execute(Command command) throws APException {
        request = command.getHttpServletRequest();
        response = command.getHttpServletResponse();

        String userId = (String) request.getSession().getAttribute("USERID");

        // The name is passed on exactly as received; no HTML decoding is applied, unlike in the
        // add command.
        String filterName = request.getParameter("filterName");
        String worklistId = request.getParameter("worklistId");

        SavedFilterDBManager dbManager = new SavedFilterDBManager(request);

        dbManager.deleteFilterXML(userId, filterName, worklistId);

        // This read comes after the delete, so the page no longer lists the removed filter.
        List<String> filters = dbManager.getSavedFilterList(userId, worklistId);
        request.setAttribute("SAVED_FILTERS_LIST", filters);
        command.setNextPage("/worklist/filter/savedFiltersList.jsp");

        return command;
    }
}
