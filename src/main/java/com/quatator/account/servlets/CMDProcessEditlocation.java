/*
 * Supplies the location details to RosterEditCommand: the helper page to forward to and the
 * "locations" attribute name, both matching the location display commands.
 */
package com.quatator.account.servlets;

/**
 * CMDProcessEditlocation
 */

public class CMDProcessEditlocation extends RosterEditCommand
{
	private String nextPage = "/account/locationHelper.jsp";
	
	/* (non-Javadoc)
     * @see com.quatator.servlets.base.RosterEditCommand#getNextPage()
     */
    @Override
	protected String getNextPage()
    {
        return nextPage;
    }

    /* (non-Javadoc)
     * @see com.quatator.servlets.base.RosterEditCommand#getPageAttribueName()
     */
    @Override
	protected String getPageAttribueName()
    {
        return "locations";
    }
	
	
}
