/*
 * Contact roster delete that forwards to the contact helper page afterwards.
 */
package com.quatator.account.servlets;

/**
 * CMDProcesspeopleDelete class.
 * 
 */
public class CMDProcesspeopleDelete extends RosterDeleteCommand {
	/**
	 * Also the forward target when error messages exist, so they show there.
	 */
	private String nextPage = "/account/contactHelper.jsp";

	/* (non-Javadoc)
	 * @see com.quatator.account.servlets.RosterDeleteCommand#getNextPage()
	 */
	@Override
	protected String getNextPage() {
		return nextPage;
	}
	

}
