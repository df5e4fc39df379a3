/*
 * Tests the work in progress page and the JSON rows that the WorkItemsView list fetches through
 * GetRows, signed in as a user who may only view work items. The rows helper sends the request and
 * parses the reply. One test finds a newly started item with its status. Another test inserts rows
 * by SQL and checks group restriction, filtering, sorting and paging, and a third test saves,
 * reads back and deletes a named filter.
 */
package com.quatator.worklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The work in progress page and the rows its work list asks for (WorkItemAction, action GetRows),
 * read by the SQL of the work list definition.
 */
public class WorkListJobTest {

	private static WebAppTestSupport app;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		// The user is created once for the class and signed in anew by each test.
		app.createUser("listagent", "List-pass-1", "canViewWorkItems");
	}

	private static JSONObject rows(Browser browser, String parameters) throws Exception {
		// Parameters are appended as given, so callers start them with & and URL-encode values
		// themselves.
		Reply reply = browser.get("/WorkItemAction?action=GetRows&WorkListType=WorkItemsView" + parameters);
		assertEquals(reply.toString(), 200, reply.status);
		return new JSONObject(reply.body);
	}

	@Test
	public void newWorkItemIsListed() throws Exception {
		Browser browser = app.browser();
		browser.signIn("listagent", "List-pass-1");
		Reply page = browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		String workItemId = page.body.replaceAll("(?s).*name=\"WORKITEMID\" value=\"(\\d+)\".*", "$1");
		Reply wip = browser.get("/DisplayWorkInProgress");
		// The page must point its list at WorkItemAction for WorkItemsView and build a GetRows
		// URL.
		assertTrue(wip.body, wip.body.contains("WorkItemAction?WorkListType=WorkItemsView") && wip.body.contains("url('GetRows'"));
		String status = null;
		JSONArray items = rows(browser, "").getJSONArray("workItem");
		// Scans every returned row; if the new item is missing, status stays null and the
		// assertion below fails.
		for (int ix = 0; ix < items.length(); ix++) {
			if (workItemId.equals(items.getJSONObject(ix).getString("id"))) {
				status = items.getJSONObject(ix).getJSONArray("status").getString(0);
			}
		}
		assertEquals("In progress", status);
	}

	/**
	 * Only the work items of the user's groups, filtered, sorted by the column asked for and paged.
	 */
	@Test
	public void pageOfTheUsersGroupsFilteredAndSorted() throws Exception {
		// Each entry holds the id, name and user group; only the last row, in group 77, lies
		// outside the group the other three share.
		String[][] items = { { "9101", "Paging Alpha", "1" }, { "9102", "Paging Bravo", "1" }, { "9103", "Paging Charlie", "1" },
				{ "9104", "Paging Delta", "77" } };
		for (String[] item : items) {
			app.execute("INSERT INTO work_item (work_item_id, entity_name, user_group_id, status, lob) VALUES (?, ?, ?, 1, 'SAMPLE')",
					Integer.valueOf(item[0]), item[1], item[2]);
		}
		Browser browser = app.browser();
		browser.signIn("listagent", "List-pass-1");
		// The like value is lowercase while the names are capitalized, yet all three group-1 rows
		// are expected to match.
		String filter = URLEncoder.encode("<Filter conjunctionInclusion=\"and\"><SimpleFilter filterOrder=\"1\"><SqlColumn>entity_name</SqlColumn>"
				+ "<Comparison comparisonOperator=\"like\" valueDataType=\"string\"><Value>paging</Value></Comparison></SimpleFilter></Filter>", "UTF-8");
		// In descending order the three matches are 9103, 9102 and 9101; offSet=1 skips the first,
		// and pageSize=2 leaves 9102 then 9101.
		JSONObject page = rows(browser, "&WorkListFilter=" + filter + "&columnNumber=2&sortOrder=desc&pageSize=2&offSet=1");
		// numResults is the total count of matching rows, not the size of the page, and it comes
		// back as a string.
		assertEquals("3", page.getString("numResults"));
		JSONArray workItems = page.getJSONArray("workItem");
		assertEquals(2, workItems.length());
		assertEquals("9102", workItems.getJSONObject(0).getString("id"));
		assertEquals("9101", workItems.getJSONObject(1).getString("id"));
	}

	/**
	 * A filter of the work list saved under a name, read back and deleted (WorkItemAction, actions
	 * AddSavedFilter, GetSavedFilterXML, DeleteSavedFilter).
	 */
	@Test
	public void filterIsSavedReadAndDeleted() throws Exception {
		Browser browser = app.browser();
		browser.signIn("listagent", "List-pass-1");
		browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		String filter = "<Filter conjunctionInclusion=\"and\"/>";
		Reply added = browser.post("/WorkItemAction", "action", "AddSavedFilter", "WorkListType", "WorkItemsView", "worklistId", "1",
				"filterName", "Mine", "WorkListFilter", filter);
		// Each reply lists the filter names that remain after the action: first ["Mine"], then []
		// after the delete.
		assertEquals(added.toString(), "[\"Mine\"]", added.body.trim());
		Reply xml = browser.post("/WorkItemAction", "action", "GetSavedFilterXML", "WorkListType", "WorkItemsView", "worklistId", "1",
				"filterName", "Mine");
		// The stored XML must come back exactly as it was sent.
		assertEquals(filter, xml.body.trim());
		Reply deleted = browser.post("/WorkItemAction", "action", "DeleteSavedFilter", "WorkListType", "WorkItemsView", "worklistId", "1",
				"filterName", "Mine");
		assertEquals("[]", deleted.body.trim());
	}
}
