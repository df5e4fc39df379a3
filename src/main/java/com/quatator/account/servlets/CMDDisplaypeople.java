package com.quatator.account.servlets;

import com.quatator.account.AccountUtility;
import com.quatator.database.locking.RecordLockStatus;
import com.quatator.database.locking.WorkItemLockManager;
import com.quatator.database.locking.WorkItemLockManagerFactory;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.servlets.base.CMDBaseDisplayRoster;
import com.quatator.shared.APException;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

/**
 * A Custom implementation of the base People display command.
 */
public class CMDDisplaypeople extends CMDBaseDisplayRoster
{
    private String nextPage = "/account/contactHelper.jsp";    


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
            // An APException from locking also skips the account holder lookup below, since both
            // sit in this try block.
            lockManager.acquireLock();
            
            if (RecordLockStatus.LOCKED_BY_OTHER_USER.equals(controlData.getLockStatus()))
            {
                response.setHeader("READONLY","true");    
            }                        
            
            //Save the account holder index
            String accountHolderIndex = getAccountHolderPathIndex(dataManager.getAPDataCollection());
            // ACCOUNT_HOLDER_INDEX is only set when an account holder exists; its absence means
            // none was found.
            if(null != accountHolderIndex)
            {
            	request.setAttribute("ACCOUNT_HOLDER_INDEX", accountHolderIndex);
            }
        }
        catch (APException e)
        {
            displayApplicationErrorPage(e, null);
            return;
        }
        finally
        {
            // Database resources are released whether or not locking succeeds, and before the
            // forward.
            dra.closeDatabaseResources(this);   
        }
        
        // "contact" is the attribute name also used by CMDDisplaypeopleEdit and
        // CMDProcessEditpeople for the same helper page.
        request.setAttribute("contact", AccountUtility.renderPage(page));
        request.setAttribute("page", page);
        

        RequestDispatcher dispatcher = context.getRequestDispatcher(nextPage);
        dispatcher.forward(request, response);
    }

    /**
     * @see com.quatator.servlets.BaseCommand#displayApplicationErrorPage(java.lang.Exception,java.lang.String)
     */
    @Override
    public void displayApplicationErrorPage(Exception exception,String urllink)
    throws ServletException, IOException 
    {
      AccountUtility.createExceptionReport(exception,request, response, null);            
    }
    
    /**
     * Method assumes that an account holder will explicitly have an 
     * MiscParty/MiscPartyInfo/MiscPartyRoleCd AccountHolder.
     * If no Account Holder is found then null will be returned 
     * @param apData
     * @return Index
     */
    private String getAccountHolderPathIndex(APDataCollection apData)
    {
    	// Returns the zero-based index of the first MiscParty with an AccountHolder role, as a
    	// string; e.g. with three parties and the holder second, it returns "1".
    	int accountContacts = apData.getCount("MiscParty");
    	for(int i = 0; i < accountContacts; i++){
			// The role predicate sits on MiscPartyInfo, so a party matches if any of its
			// MiscPartyInfo entries carries the AccountHolder role.
			String path = "MiscParty["+i+"].MiscPartyInfo[MiscPartyRoleCd='AccountHolder']";
			if(apData.exists(path))
			{
				return Integer.toString(i);
			}
    	}
    	
    	return null;
    }
}
