/*
 * Inserts one work item and one account straight into the database and rebuilds the worklist and
 * account cores. It then reads both back through the requests the pages use: the work list REST
 * view filtered to the item's own line of business, and the account autosearch. The test signs in
 * a user holding canViewWorkItems and opens a sample page first. The REST call then carries the
 * CSRF token of that session.
 */
package com.quatator.search.indexing;

import static org.junit.Assert.assertEquals;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A batch index rebuilds the cores from the database rows, through the index mappings: work items
 * with their status mnemonics, accounts with the names joined as the account reader does.
 */
public class SolrBatchIndexProcessorTest {

	@Test
	public void rowsAreIndexedThroughTheMappings() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		// The lob BATCHTEST is used only here, so the filter below sees just this row; its stored
		// status 3 must come back as APPROVE.
		app.execute("INSERT INTO work_item (work_item_id, entity_name, user_group_id, status, lob, last_update_time) VALUES (9301, 'Batch One', '1', 3, 'BATCHTEST', ?)",
				Timestamp.valueOf("2015-02-27 16:42:00"));
		app.execute("INSERT INTO account (account_id, entity_name, other_name, account_type, user_group_id, status, address, city, postal_code)"
				+ " VALUES (9302, 'Ann', 'Lee', 'P', '1', 9, '1 Main St', 'Salem', '01970')");
		// Both cores are rebuilt before any search, so the rows just inserted are in the index.
		SolrBatchIndexProcessor.get().proccessBatchIndex("worklist");
		SolrBatchIndexProcessor.get().proccessBatchIndex("account");

		app.createUser("batchagent", "Batch-pass-1", "canViewWorkItems");
		Browser browser = app.browser();
		browser.signIn("batchagent", "Batch-pass-1");
		browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		Reply reply = browser.send("POST", "/api/worklists/workitems/views/WorkItemsView?CSRF_TOKEN=" + browser.csrfToken(), "application/json",
				("{\"name\":\"WorkItemsView\",\"fields\":[{\"id\":\"id\"},{\"id\":\"status\"},{\"id\":\"last_update_time\"}],"
						+ "\"filters\":[{\"name\":\"lob\",\"options\":[{\"value\":\"BATCHTEST\",\"selected\":true}]}]}").getBytes(StandardCharsets.UTF_8));
		JSONArray rows = new JSONObject(reply.body).getJSONObject("response").getJSONObject("results").getJSONArray("rows");
		assertEquals(reply.body, 1, rows.length());
		// The stored number is returned as a status mnemonic through the index mapping.
		assertEquals("APPROVE", rows.getJSONObject(0).getString("status"));

		// ann+lee is form-encoded text with a space; the single hit must have both name columns
		// joined into entity_name.
		reply = browser.get("/AccountSearchServlet?type=AUTOSEARCH&value=ann+lee");
		JSONArray docs = new JSONObject(reply.body).getJSONObject("response").getJSONArray("docs");
		assertEquals(reply.body, 1, docs.length());
		assertEquals("Ann Lee", docs.getJSONObject(0).getString("entity_name"));
	}
}
