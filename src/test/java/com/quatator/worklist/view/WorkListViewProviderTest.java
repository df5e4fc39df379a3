package com.quatator.worklist.view;

import static org.junit.Assert.assertEquals;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Saved searches of a work list view through the REST API: a user saves a view, lists, reads and
 * deletes it; another user cannot read it.
 */
public class WorkListViewProviderTest {

	private static final String VIEWS = "/api/worklists/workitems/views/WorkItemsView";

	private static Browser signIn(WebAppTestSupport app, String loginId) throws Exception {
		app.createUser(loginId, "Saved-pass-1", "canViewWorkItems");
		Browser browser = app.browser();
		browser.signIn(loginId, "Saved-pass-1");
		browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		return browser;
	}

	private static Reply send(Browser browser, String method, String path, String body) throws Exception {
		return browser.send(method, path + (path.contains("?") ? "&" : "?") + "CSRF_TOKEN=" + browser.csrfToken(), "application/json",
				body.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void savedSearchBelongsToItsUser() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		Browser owner = signIn(app, "savingagent");
		Reply saved = send(owner, "PUT", VIEWS, "{\"name\":\"WorkItemsView\",\"title\":\"My open items\",\"searchText\":\"smith\","
				+ "\"fields\":[{\"id\":\"entity_name\",\"title\":\"Name\"}],"
				+ "\"filters\":[{\"name\":\"status\",\"title\":\"Status\",\"options\":[{\"value\":\"INPROGRESS\",\"selected\":true}]}]}");
		assertEquals(saved.toString(), 200, saved.status);
		int id = new JSONObject(saved.body).getJSONObject("response").getJSONObject("results").getJSONObject("workListView").getInt("savedSearchId");

		Reply list = owner.get("/api/worklists/workitems/saved_searches?view_name=WorkItemsView");
		assertEquals("My open items", new JSONObject(list.body).getJSONObject("response").getJSONObject("results").getJSONArray("savedSearches").getJSONObject(0).getString("name"));
		JSONObject view = new JSONObject(owner.get(VIEWS + "?saved_search_id=" + id).body).getJSONObject("response").getJSONObject("results").getJSONObject("workListView");
		assertEquals("smith", view.getString("searchText"));
		assertEquals(true, view.getJSONArray("filters").getJSONObject(0).getJSONArray("options").getJSONObject(0).getBoolean("selected"));

		Browser other = signIn(app, "otheragent");
		assertEquals(500, other.get(VIEWS + "?saved_search_id=" + id).status);

		Reply deleted = send(owner, "DELETE", VIEWS + "?saved_search_id=" + id, "");
		assertEquals(0, new JSONObject(deleted.body).getJSONObject("response").getJSONObject("results").getJSONArray("savedSearches").length());
	}
}
