/*
 * Checks through the REST API that a saved search of the WorkItemsView view is visible only to the
 * user who saved it. One user saves a search with PUT. A second user then finds none in its list,
 * gets status 500 when reading it by id, and tries to delete it. The owner must still list exactly
 * one saved search afterwards.
 */
package com.quatator.worklist.view;

import static org.junit.Assert.assertEquals;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A saved search of a work list view belongs to the user who saved it: another user neither lists,
 * reads nor deletes it.
 */
public class WorkListViewProviderTest {

	private static final String VIEWS = "/api/worklists/workitems/views/WorkItemsView";

	private static Browser signIn(WebAppTestSupport app, String loginId) throws Exception {
		// Each call creates a new user with the given login, and all users share the same
		// password.
		app.createUser(loginId, "Saved-pass-1", "canViewWorkItems");
		Browser browser = app.browser();
		browser.signIn(loginId, "Saved-pass-1");
		browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		return browser;
	}

	private static Reply send(Browser browser, String method, String path, String body) throws Exception {
		// Adds the CSRF token with & or ?, depending on whether the path already has a query
		// string.
		return browser.send(method, path + (path.contains("?") ? "&" : "?") + "CSRF_TOKEN=" + browser.csrfToken(), "application/json",
				body.getBytes(StandardCharsets.UTF_8));
	}

	private static int savedSearches(Browser browser) throws Exception {
		Reply list = browser.get("/api/worklists/workitems/saved_searches?view_name=WorkItemsView");
		// Counts the savedSearches array nested under response.results.
		return new JSONObject(list.body).getJSONObject("response").getJSONObject("results").getJSONArray("savedSearches").length();
	}

	@Test
	public void savedSearchBelongsToItsUser() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		Browser owner = signIn(app, "savingagent");
		Reply saved = send(owner, "PUT", VIEWS, "{\"name\":\"WorkItemsView\",\"title\":\"My open items\",\"searchText\":\"smith\","
				+ "\"fields\":[{\"id\":\"entity_name\",\"title\":\"Name\"}]}");
		assertEquals(saved.toString(), 200, saved.status);
		// The PUT reply returns the stored view, including the id under which the search was
		// saved.
		int id = new JSONObject(saved.body).getJSONObject("response").getJSONObject("results").getJSONObject("workListView").getInt("savedSearchId");

		Browser other = signIn(app, "otheragent");
		assertEquals(0, savedSearches(other));
		assertEquals(500, other.get(VIEWS + "?saved_search_id=" + id).status);
		// The delete reply is not checked; its lack of effect is shown by the owner's count that
		// follows.
		send(other, "DELETE", VIEWS + "?saved_search_id=" + id, "");
		// The owner saved exactly one search, so a count of 1 means the other user's delete
		// removed nothing.
		assertEquals(1, savedSearches(owner));
	}
}
