/*
 * Creates a sample work item through the front servlet pages as a user with canViewWorkItems and
 * saves it with applicant data. It then polls the work list REST view until the item shows up. The
 * item id is taken from the hidden WORKITEMID field of the page. The search is repeated because
 * the item may reach the index only after the save has answered.
 */
package com.quatator.searchindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A saved work item is indexed in Solr and found by the work list search, as the work list page asks
 * the REST API for a page of its view.
 */
public class WorkListSearchJobTest {

	@Test
	public void savedWorkItemIsFound() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		app.createUser("searchagent", "Search-pass-1", "canViewWorkItems");
		Browser browser = app.browser();
		browser.signIn("searchagent", "Search-pass-1");
		Reply page = browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		// Replaces the whole page with the captured digits of the WORKITEMID value; (?s) lets .*
		// span line breaks. Without the field the body is returned unchanged, and no row can match
		// it below.
		String workItemId = page.body.replaceAll("(?s).*name=\"WORKITEMID\" value=\"(\\d+)\".*", "$1");
		browser.post("/FrontServlet", "TRANSACTION_NAME", "sample", "PAGE_NAME", "applicant", "METHOD", "Process",
				"WORKITEMID", workItemId, "applicantName", "Ann Lee", "applicantState", "NY", "NEXT", "Save");
		String found = null;
		// Up to 20 tries 200 ms apart, about 4 seconds in all, stopping at the first hit.
		for (int tries = 0; tries < 20 && found == null; tries++) {
			Thread.sleep(200);
			// rows 100 makes the page large, so the new item is not pushed off it by items other
			// tests have indexed.
			Reply reply = browser.send("POST", "/api/worklists/workitems/views/WorkItemsView?CSRF_TOKEN=" + browser.csrfToken(),
					"application/json", "{\"name\":\"WorkItemsView\",\"rows\":100,\"fields\":[{\"id\":\"id\"},{\"id\":\"status\"}]}"
							.getBytes(StandardCharsets.UTF_8));
			assertEquals(reply.toString(), 200, reply.status);
			JSONArray rows = new JSONObject(reply.body).getJSONObject("response").getJSONObject("results").getJSONArray("rows");
			for (int ix = 0; ix < rows.length(); ix++) {
				// optString gives an empty string for a row without an id instead of throwing.
				if (workItemId.equals(rows.getJSONObject(ix).optString("id"))) {
					found = rows.getJSONObject(ix).getString("status");
				}
			}
		}
		assertTrue("work item " + workItemId + " found", found != null);
		// A saved item that has not been finished is expected in INPROGRESS.
		assertEquals("INPROGRESS", found);
	}
}
