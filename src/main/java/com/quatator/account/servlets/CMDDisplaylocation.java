/*
 * Before showing the location roster, tries to lock the work item and, when another user holds the
 * lock, marks the response read-only with a header for the ajax framework. The rendered roster and
 * the page then go into request attributes, and the request is forwarded to the location helper
 * page. Errors go to an account exception report instead of the base error page.
 */
package com.quatator.account.servlets;

import com.quatator.account.AccountUtility;
import com.quatator.database.locking.RecordLockStatus;
import com.quatator.database.locking.WorkItemLockManager;
import com.quatator.database.locking.WorkItemLockManagerFactory;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.servlets.base.CMDBaseDisplayRoster;
import com.quatator.shared.APException;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

/**
 * CMDDisplaylocation
 */
public class CMDDisplaylocation extends CMDBaseDisplayRoster
{
	private String nextPage = "/account/locationHelper.jsp";
    
    /**
     * displayApplicationErrorPage
     *  
     * @param exception
     * @param urllink
     * @throws ServletException
     * @throws IOException
     */
    @Override
    public void displayApplicationErrorPage(Exception exception,String urllink)
    throws ServletException, IOException 
    {
      // Every error from this command, including lock failures, is reported through
      // AccountUtility; the urllink argument is ignored.
      AccountUtility.createExceptionReport(exception,request, response, null);            
    }

    /**
     * @see com.quatator.servlets.BaseCommand#forwardNextPage()
     */
    @Override
	public void forwardNextPage()
                throws ServletException, IOException
    {
        //if a lock acquisition failure is detected then set the change browser header for the ajax framework
        //to act upon
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);

        try
        {
            WorkItemLockManager lockManager = WorkItemLockManagerFactory.create(controlData,apSession,dra);
            // The lock status checked below is read from controlData, so this call must come
            // first.
            lockManager.acquireLock();
            
            if (RecordLockStatus.LOCKED_BY_OTHER_USER.equals(controlData.getLockStatus()))
            {
                // The page still renders; only this header tells the client to treat it as
                // read-only.
                response.setHeader("READONLY","true");    
            }                        
        }
        catch (APException e)
        {
            displayApplicationErrorPage(e, null);
            // The return keeps the roster from also being rendered and forwarded after the error
            // report.
            return;
        }
        finally
        {
            // Runs on both the success and error paths, so database resources are closed before
            // the early return and before rendering.
            dra.closeDatabaseResources(this);   
        }
        
        request.setAttribute("locations", AccountUtility.renderPage(page));
        request.setAttribute("page", page);

        RequestDispatcher dispatcher = context.getRequestDispatcher(nextPage);
        dispatcher.forward(request, response);
    }
}
