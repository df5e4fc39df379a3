/*
 * Shows the people roster edit form. It renders the page under "contact", sets the post-back
 * method to ProcessEdit, flushes pending messages and forwards to the contact helper page. Unlike
 * the display command's forwardNextPage, this one takes no lock and sets no account holder index.
 */
package com.quatator.account.servlets;

import com.quatator.account.AccountUtility;
import com.quatator.servlets.base.CMDBaseDisplayRosterEdit;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

/**
 * A sub-class implementation of the base People Roster Edit command
 */
public class CMDDisplaypeopleEdit extends CMDBaseDisplayRosterEdit
{
    private String nextPage = "/account/contactHelper.jsp";

    
    /**
     * @see com.quatator.servlets.base.CMDBaseDisplayRosterEdit#forwardNextPage()
     */
    @Override
    public void forwardNextPage()
        throws ServletException, IOException
    {
        request.setAttribute("contact", AccountUtility.renderPage(page));
        request.setAttribute("page", page);
        // the edit form posts back to the edit process command (CMDProcessEdit<page>)
        request.setAttribute("METHOD", "ProcessEdit");
        
        if(null != this.getMessageMap()){
			// Messages are flushed before the forward; a null map means there is nothing to flush.
			this.getMessageMap().flush();
        }

        RequestDispatcher dispatcher = context.getRequestDispatcher(nextPage);
        dispatcher.forward(request, response);
    }

    /**
     * @see com.quatator.servlets.BaseCommand#displayApplicationErrorPage(java.lang.Exception,java.lang.String)
     */
    @Override
    public void displayApplicationErrorPage(Exception exception, String urllink)
        throws ServletException, IOException
    {
        // Every error goes to AccountUtility's exception report, and the link argument is ignored.
        AccountUtility.createExceptionReport(exception, request, response, null);
    }
}
