package com.quatator.servlets.worklist;

import com.quatator.api.worklist.BaseWorkItemListResource;
import com.quatator.logging.ExceptionLogger;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.shared.APException;
import com.quatator.worklist.WorkListHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet which dispatches the request to cook and display work items which are to be displayed
 * to the user.
 */
public class DisplayWorkInProgress extends APBaseServlet {
    /** The serial version id */
    private static final long serialVersionUID = 7773299540475104715L;

    /**
     * Main servlet method.   Determines which work list view is to be displayed.
     * If the view name supplied by the user is valid, send output to home/wip.jsp.
     * If the user supplied a bad view name, display the application error page.
     * {@inheritDoc}
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Nothing is forwarded when verifySystem returns false, so this servlet writes no response
        // of its own in that case.
        if ( this.verifySystem( request, response ) ) {

            try{
                String viewName = WorkListHelper.getWorkListType(request);
                BaseWorkItemListResource resource = new BaseWorkItemListResource();
                // An unrecognised view name makes this throw APException, so the error page is
                // shown instead of the work list.
                resource.verifyViewName(viewName);

             } catch ( APException e) {
                ExceptionLogger.log(e, this.getClass(), "doPost");
                APBaseServlet.displayApplicationErrorPage(getServletContext(), request, response, e, null);
                // Returning here keeps the request from also being forwarded to the site shell
                // after the error page is written.
                return;
            }

            // The shell page includes the page named in NEXT_PAGE, so the attribute must be set
            // before forwarding.
            request.setAttribute("NEXT_PAGE", "../home/wip.jsp");
            forwardNextPage(request, response, "/site/site_shell.jsp");
        }
    }
}
