/*
 * Location roster delete that forwards to the location helper page afterwards.
 */
package com.quatator.account.servlets;

/**
 * CMDProcesslocationDelete class.
 * 
 * 
 */
public class CMDProcesslocationDelete extends RosterDeleteCommand {
	/**
	 * Also the forward target when error messages exist, so they show there.
	 */
	private String nextPage = "/account/locationHelper.jsp";

	/* (non-Javadoc)
	 * @see com.quatator.account.servlets.RosterDeleteCommand#getNextPage()
	 */
	@Override
	protected String getNextPage() {
		return nextPage;
	}
	

}
