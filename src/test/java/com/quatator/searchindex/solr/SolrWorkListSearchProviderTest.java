/*
 * Indexes four work list documents straight into the worklist core, all with lob RULETEST: three
 * in group 1 and one in group 77. It then signs in once as ruleagent and opens a sample page, so
 * the shared browser has a session and a CSRF token. search wraps a view fragment into the REST
 * body, always asking for the id field, and returns the results object. ids joins the hit ids in
 * result order for easy comparison. The tests share the browser and the documents and only read
 * them.
 */
package com.quatator.searchindex.solr;

import static org.junit.Assert.assertEquals;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;
import com.quatator.solr.manager.ISolrManager;
import com.quatator.solr.manager.SolrManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.common.SolrInputDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a work list search (POST /api/worklists/workitems/views/WorkItemsView): only the
 * documents of the user's groups, the selected filter options, the search text in the view's query
 * fields, the sort and the page.
 */
public class SolrWorkListSearchProviderTest {

	/**
	 * Filter on lob with RULETEST selected and SAMPLE listed but not selected, so only the
	 * documents indexed here match.
	 */
	private static final String LOB = "{\"name\":\"lob\",\"options\":[{\"value\":\"RULETEST\",\"selected\":true},{\"value\":\"SAMPLE\"}]}";
	private static Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		app.createUser("ruleagent", "Rule-pass-1", "canViewWorkItems");
		ISolrManager solr = SolrManager.getSolrManager();
		List<SolrInputDocument> documents = new ArrayList<SolrInputDocument>();
		// Columns are id, entity_name, status and user_group_id; Delta Smith sits in group 77,
		// which no test expects to see.
		String[][] rows = { { "7001", "Alpha Smith", "INPROGRESS", "1" }, { "7002", "Bravo Jones", "APPROVE", "1" },
				{ "7003", "Charlie Smith", "INPROGRESS", "1" }, { "7004", "Delta Smith", "INPROGRESS", "77" } };
		for (String[] row : rows) {
			SolrInputDocument document = new SolrInputDocument();
			document.addField("id", row[0]);
			document.addField("entity_name", row[1]);
			document.addField("status", row[2]);
			document.addField("user_group_id", row[3]);
			document.addField("lob", "RULETEST");
			documents.add(document);
		}
		solr.index(documents, "worklist");
		// The commit makes the new documents visible to searches.
		solr.commit("worklist");
		browser = app.browser();
		browser.signIn("ruleagent", "Rule-pass-1");
		browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
	}

	private static JSONObject search(String view) throws Exception {
		Reply reply = browser.send("POST", "/api/worklists/workitems/views/WorkItemsView?CSRF_TOKEN=" + browser.csrfToken(),
				"application/json", ("{\"name\":\"WorkItemsView\",\"fields\":[{\"id\":\"id\"}]," + view + "}").getBytes(StandardCharsets.UTF_8));
		assertEquals(reply.toString(), 200, reply.status);
		return new JSONObject(reply.body).getJSONObject("response").getJSONObject("results");
	}

	private static String ids(JSONObject results) {
		StringBuilder ids = new StringBuilder();
		JSONArray rows = results.getJSONArray("rows");
		for (int ix = 0; ix < rows.length(); ix++) {
			// A comma goes before every id except the first.
			ids.append(ix > 0 ? "," : "").append(rows.getJSONObject(ix).get("id"));
		}
		return ids.toString();
	}

	@Test
	public void pageOfTheUsersGroupsInSortOrder() throws Exception {
		// Trace: the three group-1 hits sorted by entity_name descending are 7003, 7002 and 7001.
		// start 1 skips the first and rows 2 keeps 7002 and 7001, while numberOfHits still counts
		// all three.
		JSONObject results = search("\"filters\":[" + LOB + "],\"sort\":{\"relatedFieldId\":\"entity_name\",\"ascending\":false},\"start\":1,\"rows\":2");
		assertEquals(3, results.getInt("numberOfHits"));
		assertEquals(1, results.getInt("start"));
		assertEquals("7002,7001", ids(results));
	}

	@Test
	public void selectedOptionsAndSearchTextNarrowTheHits() throws Exception {
		String status = "{\"name\":\"status\",\"options\":[{\"value\":\"INPROGRESS\",\"selected\":true},{\"value\":\"APPROVE\"}]}";
		// Selecting INPROGRESS leaves 7001 and 7003, since 7004 is in another group. smith matches
		// both, and ascending names put Alpha before Charlie.
		JSONObject results = search("\"filters\":[" + LOB + "," + status + "],\"searchText\":\"smith\",\"sort\":{\"relatedFieldId\":\"entity_name\",\"ascending\":true}");
		assertEquals("7001,7003", ids(results));
		// Only 7003 comes back, so Alpha Smith, which matches smith but not Charlie, is left out.
		assertEquals("7003", ids(search("\"filters\":[" + LOB + "],\"searchText\":\"Charlie smith\"")));
	}
}
