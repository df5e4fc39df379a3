/*
 * Drives one account through the web app as a signed-in user: it opens the account information
 * page to get a new work item id, and posts a company holder with an account number. It checks the
 * database rows that save left, then adds a location through the location page and reads it back.
 * Last, it polls the REST accounts view until the search finds the account. Every step shares one
 * Browser session and the account id scraped from the first page, so the steps must run in this
 * order.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * An account created and saved through its pages, as a signed-in user does it (holder, a location),
 * then found by the account list of the REST API (the index "account").
 */
public class AccountJobTest {

	@Test
	public void accountIsCreatedSavedAndFound() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		app.createUser("accountclerk", "Clerk-pass-1");
		Browser browser = app.browser();
		browser.signIn("accountclerk", "Clerk-pass-1");
		Reply page = browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=account&PAGE_NAME=accountInformation&METHOD=Display&FIRST_TIME=true"));
		assertEquals(page.body, 200, page.status);
		// With (?s) the dot also matches line breaks, so the whole body is replaced by the
		// captured digits: a body holding name="WORKITEMID" value="57" gives "57". If no such
		// input exists, replaceAll returns the body unchanged and the parseInt below throws.
		String accountId = page.body.replaceAll("(?s).*name=\"WORKITEMID\" value=\"(\\d+)\".*", "$1");
		// The varargs are name/value pairs; holder type C goes with a company name, and NEXT
		// carries the pressed button.
		Reply saved = browser.post("/FrontServlet", "TRANSACTION_NAME", "account", "PAGE_NAME", "accountInformation", "METHOD", "Process",
				"WORKITEMID", accountId, "AccountHolderType", "C", "AccountHolderCompanyName", "Harbor Marine Supply", "accountNumber", "A-900",
				"NEXT", "Save");
		assertEquals(saved.body, 200, browser.follow(saved).status);
		// the validation run of the save updates the tracking row the save itself wrote first
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT page_tvr_run_on FROM tvr_tracker WHERE tvr_tracker_id = ?")) {
			statement.setInt(1, Integer.parseInt(accountId));
			try (ResultSet rs = statement.executeQuery()) {
				assertTrue(rs.next());
				// The tracking row is keyed by the work item id and names the page whose
				// validation last ran.
				assertEquals("accountInformation", rs.getString(1));
			}
		}
		// The GET with EDIT=true opens the location form for editing before the ProcessEdit post
		// below is sent.
		browser.get("/FrontServlet?TRANSACTION_NAME=account&PAGE_NAME=location&METHOD=Display&EDIT=true&WORKITEMID=" + accountId);
		browser.post("/FrontServlet", "TRANSACTION_NAME", "account", "PAGE_NAME", "location", "METHOD", "ProcessEdit", "WORKITEMID", accountId,
				"locationAddr1", "1 Dock St", "locationCity", "Salem", "NEXT", "Save");
		Reply locations = browser.get("/FrontServlet?TRANSACTION_NAME=account&PAGE_NAME=location&METHOD=Display&WORKITEMID=" + accountId);
		// The location list shows the saved city as its own table cell.
		assertTrue(locations.body, locations.body.contains("<td>Salem</td>"));
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT entity_name, account_type, account_number FROM account WHERE account_id = ?")) {
			statement.setInt(1, Integer.parseInt(accountId));
			try (ResultSet rs = statement.executeQuery()) {
				rs.next();
				// The three columns are joined with "|" so one assertEquals checks them all and
				// shows all three when it fails.
				assertEquals("Harbor Marine Supply|C|A-900", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
			}
		}
		JSONArray rows = new JSONArray();
		// The search may not show the new account at once, so it is asked up to 20 times, 200 ms
		// apart (about 4 seconds at most), stopping at the first non-empty result.
		for (int tries = 0; tries < 20 && rows.length() == 0; tries++) {
			Thread.sleep(200);
			// The CSRF token goes in the query string; searchText "marine" matches "Harbor Marine
			// Supply", and only the fields id and account_number are asked for.
			Reply found = browser.send("POST", "/api/worklists/accounts/views/AccountsView?CSRF_TOKEN=" + browser.csrfToken(), "application/json",
					"{\"name\":\"AccountsView\",\"searchText\":\"marine\",\"fields\":[{\"id\":\"id\"},{\"id\":\"account_number\"}]}"
							.getBytes(StandardCharsets.UTF_8));
			assertEquals(found.toString(), 200, found.status);
			rows = new JSONObject(found.body).getJSONObject("response").getJSONObject("results").getJSONArray("rows");
		}
		// Still zero rows after all tries fails here; exactly one row must match the search text.
		assertEquals(1, rows.length());
		assertEquals(accountId, rows.getJSONObject(0).getString("id"));
		assertEquals("A-900", rows.getJSONObject(0).getString("account_number"));
	}
}
