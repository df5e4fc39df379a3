/*
 * Checks the WorkItemsView work list through its REST paths with one signed-in browser. It reads
 * the view, saves it with a searchText as a saved search, reads that back by saved_search_id, and
 * deletes it. It also checks that a view with an unknown field or a script in searchText is
 * refused. save PUTs JSON with the CSRF token in the query. savedSearches lists the user's saved
 * searches for the view, so each test can see whether a save or delete took effect.
 */
package com.quatator.api.worklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The work list of work items through /api/worklists/workitems: the view WorkItemsView and the
 * searches a user saves of it.
 */
public class WorkItemListResourceTest {

	private static final String VIEW = "/api/worklists/workitems/views/WorkItemsView";

	private static WebAppTestSupport.Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		app.createUser("listAgent", "list-Pw1");
		browser = app.browser();
		// the sign-in lands on the work in progress page, which checks its view name through this API
		WebAppTestSupport.Reply home = browser.signIn("listAgent", "list-Pw1");
		// The home page must load with 200 and no error element, which shows the view lookup made
		// during sign-in succeeded.
		assertTrue(home.toString(), home.status == 200 && !home.body.contains("class=\"error\""));
		// a page with a form, for the CSRF token of later changes
		browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
	}

	private static JSONObject response(WebAppTestSupport.Reply reply) {
		return new JSONObject(reply.body).getJSONObject("response");
	}

	/**
	 * Saving PUTs the whole view as JSON to the view path; a success answers with the view again,
	 * now carrying its savedSearchId.
	 */
	private static WebAppTestSupport.Reply save(String view) throws Exception {
		return browser.send("PUT", VIEW + "?CSRF_TOKEN=" + URLEncoder.encode(browser.csrfToken(), "UTF-8"), "application/json",
				view.getBytes("UTF-8"));
	}

	private static JSONArray savedSearches() throws Exception {
		return response(browser.get("/api/worklists/workitems/saved_searches?view_name=WorkItemsView")).getJSONObject("results")
				.getJSONArray("savedSearches");
	}

	@Test
	public void searchIsSavedReadAndDeleted() throws Exception {
		JSONObject view = response(browser.get(VIEW)).getJSONObject("results").getJSONObject("workListView");
		assertTrue(view.toString(), view.getJSONArray("fields").toString().contains("\"id\":\"entity_name\""));

		WebAppTestSupport.Reply reply = save("{\"name\":\"WorkItemsView\",\"searchText\":\"Lee\",\"start\":0,\"rows\":20,"
				+ "\"fields\":[{\"id\":\"entity_name\",\"title\":\"Name\"}]}");
		assertEquals(reply.toString(), 200, reply.status);
		int id = response(reply).getJSONObject("results").getJSONObject("workListView").getInt("savedSearchId");
		// The saved id is found by matching "id":N in the serialized array.
		assertTrue(savedSearches().toString(), savedSearches().toString().contains("\"id\":" + id));

		JSONObject saved = response(browser.get(VIEW + "?saved_search_id=" + id)).getJSONObject("results").getJSONObject("workListView");
		assertEquals("Lee", saved.getString("searchText"));

		// Deleting uses the same view path as reading, with the saved search id and the CSRF token
		// in the query.
		reply = browser.send("DELETE", VIEW + "?saved_search_id=" + id + "&CSRF_TOKEN=" + URLEncoder.encode(browser.csrfToken(), "UTF-8"), null, null);
		assertEquals(reply.toString(), 200, reply.status);
		assertTrue(savedSearches().toString(), !savedSearches().toString().contains("\"id\":" + id));
	}

	@Test
	public void viewWithAnotherFieldOrScriptIsNotSaved() throws Exception {
		// Counted first, so any refused save that still stored a search shows up as a changed
		// length.
		int before = savedSearches().length();
		// Each row pairs a view with the start of the expected error message: premium is not
		// offered among the view's fields, and searchText holds a script tag.
		String[][] refused = { { "{\"name\":\"WorkItemsView\",\"fields\":[{\"id\":\"premium\",\"title\":\"Premium\"}]}", "No match found" },
				{ "{\"name\":\"WorkItemsView\",\"searchText\":\"<script>alert(1)</script>\"}", "Questionable XSS content" } };
		for (String[] view : refused) {
			WebAppTestSupport.Reply reply = save(view[0]);
			assertEquals(reply.toString(), 500, reply.status);
			// Only the start of the message is compared, so text after it may vary.
			assertTrue(reply.body, response(reply).getString("message").startsWith(view[1]));
		}
		assertEquals(before, savedSearches().length());
	}
}
