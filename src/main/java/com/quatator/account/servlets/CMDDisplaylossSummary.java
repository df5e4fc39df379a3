/*
 * Displays the loss summary roster. forwardNextPage locks the work item, sets a READONLY header
 * when another user holds the lock and closes database resources. It then puts the rendered page
 * under "lossSummary" and forwards to the loss summary helper page. createRosterReader builds the
 * reader from the page's roster display element and the data collection, using the collection's
 * name as the record name.
 */
package com.quatator.account.servlets;

import com.quatator.account.AccountUtility;
import com.quatator.data.DataManager;
import com.quatator.data.IRosterReader;
import com.quatator.data.RosterReaderFactory;
import com.quatator.database.locking.RecordLockStatus;
import com.quatator.database.locking.WorkItemLockManager;
import com.quatator.database.locking.WorkItemLockManagerFactory;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.RosterDisplayPageElement;
import com.quatator.servlets.base.CMDBaseDisplayRoster;
import com.quatator.shared.APException;

import java.io.IOException;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

/**
 * Command to display Loss Summary Data
 */
public class CMDDisplaylossSummary extends CMDBaseDisplayRoster
{
	private String nextPage = "/account/lossSummaryHelper.jsp";    

    /**
     * @see com.quatator.servlets.BaseCommand#displayApplicationErrorPage(java.lang.Exception,java.lang.String)
     */
    @Override
    public void displayApplicationErrorPage(Exception exception,String urllink)
                    throws ServletException, IOException
    {
        // urllink is ignored; all errors go through AccountUtility's exception report.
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
            // controlData's lock status is only checked after this call, so the call must come
            // before the check below.
            lockManager.acquireLock();
            
            if (RecordLockStatus.LOCKED_BY_OTHER_USER.equals(controlData.getLockStatus()))
            {
                response.setHeader("READONLY","true");    
            }                        
        }
        catch (APException e)
        {
            displayApplicationErrorPage(e, null);
            // The return keeps an error from also rendering and forwarding the summary page.
            return;
        }
        finally
        {
            // Also runs before the early return, so resources are closed on both paths.
            dra.closeDatabaseResources(this);   
        }
        
        // Rendering comes after the lock step, so a page locked by another user is still rendered,
        // only marked READONLY by the header.
        request.setAttribute("lossSummary", AccountUtility.renderPage(page));
        request.setAttribute("page", page);

        RequestDispatcher dispatcher = context.getRequestDispatcher(nextPage);
        dispatcher.forward(request, response);
    }

    /**
     * @see com.quatator.servlets.base.CMDBaseDisplayRoster#createRosterReader(com.quatator.data.DataManager)
     */
    @Override
	protected IRosterReader createRosterReader(DataManager dataMgr)
                    throws APException
    {            
        String searchClassName = RosterDisplayPageElement.class.getName();
        RosterDisplayPageElement pageElement = null;
        List<BasePageElement> pageContent = dataMgr.getPage().getPageContent();
        for (BasePageElement basePageElement : pageContent)
        {
            // Compares exact class names, so subclasses of RosterDisplayPageElement don't match.
            // If several elements match, the last one in page order is kept, and if none matches,
            // pageElement stays null when it is passed to the factory.
            if(basePageElement.getClass().getName().equals(searchClassName))
            {
                pageElement = (RosterDisplayPageElement)basePageElement;
            }
        }
        
        // The name of the APDataCollection serves as the record name for the roster reader
        APDataCollection apDataCollection = dataMgr.getAPDataCollection();
        return RosterReaderFactory.create(pageElement, apDataCollection.getName(),
            apDataCollection, dataMgr.getIndexManager());        
    }

}
