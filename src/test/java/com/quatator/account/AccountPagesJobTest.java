/*
 * Runs account scenarios through the user's pages, mostly by finding links and forms in the
 * returned HTML rather than building URLs by hand. One user and one signed-in Browser are made
 * once in start and shared by every test, while each test creates its own accounts. submit finds
 * the form that holds a button and replays its hidden fields, and link finds a link's path by its
 * text. row and rows read a database row or a JSON work item list for the assertions.
 */
package com.quatator.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Accounts from the user's pages: a new account from the home page's links, its buttons (Save and Exit, Cancel), its
 * details with its work items and their actions, the accounts list, its rosters and its loss summary.
 */
public class AccountPagesJobTest {

	/**
	 * Non-greedy and DOTALL: each match is one form spanning any lines, ending at its first
	 * closing tag.
	 */
	private static final Pattern FORM = Pattern.compile("<form .*?</form>", Pattern.DOTALL);

	/**
	 * Only hidden inputs written with the attributes in exactly this order (type, name, value) are
	 * matched.
	 */
	private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"");

	private static WebAppTestSupport app;

	private static Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("pageclerk", "Page-pass-1", "canOpen", "canViewAccounts", "canViewWorkItems", "canCopy", "canMergeAccount", "canMoveWorkItems");
		browser = app.browser();
		browser.signIn("pageclerk", "Page-pass-1");
	}

	/** Posts the form of the page that holds the button, with its hidden fields, the fields given and the button. */
	private static Reply submit(Reply page, String button, String... fields) throws Exception {
		// The first form whose text holds value="<button>" is chosen; on a page with a Save form
		// and a Cancel form, "Cancel" picks the second.
		String chosen = null;
		for (Matcher form = FORM.matcher(page.body); chosen == null && form.find();) {
			chosen = form.group().contains("value=\"" + button + "\"") ? form.group() : null;
		}
		// The failure message carries the whole page, to show which buttons it had.
		assertTrue("button " + button + " in " + page.body, chosen != null);
		List<String> post = new ArrayList<String>();
		for (Matcher hidden = HIDDEN.matcher(chosen); hidden.find();) {
			// Each hidden input adds its name and value; only &amp; is decoded, since the value is
			// read from escaped HTML.
			post.addAll(Arrays.asList(hidden.group(1), hidden.group(2).replace("&amp;", "&")));
		}
		// Given fields come after the hidden ones, so a name that is also hidden appears twice in
		// the post.
		post.addAll(Arrays.asList(fields));
		// The button is sent as NEXT only when the form has a NEXT field; otherwise the button
		// only chooses the form.
		if (chosen.contains("name=\"NEXT\"")) {
			post.addAll(Arrays.asList("NEXT", button));
		}
		// The regex strips an optional leading slash from the form's action and one is added back,
		// so "/WorkItemAction" and "WorkItemAction" both post to "/WorkItemAction".
		return browser.follow(browser.post("/" + chosen.replaceAll("(?s)<form [^>]*action=\"/?([^\"]*)\".*", "$1"), post.toArray(new String[0])));
	}

	/** Follows the home page's link "Customer Account" and saves the new account with a person's name. */
	private static Reply newAccount(String firstName, String lastName) throws Exception {
		// The home page's "Customer Account" link opens a new account; follow is applied to the
		// reply of that link.
		Reply page = browser.follow(browser.get(link(browser.get("/DisplayWorkInProgress"), "Customer Account")));
		// Holder type P takes the first and last name fields.
		return submit(page, "Save", "AccountHolderType", "P", "AccountHolderFirstName", firstName, "AccountHolderLastName", lastName);
	}

	private static String accountId(Reply page) {
		// The greedy prefix makes the last WORKITEMID input of the page win if there are several.
		return page.body.replaceAll("(?s).*name=\"WORKITEMID\" value=\"(\\d+)\".*", "$1");
	}

	private static String row(String sql, String id) throws Exception {
		try (Connection connection = app.connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setInt(1, Integer.parseInt(id));
			try (ResultSet rs = statement.executeQuery()) {
				// The first row's first two columns are joined by "|", for example "Ann|Rowe";
				// null means no row matched.
				return rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null;
			}
		}
	}

	private static JSONArray rows(String path) throws Exception {
		// GetRows answers a JSON object whose workItem array holds the list's rows.
		return new JSONObject(browser.get(path).body).getJSONArray("workItem");
	}

	@Test
	public void accountIsStartedSavedListedAndShown() throws Exception {
		Reply page = newAccount("Ann", "Rowe");
		String accountId = accountId(page);
		assertEquals("Ann|Rowe", row("SELECT entity_name, other_name FROM account WHERE account_id = ?", accountId));
		// Continue posts changed names from the same form, so the detail must show the new name
		// and the database must hold it.
		Reply detail = submit(page, "Continue", "AccountHolderType", "P", "AccountHolderFirstName", "Anna", "AccountHolderLastName", "Rowland");
		assertTrue(detail.body, detail.body.contains("<h1>Anna Rowland</h1>") && detail.body.contains("name=\"SRC_ACCOUNT\"")
				&& detail.body.contains("WorkListType=AccountItemsView&amp;accountId=" + accountId));
		assertEquals("Anna|Rowland", row("SELECT entity_name, other_name FROM account WHERE account_id = ?", accountId));
		Reply edit = browser.follow(browser.get(link(detail, "Edit")));
		assertTrue(edit.body, edit.body.contains("value=\"Rowland\""));
		String found = "";
		// The same polling as for any search: up to 20 tries 200 ms apart until the answer holds
		// "Anna".
		for (int tries = 0; tries < 20 && !found.contains("Anna"); tries++) {
			Thread.sleep(200);
			found = browser.send("POST", "/api/worklists/accounts/views/AccountsView?CSRF_TOKEN=" + browser.csrfToken(), "application/json",
					"{\"name\":\"AccountsView\",\"searchText\":\"anna\",\"fields\":[{\"id\":\"entity_name\"}]}".getBytes(StandardCharsets.UTF_8)).body;
		}
		assertTrue(found, found.contains("\"entity_name\":\"Anna\""));
		Reply list = browser.get(link(browser.get("/DisplayWorkInProgress"), "Accounts"));
		// The greedy prefix takes the last data-action of the list page;
		// data-action="X?a=1&amp;b=2" becomes "/X?a=1&b=2&action=GetRows".
		String source = list.body.replaceAll("(?s).*data-action=\"([^\"]*)\".*", "/$1&action=GetRows").replace("&amp;", "&");
		// GetRows gives each field as an array, hence ["Anna"].
		assertTrue(source, rows(source).toString().contains("\"entity_name\":[\"Anna\"]"));
	}

	@Test
	public void cancelSavesNothing() throws Exception {
		Reply page = newAccount("Bo", "Lind");
		String accountId = accountId(page);
		// The names change on the form but Cancel posts it, so the detail and the row must keep
		// "Bo Lind".
		Reply detail = submit(page, "Cancel", "AccountHolderType", "P", "AccountHolderFirstName", "Bo", "AccountHolderLastName", "Linden");
		assertTrue(detail.body, detail.body.contains("<h1>Bo Lind</h1>"));
		assertEquals("Bo|Lind", row("SELECT entity_name, other_name FROM account WHERE account_id = ?", accountId));
		Reply created = browser.follow(browser.get(link(browser.get("/DisplayWorkInProgress"), "Customer Account")));
		// CancelCreate on a fresh account returns a page that points back to the accounts list.
		assertTrue(submit(created, "CancelCreate").body.contains("AccountWorkItemAction?WorkListType=AccountsView"));
	}

	@Test
	public void rostersAreEditedAndLossesSummed() throws Exception {
		// Continue with no fields posts only the form's hidden fields.
		Reply detail = submit(newAccount("Cy", "Moss"), "Continue");
		submit(browser.get(link(detail, "Locations")), "Add", "locationCity", "Salem");
		// The before pattern "<td>Salem</td>.*?" makes link pick the Edit link that follows
		// Salem's cell rather than the page's first Edit link.
		submit(browser.get(link(browser.get(link(detail, "Locations")), "Edit", "<td>Salem</td>.*?")), "Save", "locationCity", "Lynn");
		Reply locations = browser.get(link(detail, "Locations"));
		assertTrue(locations.body, locations.body.contains("<td>Lynn</td>") && !locations.body.contains("<td>Salem</td>"));
		Reply losses = submit(browser.get(link(detail, "Losses")), "Add", "lossDate", "2020-01-02", "lossDescription", "Hail");
		// The second Add is made from the page the first Add returned.
		submit(losses, "Add", "lossDate", "2021-03-04", "lossDescription", "Flood");
		Reply summary = browser.get(link(detail, "Loss summary"));
		assertTrue(summary.body, summary.status == 200 && summary.body.contains("<td>Hail</td>") && summary.body.contains("<td>Flood</td>"));
	}

	/** @return the path of the page's link with the text (after the text matching the regular expression before) */
	private static String link(Reply page, String text, String... before) {
		// text and before are used as regular expressions, not quoted, so characters such as "("
		// or "." in them act as regex syntax; the first match wins.
		Matcher link = Pattern.compile("(?s)" + String.join("", before) + "<a [^>]*?href=\"([^\"]*)\"[^>]*>" + text + "</a>").matcher(page.body);
		assertTrue(text + " in " + page.body, link.find());
		// One leading slash is kept, &amp; is decoded, and brackets are percent-encoded as %5B and
		// %5D so the path is a valid query string.
		return "/" + link.group(1).replaceFirst("^/", "").replace("&amp;", "&").replace("[", "%5B").replace("]", "%5D");
	}

	@Test
	public void workItemIsLinkedToANewAccountAndMoved() throws Exception {
		// FIRST_TIME=true on the sample applicant page starts a new work item, whose id is scraped
		// like an account's.
		String workItemId = browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true")).body
				.replaceAll("(?s).*name=\"WORKITEMID\" value=\"(\\d+)\".*", "$1");
		browser.post("/FrontServlet", "TRANSACTION_NAME", "sample", "PAGE_NAME", "applicant", "METHOD", "Process", "WORKITEMID", workItemId,
				"applicantName", "Bay Freight", "NEXT", "Save");
		Reply linked = browser.get(action(workItemId, "Link to a new account"));
		String accountId = new JSONObject(linked.body).getJSONObject("response").getJSONObject("results").getString("url")
				.replaceAll(".*[?&]WORKITEMID=(\\d+).*", "$1");
		// The new account takes the applicant name and is of type C.
		assertEquals("Bay Freight|C", row("SELECT entity_name, account_type FROM account WHERE account_id = ?", accountId));
		assertEquals(workItemId, rows("/WorkItemAction?action=GetRows&WorkListType=AccountItemsView&accountId=" + accountId).getJSONObject(0)
				.getString("id"));
		String target = accountId(newAccount("Di", "Hart"));
		// The actions page of the work item holds the MoveWorkItems form; only TARGET_ACCOUNT is
		// added to its hidden fields.
		Reply moved = submit(browser.get("/WorkItemAction?action=GetWorkItemActions&WORKITEMID=" + workItemId), "MoveWorkItems", "TARGET_ACCOUNT", target);
		assertTrue(moved.body, moved.body.contains("\"results\":\"" + target + "\""));
		// account_member maps the work item to its account; after the move, that is the target.
		assertEquals(target + "|" + workItemId, row("SELECT account_id, work_item_id FROM account_member WHERE work_item_id = ?", workItemId));
		// the accounts list's Merge account form, its SRC_ACCOUNT filled, takes the source account's work items
		String list = browser.get(link(browser.get("/DisplayWorkInProgress"), "Accounts")).body;
		// The list's data-action is reused with GetWorkItemActions for the first account, whose
		// merge form then gets the target as SRC_ACCOUNT.
		submit(browser.get(list.replaceAll("(?s).*data-action=\"([^\"]*)\".*", "/$1&action=GetWorkItemActions&WORKITEMID=" + accountId).replace("&amp;", "&")),
				"MergeAccount", "SRC_ACCOUNT", target);
		// The merge brings the work item back to the first account.
		assertEquals(accountId + "|" + workItemId, row("SELECT account_id, work_item_id FROM account_member WHERE work_item_id = ?", workItemId));
	}

	/** @return the path of the work item's action as the page of GetWorkItemActions links it (with the CSRF token) */
	private static String action(String workItemId, String title) throws Exception {
		// The link's path, taken as the page shows it, already carries the token the action needs.
		return link(browser.get("/WorkItemAction?action=GetWorkItemActions&WORKITEMID=" + workItemId), title);
	}
}
