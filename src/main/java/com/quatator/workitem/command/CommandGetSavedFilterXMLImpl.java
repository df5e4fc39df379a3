package com.quatator.workitem.command;

import com.quatator.shared.APException;
import com.quatator.worklist.filter.SavedFilterDBManager;

/**
 * The implementation class for the Command to get the actual saved filter xml for a
 * saved filter when the user requests it from the UI.
 */
public class CommandGetSavedFilterXMLImpl extends BaseCommandImpl {

    /* (non-Javadoc)
     * @see com.quatator.workitem.command.BaseCommandImpl#execute(com.quatator.workitem.command.Command)
     */
    @Override
    public Command execute(Command command) throws APException {
        request = command.getHttpServletRequest();
        response = command.getHttpServletResponse();

        String userId = (String) request.getSession().getAttribute("USERID");
        String filterName = request.getParameter("filterName");
        String worklistId = request.getParameter("worklistId");

        SavedFilterDBManager dbManager = new SavedFilterDBManager(request);
        // The lookup is keyed by session user, filter name and worklist id. The filter name is
        // used as sent, without HTML decoding.
        String filterXML = dbManager.getSavedFilterXML(userId, filterName, worklistId);

        // Stored under the same name as the request parameter the add command reads the filter XML
        // from.
        request.setAttribute("WorkListFilter", filterXML);

        command.setNextPage("/worklist/filter/savedFilterXML.jsp");

        return command;
    }
}
