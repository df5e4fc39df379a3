/*
 * Joins work items and accounts by calling FrontServlet and WorkItemAction URLs built by hand, and
 * checks the result in the account_member table. start makes one user and signs in a Browser
 * shared by every test. Helpers create an account (the account transaction saved as a company),
 * create a sample work item, link it to an account through NEXT=AccountUpload, and read the
 * account a work item belongs to. Actions called by GET append the CSRF token through token().
 */
package com.quatator.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Work items and accounts as the pages and the work item actions join them: a work item linked to an account
 * (NEXT=AccountUpload) or made from it (Copy, filled down), moved to another account (MoveWorkItems), accounts
 * merged (MergeAccount); the people roster of an account.
 */
public class AccountWorkItemsJobTest {

	private static WebAppTestSupport app;

	private static Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("linkclerk", "Link-pass-1", "canMoveWorkItems", "canMergeAccount", "canCopy");
		browser = app.browser();
		browser.signIn("linkclerk", "Link-pass-1");
	}

	/** @return the session's CSRF token as a link of the program carries it */
	private static String token() {
		// Starts with "&", so it is appended to a query that already has "?".
		return "&CSRF_TOKEN=" + browser.csrfToken();
	}

	private static String newWorkItem(String transaction, String page) throws Exception {
		// FIRST_TIME=true makes the page start a new work item; the scraped WORKITEMID is its id.
		Reply reply = browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=" + transaction + "&PAGE_NAME=" + page + "&METHOD=Display&FIRST_TIME=true"));
		assertEquals(reply.body, 200, reply.status);
		return reply.body.replaceAll("(?s).*name=\"WORKITEMID\" value=\"(\\d+)\".*", "$1");
	}

	private static String newAccount(String name) throws Exception {
		// An account is itself a work item of the account transaction, so its id is that work
		// item's id.
		String accountId = newWorkItem("account", "accountInformation");
		browser.follow(browser.post("/FrontServlet", "TRANSACTION_NAME", "account", "PAGE_NAME", "accountInformation", "METHOD", "Process",
				"WORKITEMID", accountId, "AccountHolderType", "C", "AccountHolderCompanyName", name, "accountNumber", "N-" + accountId, "NEXT", "Save"));
		return accountId;
	}

	private static String linkedWorkItem(String accountId) throws Exception {
		String workItemId = newWorkItem("sample", "applicant");
		// ACCOUNTID names the account and NEXT=AccountUpload performs the link; its reply is
		// followed next.
		Reply linked = browser.post("/FrontServlet", "TRANSACTION_NAME", "sample", "PAGE_NAME", "applicant", "METHOD", "Process",
				"WORKITEMID", workItemId, "ACCOUNTID", accountId, "NEXT", "AccountUpload");
		Reply next = browser.follow(linked);
		assertEquals(next.toString(), 200, next.status);
		return workItemId;
	}

	private static String accountOf(String workItemId) throws Exception {
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT account_id FROM account_member WHERE work_item_id = ?")) {
			statement.setInt(1, Integer.parseInt(workItemId));
			try (ResultSet rs = statement.executeQuery()) {
				// Null means the work item belongs to no account; with several rows the first one
				// is returned.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	public void workItemIsLinkedToTheAccount() throws Exception {
		String accountId = newAccount("Bay Freight");
		assertEquals(accountId, accountOf(linkedWorkItem(accountId)));
	}

	@Test
	public void newWorkItemTakesTheAccountData() throws Exception {
		String accountId = newAccount("Heron Boats");
		// Copy makes a sample work item from the account named by WORKITEMID, with
		// sourceWorkItemType 2.
		Reply copied = browser.get("/WorkItemAction?action=Copy&targetTransaction=sample&sourceWorkItemType=2&WORKITEMID=" + accountId + token());
		// Copy answers a JSON array; the first entry names the new work item.
		String workItemId = new JSONObject(copied.body).getJSONArray("response").getJSONObject(0).getString("newWorkItemId");
		Reply applicant = browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&WORKITEMID=" + workItemId);
		// The company name appears as a field value on the new work item's applicant page.
		assertTrue(applicant.body, applicant.body.contains("value=\"Heron Boats\""));
		assertEquals(accountId, accountOf(workItemId));
	}

	@Test
	public void workItemMovesToAnotherAccount() throws Exception {
		String from = newAccount("Cove Traders");
		String to = newAccount("Dune Traders");
		String workItemId = linkedWorkItem(from);
		// MOVE_TYPE=MOVE takes the work item from SRC_ACCOUNT to TARGET_ACCOUNT.
		Reply moved = browser.get("/WorkItemAction?action=MoveWorkItems&MOVE_TYPE=MOVE&WORKITEMID=" + workItemId + "&SRC_ACCOUNT=" + from
				+ "&TARGET_ACCOUNT=" + to + token());
		// The answer's results hold the target account id.
		assertTrue(moved.toString(), moved.status == 200 && moved.body.contains("\"results\":\"" + to + "\""));
		assertEquals(to, accountOf(workItemId));
	}

	/** A work item of no account (SRC_ACCOUNT=0) linked to a new account made from it (TARGET_ACCOUNT=-1). */
	@Test
	public void workItemIsLinkedToANewAccount() throws Exception {
		String workItemId = newWorkItem("sample", "applicant");
		Reply linked = browser.get("/WorkItemAction?action=MoveWorkItems&MOVE_TYPE=LINK&SRC_ACCOUNT=0&TARGET_ACCOUNT=-1&WORKITEMID=" + workItemId + token());
		// A response status of 0 is required before the url is read.
		assertEquals(linked.toString(), 0, new JSONObject(linked.body).getJSONObject("response").getInt("status"));
		String url = new JSONObject(linked.body).getJSONObject("response").getJSONObject("results").getString("url");
		String accountId = url.replaceAll(".*[?&]WORKITEMID=(\\d+).*", "$1");
		assertEquals(accountId, accountOf(workItemId));
		// The returned url has no leading slash, so one is added before it is fetched.
		assertEquals(200, browser.get("/" + url).status);
	}

	@Test
	public void mergedAccountTakesTheWorkItems() throws Exception {
		String from = newAccount("Elm Logistics");
		String to = newAccount("Fir Logistics");
		String workItemId = linkedWorkItem(from);
		// WORKITEMID names the account that stays, and SRC_ACCOUNT the one whose work items it
		// takes.
		Reply merged = browser.get("/WorkItemAction?action=MergeAccount&WORKITEMID=" + to + "&SRC_ACCOUNT=" + from + token());
		assertTrue(merged.toString(), merged.status == 200 && merged.body.contains("success"));
		assertEquals(to, accountOf(workItemId));
	}

	@Test
	public void peopleAreAddedEditedAndDeleted() throws Exception {
		String accountId = newAccount("Gull Charters");
		String page = "/FrontServlet?TRANSACTION_NAME=account&PAGE_NAME=people&WORKITEMID=" + accountId;
		// The edit form is opened before ProcessEdit posts the new person.
		browser.get(page + "&METHOD=Display&EDIT=true");
		Reply added = browser.post("/FrontServlet", "TRANSACTION_NAME", "account", "PAGE_NAME", "people", "METHOD", "ProcessEdit", "WORKITEMID", accountId,
				"personFirstName", "Ann", "personLastName", "Rowe", "personRole", "Owner", "NEXT", "Save");
		assertTrue(added.body, added.body.contains("Updated."));
		// Selects the first MiscParty row: in a query its brackets are written encoded, while the
		// post below sends them plain.
		String index = "&INDEX.MiscParty=MiscParty%5B0%5D";
		assertTrue(browser.get(page + "&METHOD=Display").body.contains("<td>Rowe</td>"));
		// Opens the edit of row 0, so the next post changes that person instead of adding one.
		browser.get(page + "&METHOD=Display&EDIT=true" + index);
		browser.post("/FrontServlet", "TRANSACTION_NAME", "account", "PAGE_NAME", "people", "METHOD", "ProcessEdit", "WORKITEMID", accountId,
				"INDEX.MiscParty", "MiscParty[0]", "personFirstName", "Ann", "personLastName", "Rowland", "personRole", "Owner", "NEXT", "Save");
		Reply roster = browser.get(page + "&METHOD=Display");
		assertTrue(roster.body, roster.body.contains("<td>Rowland</td>") && !roster.body.contains("<td>Rowe</td>"));
		// A GET with METHOD=Process and DELETE=true removes the indexed row; it carries the CSRF
		// token, as the actions called by GET do.
		Reply deleted = browser.follow(browser.get(page + "&METHOD=Process&DELETE=true&NEXT=Save" + index + token()));
		assertTrue(deleted.body, deleted.body.contains("Updated."));
		roster = browser.get(page + "&METHOD=Display");
		// The legend shows that the People section still renders once its list is empty.
		assertTrue(roster.body, roster.body.contains("<legend>People</legend>") && !roster.body.contains("Rowland"));
	}
}
