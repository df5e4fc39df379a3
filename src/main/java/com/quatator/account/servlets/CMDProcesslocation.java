/*
 * Location roster add: after the inherited add and transaction validation, it forwards to
 * locationHelper.jsp with the "updated" request attribute set.
 */
package com.quatator.account.servlets;

/**
 * CMDProcesslocation class.
 * 
 * 
 */
public class CMDProcesslocation extends RosterAddCommand {
	private String nextPage = "/account/locationHelper.jsp";

	/* (non-Javadoc)
	 * @see com.quatator.account.servlets.RosterAddCommand#getNextPage()
	 */
	@Override
	protected String getNextPage() {
		return nextPage;
	}
	

}
