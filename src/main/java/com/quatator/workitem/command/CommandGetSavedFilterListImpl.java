package com.quatator.workitem.command;

import com.quatator.shared.APException;
import com.quatator.worklist.filter.SavedFilterDBManager;

import java.util.List;

/**
 * The implementation for the Command to get the list of saved filters for 
 * a user.  It is used when the worklist page is loaded.
 */
public class CommandGetSavedFilterListImpl extends BaseCommandImpl {

    /* (non-Javadoc)
     * @see com.quatator.workitem.command.BaseCommandImpl#execute(com.quatator.workitem.command.Command)
     */
    @Override
    public Command execute(Command command) throws APException {

        request = command.getHttpServletRequest();
        response = command.getHttpServletResponse();

        // The list is scoped by both the session user and the worklistId parameter.
        String userId = (String) request.getSession().getAttribute("USERID");

        SavedFilterDBManager dbManager = new SavedFilterDBManager(request);
        String worklistId = request.getParameter("worklistId");
        List<String> filters = dbManager.getSavedFilterList(userId, worklistId);
        request.setAttribute("SAVED_FILTERS_LIST", filters);
        // Same page as the add and delete commands, fed by the same SAVED_FILTERS_LIST attribute.
        command.setNextPage("/worklist/filter/savedFiltersList.jsp");

        return command;
    }
}
