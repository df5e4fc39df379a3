/*
 * Contact roster add: after the inherited add and validation, it forwards to contactHelper.jsp
 * with "updated" set.
 */
package com.quatator.account.servlets;

/**
 * CMDProcesspeople class.
 * 
 * 
 */
public class CMDProcesspeople extends RosterAddCommand {
	private String nextPage = "/account/contactHelper.jsp";

	/* (non-Javadoc)
	 * @see com.quatator.account.servlets.RosterAddCommand#getNextPage()
	 */
	@Override
	protected String getNextPage() {
		return nextPage;
	}
	

}
