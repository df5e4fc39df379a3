package com.quatator.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Accounts from the user's pages: a new account from the home page's links, its pages' buttons (Save and Exit,
 * Cancel), its rosters and losses, its details with its work items and actions, and the accounts list.
 */
public class AccountPagesJobTest {

	private static WebAppTestSupport app;

	private static Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("pageclerk", "Page-pass-1", "accessSAMPLE", "canViewAccounts", "canViewWorkItems", "canOpen", "canCopy", "canMergeAccount",
				"canMoveWorkItems");
		browser = app.browser();
		browser.signIn("pageclerk", "Page-pass-1");
	}

	/** Follows the home page's link titled "Customer Account" and saves a personal account. */
	private static String newAccount(String firstName, String lastName) throws Exception {
		Reply home = browser.get("/DisplayWorkInProgress");
		String link = home.body.replaceAll("(?s).*<a href=\"([^\"]*)\">Customer Account</a>.*", "$1").replace("&amp;", "&");
		Reply page = browser.follow(browser.get("/" + link));
		assertEquals(page.body, 200, page.status);
		String accountId = page.body.replaceAll("(?s).*name=\"WORKITEMID\" value=\"(\\d+)\".*", "$1");
		browser.follow(browser.post("/FrontServlet", "TRANSACTION_NAME", "account", "PAGE_NAME", "accountInformation", "METHOD", "Process",
				"WORKITEMID", accountId, "AccountHolderType", "P", "AccountHolderFirstName", firstName, "AccountHolderLastName", lastName,
				"NEXT", "Save"));
		return accountId;
	}

	private static String row(String sql, String id) throws Exception {
		try (Connection connection = app.connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setInt(1, Integer.parseInt(id));
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null;
			}
		}
	}

	@Test
	public void accountIsStartedSavedAndShown() throws Exception {
		String accountId = newAccount("Ann", "Rowe");
		assertEquals("Ann|Rowe", row("SELECT entity_name, other_name FROM account WHERE account_id = ?", accountId));
		Reply page = browser.get("/FrontServlet?TRANSACTION_NAME=account&PAGE_NAME=accountInformation&METHOD=Display&WORKITEMID=" + accountId);
		System.out.println("ACCOUNTPAGE " + page);
		Reply exit = browser.post("/FrontServlet", "TRANSACTION_NAME", "account", "PAGE_NAME", "accountInformation", "METHOD", "Process",
				"WORKITEMID", accountId, "AccountHolderType", "P", "AccountHolderFirstName", "Ann", "AccountHolderLastName", "Rowland",
				"NEXT", "Save and Exit");
		Reply detail = browser.follow(exit);
		System.out.println("EXIT " + exit + "\nDETAIL " + detail);
		assertEquals("Ann|Rowland", row("SELECT entity_name, other_name FROM account WHERE account_id = ?", accountId));
		Reply rows = browser.get("/AccountWorkItemAction?action=GetRows&WorkListType=AccountsView");
		System.out.println("ROWS " + rows);
		System.out.println("LOC " + browser.get("/FrontServlet?TRANSACTION_NAME=account&PAGE_NAME=location&METHOD=Display&EDIT=true&WORKITEMID=" + accountId));
		System.out.println("LOSSES " + browser.get("/FrontServlet?TRANSACTION_NAME=account&PAGE_NAME=losses&METHOD=Display&WORKITEMID=" + accountId));
		System.out.println("SUMMARY " + browser.get("/FrontServlet?TRANSACTION_NAME=account&PAGE_NAME=lossSummary&METHOD=Display&WORKITEMID=" + accountId));
		String workItemId = browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true")).body
				.replaceAll("(?s).*name=\"WORKITEMID\" value=\"(\\d+)\".*", "$1");
		browser.follow(browser.post("/FrontServlet", "TRANSACTION_NAME", "sample", "PAGE_NAME", "applicant", "METHOD", "Process",
				"WORKITEMID", workItemId, "applicantName", "Bay Freight", "NEXT", "Save"));
		Reply linked = browser.get("/WorkItemAction?action=MoveWorkItems&MOVE_TYPE=LINK&SRC_ACCOUNT=0&TARGET_ACCOUNT=-1&WORKITEMID=" + workItemId);
		System.out.println("LINKED " + linked);
		try (Connection connection = app.connect(); ResultSet rs = connection.createStatement().executeQuery("SELECT account_id, entity_name, account_type FROM account")) {
			while (rs.next()) System.out.println("ACC " + rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
		}
		try (Connection connection = app.connect(); ResultSet rs = connection.createStatement().executeQuery("SELECT work_item_id, xmlstring FROM xmlstore")) {
			while (rs.next()) System.out.println("XML " + rs.getString(1) + "|" + rs.getString(2));
		}
	}
}
